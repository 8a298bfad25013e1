/*
 * Handles the data monitor's logon session start and end for a user and device. Both handlers
 * resolve the user through BlueWaveClient's cached users and devices, so a login that getAllUsers
 * has not read is logged and dropped. The device change goes to ResourceChangeListener to run on
 * its own thread. The TCC login or logout runs on the calling thread, and whether a user is logged
 * in is judged by whether the client holds a CTI monitor for that login.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave;

import com.evbenex.tcc.phonesystem.ipcbluewave.monitor.data.DataMonitorListener;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the logon sessions that the data monitor reports: a user who logs on to a device gets that device and is
 * logged in to TCC (if app.users.autologin names the user, or is "*"); a user who logs off loses the device and is
 * logged out of TCC.
 */
public class DataMonitorListenerImpl implements DataMonitorListener {
    private static final Logger logger = LoggerFactory.getLogger(DataMonitorListenerImpl.class);

    private final BluewaveAdapter bluewaveAdapter;
    private final BlueWaveClient blueWaveClient;
    private final ResourceChangeListener resourceChangeListener;

    public DataMonitorListenerImpl(BluewaveAdapter bluewaveAdapter, BlueWaveClient blueWaveClient,
                                   ResourceChangeListener resourceChangeListener) {
        this.bluewaveAdapter = bluewaveAdapter;
        this.blueWaveClient = blueWaveClient;
        this.resourceChangeListener = resourceChangeListener;
    }

    @Override
    public void logonSessionCreated(String userLogin, String deviceId) {
        Optional<Ccm.User> userOptional = blueWaveClient.getUserOnDevice(userLogin, deviceId);
        if (!userOptional.isPresent()) {
            logger.error("Logon session of unknown user {} on device {}", userLogin, deviceId);
            return;
        }
        Ccm.User user = userOptional.get();
        // The user carries only this device, so ResourceChangeListener reports it ADDED and any
        // device the user had before as REMOVED.
        resourceChangeListener.updateUsersDevicesAsync(Collections.singletonList(user));
        String autoLoginUsers = blueWaveClient.getBlueWaveConfig().getAutoLoginUsers();
        // A user who already has a CTI monitor only gets the device update, so a second logon does
        // not log the user in twice.
        if (blueWaveClient.hasCTIMonitor(userLogin)) {
            logger.info("User {} logged on to device {} is logged in already", userLogin, deviceId);
        } else if (Arrays.asList(autoLoginUsers.split("[,;\\s]+")).contains(userLogin) || autoLoginUsers.equalsIgnoreCase("*")) {
            logger.info("User {} logged on to device {}. Logging in user", userLogin, deviceId);
            bluewaveAdapter.loginPsUser(user, false);
        } else {
            logger.info("User {} logged on to device {}. Not logging in user", userLogin, deviceId);
        }
    }

    @Override
    public void logonSessionDeleted(String userLogin, String deviceId) {
        Optional<Ccm.User> userOptional = blueWaveClient.getUserOnDevice(userLogin, deviceId);
        if (!userOptional.isPresent()) {
            logger.error("End of logon session of unknown user {} on device {}", userLogin, deviceId);
            return;
        }
        Ccm.User user = userOptional.get();
        // With the devices cleared, every device the user had is reported REMOVED.
        resourceChangeListener.updateUsersDevicesAsync(Collections.singletonList(user.toBuilder().clearDevices().build()));
        // A user without a CTI monitor loses the device but needs no logout.
        if (blueWaveClient.hasCTIMonitor(userLogin)) {
            logger.info("User {} logged off device {}. Logging out user", userLogin, deviceId);
            bluewaveAdapter.logoutPsUser(user);
        }
    }
}
