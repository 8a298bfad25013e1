// Stand-in for Cisco's JTAPI peer (com.cisco.jtapi.CiscoJtapiPeerImpl of the UCM's jtapi.jar), which no registry
// serves: gives the stand-in CTI provider of ProviderImpl, whose lines, phones and hunt pilots come from a small
// data file (system property cisco.standin.data, by default stubs/cisco-jtapi/ucm-data.json).
package com.cisco.jtapi;

import com.cisco.jtapi.extensions.CiscoJtapiPeer;
import com.cisco.jtapi.extensions.CiscoJtapiProperties;

import java.nio.file.Paths;

import javax.telephony.Provider;

public class CiscoJtapiPeerImpl implements CiscoJtapiPeer, CiscoJtapiProperties {

    private boolean huntListEnabled;

    @Override
    public CiscoJtapiProperties getJtapiProperties() {
        return this;
    }

    @Override
    public void setHuntListEnabled(boolean enabled) {
        this.huntListEnabled = enabled;
    }

    /** providerString: "host;login=user;passwd=password"; the login must be the application user of the data file. */
    @Override
    public Provider getProvider(String providerString) {
        String login = null;
        String password = null;
        for (String part : providerString.split(";")) {
            if (part.startsWith("login=")) {
                login = part.substring("login=".length());
            } else if (part.startsWith("passwd=")) {
                password = part.substring("passwd=".length());
            }
        }
        String data = System.getProperty("cisco.standin.data", "stubs/cisco-jtapi/ucm-data.json");
        return new ProviderImpl(Paths.get(data), login, password, huntListEnabled);
    }
}
