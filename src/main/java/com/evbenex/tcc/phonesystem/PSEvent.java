/*
 * Base phone system event that records its source system type and its creation time in epoch
 * milliseconds; PhoneSystemManager uses that time to log how long an event waited in the queue.
 */
package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM;

public class PSEvent {
    private long createdTs = -1;
    private PHONE_SYSTEM phoneSystem;

    public PHONE_SYSTEM getPhoneSystem() {
        return phoneSystem;
    }

    public void setPhoneSystem(PHONE_SYSTEM phoneSystem) {
        this.phoneSystem = phoneSystem;
    }

    public PSEvent() {
        this.createdTs = System.currentTimeMillis();
    }

    public long getCreatedTs() {
        return this.createdTs;
    }
}
