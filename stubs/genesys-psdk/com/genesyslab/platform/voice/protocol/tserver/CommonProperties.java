// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.CommonProperties): the user event that a
// RequestDistributeUserEvent carries.
package com.genesyslab.platform.voice.protocol.tserver;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.voice.protocol.ConnectionId;

/**
 * Holds only four call attributes as plain fields, whereas the PSDK class carries many more.
 */
public class CommonProperties {
    private KeyValueCollection userData;
    private String thisDN;
    private int userEvent;
    private ConnectionId connID;

    private CommonProperties() {
    }

    public static CommonProperties create() {
        return new CommonProperties();
    }

    public KeyValueCollection getUserData() {
        return userData;
    }

    public void setUserData(KeyValueCollection userData) {
        this.userData = userData;
    }

    public String getThisDN() {
        return thisDN;
    }

    public void setThisDN(String thisDN) {
        this.thisDN = thisDN;
    }

    public int getUserEvent() {
        return userEvent;
    }

    public void setUserEvent(int userEvent) {
        this.userEvent = userEvent;
    }

    public ConnectionId getConnID() {
        return connID;
    }

    public void setConnID(ConnectionId connID) {
        this.connID = connID;
    }

    @Override
    public String toString() {
        return "userEvent=" + userEvent + ", thisDN=" + thisDN + ", connID=" + connID + ", userData=" + userData;
    }
}
