// Stand-in for the CTI provider of Cisco's JTAPI (the UCM's CTI service, reached through jtapi.jar), which no
// registry serves. It holds the phones (terminals), lines (addresses) and hunt pilots of the data file, goes in
// service at once, places and changes the calls asked of it (CallImpl) and delivers their events to the observers
// on one event thread. It re-reads the data file when it changes: devices that enter or leave the application
// user's control list give CiscoTermCreatedEv / CiscoTermRemovedEv, a changed "inService" gives
// CiscoTermInServiceEv / CiscoTermOutOfServiceEv. An entry {"from": "5551234", "to": "1001"} added to its
// "inboundCalls" rings "to" from the outside number "from"; removing the entry hangs that caller up.
package com.cisco.jtapi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidStateException;
import javax.telephony.ProviderObserver;
import javax.telephony.Terminal;
import javax.telephony.callcenter.CallCenterProvider;
import javax.telephony.callcenter.RouteAddress;
import javax.telephony.events.CallEv;
import javax.telephony.events.ProvEv;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the devices, lines and hunt pilots of the data file and runs every observer callback on
 * one daemon thread, in queue order. It checks the login against the file's appUser and is
 * IN_SERVICE once the constructor returns, whereas Cisco's provider comes back out of service and
 * reports ProvInServiceEv when it is up; the file is polled every two seconds for a new
 * modification time.
 */
public class ProviderImpl implements CallCenterProvider {
    private static final Logger logger = LoggerFactory.getLogger(ProviderImpl.class);

