package com.evbenex.tcc.phonesystem.genesys.tserver;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.voice.protocol.TServerProtocol;
import com.genesyslab.platform.voice.protocol.tserver.AddressType;
import com.genesyslab.platform.voice.protocol.tserver.events.EventRegistered;
import com.genesyslab.platform.voice.protocol.tserver.requests.dn.RequestRegisterAddress;
import com.genesyslab.platform.voice.protocol.tserver.requests.dn.RequestUnregisterAddress;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the DNs whose events TCC follows on the T-Server, remembers them, and registers them again when the
 * link to the T-Server comes back.
 */
public class RegistrationService {
    private static final Logger logger = LoggerFactory.getLogger(RegistrationService.class);

    private final TServerProtocol tServer;
    private final RequestService requestService;
    private final Set<String> registeredDns = ConcurrentHashMap.newKeySet();

    public RegistrationService(TServerProtocol tServer, RequestService requestService) {
        this.tServer = tServer;
        this.requestService = requestService;
    }

    public void registerDnAsync(String dn) throws ProtocolException {
        requestService.executeAsyncRequest(RequestRegisterAddress.create(dn, AddressType.DN), dn, "n/a");
        registeredDns.add(dn);
    }

    public void unregisterDnAsync(String dn) throws ProtocolException {
        registeredDns.remove(dn);
        requestService.executeAsyncRequest(RequestUnregisterAddress.create(dn), dn, "n/a");
    }

    /** Registers the DN, waiting for the answer, unless it is registered already. */
    public void subscribeIfNotDone(String dn) throws ProtocolException {
        if (registeredDns.contains(dn)) {
            return;
        }
        Message response = tServer.request(RequestRegisterAddress.create(dn, AddressType.DN));
        if (response instanceof EventRegistered) {
            registeredDns.add(dn);
        } else {
            logger.error("Registering dn {} failed: {}", dn, response);
        }
    }

    /** Registers again every DN registered before (after the link to the T-Server was restored). */
    public void restoreStates() throws ProtocolException {
        logger.info("Restoring the registration of {} dns", registeredDns.size());
        for (String dn : registeredDns) {
            registerDnAsync(dn);
        }
    }
}
