package com.evbenex.tcc.phonesystem.ipcbluewave;

import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.ResourceType;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells TCC which devices (turrets) the Bluewave users are on: keeps each user's devices and, when a user's
 * devices change (a logon session begins or ends), sends a device ADDED or REMOVED resource change event. The
 * updates run one after the other on a thread of their own, in the order they were asked for.
 */
public class ResourceChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(ResourceChangeListener.class);

    private final PSEventListener psEventListener;
    private final BlueWaveClient blueWaveClient;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "bluewave-resource-change");
        thread.setDaemon(true);
        return thread;
    });

    private volatile Collection<Ccm.Device> devices = Collections.emptyList();
    private final Map<String, Ccm.User> usersByLogin = new ConcurrentHashMap<>();

    public ResourceChangeListener(PSEventListener psEventListener, BlueWaveClient blueWaveClient) {
        this.psEventListener = psEventListener;
        this.blueWaveClient = blueWaveClient;
    }

    public void init(Collection<Ccm.Device> devices, Collection<Ccm.User> users) {
        this.devices = devices;
        usersByLogin.clear();
        users.forEach(user -> usersByLogin.put(user.getUsername(), user));
        logger.info("Resource change listener initialized with {} devices and {} users", devices.size(), users.size());
    }

    /**
     * Takes the devices of the given users as their devices now: sends ADDED for the new ones and REMOVED for those
     * the users had before and have no more.
     */
    public void updateUsersDevicesAsync(Collection<Ccm.User> users) {
        executor.execute(() -> users.forEach(this::updateUserDevices));
    }

    /**
     * Reads the devices of Bluewave again and reports every one as ADDED (users are logged in whatever device they
     * use), and those that are gone since as REMOVED.
     */
    public void updateAllDeviceAsync() {
        executor.execute(() -> {
            try {
                Collection<Ccm.Device> current = blueWaveClient.getAllDevice();
                Set<String> currentIds = current.stream().map(Ccm.Device::getId).collect(Collectors.toSet());
                logger.info("Reporting all {} devices", current.size());
                current.forEach(device -> psEventListener.handleEvent(
                        new ResourceChangeEvent(ResourceType.DEVICE, ResourceAction.ADDED, device)));
                devices.stream()
                        .filter(device -> !currentIds.contains(device.getId()))
                        .forEach(device -> psEventListener.handleEvent(
                                new ResourceChangeEvent(ResourceType.DEVICE, ResourceAction.REMOVED, device)));
                devices = current;
            } catch (Exception e) {
                logger.error("Failed update all devices", e);
            }
        });
    }

    private void updateUserDevices(Ccm.User user) {
        try {
            Ccm.User previous = usersByLogin.getOrDefault(user.getUsername(), user.toBuilder().clearDevices().build());
            Set<String> previousIds = deviceIds(previous);
            Set<String> currentIds = deviceIds(user);
            for (Ccm.Device device : user.getDevicesList()) {
                if (!previousIds.contains(device.getId())) {
                    logger.info("User {} is on device {}", user.getUsername(), device.getName());
                    psEventListener.handleEvent(new ResourceChangeEvent(ResourceType.DEVICE, ResourceAction.ADDED, user, device));
                }
            }
            for (Ccm.Device device : previous.getDevicesList()) {
                if (!currentIds.contains(device.getId())) {
                    logger.info("User {} left device {}", user.getUsername(), device.getName());
                    psEventListener.handleEvent(new ResourceChangeEvent(ResourceType.DEVICE, ResourceAction.REMOVED, user, device));
                }
            }
            usersByLogin.put(user.getUsername(), user);
        } catch (Exception e) {
            logger.error("Failed update devices of user {}", user.getUsername(), e);
        }
    }

    private static Set<String> deviceIds(Ccm.User user) {
        return user.getDevicesList().stream().map(Ccm.Device::getId).collect(Collectors.toSet());
    }
}
