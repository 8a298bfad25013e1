package com.evbenex.tcc.phonesystem.genesys.config;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.MessageHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the unsolicited messages of the Configuration Server channel (object changes reach the adapter through
 * the configuration service's subscription instead): errors are logged as errors, the rest for debugging.
 */
public class ConfigServerMessageHandler implements MessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(ConfigServerMessageHandler.class);

    @Override
    public void onMessage(Message message) {
        if ("EventError".equals(message.messageName())) {
            logger.error("Configuration Server error: {}", message);
        } else {
            logger.debug("Configuration Server message: {}", message);
        }
    }
}
