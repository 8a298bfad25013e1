/*
 * Applies Configuration Server change notifications to the shared ConfigServerCache as they
 * arrive. handle picks a branch by object type, and each branch first removes the cached copy of
 * the changed object, then adds the new one unless it was deleted, so an update is a remove
 * followed by an add. Person changes also send resource change events to the PSEventListener when
 * an agent appears or disappears. DN changes register or unregister the number with the
 * RegistrationService when it becomes or stops being an extension; until that service is set,
 * registration is skipped.
 */
package com.evbenex.tcc.phonesystem.genesys.config;

import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.applicationblocks.com.ConfEvent;
import com.genesyslab.platform.applicationblocks.com.objects.CfgActionCode;
import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentGroup;
import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPerson;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlace;
import com.genesyslab.platform.applicationblocks.com.objects.CfgSkill;
import com.genesyslab.platform.applicationblocks.commons.broker.Subscriber;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.configuration.protocol.types.CfgDNType;
import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.genesys.GenesysConfig;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysExtension;
import com.evbenex.tcc.phonesystem.genesys.tserver.RegistrationService;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the Configuration Server cache up to date with the notifications of the subscribed object types (persons,
 * DNs, places, agent groups, action codes, skills): agents added or removed are also reported as user resource
 * changes, and extensions added or removed are registered or unregistered on the T-Server.
 */
public class ConfigServerEventHandler implements Subscriber<ConfEvent> {
    private static final Logger logger = LoggerFactory.getLogger(ConfigServerEventHandler.class);

    private final GenesysConfig config;
    private final ConfigServerWhitelist whitelist;
    private final ConfigServerCache cache;
    private final PSEventListener psEventListener;
    /**
     * Volatile because it is set through its setter after construction and read on each DN
     * notification; a DN change handled while it is still null gets no registration change.
     */
    private volatile RegistrationService registrationService;

    public ConfigServerEventHandler(GenesysConfig config, ConfigServerWhitelist whitelist, ConfigServerCache cache,
                                    PSEventListener psEventListener) {
        this.config = config;
        this.whitelist = whitelist;
        this.cache = cache;
        this.psEventListener = psEventListener;
    }

    public void setRegistrationService(RegistrationService registrationService) {
        this.registrationService = registrationService;
    }

    @Override
    public void handle(ConfEvent event) {
        logger.info("Configuration Server notification: {}", event);
        // Computed once for the DN, place and list branches; the person branch is passed the raw
        // event type instead.
        boolean deleted = event.getEventType() == ConfEvent.EventType.ObjectDeleted;
        CfgObject object = event.getCfgObject();
        try {
            switch (event.getObjectType()) {
                case CFGPerson:
                    personChanged((CfgPerson) object, event.getEventType());
                    break;
                case CFGDN:
                    dnChanged((CfgDN) object, deleted);
                    break;
                case CFGPlace:
                    placeChanged((CfgPlace) object, deleted);
                    break;
                case CFGAgentGroup:
                    // Agent groups are swapped as a whole list, and the per-agent group data is
                    // reset because the group's membership may have changed.
                    cache.setAgentGroupList(replaced(cache.getAgentGroupList(), object, deleted));
                    cache.resetAgentAgentGroups();
                    break;
                case CFGActionCode:
                    cache.setCfgActionCodes(replaced(cache.getCfgActionCodes(), object, deleted));
                    break;
                case CFGSkill:
                    cache.setSkillList(replaced(cache.getSkillList(), object, deleted));
                    break;
                default:
                    logger.debug("Ignoring notification for {}", event.getObjectType());
            }
        } catch (RuntimeException e) {
            logger.error("Failed to apply Configuration Server notification {}", event, e);
        }
    }

    /** The objects with the changed one put in place of the object with its DBID (or left out when deleted). */
    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> replaced(Collection<T> objects, CfgObject changed, boolean deleted) {
        // Builds a new list rather than changing the given one. For example, [A(1), B(2)] with a
        // changed B'(2) gives [A, B'], and gives [A] when deleted; the changed object is appended
        // at the end, so its position can move.
        ArrayList<T> result = new ArrayList<>();
        for (T object : objects) {
            // Matches by DBID with Objects.equals; every element must be a CfgObject or this cast
            // fails.
            if (!Objects.equals(((CfgObject) object).getDBID(), changed.getDBID())) {
                result.add(object);
            }
        }
        if (!deleted) {
            result.add((T) changed);
        }
        return result;
    }

