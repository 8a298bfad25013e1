// Stand-in for javax.telephony.JtapiPeerFactory of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony;

import com.cisco.jtapi.CiscoJtapiPeerImpl;

public class JtapiPeerFactory {
    private JtapiPeerFactory() {
    }

    /** The peer of the given class name; null gives the default peer, here the stand-in of Cisco's peer. */
    public static JtapiPeer getJtapiPeer(String jtapiPeerName) throws JtapiPeerUnavailableException {
        if (jtapiPeerName == null || jtapiPeerName.equals(CiscoJtapiPeerImpl.class.getName())) {
            return new CiscoJtapiPeerImpl();
        }
        throw new JtapiPeerUnavailableException("No JTAPI peer " + jtapiPeerName);
    }
}
