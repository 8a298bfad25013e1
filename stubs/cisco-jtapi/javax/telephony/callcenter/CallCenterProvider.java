// Stand-in for javax.telephony.callcenter.CallCenterProvider of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony.callcenter;

import javax.telephony.MethodNotSupportedException;
import javax.telephony.Provider;

public interface CallCenterProvider extends Provider {
    /** The addresses of the provider's route points. */
    RouteAddress[] getRouteableAddresses() throws MethodNotSupportedException;
}
