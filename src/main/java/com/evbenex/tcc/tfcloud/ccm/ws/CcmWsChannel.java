/*
 * Keeps a WebSocket to CCM through the Atmosphere wAsync client running on an AsyncHttpClient, and
 * answers the commands CCM pushes over it. The constructor only derives the ws or wss URI. init
 * builds the client config, an optional proxy and the reconnect options, then opens the socket
 * with its event handlers. Each text frame is an "X" heartbeat, a typed CcmMessage or a bare
 * legacy command. Commands go to handleMessage, which runs a fresh WsCommandHandler and sends a
 * failure reply if handling throws. callHome and the replies share the socket, and an IOException
 * makes the channel run deinit and then init.
 */
package com.evbenex.tcc.tfcloud.ccm.ws;

import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.ccm.CcmChannel;
import com.evbenex.tcc.tfcloud.ccm.CcmMessage;
import com.evbenex.tcc.tfcloud.ccm.CommandHandler;
import com.evbenex.tcc.tfcloud.proxy.ProxyServer;
import com.evbenex.tcc.tfcloud.proxy.ProxyServerConfigurationHolder;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.ConnectException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.atmosphere.wasync.Client;
import org.atmosphere.wasync.ClientFactory;
import org.atmosphere.wasync.Event;
import org.atmosphere.wasync.Function;
import org.atmosphere.wasync.Options;
import org.atmosphere.wasync.Request;
import org.atmosphere.wasync.RequestBuilder;
import org.atmosphere.wasync.Socket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class CcmWsChannel extends CcmChannel {

  private static final Logger logger = LoggerFactory.getLogger(CcmWsChannel.class);

  private Client client;

  private AsyncHttpClient asyncClient;
  private Socket socket;
  private String uri;

  public CcmWsChannel(String ccmUrl, String organizationId) {
    super(organizationId);

    client = ClientFactory.getDefault().newClient();
    uri = cleanUri(ccmUrl);
  }

  private String cleanUri(String ccm) {
    if (ccm.endsWith("8080")) {
      return "ws://" + ccm + "/.ws";
    } else {
      return "wss://" + ccm + "/.ws";
    }
  }

  private void handleMessage(CcmMessage ccmMessage) throws InterruptedException {
    final Message message = ccmMessage.getMessage();
    // check if this is a command or response message.
    if (message instanceof Ccm.Command) {

      final Ccm.Command command = (Ccm.Command) message;

      // A new handler is built per command and bound to the socket current at that moment, so
      // after a rebuild replies go out on the new socket.
      final CommandHandler handler = new WsCommandHandler(socket);

      try {
        // Exceptions do not escape. An unsupported command gets a NOT_SUPPORTED reply and any
        // other exception a reply carrying its toString, each with the original command attached.
        handler.handle(command);
      } catch (NotImplementedException ex) {
        logger.error("Command not supported");
        final Ccm.CcmResponse response = Ccm.CcmResponse.newBuilder()
            .setSuccess(false)
            .setError(CommandResult.Message.NOT_SUPPORTED.toString())
            .setCommand(command)
            .build();
        handler.sendResponse(response);
      } catch (Exception ex) {
        logger.error("Error while handling the command", ex);
        final Ccm.CcmResponse response = Ccm.CcmResponse.newBuilder()
            .setSuccess(false)
            .setError(ex.toString())
            .setCommand(command)
            .build();
        handler.sendResponse(response);
      }
    } else if (message instanceof Ccm.CcmResponse) {
      // Responses from CCM need no reply and are only logged.
      logger.info("Received CCM response: {}", message);
    } else {
      logger.warn("Invalid Message received from Tenfold Cloud. It is not a command: {}", message);
    }
  }

  /**
   * Closes the socket, then the HTTP client, each only if it is not already closed, so it can run
   * twice, or before init, without error. Any exception is logged and swallowed.
   */
  @Override
  public void deinit() {
    try {
      logger.info("Deinitializing CcmWsChannel");
      if (socket != null) {
        logger.info("Socket Status: {}", socket.status());
        if (socket.status() != Socket.STATUS.CLOSE) {
          socket.close();
          logger.info("Closed WS Channel with Tenfold Cloud - CCM.");
        } else {
          logger.info("Socket already closed.");
        }
      }
      if (asyncClient != null) {
        logger.info("AsyncClient Status IsClosed: {}", asyncClient.isClosed());
        if (!asyncClient.isClosed()) {
          asyncClient.close();
          logger.info("Closed AsyncClient.");
        }
      }
    } catch (Exception e) {
      logger.error("Failed to successfully close Command Channel.", e);
    }
  }

  private SSLContext createSslContext() throws Exception {
    final X509TrustManager trustManager = new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return null;
      }

    };

    final SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(null, new TrustManager[]{trustManager}, null);

    return sslContext;
  }

  @Override
  public void init() throws Exception {
    // Each call creates a new AsyncHttpClient and socket and overwrites the fields, which is what
    // lets the IOException handler below rebuild the channel after deinit.
    final RequestBuilder request = client
        .newRequestBuilder()
        .method(Request.METHOD.GET)
        .uri(uri)
        .transport(Request.TRANSPORT.WEBSOCKET);

    final AsyncHttpClientConfig.Builder config = new AsyncHttpClientConfig.Builder();

    // The handshake is limited to TLSv1.2 with a single ECDHE-RSA AES-256-GCM suite, so a wss
    // server that supports neither cannot be reached.
    config.setEnabledCipherSuites(new String[]{"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"});
    config.setEnabledProtocols(new String[]{"TLSv1.2"});
    if (MainVerticle.appConfig.getBoolean("ccm.ws.ssl.cert.errors.ignore", false)) {
      logger.warn("Ignoring SSL Certificate errors for Command Channel.");
      config.setSSLContext(createSslContext());
    }

    // Runs only when at least one proxy is configured; setUpProxyServer uses just one of them.
    if (!ProxyServerConfigurationHolder.getProxyServers().isEmpty()) {
      setUpProxyServer(config);
    }
    this.asyncClient = new AsyncHttpClient(config.build());
    // wAsync handles reconnects itself from these options; the ConnectException handler below only
    // logs the failed attempts.
    final Options options = client
        .newOptionsBuilder().runtime(asyncClient)
        .reconnectAttempts(MainVerticle.appConfig.getInt("ccm.ws.reconnect.attempts", Integer.MAX_VALUE)) // Default to reconnecting each 5 seconds forever.
        .pauseBeforeReconnectInSeconds(MainVerticle.appConfig.getInt("ccm.ws.pause.before.reconnect", 5)).reconnect(true).build();

    socket = client.create(options);

    socket
        .on(Event.MESSAGE, new Function<String>() {
          @Override
          public void on(final String msg) {
            // A frame of "X", in either case, is treated as a heartbeat and gets no reply.
            if (msg.equalsIgnoreCase("X")) {
              logger.debug("Received atmosphere heartbeat X from CCM for Org ID: {}. Tcc Instance Id: {}", organizationId, tccIdentifier);
            } else {
              // Parsed before the try because the catch needs jo for the reply id; a frame that is
              // not a JSON object throws here and gets no reply.
              final JsonObject jo = new JsonObject(msg);
              try {
                final CcmMessage message;
                // A frame with a "type" field is read as a typed CcmMessage. A frame without one
                // is parsed as the JSON form of a Ccm.Command, ignoring unknown fields, and
                // wrapped as a "command" message.
                if (jo.getString("type") != null) {
                  message = new CcmMessage(jo);
                } else {
                  // Legacy: Start support for both new 'type' model and legacy model
                  final Ccm.Command.Builder cmdBuilder = Ccm.Command.newBuilder();
                  JsonFormat.parser().ignoringUnknownFields().merge(msg, cmdBuilder);
                  message = new CcmMessage("command", cmdBuilder.build());
                }
                handleMessage(message);
              } catch (Exception e) {
                // Any failure in decoding or handling is answered with a failure reply of command
                // type Unknown, which reuses the frame's "id" field.
                logger.error("Failed to process message from CCM for Org ID: {}. Tcc Instance Id: {}", organizationId, tccIdentifier, e);

                // Send failed response back to CCM
                final Ccm.CcmResponse response = Ccm.CcmResponse
                    .newBuilder()
                    .setSuccess(false)
                    .setError(e.toString())
                    .setCommand(Ccm.Command
                        .newBuilder()
                        .setCommand(Ccm.Command.Type.Unknown)
                        .setId(jo
                                   .getString("id")))
                    .build();

                final CommandHandler handler = new WsCommandHandler(socket);
                handler.sendResponse(response);
              }
            }
          }
        })
        .on(Event.REOPENED, o -> logger.info("Socket reopened, {}", o))
        .on(Event.CLOSE, o -> logger.info("Socket closed: {}", o))
        .on(new Function<ConnectException>() {
          // Only logs; the reconnect options set in init decide whether another attempt follows.
          @Override
          public void on(ConnectException cex) {
            logger.error("Failed reconnect to CCM.", cex);
          }
        })
        .on(new Function<IOException>() {
          @Override
          public void on(IOException ioe) {
            logger.error("Exception encountered when reading response from CCM.", ioe);
            logger.info("As a precaution, closing and recreating a new Command Channel with Tenfold Cloud - CCM.");
            // Rebuilds the whole channel: deinit closes the socket and the HTTP client, then init
            // creates new ones and registers these handlers again. If the rebuild throws, the
            // error is only logged and nothing here retries.
            try {
              deinit();
              init();
            } catch (Exception e) {
              logger.error("FATAL: Failed to initialize the Command Channel with Tenfold Cloud - CCM");
            }
          }
        })
        .open(request.build());
  }

  private void setUpProxyServer(final AsyncHttpClientConfig.Builder config) {
    // Takes the first proxy the configured collection's iterator yields and sets it, with its
    // credentials, as an HTTPS proxy; any other proxies are ignored.
    final ProxyServer tccProxyServer = ProxyServerConfigurationHolder.getProxyServers().iterator().next();
    final com.ning.http.client.ProxyServer proxyServer = new com.ning.http.client.ProxyServer(
        com.ning.http.client.ProxyServer.Protocol.HTTPS,
        tccProxyServer.getHost(),
        tccProxyServer.getPort(),
        tccProxyServer.getUsername(),
        tccProxyServer.getPassword()
    );

    config.setProxyServer(proxyServer);
  }

  @Override
  public void callHome() {
    final Ccm.CloudConnectInfo ccInfo = getCcInfo();
    logger.debug("Calling Home for Org: {} to Tenfold CCM: {}", ccInfo.getOrganizationId(), uri);

    try {
      final CcmMessage callHome = new CcmMessage("callHome", ccInfo);

      // Sends only in the OPEN, REOPENED or INIT states. In any other state the heartbeat is
      // dropped with an error log and is not queued.
      if (socket.status().equals(Socket.STATUS.OPEN) || socket.status().equals(Socket.STATUS.REOPENED) || socket.status().equals(Socket.STATUS.INIT)) {
        socket.fire(callHome.toJson().toString());
      } else {
        logger.error("ERROR: Failed to send heartbeat as connection to CCM lost. Possibly CCM was restarted in cloud.");
      }

    } catch (IOException e) {
      logger.error("Failed to call home for Org: {}", ccInfo.getOrganizationId(), e);
    }
  }

  @Override
  public boolean isConnected() {
    if (socket != null) {
      logger.info("Socket Status: {}", socket.status());
      // Stricter than callHome: INIT does not count as connected here, and the HTTP client must
      // also still be open.
      if (socket.status() == Socket.STATUS.OPEN || socket.status() == Socket.STATUS.REOPENED) {
        if (asyncClient != null) {
          logger.info("AsyncClient Status IsClosed: {}", asyncClient.isClosed());
          return !asyncClient.isClosed();
        } else {
          logger.info("asyncClient is null");
          return false;
        }
      } else {
        return false;
      }
    } else {
      logger.info("Socket is null");
      return false;
    }
  }

}