    private final Path dataFile;
    final boolean huntListEnabled;
    private final Map<String, AddressImpl> addresses = new LinkedHashMap<>();
    private final Map<String, AddressImpl> outside = new HashMap<>();
    private final Map<String, TerminalImpl> terminals = new LinkedHashMap<>();
    private final Map<String, List<String>> huntPilots = new HashMap<>();
    private final Set<String> inboundCalls = new HashSet<>();
    private final List<ProviderObserver> observers = new CopyOnWriteArrayList<>();
    private final ExecutorService eventThread = Executors.newSingleThreadExecutor(r -> daemon(r, "jtapi-events"));
    private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "jtapi-data"));
    boolean externalAnswer;
    private long loadedModified;
    private int state;
    private int nextId = 1;

    ProviderImpl(Path dataFile, String login, String password, boolean huntListEnabled) {
        this.dataFile = dataFile;
        this.huntListEnabled = huntListEnabled;
        JSONObject data = read();
        JSONObject appUser = data.getJSONObject("appUser");
        // A refused login throws IllegalStateException here, whereas JTAPI's getProvider reports
        // failures as ProviderUnavailableException.
        if (!appUser.getString("name").equals(login) || !appUser.getString("password").equals(password)) {
            throw new IllegalStateException("CTI login refused for user " + login);
        }
        apply(data, false);
        state = IN_SERVICE;
        watcher.scheduleWithFixedDelay(this::reloadIfChanged, 2, 2, TimeUnit.SECONDS);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }

    private JSONObject read() {
        try {
            loadedModified = Files.getLastModifiedTime(dataFile).toMillis();
            return new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read stand-in data " + dataFile.toAbsolutePath(), e);
        }
    }

    private void reloadIfChanged() {
        try {
            if (Files.getLastModifiedTime(dataFile).toMillis() != loadedModified) {
                logger.info("Data file {} changed, reloading", dataFile);
                apply(read(), true);
            }
        } catch (Exception e) {
            logger.error("Failed to reload {}", dataFile, e);
        }
    }

    /** Takes the terminals of the devices the application user controls ("cti") and their lines. */
    private synchronized void apply(JSONObject data, boolean notify) {
        externalAnswer = data.optBoolean("externalAnswer");
        huntPilots.clear();
        JSONArray hunts = data.optJSONArray("huntPilots");
        for (int i = 0; hunts != null && i < hunts.length(); i++) {
            JSONObject hunt = hunts.getJSONObject(i);
            List<String> members = new ArrayList<>();
            hunt.getJSONArray("members").forEach(m -> members.add(m.toString()));
            huntPilots.put(hunt.getString("pilot"), members);
        }
        applyInboundCalls(data.optJSONArray("inboundCalls"), notify);
        List<ProvEv> provEvs = new ArrayList<>();
        Set<String> controlled = new HashSet<>();
        JSONArray devices = data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (!device.optBoolean("cti", true)) {
                continue;
            }
            String name = device.getString("name");
            boolean inService = device.optBoolean("inService", true);
            controlled.add(name);
            TerminalImpl terminal = terminals.get(name);
            if (terminal == null) {
                terminal = TerminalImpl.create(this, name, device.optString("type", "phone"), inService);
                terminals.put(name, terminal);
                JSONArray lines = device.optJSONArray("lines");
                for (int j = 0; lines != null && j < lines.length(); j++) {
                    AddressImpl address = addresses.computeIfAbsent(lines.getString(j), n -> new AddressImpl(this, n, false));
                    address.terminals.add(terminal);
                    terminal.addresses.add(address);
                }
                if (notify) {
                    provEvs.add(new CallEvents.TermCreated(terminal));
                }
            } else if (terminal.inService != inService) {
                terminal.inService = inService;
                terminal.notifyService();
            }
        }
        for (Iterator<TerminalImpl> it = terminals.values().iterator(); it.hasNext(); ) {
            TerminalImpl terminal = it.next();
            if (!controlled.contains(terminal.getName())) {
                it.remove();
                terminal.addresses.forEach(address -> address.terminals.remove(terminal));
                provEvs.add(new CallEvents.TermRemoved(terminal));
            }
        }
        if (!provEvs.isEmpty()) {
            ProvEv[] evs = provEvs.toArray(new ProvEv[0]);
            for (ProviderObserver observer : observers) {
                eventThread.execute(() -> observer.providerChangedEvent(evs));
            }
        }
    }

    /** New entries ring (those of the file's first reading are taken as past); the callers of removed ones hang up. */
    private void applyInboundCalls(JSONArray calls, boolean notify) {
        Set<String> asked = new HashSet<>();
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String key = call.getString("from") + ">" + call.getString("to");
            if (asked.add(key) && inboundCalls.add(key) && notify) {
                logger.info("Inbound call {}", key);
                new CallImpl(this, nextId()).arrive(call.getString("from"), call.getString("to"));
            }
        }
        for (Iterator<String> it = inboundCalls.iterator(); it.hasNext(); ) {
            String key = it.next();
            if (!asked.contains(key)) {
                it.remove();
                for (ConnectionImpl c : new ArrayList<>(addressOf(key.substring(0, key.indexOf('>'))).connections)) {
                    try {
                        c.call.disconnect(c);
                    } catch (InvalidStateException e) {
                        logger.warn("Caller {} could not hang up: {}", key, e.getMessage());
                    }
                }
            }
        }
    }

    synchronized int nextId() {
        return nextId++;
    }

    /** The provider's line of that number, or the address of a number outside the provider. */
    synchronized AddressImpl addressOf(String number) {
        AddressImpl address = addresses.get(number);
        return address != null ? address : outside.computeIfAbsent(number, n -> new AddressImpl(this, n, true));
    }

    synchronized List<String> huntMembers(String pilot) {
        return huntPilots.get(pilot);
    }

    /** Hands the events, in their order, to every observer of the call on the event thread. */
    void deliver(Collection<CallObserver> callObservers, List<? extends CallEv> events) {
        if (events.isEmpty()) {
            return;
        }
        CallEv[] evs = events.toArray(new CallEv[0]);
        for (CallObserver observer : new ArrayList<>(callObservers)) {
            eventThread.execute(() -> {
                try {
                    observer.callChangedEvent(evs);
                } catch (RuntimeException e) {
                    logger.error("Call observer failed", e);
                }
            });
        }
    }

    /** Runs a delivery of terminal events on the event thread. */
    void post(Runnable delivery) {
        eventThread.execute(delivery);
    }

    @Override
    public synchronized int getState() {
        return state;
    }

    @Override
    public synchronized Address getAddress(String number) throws InvalidArgumentException {
        AddressImpl address = addresses.get(number);
        if (address == null) {
            throw new InvalidArgumentException("Address " + number + " is not in the provider's domain");
        }
        return address;
    }

    @Override
    public synchronized Address[] getAddresses() {
        return addresses.values().toArray(new Address[0]);
    }

    @Override
    public synchronized Terminal getTerminal(String name) throws InvalidArgumentException {
        TerminalImpl terminal = terminals.get(name);
        if (terminal == null) {
            throw new InvalidArgumentException("Terminal " + name + " is not in the provider's domain");
        }
        return terminal;
    }

    @Override
    public synchronized Terminal[] getTerminals() {
        return terminals.values().toArray(new Terminal[0]);
    }

    @Override
    public synchronized RouteAddress[] getRouteableAddresses() {
        return terminals.values().stream()
                .filter(t -> t instanceof TerminalImpl.Route)
                .flatMap(t -> t.addresses.stream())
                .distinct()
                .toArray(RouteAddress[]::new);
    }

    @Override
    public synchronized Call createCall() throws InvalidStateException {
        if (state != IN_SERVICE) {
            throw new InvalidStateException("Provider is not in service");
        }
        return new CallImpl(this, nextId());
    }

    @Override
    public void addObserver(ProviderObserver observer) {
        observers.add(observer);
    }

    @Override
    public synchronized void shutdown() {
        // No ProvShutdownEv reaches the observers, whereas a JTAPI provider sends one to each
        // provider observer when it shuts down.
        state = SHUTDOWN;
        watcher.shutdownNow();
        eventThread.shutdown();
    }
}
