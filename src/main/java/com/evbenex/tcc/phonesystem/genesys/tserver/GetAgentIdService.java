package com.evbenex.tcc.phonesystem.genesys.tserver;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.voice.protocol.TServerProtocol;
import com.genesyslab.platform.voice.protocol.tserver.AddressInfoType;
import com.genesyslab.platform.voice.protocol.tserver.AddressType;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAddressInfo;
import com.genesyslab.platform.voice.protocol.tserver.requests.queries.RequestQueryAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the T-Server which agent (login code) is logged in on a DN.
 */
public class GetAgentIdService {
    private static final Logger logger = LoggerFactory.getLogger(GetAgentIdService.class);

    private final TServerProtocol tServer;

    public GetAgentIdService(TServerProtocol tServer) {
        this.tServer = tServer;
    }

    /** The login code of the agent on the DN; null when none is logged in or the T-Server cannot tell. */
    public String getAgentID(String dn) {
        try {
            Message response = tServer.request(RequestQueryAddress.create(dn, AddressType.DN, AddressInfoType.DNStatus));
            if (response instanceof EventAddressInfo) {
                return ((EventAddressInfo) response).getAgentID();
            }
            logger.warn("Agent id query for dn {} answered {}", dn, response);
        } catch (ProtocolException e) {
            logger.error("Agent id query for dn {} failed", dn, e);
        }
        return null;
    }
}
