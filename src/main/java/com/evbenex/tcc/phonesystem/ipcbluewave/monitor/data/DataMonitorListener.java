package com.evbenex.tcc.phonesystem.ipcbluewave.monitor.data;

/**
 * Receives the logon session changes that the data monitor reports: an end user logged on to or off a device.
 */
public interface DataMonitorListener {

    void logonSessionCreated(String userLogin, String deviceId);

    void logonSessionDeleted(String userLogin, String deviceId);
}
