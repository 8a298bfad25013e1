/*
 * Keeps a snapshot of Cisco UCM users and their devices, refetches it through AxlClient on a
 * schedule, and reports per-user device additions and removals to PSEventListener as
 * ResourceChangeEvents. The constructor seeds empty maps, so the first sync reports every device
 * as added. start() runs the sync periodically on one scheduler thread, while run() executes it on
 * the caller's thread. Before events go out, devices get IP addresses from RISServiceClient in
 * batches, display names from the label extractor, and cleaned extension numbers. Separate entry
 * points handle single-device CTI permission and online-status notices, looking the device up in
 * the snapshot or in AXL and emitting ADDED events.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.google.common.collect.Iterables;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.ResourceType;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(ResourceChangeListener.class);

    private final AxlClient axlClient;
    private final ScheduledExecutorService scheduler;
    private final Runnable syncTask;
    private final PSEventListener psEventListener;
    private final CiscoDeviceLabelExtractor ciscoDeviceLabeling;
    private final RISServiceClient risServiceClient;
    private final List<String> deviceProfiles;
    private final String extensionBlackChars;

    /**
     * Map from user id to user, replaced wholesale by each successful sync.
     */
    private Map<String, Ccm.User> usersMap;
    /**
     * Map from user id to that user's devices, used as the "previous state" for the next sync and
     * by findUser.
     */
    private Map<String, Collection<Ccm.Device>> usersDeviceMap;
    /**
     * Map from device name to device, built only by init, so syncs do not refresh it.
     */
    private Map<String, Ccm.Device> deviceMap;

    public ResourceChangeListener(AxlClient axlClient, PSEventListener psEventListener, CiscoDeviceLabelExtractor ciscoDeviceLabeling, RISServiceClient risServiceClient, CiscoUcmConfig ciscoUcmConfig) {
        this.axlClient = axlClient;
        this.psEventListener = psEventListener;
        this.ciscoDeviceLabeling = ciscoDeviceLabeling;
        this.risServiceClient = risServiceClient;
        this.deviceProfiles = ciscoUcmConfig.getDeviceProfiles();
        this.extensionBlackChars = ciscoUcmConfig.getExtensionBlackChars();
        // A single thread means scheduled runs of the sync never overlap one another.
        scheduler = Executors.newScheduledThreadPool(1);
        syncTask = createSyncTask();
        // Starting from empty maps makes the first sync see no previous devices, so every fetched
        // device is emitted as ADDED.
        init(Collections.emptyList());
    }

    /**
     * Collectors.toMap throws IllegalStateException if two users share an id, while devices with
     * the same name keep the first one met.
     */
    public void init(Collection<Ccm.User> userCollection) {
        usersMap = userCollection.stream()
                .collect(Collectors.toMap(Ccm.User::getId, user -> user));

        usersDeviceMap = userCollection.stream()
                .collect(Collectors.toMap(Ccm.User::getId, Ccm.User::getDevicesList));

        deviceMap = usersDeviceMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(Ccm.Device::getName, device -> device, (first, second) -> first));
    }

    public void start() {
        logger.info("Starting Resource Change Listener for Cisco UCM");
        int initialDelay = MainVerticle.appConfig.getInt("ciscoucm.resource.listener.initial.delay", 1);
        // Defaults are a 1 second initial delay and a period of 86400 seconds; both values are in
        // seconds.
        int period = MainVerticle.appConfig.getInt("ciscoucm.resource.listener.period", 86400); // secs in 24h
        scheduler.scheduleAtFixedRate(syncTask, initialDelay, period, TimeUnit.SECONDS);
    }

    public void stop() {
        logger.info("Stopping Resource Change Listener for Cisco UCM");
        // shutdown() lets a sync already running finish but starts no further runs, and the
        // scheduler cannot be restarted afterwards.
        scheduler.shutdown();
    }

    public void run() {
        logger.info("Running Resource Change Listener for Cisco UCM");
        // Runs synchronously on the caller's thread, so it can run at the same time as a scheduled
        // sync.
        syncTask.run();
    }

    private Runnable createSyncTask() {
        return () -> {
            logger.info("Starting checking resource changes in Cisco UCM");

            try {
                // fetch fresh data from Cisco UCM
                Collection<Ccm.User> userCollection = axlClient.getUsersWithDevices(deviceProfiles);
                // The full device list is fetched only to take current extensions from it, matched
                // by name in updateDeviceExtensions.
                Collection<Ccm.Device> newDevices = axlClient.getDevices();

                logger.trace("New users with device collection size: {}", userCollection.size());

                // create maps by user id for easy search
                Map<String, Ccm.User> newUserMap = userCollection.stream()
                        .collect(Collectors.toMap(Ccm.User::getId, user -> user));

                // Each user's devices are replaced by copies carrying fresh extensions, so
                // extension changes are visible to the comparison below.
                Map<String, Collection<Ccm.Device>> newUsersDeviceMap = userCollection.stream()
                        .collect(Collectors.toMap(Ccm.User::getId, user -> updateDeviceExtensions(user.getDevicesList(), newDevices)));

                // compare new and previous state
                Set<String> prevUserKeys = usersDeviceMap.keySet();
                // prevUserKeys is a view of the old map, which stays valid because the field is
                // reassigned, not modified, at the end of the run.
                Set<String> currentUserKeys = newUsersDeviceMap.keySet();

                logger.trace("Previous state users keys size: {}", prevUserKeys.size());
                logger.trace("Current state users keys size: {}", currentUserKeys.size());

                if (prevUserKeys.size() > currentUserKeys.size()) {
                    // detected removed user

                }

                if (currentUserKeys.size() > prevUserKeys.size()) {
                    // detected added user

                }

                logger.trace("Current user keys size: {}", currentUserKeys.size());

                // Only user ids present in the fresh fetch are visited.
                for (String key : currentUserKeys) {
                    logger.debug("Starting checking devices for user with id={}", key);
                    // detected changes of devices
                    Collection<Ccm.Device> prevState = usersDeviceMap.get(key);
                    Collection<Ccm.Device> currentState = newUsersDeviceMap.get(key);

                    // Added devices are found with contains, which compares whole devices by
                    // equals. A device whose extensions changed therefore counts as added even
                    // though its name is unchanged.
                    if (currentState != null) {
                        // added device
                        List<Ccm.Device> devices = currentState.stream()
                                .filter(device -> prevState == null || !prevState.contains(device))
                                .collect(Collectors.toList());
                        if (!devices.isEmpty()) {
                            logger.debug("Detected added device to user with id={}", key);
                        }

                        // ADDED events carry the user object from the fresh fetch.
                        updateDeviceLabel(devices).stream()
                                .map(this::clearDeviceExtensions)
                                .map(device -> new ResourceChangeEvent(ResourceType.DEVICE, ResourceAction.ADDED, newUserMap.get(key), device))
                                .forEach(psEventListener::handleEvent);
                    }
                    if (prevState != null) {
                        // removed device
                        List<Ccm.Device> devices = prevState.stream()
                                .filter(device -> currentState == null || currentState.stream().noneMatch(d -> d.getName().equals(device.getName())))
                                .collect(Collectors.toList());
                        if (!devices.isEmpty()) {
                            logger.debug("Detected removed device from user with id={}", key);
                        }

                        // REMOVED events carry the user from the previous snapshot, since the user
                        // may no longer match the fresh data.
                        updateDeviceLabel(devices).stream()
                                .map(this::clearDeviceExtensions)
                                .map(device -> new ResourceChangeEvent(ResourceType.DEVICE, ResourceAction.REMOVED, usersMap.get(key), device))
                                .forEach(psEventListener::handleEvent);
                    }
                }

                // The snapshot is replaced only after all events are sent. An exception anywhere
                // above skips this, so the next run compares against the same older snapshot
                // again.
                usersDeviceMap = newUsersDeviceMap;
                usersMap = newUserMap;
            } catch (Exception e) {
                // Catching everything keeps the periodic schedule alive, because
                // scheduleAtFixedRate stops repeating a task once it throws.
                logger.error("Failed check resource changed", e);
            }

            logger.info("Ended checking resource changes in Cisco UCM");
        };
    }

    /**
     * For each device, the first same-named device in the fresh list supplies its extensions;
     * devices without a match are kept as they were. The search is linear for each device.
     */
    private Collection<Ccm.Device> updateDeviceExtensions(Collection<Ccm.Device> collection, Collection<Ccm.Device> newCollection) {
        return collection.stream()
                .map(d -> newCollection.stream()
                        .filter(device -> device.getName().equals(d.getName()))
                        .findAny()
                        .map(device -> d.toBuilder().clearExtensions().addAllExtensions(device.getExtensionsList()).build())
                        .orElse(d))
                .collect(Collectors.toList());
    }

    private Collection<Ccm.Device> updateDeviceLabel(Collection<Ccm.Device> deviceCollection) {
        // Batches of 1000 limit how many names go into one RIS request; 2500 devices make three
        // calls of 1000, 1000 and 500. Input order is preserved and an empty input makes no call.
        Iterable<List<Ccm.Device>> partition = Iterables.partition(deviceCollection, 1000);
        List<Ccm.Device> deviceList = new ArrayList<>();

        partition.forEach(devices -> {
            Collection<Ccm.Device> devicesWithIp = risServiceClient.fetchIPAddresses(devices)
                    .stream().map(this::updateDeviceLabel)
                    .collect(Collectors.toList());

            deviceList.addAll(devicesWithIp);
        });

        return deviceList;
    }

    /**
     * Applies the label extractor to a builder copy of the device, leaving the input untouched.
     */
    private Ccm.Device updateDeviceLabel(Ccm.Device device) {
        return ciscoDeviceLabeling.updateDisplayName(device.toBuilder()).build();
    }

    /**
     * The snapshot map is tried first and AXL only on a miss. The event uses the owning user from
     * the snapshot, or is sent without a user when none owns the device.
     */
    public void deviceChangeCTIPermission(String deviceName, boolean hasCTIPermission) {
        Optional<Ccm.Device> deviceOptional = Optional.ofNullable(deviceMap.get(deviceName));
        if (!deviceOptional.isPresent()) {
            deviceOptional = Optional.ofNullable(findDeviceByName(deviceName));
        }

        if (deviceOptional.isPresent()) {
            Ccm.Device device = deviceOptional.get();

            Ccm.Device.Builder builder = device.toBuilder();
            builder.putDeviceDetailMap("cti", String.valueOf(hasCTIPermission));
            sendEvent(builder.build(), findUser(device));
        } else {
            logger.error("Failed find device by name {}", deviceName);
        }
    }

    /**
     * Only an online device that can be found produces events. An offline device logs the same
     * "not found" error as a missing one.
     */
    public void deviceChangeStatus(String deviceName, boolean isOnline) {
        Optional<Ccm.Device> deviceOptional = Optional.ofNullable(deviceMap.get(deviceName));
        if (!deviceOptional.isPresent()) {
            deviceOptional = Optional.ofNullable(findDeviceByName(deviceName));
        }

        if (deviceOptional.isPresent() && isOnline) {
            Ccm.Device device = risServiceClient.getIPAddressForDevice(deviceOptional.get());

            Ccm.Device.Builder builder = device.toBuilder();
            builder = ciscoDeviceLabeling.updateDisplayName(builder);
            Ccm.Device finalDevice = builder.build();

            // Users are fetched fresh from AXL and one event is sent per user. Only when AXL
            // returns none does the snapshot owner, or no user, apply.
            List<Ccm.User> users = axlClient.getUsersAssociatedWithDevice(deviceProfiles, deviceName);
            if (users.size() > 0) {
                users.forEach(u -> sendEvent(finalDevice, u));
            } else {
                sendEvent(finalDevice, findUser(device));
            }
        } else {
            logger.error("Failed find device by name {}", deviceName);
        }
    }

    private void sendEvent(Ccm.Device device, Ccm.User user) {
        // Every outgoing event carries cleaned extension numbers, whichever path produced the
        // device.
        device = clearDeviceExtensions(device);

        ResourceChangeEvent resourceChangeEvent;
        if (user != null) {
            resourceChangeEvent = new ResourceChangeEvent(ResourceType.DEVICE, ResourceAction.ADDED, user, device);
        } else {
            resourceChangeEvent = new ResourceChangeEvent(ResourceType.DEVICE, ResourceAction.ADDED, device);
        }

        psEventListener.handleEvent(resourceChangeEvent);
    }

    /**
     * Returns null after logging when the AXL lookup throws, which callers treat as "not found".
     */
    private Ccm.Device findDeviceByName(String deviceName) {
        Ccm.Device device = null;
        try {
            // fetch fresh data from Cisco UCM
            device = axlClient.findDeviceByName(deviceName);
        } catch (Exception e) {
            logger.error("Failed find device by name", e);
        }
        return device;
    }

    /**
     * Matches by device id and returns the first owner found in the key set's iteration order, or
     * null when no user in the snapshot holds the device.
     */
    private Ccm.User findUser(Ccm.Device device) {
        for (String userId : usersDeviceMap.keySet()) {
            Collection<Ccm.Device> devices = usersDeviceMap.get(userId);
            if (devices != null) {
                boolean anyMatch = devices.stream().anyMatch(candidate -> candidate.getId().equals(device.getId()));
                if (anyMatch) {
                    return usersMap.get(userId);
                }
            }
        }

        return null;
    }

    /**
     * Extensions with an empty number are dropped and the rest are rewritten by cleanExtension
     * with the configured characters. The original order is kept.
     */
    private Ccm.Device clearDeviceExtensions(Ccm.Device device) {
        Ccm.Device.Builder deviceBuilder = device.toBuilder();
        List<Ccm.Extension> extensionsList = deviceBuilder.getExtensionsList();
        if (extensionsList != null) {
            List<Ccm.Extension> extensions = extensionsList.stream()
                    .filter(Objects::nonNull)
                    .filter(extension -> StringUtils.isNotEmpty(extension.getNumber()))
                    .map(this::clearDeviceExtensions)
                    .collect(Collectors.toList());
            deviceBuilder.clearExtensions();
            deviceBuilder.addAllExtensions(extensions);
        }
        return deviceBuilder.build();
    }

    private Ccm.Extension clearDeviceExtensions(Ccm.Extension extension) {
        Ccm.Extension.Builder extensionBuilder = extension.toBuilder();
        extensionBuilder.setNumber(Utilities.cleanExtension(extension.getNumber(), extensionBlackChars));
        return extensionBuilder.build();
    }
}
