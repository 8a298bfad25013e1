/*
 * Wraps one JTAPI provider connection to a Cisco call manager and uses it to place outbound calls,
 * start consult calls, and attach logging or caller-supplied observers to addresses, terminals and
 * the provider. The provider is a static field, so every instance shares one connection.
 * initialize must run first and creates that connection only once, while shutdown closes and
 * clears it for all instances. An outbound call resolves an extension number to an Address, picks
 * one of its Terminals by device name or softphone prefix, and hands that terminal to a
 * CiscoDeviceAdapter that places the call.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoJtapiPeer;
import com.cisco.jtapi.extensions.CiscoJtapiProperties;
import com.cisco.jtapi.extensions.CiscoTerminalConnection;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.RoutableAddressCallEventsFilter;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.JtapiPeer;
import javax.telephony.JtapiPeerFactory;
import javax.telephony.JtapiPeerUnavailableException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.Provider;
import javax.telephony.ProviderObserver;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.TerminalObserver;
import javax.telephony.callcenter.CallCenterProvider;
import javax.telephony.callcenter.RouteAddress;
import javax.telephony.events.CallEv;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JtapiClient {

    private static final Logger logger = LoggerFactory.getLogger(JtapiClient.class);

    /**
     * Shared by every instance and by the static helpers below; null until the first initialize
     * and again after shutdown, and each public method checks or relies on it being set.
     */
    private static Provider provider = null;

    private String host = null;

    private String user = null;

    /**
     * Credentials are used only to build the provider string in initialize; toString leaves the
     * password out.
     */
    private char[] password = null;

    /**
     * Keyed by extension number and gives the device treated as the primary hardphone for that
     * extension; set only by the initialize call that actually creates the provider.
     */
    private Map<String, Ccm.Device> primaryDeviceMap;

    /**
     * Caches one CiscoDeviceAdapter per extension number so repeated calls through the
     * chosen-terminal path reuse it.
     */
    private Map<String, CiscoDeviceAdapter> primaryDeviceAdapterMap;

    private RoutableAddressCallEventsFilter routableAddressCallEventsFilter = new RoutableAddressCallEventsFilter();

    /**
     * Looks the extension up with provider.getAddress, which asks the provider for the exact
     * number rather than scanning like getAddress below. An InvalidArgumentException is logged and
     * leaves src null, so the method then logs and returns without registering anything. On
     * success it attaches the caller's observer plus logging observers to each terminal, the
     * address and the provider; each call adds another provider observer.
     */
    public void onCallListener(Ccm.User user, Ccm.Extension extension, CallObserver observer) throws MethodNotSupportedException, ResourceUnavailableException {
        String extNumber = extension.getNumber();
        Address src = null;
        try {
            src = provider.getAddress(extNumber);
        } catch (InvalidArgumentException e) {
            logger.error("Failed to get Address for extension: {}", extNumber, e);
        }
        if( src != null ) {
            logger.info("Adding Call listener for user: {}, for Extension: {}", user.getUsername(),extNumber);
            src.addCallObserver(observer);

            Terminal[] terminals = src.getTerminals();
            logger.info("Adding terminals observer to: {}, for Extension: {}", terminals.length,extNumber);

            for (int i = 0; i < terminals.length; i++) {
                logger.info("Adding Terminal Observer for: {}, for Extension: {}", (terminals[i].getName()), extNumber);
                // These logging observers print only the first event of each batch, so they assume
                // the event array is never empty.
                terminals[i].addObserver(termEvs -> {
                    logger.info("Received a Terminal Change Event: {}, for Extension: {}", termEvs[0], extNumber);
                });
            }


            src.addObserver(addrEvs -> {
                logger.info("Received an Address Change: {}", addrEvs[0]);

            });

            src.getProvider().addObserver(provEvs -> {
                logger.info("Received a provider Change: {}", provEvs[0]);

            });

        } else {
            logger.error("Unable to add Call Listener. Call Events will not be processed. Reason: Failed to find address for user: {}", user.getUsername());
        }
    }

    /**
     * Removes the observer from every address the provider knows, not only the one it was added
     * to. A ResourceUnavailableException from getAddresses is logged, and then nothing is removed.
     */
    public void removeCallListener(CallObserver observer) {
        try {
            for (Address address : provider.getAddresses()) {
                address.removeCallObserver(observer);
            }
        } catch (ResourceUnavailableException e) {
            logger.error("Failed to remove Call listener", e);
        }
    }

    /**
     * Diagnostic dump only: a null array, an empty array and null entries are each logged and
     * skipped, and null entries print a placeholder instead of a name.
     */
    public void logAllAddresses() throws ResourceUnavailableException {
        logger.debug("Start debug addresses in JTAPI");
        Address[] addresses = provider.getAddresses();
        if (addresses == null) {
            logger.error("Addresses array form JTAPI is null");
        }
        if (addresses != null && addresses.length < 1) {
            logger.error("Addresses array is empty");
        }
        if (addresses != null) {
            for (Address address : addresses) {
                String name = Optional.ofNullable(address)
                        .map(Address::getName)
                        .orElse("Can't get address name");
                logger.debug("Found address with name: {}", name);
            }
        }
        logger.debug("End debug addresses in JTAPI");
    }

    /**
     * getStatus returns UNKNOWN when there is no provider or the provider reports a state other
     * than the three mapped here.
     */
    public static enum Status {

        UNKNOWN, IN_SERVICE, OUT_OF_SERVICE, SHUTDOWN
    }

    public JtapiClient(String hostname, String user, char[] password) {
        this.host = hostname;
        this.user = user;
        this.password = password;
    }

    /**
     * Locks on the class object because the provider is static, so two instances initializing at
     * once cannot both build a connection. When a provider already exists the call does nothing,
     * including leaving this instance's device maps unset.
     */
    public void initialize(Map<String, Ccm.Device> primaryDeviceMap) throws JtapiPeerUnavailableException {
        synchronized (JtapiClient.class) {
            if (provider == null) {
                // A null peer name asks JtapiPeerFactory for its default implementation; hunt list
                // support is switched on only when that peer is Cisco's.
                JtapiPeer peer = JtapiPeerFactory.getJtapiPeer(null);
                if (peer instanceof CiscoJtapiPeer) {
                    CiscoJtapiProperties jProps = ((CiscoJtapiPeer) peer).getJtapiProperties();
                    jProps.setHuntListEnabled(true);
                }
                // The provider string takes the form host;login=user;passwd=secret, so a host "h"
                // and user "u" give "h;login=u;passwd=" followed by the password characters.
                String providerString = host + ";login=" + user + ";passwd=" + new String(password);
                provider = peer.getProvider(providerString);
                this.primaryDeviceMap = primaryDeviceMap;
                this.primaryDeviceAdapterMap = new HashMap<>();
            }
        }
    }

    public void registerProviderObserver(ProviderObserver providerObserver) throws MethodNotSupportedException, ResourceUnavailableException {
        if (provider != null) {
            provider.addObserver(providerObserver);
        }
    }

    public void registerTerminalsObserver(TerminalObserver terminalObserver) throws ResourceUnavailableException {
        if (provider != null) {
            Terminal[] terminals = provider.getTerminals();
            if (terminals != null) {
                for (Terminal terminal : terminals) {
                    try {
                        terminal.addObserver(terminalObserver);
                    } catch (ResourceUnavailableException | MethodNotSupportedException e) {
                        logger.error("Device status and MRA label update for terminal {} will be not available. Reason: failed add observer to terminal", terminal, e);
                    }
                }
            }
        }
    }

    /**
     * Clearing the static field lets a later initialize from any instance create a fresh provider.
     */
    public void shutdown() {
        if (provider != null) {
            provider.shutdown();
            provider = null;
        }
    }

    public Status getStatus() {
        if (provider != null) {
            int pStatus = provider.getState();
            if (pStatus == Provider.IN_SERVICE) {
                return Status.IN_SERVICE;
            }
            if (pStatus == Provider.OUT_OF_SERVICE) {
                return Status.OUT_OF_SERVICE;
            }
            if (pStatus == Provider.SHUTDOWN) {
                return Status.SHUTDOWN;
            }
        }
        return Status.UNKNOWN;
    }

    /**
     * Attaches a debug-logging call observer to the address whose name matches addr; getAddress
     * returns null when nothing matches, so addr must name an address the provider knows.
     */
    private Address listen(String addr) throws ResourceUnavailableException, MethodNotSupportedException {
        Address src = getAddress(addr);

        src.addCallObserver(new CallObserver() {

            @Override
            public void callChangedEvent(CallEv[] callEvs) {
                logger.debug("Call Event Size: " + callEvs.length);
                logger.debug("Received a call change event: " + callEvs[0]);
            }

        });

        return src;
    }

    /**
     * Uses the terminal whose name equals the given device name, ignoring case, and builds a new
     * adapter for each call instead of using the per-extension cache.
     */
    public void originateCall(Ccm.Extension extension, Ccm.Device device, String dest) throws ResourceUnavailableException, MethodNotSupportedException, InterruptedException, InvalidArgumentException, InvalidStateException, PrivilegeViolationException, InvalidPartyException {
        Address src = getAddress(extension.getNumber());
        if (src == null) {
            logger.error("Source address is null for extension: {}", extension);
            return;
        }
        Terminal[] terminals = src.getTerminals();
        Terminal terminal = this.getTerminalToUse(terminals, (Predicate<Terminal>)(term -> term.getName().equalsIgnoreCase(device.getName())));
        if( terminal != null ){
            CiscoDeviceAdapter deviceAdapter = new CiscoDeviceAdapter(provider, extension.getNumber());
            boolean status = deviceAdapter.makeCall(terminal, dest);
            if( status ){
                logger.info("Successfully initiated call from {} to {}.", extension.getNumber(), dest );
            } else {
                logger.error("Failed to initiate call from {} to {}.", extension.getNumber(), dest );
            }
        }else {
            logger.error("Failed to make call, not found terminal for device {}", device);
        }
    }

    /**
     * Chooses a terminal by how many the extension's address has. With exactly one, that terminal
     * is used. With several, the primary hardphone from primaryDeviceMap is matched by name,
     * ignoring case, or, if there is none, the first terminal whose name starts with "CSF"
     * (case-sensitive). With none, only an error is logged. For example, terminals SEPA and CSFB
     * with map entry 1001 to SEPA use SEPA; without that entry CSFB is used.
     */
    public void originateCall(Ccm.Extension extension, String dest) throws MethodNotSupportedException, ResourceUnavailableException, InterruptedException, InvalidArgumentException, InvalidStateException, InvalidPartyException, PrivilegeViolationException {

        Address src = getAddress(extension.getNumber());
        if (src == null) {
            logger.error("Source address is null for extension: {}", extension);
            return;
        }

        Terminal[] terminals = src.getTerminals();

        logger.info("Terminals available: {}", terminals.length);

        // Logging-only loop over each terminal's addresses; it does not affect which terminal is
        // chosen.
        for (int i = 0; i < terminals.length; i++) {
            Terminal term = terminals[i];
            Address[] addresses = term.getAddresses();
            logger.info("Total Addresses for Terminal: {}, Length: {}", term.getName(), addresses.length);
            for (int j = 0; j < addresses.length; j++) {
                logger.info("Address information: {}", addresses[j].getName());
            }
            logger.info("Terminal Details: {}, ", term.getName(), term.getAddresses());
        }

        Terminal terminalToUse = null;

        if (terminals.length == 1){
            logger.info("Only single device found. Using: {} for making call", terminals[0].getName());
            originateCall(extension,dest,terminals[0]);
            return;
        }

        if( terminals.length > 1 ){

            logger.info("Found multiple Devices for the extension. ");

            Ccm.Device primaryHardphone = getPrimaryHardphone(extension);
            if( primaryHardphone != null ){

                logger.info("Using primary Hardphone: {} for making outbound Call from Extension: {} to Phone: {}",primaryHardphone.getName(), extension, dest);

                terminalToUse = this.getTerminalToUse(terminals, (Predicate<Terminal>)(term1 -> term1.getName().equalsIgnoreCase(primaryHardphone.getName())));
                if(  terminalToUse == null) {
                    logger.error("Failed to make call as No device found for Primary Hardphone: {}. Note: Outbound Call Extension: {} to Phone: {} failed.", primaryHardphone, extension, dest );
                }

            } else {

                logger.warn("No Primary Hardphone found. Note: Outbound Call Extension: {} to Phone: {} will try to use Cisco Softphone/Jabber.",extension, dest);

                terminalToUse = this.getTerminalToUse(terminals, (Predicate<Terminal>)(term1 -> term1.getName().startsWith("CSF")));
                if( terminalToUse == null ) {
                    logger.error("Failed to make call as No device found for Jabber Softphone. Note: Outbound Call Extension: {} to Phone: {} failed.", extension, dest);
                }
            }

                if( terminalToUse != null ) {
                    originateCall(extension, dest, terminalToUse);
                } else {
                    logger.error("Failed to make call. Note: Outbound Call Extension: {} to Phone: {} will try to use Cisco Softphone.", extension, dest );
                }

        } else {
            logger.error("Failed to make call as No terminal found for Jabber Softphone. Note: Outbound Call Extension: {} to Phone: {} failed.", extension, dest );
        }
    }

    /**
     * Returns null and logs an error both when no map was supplied and when the extension number
     * has no entry, so callers fall back to the softphone search.
     */
    private Ccm.Device getPrimaryHardphone(Ccm.Extension extension) {
        if( this.primaryDeviceMap != null ) {
            Ccm.Device device = this.primaryDeviceMap.get(extension.getNumber());
            if( device != null ){
                return device;
            } else {
                logger.error("Outbound calls may fail. Reason: Failed to find a device for the Extension: {}", extension.getNumber());
            }
        } else {
            logger.error("Outbound calls may fail. Reason: Failed to get Primary Extension Device map.");
        }
        return null;
    }

    /**
     * Linear scan returning the first terminal the predicate accepts, so array order decides
     * between several matches; null when none match.
     */
    private Terminal getTerminalToUse(Terminal[] terminals, Predicate<Terminal> testFunction ) {
        for (int i = 0; i < terminals.length; i++) {
            Terminal term = terminals[i];
            if( testFunction.test(term)) {
                return term;
            }
        }
        return null;
    }

    /**
     * Reuses or creates the cached adapter for this extension number, creating the map itself if
     * initialize never set it, and then asks the adapter to call dest from the given terminal.
     */
    private void originateCall(Ccm.Extension extension, String dest, Terminal terminal ) throws MethodNotSupportedException, ResourceUnavailableException, InterruptedException, InvalidArgumentException, InvalidStateException, InvalidPartyException, PrivilegeViolationException {
        logger.debug("Originate call from {} to {}", extension.getNumber(), dest );
        CiscoDeviceAdapter adapter = null;
        if( this.primaryDeviceAdapterMap != null ) {
            adapter = this.primaryDeviceAdapterMap.get(extension.getNumber());
        }else{
            this.primaryDeviceAdapterMap = new HashMap<>();
        }

        if( adapter == null ){
            adapter = new CiscoDeviceAdapter(provider, extension.getNumber());
            this.primaryDeviceAdapterMap.put(extension.getNumber(),adapter);
        }

        if (adapter != null) {
            boolean status = adapter.makeCall(terminal, dest);

            if (status) {
                logger.info("Successfully initiated call from {} to {}.", extension.getNumber(), dest);
            } else {
                logger.error("Failed to initiate call from {} to {}.", extension.getNumber(), dest);
            }
        } else {
            logger.error("Failed to initiate call from {} to {}. Reason: CiscoDeviceAdapter is null", extension.getNumber(), dest);
        }
    }

    /**
     * Creates a new provider call, validates the inputs, then finds a terminal connection for the
     * extension that is in a call and passes it with the target to CiscoCall.consult. Null or
     * empty extension, number or target, an unknown address, no matching connection, or a
     * non-Cisco call each end in a RuntimeException.
     */
    public void creatConsultCall(Call callHandle, Ccm.Extension extension, String target) throws ResourceUnavailableException, MethodNotSupportedException, InvalidStateException, PrivilegeViolationException, InvalidArgumentException, InvalidPartyException {

        Call call = provider.createCall();

        if( extension == null ){
            throw new RuntimeException( "Failed to create consult call. Reason: Extension is null" );
        }

        if( StringUtils.isEmpty( target )) {
            throw new RuntimeException( "Failed to create consult call. Reason: target is null or empty" );
        }

        String number = extension.getNumber();

        if( StringUtils.isEmpty( number ) ){
            throw new RuntimeException( "Failed to create consult call. Reason: Extension number is null or empty" );
        }

        Address address = this.getAddress( number );

        if( address == null ){
            throw new RuntimeException( String.format( "Failed to create consult call. Reason: Unable to find Address for extension=%s", number ) );
        }

        TerminalConnection terminalConnection = null;
        CiscoCall ciscoCall = null;

        // Picks the first terminal connection that is talking or held
        Function<Connection[], TerminalConnection> findTerminalConnection = (Connection[] connections) -> {
            return Optional.ofNullable(connections)
                    .map(Arrays::asList)
                    .orElse(Collections.emptyList()).stream()
                    .filter(Objects::nonNull)
                    .filter(c -> c.getAddress() != null && number.equals(c.getAddress().getName()))
                    .map(Connection::getTerminalConnections)
                    .filter(Objects::nonNull)
                    .flatMap(Arrays::stream)
                    .filter(Objects::nonNull)
                    .filter(tc -> {
                        if( tc instanceof CiscoTerminalConnection ){
                            CiscoTerminalConnection ctc = (CiscoTerminalConnection)tc;
                            return ctc.getCallControlState() == CiscoTerminalConnection.TALKING;
                        } else {
                            return (tc.getState() == TerminalConnection.ACTIVE || tc.getState() == TerminalConnection.PASSIVE);
                        }
                    })
                    .findFirst()
                    .orElse(null);
        };

        // The caller's call is searched first, so its connection wins when the extension appears
        // on several calls; the address-wide search below is the fallback.
        terminalConnection = findTerminalConnection.apply(callHandle != null ? callHandle.getConnections() : null);

        if (terminalConnection == null) {
            logger.debug("Not found TerminalConnections in callHandle. Try find in address");
            terminalConnection = findTerminalConnection.apply(address.getConnections());
        }

        if (call instanceof CiscoCall) {
            ciscoCall = (CiscoCall)call;
        }

        if( terminalConnection == null ){
            throw new RuntimeException( "Failed to create consult call. Reason: Not found TerminalConnection, TerminalConnection is null" );
        }

        if( ciscoCall == null ){
            throw new RuntimeException( "Failed to create consult call. Reason: Not found CiscoCall, CiscoCall is null" );
        }

        ciscoCall.consult(terminalConnection,target);
    }

    public Terminal getTerminal(String name) throws InvalidArgumentException {
        return provider.getTerminal(name);
    }

    public Address getAddressByExtension(String address) throws InvalidArgumentException {
        return provider.getAddress(address);
    }

    /**
     * Scans every provider address and returns the first whose name matches, ignoring case; null
     * when addr is null, the provider returns no array, or nothing matches.
     */
    private Address getAddress(String addr) throws ResourceUnavailableException {
        Address[] addresses = provider.getAddresses();
        if (addresses != null && addr != null) {
            for (int i = 0; i < addresses.length; i++) {
                if (addresses[i].getName().equalsIgnoreCase(addr)) {
                    return addresses[i];
                }
            }
        }
        return null;
    }

    /**
     * Static because it reads only the shared provider. An empty array comes back when there is no
     * provider, when the provider is not a CallCenterProvider, or when the lookup throws, so
     * callers never receive null from these checks.
     */
    public static RouteAddress[] getRoutableAddresses() throws MethodNotSupportedException {
        if( provider == null ){
            return new RouteAddress[0];
        }
        try {
            if( provider instanceof CallCenterProvider ) {
                return ((CallCenterProvider) provider).getRouteableAddresses();
            } else {
                logger.warn("Unable to getRouteableAddresses for provider because it is not CallCenterProvider.");
            }
        } catch (Exception ex) {
            logger.error("Exception when trying to run provider.getRouteableAddresses: {}", ex.getMessage());
        }
        return new RouteAddress[0];
    }

    @Override
    public String toString() {
        return host + "::" + user;
    }

    /**
     * Builds a client with fixed connection values and initializes it with no device map, so
     * primary hardphone lookups would log and return null.
     */
    public static void main(String[] args) throws JtapiPeerUnavailableException, ResourceUnavailableException {
        JtapiClient jc = new JtapiClient("10.10.20.1", "sample-user", "PASSWORD".toCharArray());
        jc.initialize(null);
    }

    /**
     * Returns an empty list when there is no provider or the terminal lookup throws; otherwise a
     * fixed-size list backed by the provider's array.
     */
    public static List<Terminal> getAllTerminals(){

        if( provider == null ){
            return new LinkedList<>();
        }

        Terminal[] terminals = new Terminal[0];

        try {
            terminals = provider.getTerminals();
        } catch (ResourceUnavailableException e) {
            logger.debug("ResourceUnavailableException: {}", e.getMessage() );
        }
        return Arrays.asList(terminals);
    }

}
