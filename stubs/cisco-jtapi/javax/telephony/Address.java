// Stand-in for javax.telephony.Address of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony;

public interface Address {
    String getName();

    Provider getProvider();

    Terminal[] getTerminals();

    /** The live connections of this address, null when there are none. */
    Connection[] getConnections();

    void addObserver(AddressObserver observer) throws ResourceUnavailableException, MethodNotSupportedException;

    /** The observer gets the events of every call this address takes part in. */
    void addCallObserver(CallObserver observer) throws ResourceUnavailableException, MethodNotSupportedException;

    /** The observer gets the events of no further call of this address; nothing happens when it was not added. */
    void removeCallObserver(CallObserver observer);
}
