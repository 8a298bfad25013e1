package com.evbenex.tcc.phonesystem.ipcbluewave.monitor.cti;

import com.evbenex.tcc.phonesystem.ipcbluewave.BlueWaveCall;

/**
 * Receives the calls of the CTI monitor events of one user.
 */
public interface CTIMonitorListener {

    void onCallEvent(BlueWaveCall call);
}
