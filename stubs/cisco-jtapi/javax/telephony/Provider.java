// Stand-in for javax.telephony.Provider of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony;

public interface Provider {
    int IN_SERVICE = 16;
    int OUT_OF_SERVICE = 17;
    int SHUTDOWN = 18;

    int getState();

    Address getAddress(String number) throws InvalidArgumentException;

    Address[] getAddresses() throws ResourceUnavailableException;

    Terminal getTerminal(String name) throws InvalidArgumentException;

    Terminal[] getTerminals() throws ResourceUnavailableException;

    Call createCall() throws ResourceUnavailableException, InvalidStateException, PrivilegeViolationException,
        MethodNotSupportedException;

    void addObserver(ProviderObserver observer) throws ResourceUnavailableException, MethodNotSupportedException;

    void shutdown();
}
