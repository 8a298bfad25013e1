/*
 * Eager singleton whose constructor loads the configured phone systems, takes the first one and
 * builds from its users an organization mapper plus two lookups: extension to user, and username
 * to extension. It also owns a blocking event queue; producers call addToQueue and a consumer
 * blocks in getFromQueue. reinitialize reloads the current phone system and reconciles both
 * lookups with its new user list. phoneSystemMap is static but assigned during instance
 * construction.
 */
package com.evbenex.tcc.phonesystem;

import static com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM.DEMO_PBX;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.OrganizationAffiliationConfigParser;
import com.evbenex.tcc.manager.mapper.OrganizationMapper;
import com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM;
import com.evbenex.tcc.phonesystem.demopbx.DemoPhoneSystem;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the configured phone systems, the phone system event queue and the
 * extension/user mappings.
 */
public class PhoneSystemManager {

    private static final Logger logger = LoggerFactory.getLogger(PhoneSystemManager.class);
    /**
     * Created when the class loads, so the configuration is read at that moment and
     * MainVerticle.appConfig must already be set.
     */
    private static final PhoneSystemManager inst = new PhoneSystemManager();
    private OrganizationMapper orgMapper;
    private static HashMap<PHONE_SYSTEM, Collection<PhoneSystem> > phoneSystemMap;
    private LinkedBlockingQueue<PSEvent> queue;

    private PhoneSystemManager() {
        initializeFromConfig();
    }

    /**
     * Instance field initializers run before the constructor body, so both maps exist when
     * initializeFromConfig fills them.
     */
    private final HashMap<String, Ccm.User> extensionUserMap = new HashMap<>();
    private final HashMap<String, String> userExtensionMap = new HashMap<>();

    private void initializeFromConfig(){
        phoneSystemMap = new HashMap<>();
        queue = new LinkedBlockingQueue<>();

        // A non-empty name is always passed, so the reader takes the appConfig path; a Demo PBX
        // appears only through the fallback in getConfiguredPhoneSystems.
        phoneSystemMap = PSConfigReader.readConfigFile("config.properties");
        PhoneSystem phoneSystem = getConfiguredPhoneSystems();
        Collection<Ccm.User> users = phoneSystem.getPsUsers();
        initOrgMapper(phoneSystem.getType(), users);
        initExtensionUserMap(users);
    }


    /**
     * Adds or overwrites entries but never removes the user's old extensions. With extensions 1001
     * and 1002, both numbers map to the user and the username maps to 1002, the last one iterated.
     */
    public void refreshUserMappings(Ccm.User user) {
        orgMapper.refreshOrgMapping(user);
        Collection<Ccm.Extension> extensions = user.getExtensionsList();
        for (Ccm.Extension extension : extensions) {
            extensionUserMap.put(extension.getNumber(), user);
            userExtensionMap.put(user.getUsername(), extension.getNumber());
        }
    }

    /**
     * When a user has several extensions, the last one wins in userExtensionMap. When two users
     * share an extension, the later user wins in extensionUserMap.
     */
    private void initExtensionUserMap(Collection<Ccm.User> users) {
        for (Ccm.User user : users) {
            for (Ccm.Extension extension : user.getExtensionsList()) {
                extensionUserMap.put(extension.getNumber(), user);
                userExtensionMap.put(user.getUsername(), extension.getNumber());

            }
        }
    }

    /**
     * The organization config maps are refreshed for these users before the mapper is built and
     * filled.
     */
    private void initOrgMapper(final PHONE_SYSTEM phoneSystemType, final Collection<Ccm.User> users) {
        OrganizationAffiliationConfigParser.refreshOrganizationConfigMaps(users, phoneSystemType);
        orgMapper = new OrganizationMapper(phoneSystemType);
        orgMapper.refreshOrgMappings(users);
    }

    public static PhoneSystemManager getInstance() {
        return inst;
    }

    public OrganizationMapper getOrgMapper() {
        return this.orgMapper;
    }

    /* Return the first phone system */
    public PhoneSystem getConfiguredPhoneSystems(){
        if (!phoneSystemMap.isEmpty()) {
            // HashMap iteration order is unspecified, but every key from PSConfigReader shares one
            // list, so the result is the first adapter detected.
            for (PHONE_SYSTEM key : phoneSystemMap.keySet()) {
                Collection<PhoneSystem> phoneSystems = phoneSystemMap.get(key);
                if (phoneSystems != null && !phoneSystems.isEmpty()) {
                    return phoneSystems.iterator().next();
                }
            }
            logger.error("Failed to find any Phone System in the config.");
        }

        logger.warn("Initializing with a Demo PBX as there are no Phone Systems Configured.");
        // Registering the demo makes the map non-empty, so later calls return this same instance.
        PhoneSystem demoPhoneSystem = new DemoPhoneSystem();
        phoneSystemMap.put(DEMO_PBX, Arrays.asList(demoPhoneSystem));
        return demoPhoneSystem;
    }

    public void addToQueue(final PSEvent event) {
        logger.info("Adding new Event to the Queue: {}", event);
        this.queue.add(event);
    }

    public PSEvent getFromQueue() {
        logger.trace("Retrieving event from Queue");
        try {
            // take blocks until an event is available. The delay is measured from the event's
            // construction, not from the moment it was queued.
            PSEvent event = this.queue.take();
            long delay = System.currentTimeMillis() - event.getCreatedTs();
            logger.info("Retrieved from TCC queue event delay: {} ms", delay);
            return event;
        } catch (InterruptedException e) {
            logger.error("InterruptedException while taking from queue`.");

        }
        return null;
    }

    public int getQueueSize(){
        return this.queue.size();
    }

    /**
     * Returns the phone system's reinitialize result. The lookups are reconciled only on success.
     * Existing entries are kept through putIfAbsent, so a surviving user keeps its old user object
     * and old extension. Only extensions or usernames that are absent gain entries.
     */
    public boolean reinitialize() {
        boolean status;
        PhoneSystem ps = getConfiguredPhoneSystems();
        status = ps.reinitializePs(MainVerticle.appConfig.toProperties());
        if (status) {
            Collection<Ccm.User> users = ps.getPsUsers();
            OrganizationAffiliationConfigParser.refreshOrganizationConfigMaps(users, ps.getType());
            this.orgMapper.refreshOrgMappings(users);
            // Users are matched by username, so an entry is dropped only when no user in the new
            // list has that username.
            extensionUserMap.values().removeIf(user -> users.stream().noneMatch(u -> u.getUsername().equals(user.getUsername())));
            userExtensionMap.keySet().removeIf(username -> users.stream().noneMatch(u -> u.getUsername().equals(username)));
            for (Ccm.User user : users) {
                for (Ccm.Extension extension : user.getExtensionsList()) {
                    extensionUserMap.putIfAbsent(extension.getNumber(), user);
                    userExtensionMap.putIfAbsent(user.getUsername(), extension.getNumber());
                }
            }
        }
        return status;
    }

    /*
    * Returns the HashMap<String, Ccm.User> of extension number -> `User` */
    public HashMap<String, Ccm.User> getExtensionUserMap(){
        // Returns the internal map itself, so callers see later updates and any change they make
        // alters lookups here.
        return this.extensionUserMap;
    }

    public String getExtensionByUsername(final String username) {
        // Returns null for an unknown username.
        return this.userExtensionMap.get(username);
    }
}