    private void personChanged(CfgPerson person, ConfEvent.EventType type) {
        // Returns the agent cached before under this user name, or null; that value decides below
        // whether an event is sent.
        GenesysAgent old = cache.getAgentCache().remove(person.getUserName());
        // Removes every login-code entry that points to this user, because the login codes may
        // have changed.
        cache.getAgentIDPersonMapping().values().removeIf(agent -> agent.getUsername().equals(person.getUserName()));
        cache.getCachedAgentsForDirectory().removeIf(agent -> agent.getUsername().equals(person.getUserName()));
        cache.resetAgentAgentGroups();
        // A person without agent info is treated like a deleted one, and REMOVED is sent only when
        // an agent had been cached.
        if (type == ConfEvent.EventType.ObjectDeleted || person.getAgentInfo() == null) {
            if (old != null) {
                psEventListener.handleEvent(new ResourceChangeEvent(ResourceAction.REMOVED, user(old)));
            }
            return;
        }
        // Only the annex sections named in the configured cache list are kept on the new agent.
        GenesysAgent agent = new GenesysAgent(person, config.getAgentUserPropertiesCacheList());
        // An agent rejected here stays out of the cache, and no event is sent for it.
        if (!whitelist.shouldIncludeAgent(agent, config.getAgentSipSwitchList())) {
            logger.info("Ignoring agent {}: not on an allowed SIP switch", agent.getUsername());
            return;
        }
        cache.getAgentCache().put(agent.getUsername(), agent);
        // Each login code maps to this agent; a code shared with another agent now points to this
        // one.
        agent.getAgentInfo().getLoginCodes().forEach(code -> cache.getAgentIDPersonMapping().put(code, agent));
        String[] usersWhitelist = config.getUsersWhitelist();
        // The agent joins the directory when the users whitelist is empty, starts with "*", or
        // contains the user name.
        if (ArrayUtils.isEmpty(usersWhitelist) || usersWhitelist[0].equals("*")
                || ArrayUtils.contains(usersWhitelist, agent.getUsername())) {
            cache.getCachedAgentsForDirectory().add(agent);
        }
        // ADDED is sent only for a user name that was not cached before; a change to a known agent
        // sends no event.
        if (old == null) {
            psEventListener.handleEvent(new ResourceChangeEvent(ResourceAction.ADDED, user(agent)));
        }
    }

    private static Ccm.User user(GenesysAgent agent) {
        // The user name serves as both the id and the username of the reported user.
        Ccm.User.Builder user = Ccm.User.newBuilder().setId(agent.getUsername()).setUsername(agent.getUsername());
        if (agent.getEmail() != null) {
            user.setEmail(agent.getEmail());
        }
        // The extension reported is the agent's default place name, lower-cased, and only when the
        // agent's place is not empty.
        if (!agent.getAgentInfo().getPlace().isEmpty()) {
            user.addExtensions(Ccm.Extension.newBuilder().setNumber(agent.getAgentInfo().getPlace().getName().toLowerCase()));
        }
        return user.build();
    }

    private void dnChanged(CfgDN dn, boolean deleted) {
        String number = dn.getNumber();
        // True when the number was cached as an agent extension before this change; used with
        // isExtension to spot a transition.
        boolean wasExtension = cache.getAgentExtensions().removeIf(extension -> extension.getNumber().equals(number));
        cache.getHuntgroupList().remove(number);
        // A DN that is deleted or is no longer a routing point is left out of the route points;
        // otherwise it replaces its previous copy.
        cache.setRoutePoints(replaced(cache.getRoutePoints(), dn, deleted || dn.getType() != CfgDNType.CFGRoutingPoint));
        boolean isExtension = !deleted && dn.getType() == CfgDNType.CFGExtension;
        if (isExtension) {
            cache.addAgentExtension(new GenesysExtension(dn));
        } else if (!deleted && dn.getType() == CfgDNType.CFGACDQueue) {
            KeyValueCollection tserver = dn.getUserProperties().getList("TServer");
            if (tserver != null && tserver.getString("hg-type") != null) {
                cache.addHuntgroup(number);
            }
        }
        // Read once into a local variable so the null check and the call use the same instance.
        RegistrationService registration = registrationService;
        // Registration changes only on a transition. For example, a deleted extension has
        // wasExtension true and isExtension false, so it is unregistered, while an edited
        // extension is true both times and is left alone.
        if (registration == null || isExtension == wasExtension) {
            return;
        }
        try {
            if (isExtension) {
                registration.registerDnAsync(number);
            } else {
                registration.unregisterDnAsync(number);
            }
        } catch (ProtocolException e) {
            logger.error("Failed to change the registration of DN {}", number, e);
        }
    }

    private void placeChanged(CfgPlace place, boolean deleted) {
        // The lower-cased name is the key in all three place maps, so places are looked up without
        // regard to case.
        String name = place.getName().toLowerCase();
        // Drops every DN that pointed to this place, including DNs that have since been taken off
        // it.
        cache.getDnPlaceMapping().values().removeIf(name::equals);
        cache.getPlaceDnMapping().remove(name);
        cache.getPlaceCaseMapping().remove(name);
        if (deleted) {
            return;
        }
        // Each DN is mapped back to the place; the case map keeps the name as configured for
        // display.
        for (CfgDN dn : place.getDNs()) {
            cache.getDnPlaceMapping().put(dn.getNumber(), name);
            cache.getPlaceDnMapping().put(name, dn.getNumber());
            cache.getPlaceCaseMapping().put(name, place.getName());
        }
    }
}
