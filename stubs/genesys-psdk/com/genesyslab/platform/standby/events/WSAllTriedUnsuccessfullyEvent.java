// Stand-in for the Genesys Platform SDK (standby.events.WSAllTriedUnsuccessfullyEvent).
package com.genesyslab.platform.standby.events;

public class WSAllTriedUnsuccessfullyEvent {
    private final int retryNumber;

    public WSAllTriedUnsuccessfullyEvent(int retryNumber) {
        this.retryNumber = retryNumber;
    }

    public int getRetryNumber() {
        return retryNumber;
    }
}
