// Stand-in for the Genesys Platform SDK's configuration service (the IConfService that ConfServiceFactory
// makes). Queries are answered from the current snapshot of the stand-in's data file; once a type is
// subscribed, the file is checked every two seconds (until the protocol closes) and each created, changed or
// deleted object of a subscribed type is published to the registered subscribers as a ConfEvent.
package com.genesyslab.platform.applicationblocks.com;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.commons.broker.Subscriber;
import com.genesyslab.platform.commons.protocol.ChannelState;
import com.genesyslab.platform.configuration.protocol.ConfServerProtocol;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Sees a change only when the data file's modified time changes; one timer per service compares
 * the last published snapshot with the current one by object type and DBID, and at the first tick
 * after the protocol leaves Opened it stops and forgets its subscribed types; a subscriber
 * registered later gets only the events published after it registers.
 */
class ConfService implements IConfService {
    private final ConfServerProtocol protocol;
    private final List<Subscriber<ConfEvent>> subscribers = new CopyOnWriteArrayList<>();
    private final Set<CfgObjectType> subscribedTypes = ConcurrentHashMap.newKeySet();
    private Timer watcher;
    private ConfigStandIn published;

    ConfService(ConfServerProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public <T extends CfgObject> Collection<T> retrieveMultipleObjects(Class<T> type, CfgQuery query)
            throws ConfigException {
        checkOpened();
        return ConfigStandIn.current().all(type).stream().filter(query::matches).collect(Collectors.toList());
    }

    @Override
    public void register(Subscriber<ConfEvent> subscriber) {
        subscribers.add(subscriber);
    }

    @Override
    public synchronized void subscribe(NotificationQuery query) throws ConfigException {
        checkOpened();
        subscribedTypes.add(query.getObjectType());
        if (watcher == null) {
            published = ConfigStandIn.current();
            watcher = new Timer("ConfService-notifications", true);
            watcher.schedule(new TimerTask() {
                @Override
                public void run() {
                    publishChanges();
                }
            }, 2000, 2000);
        }
    }

    private void checkOpened() throws ConfigException {
        if (protocol.getState() != ChannelState.Opened) {
            throw new ConfigException("Configuration Server protocol is " + protocol.getState());
        }
    }

    private synchronized void publishChanges() {
        if (protocol.getState() != ChannelState.Opened) {
            watcher.cancel();
            watcher = null;
            subscribedTypes.clear();
            return;
        }
        ConfigStandIn latest = ConfigStandIn.current();
        if (latest == published) {
            return;
        }
        List<ConfEvent> events = new ArrayList<>();
        Map<String, CfgObject> before = byKey(published);
        Map<String, CfgObject> after = byKey(latest);
        after.forEach((key, object) -> {
            CfgObject old = before.get(key);
            if (old == null) {
                events.add(event(ConfEvent.EventType.ObjectCreated, object));
            } else if (object.differsFrom(old)) {
                events.add(event(ConfEvent.EventType.ObjectUpdated, object));
            }
        });
        before.forEach((key, object) -> {
            if (!after.containsKey(key)) {
                events.add(event(ConfEvent.EventType.ObjectDeleted, object));
            }
        });
        published = latest;
        events.forEach(event -> subscribers.forEach(subscriber -> subscriber.handle(event)));
    }

    private Map<String, CfgObject> byKey(ConfigStandIn snapshot) {
        return snapshot.all(CfgObject.class).stream().filter(object -> subscribedTypes.contains(object.getObjectType()))
                .collect(Collectors.toMap(object -> object.getObjectType() + ":" + object.getDBID(), Function.identity()));
    }

    private static ConfEvent event(ConfEvent.EventType type, CfgObject object) {
        return new ConfEvent(type, object.getObjectType(), object);
    }
}
