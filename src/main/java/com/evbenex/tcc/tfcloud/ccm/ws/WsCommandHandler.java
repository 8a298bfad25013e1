/*
 * Sends one reply to CCM over the WebSocket it was given. The reply is wrapped as an "ack"
 * CcmMessage and serialized to JSON. If that text exceeds MAX_BYTES, it is replaced by a small
 * failure reply that keeps the original command and reports the size.
 */
package com.evbenex.tcc.tfcloud.ccm.ws;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.ccm.CcmMessage;
import com.evbenex.tcc.tfcloud.ccm.CommandHandler;

import java.io.IOException;

import org.atmosphere.wasync.Socket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsCommandHandler extends CommandHandler {

  private static final Logger logger = LoggerFactory.getLogger(CommandHandler.class);
  private Socket socket;
  /**
   * Read once, when the class loads, from "ccm.ws.max.bytes" with a default of 64000, so
   * MainVerticle.appConfig must be set before then.
   */
  private static final int MAX_BYTES = MainVerticle.appConfig.getInt("ccm.ws.max.bytes", 64000);

  public WsCommandHandler(final Socket socket) {
    this.socket = socket;
  }

  @Override
  public void sendResponse(Ccm.CcmResponse response) {
    try {
      final CcmMessage ackMessage = new CcmMessage("ack", response);
      String responseString = ackMessage.toJson().toString();
      logger.trace("Response string sent back to CCM: {}", responseString);

      // Counts bytes in the platform default charset, not characters. A 70000-byte reply is
      // swapped for the error reply, while one of exactly 64000 bytes is sent as is.
      if (responseString.getBytes().length > MAX_BYTES) {
        logger.warn(
            "Command response is too large. Greater than {} bytes, Response String length: {}, Going to send back empty reply to ensure sanity of TCC.", MAX_BYTES,
            responseString.getBytes().length
        );
        responseString = new CcmMessage(
            "ack", Ccm.CcmResponse.newBuilder()
                                  .setSuccess(false)
                                  .setError("Response too big from TCC. Response length: " + responseString.getBytes().length)
                                  .setCommand(response.getCommand())
                                  .build()
        )
            .toJson()
            .toString();
      }

      // Same state rule as callHome: in any other state the reply is logged and dropped.
      if (socket.status().equals(Socket.STATUS.OPEN) || socket.status().equals(Socket.STATUS.REOPENED) || socket.status().equals(Socket.STATUS.INIT)) {
        socket.fire(responseString);
      } else {
        logger.error("ERROR: Failed to send response as connection to CCM lost. Possibly CCM was restarted in cloud.");
      }
    } catch (IOException e) {
      logger.error("Failed to send response back to Tenfold Cloud.", e);
      // A send failure closes the socket instead of retrying.
      if (socket != null) {
        socket.close();
      }
    }
  }

}
