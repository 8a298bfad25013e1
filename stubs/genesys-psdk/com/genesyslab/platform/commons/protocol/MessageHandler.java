// Stand-in for the Genesys Platform SDK (commons.protocol.MessageHandler): receives the unsolicited
// messages of a protocol channel.
package com.genesyslab.platform.commons.protocol;

public interface MessageHandler {
    void onMessage(Message message);
}
