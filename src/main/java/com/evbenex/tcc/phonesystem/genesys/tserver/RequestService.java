/*
 * Gives callers fire-and-forget sending: executeAsyncRequest returns once the request is handed to
 * the protocol, and a ProtocolException raised while sending reaches the caller. The response
 * arrives later in a completion handler that only logs it, so nothing after sending goes back to
 * the caller.
 */
package com.evbenex.tcc.phonesystem.genesys.tserver;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.commons.threading.CompletionHandler;
import com.genesyslab.platform.voice.protocol.TServerProtocol;
import com.genesyslab.platform.voice.protocol.tserver.events.EventError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends T-Server requests without waiting for their response; the response is logged (an EventError as an error)
 * with the DN and call it was about.
 */
public class RequestService {
    private static final Logger logger = LoggerFactory.getLogger(RequestService.class);

    private final TServerProtocol tServer;

    public RequestService(TServerProtocol tServer) {
        this.tServer = tServer;
    }

    public void executeAsyncRequest(Message request, String dn, String connectionId) throws ProtocolException {
        logger.debug("Sending {} for dn {} connection {}", request.messageName(), dn, connectionId);
        // The request is passed twice, once to send and once as the attachment handed back as
        // sent, so the handler can name the message.
        tServer.requestAsync(request, request, new CompletionHandler<Message, Message>() {
            @Override
            public void completed(Message response, Message sent) {
                // EventError is the T-Server's refusal; any other response counts as an answer and
                // is logged at debug level.
                if (response instanceof EventError) {
                    logger.error("{} for dn {} connection {} failed: {}", sent.messageName(), dn, connectionId,
                            ((EventError) response).getErrorMessage());
                } else {
                    logger.debug("{} for dn {} connection {} answered: {}", sent.messageName(), dn, connectionId,
                            response.messageName());
                }
            }

            @Override
            public void failed(Throwable exception, Message sent) {
                // failed covers the case where no response arrives, such as a broken link.
                logger.error("{} for dn {} connection {} failed", sent.messageName(), dn, connectionId, exception);
            }
        });
    }
}
