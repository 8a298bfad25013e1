// Stand-in for the Tenfold cloud that TCC talks to, which can't be had here: the event receiver at
// http.producer.url (TfEventPublisher: POST /receive/{orgId}/tenfold-cloud-connect and
// /bulk-events/tenfold-cloud-connect) and the CCM at ccm.url, with its WebSocket command channel at /.ws
// (CcmWsChannel) on the same HTTP port and its gRPC CcmService (CcmGrpcChannel, see CcmGrpcStandIn).
// It also stands in for the storage that CmdUploadLogs puts its zip file to (FileUploader, ZipFileHolder: PUT to the
// command's bucketUrl), at PUT /uploads/{fileName}.
// It logs and keeps in memory what arrives, answers it on GET /events, /callhomes, /responses and /uploads, and
// sends the Ccm.Command JSON posted to /commands/{orgId} to the TCC connected for that organization.
package com.evbenex.tcc.stubs.cloud;

import com.evbenex.tcc.tfcloud.Ccm;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenfoldCloudStandIn {

  private static final Logger logger = LoggerFactory.getLogger(TenfoldCloudStandIn.class);
  private static final String WS_PATH = "/.ws";

  private final List<JsonObject> events = new CopyOnWriteArrayList<>();
  private final List<JsonObject> callHomes = new CopyOnWriteArrayList<>();
  private final List<JsonObject> responses = new CopyOnWriteArrayList<>();
  private final List<JsonObject> uploads = new CopyOnWriteArrayList<>();
  // The command channels of the connected TCCs, by organization id, and the organization each command went to.
  private final Map<String, ServerWebSocket> wsChannels = new ConcurrentHashMap<>();
  final Map<String, StreamObserver<Ccm.Command>> grpcChannels = new ConcurrentHashMap<>();
  private final Map<String, String> commandOrgs = new ConcurrentHashMap<>();

  /** Options: --http PORT (events, WebSocket /.ws, default 18080), --grpc PORT (CcmService, default 18091). */
  public static void main(String[] args) throws Exception {
    int httpPort = 18080;
    int grpcPort = 18091;
    for (int i = 0; i < args.length; i += 2) {
      if (i + 1 < args.length && args[i].equals("--http")) {
        httpPort = Integer.parseInt(args[i + 1]);
      } else if (i + 1 < args.length && args[i].equals("--grpc")) {
        grpcPort = Integer.parseInt(args[i + 1]);
      } else {
        throw new IllegalArgumentException("Usage: TenfoldCloudStandIn [--http PORT] [--grpc PORT]");
      }
    }
    final TenfoldCloudStandIn cloud = new TenfoldCloudStandIn();

    final Server grpc = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", grpcPort))
        .addService(new CcmGrpcStandIn(cloud))
        .build()
        .start();
    logger.info("CcmService (gRPC) listening on localhost:{}", grpc.getPort());

    final Vertx vertx = Vertx.vertx();
    final Router router = Router.router(vertx);
    // Before the BodyHandler, which would read the form-encoded zip upload as form fields
    router.put("/uploads/:fileName").handler(ctx -> ctx.request().bodyHandler(body -> cloud.keepUpload(ctx, body.getBytes())));
    router.route().handler(BodyHandler.create());
    router.post("/receive/:orgId/tenfold-cloud-connect").handler(ctx -> cloud.keepEvent(ctx, ctx.pathParam("orgId")));
    router.post("/bulk-events/tenfold-cloud-connect").handler(ctx -> cloud.keepEvent(ctx, null));
    router.post("/commands/:orgId").handler(cloud::sendCommand);
    router.get("/events").handler(ctx -> answer(ctx, cloud.events));
    router.get("/callhomes").handler(ctx -> answer(ctx, cloud.callHomes));
    router.get("/responses").handler(ctx -> answer(ctx, cloud.responses));
    router.get("/uploads").handler(ctx -> answer(ctx, cloud.uploads));

    final int port = httpPort;
    // TCC sends a response as one frame of up to ccm.ws.max.bytes (64000 unless set higher)
    vertx.createHttpServer(new HttpServerOptions().setMaxWebSocketFrameSize(1 << 24).setMaxWebSocketMessageSize(1 << 24))
        .webSocketHandler(cloud::openWs)
        .requestHandler(router)
        .listen(port, "localhost", ar -> {
          if (ar.succeeded()) {
            logger.info("Events and WebSocket {} listening on localhost:{}", WS_PATH, port);
          } else {
            logger.error("Failed to listen on localhost:{}", port, ar.cause());
            grpc.shutdown();
            vertx.close();
          }
        });
  }

  private static void answer(RoutingContext ctx, List<JsonObject> records) {
    ctx.response()
        .putHeader("Content-Type", "application/json")
        .end(new JsonArray(new ArrayList<>(records)).encodePrettily());
  }

  private void keepEvent(RoutingContext ctx, String orgId) {
    final JsonObject event = new JsonObject()
        .put("receivedAt", Instant.now().toString())
        .put("path", ctx.request().path())
        .put("orgId", orgId)
        .put("body", ctx.getBodyAsJson());
    events.add(event);
    logger.info("Event received: {}", event.encode());
    ctx.response().end();
  }

  /** Keeps the name, size and zip entries (name and size) of an uploaded file. */
  private void keepUpload(RoutingContext ctx, byte[] body) {
    final JsonArray entries = new JsonArray();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        entries.add(new JsonObject().put("name", entry.getName()).put("size", zip.readAllBytes().length));
      }
    } catch (IOException e) {
      logger.warn("Upload {} is not a zip file: {}", ctx.pathParam("fileName"), e.toString());
    }
    final JsonObject upload = new JsonObject()
        .put("receivedAt", Instant.now().toString())
        .put("fileName", ctx.pathParam("fileName"))
        .put("size", body.length)
        .put("entries", entries);
    uploads.add(upload);
    logger.info("Upload received: {}", upload.encode());
    ctx.response().end();
  }

  private void openWs(ServerWebSocket ws) {
    if (!WS_PATH.equals(ws.path())) {
      ws.reject();
      return;
    }
    logger.info("WebSocket command channel opened from {}", ws.remoteAddress());
    ws.textMessageHandler(msg -> onWsMessage(ws, msg));
    ws.closeHandler(v -> {
      logger.info("WebSocket command channel from {} closed", ws.remoteAddress());
      wsChannels.values().removeIf(channel -> channel == ws);
    });
  }

  private void onWsMessage(ServerWebSocket ws, String msg) {
    try {
      final JsonObject jo = new JsonObject(msg);
      final String type = jo.getString("type");
      if ("callHome".equals(type)) {
        final Ccm.CloudConnectInfo.Builder info = Ccm.CloudConnectInfo.newBuilder();
        JsonFormat.parser().merge(messageOf(jo), info);
        wsChannels.put(info.getOrganizationId(), ws);
        keepCallHome("ws", info.build());
      } else if ("ack".equals(type)) {
        final Ccm.CcmResponse.Builder response = Ccm.CcmResponse.newBuilder();
        JsonFormat.parser().merge(messageOf(jo), response);
        keepResponse("ws", response.build());
      } else {
        logger.warn("Unexpected message on {}: {}", WS_PATH, msg);
      }
    } catch (Exception e) {
      logger.error("Failed to read message on {}: {}", WS_PATH, msg, e);
    }
  }

  /** The Ccm message of a typed WebSocket message (CcmMessage): its fields beside "type". */
  private static String messageOf(JsonObject typed) {
    final JsonObject message = typed.copy();
    message.remove("type");
    return message.encode();
  }

  /** A typed WebSocket message (CcmMessage): the JSON of the Ccm message with its "type". */
  private static String typed(String type, Message message) {
    return new JsonObject(print(message)).put("type", type).encode();
  }

  void keepCallHome(String channel, Ccm.CloudConnectInfo info) {
    final JsonObject callHome = new JsonObject()
        .put("receivedAt", Instant.now().toString())
        .put("channel", channel)
        .put("callHome", new JsonObject(print(info)));
    callHomes.add(callHome);
    logger.info("Call home received: {}", callHome.encode());
  }

  void keepResponse(String channel, Ccm.CcmResponse response) {
    final JsonObject kept = new JsonObject()
        .put("receivedAt", Instant.now().toString())
        .put("channel", channel)
        .put("orgId", commandOrgs.get(response.getCommand().getId()))
        .put("response", new JsonObject(print(response)));
    responses.add(kept);
    logger.info("CcmResponse received: {}", kept.encode());
  }

  /**
   * POST /commands/{orgId} with a Ccm.Command in protobuf JSON (an id is given when it has none); ?legacy sends it
   * on the WebSocket as the bare Command JSON instead of a typed "command" message, and ?raw sends the body on the
   * WebSocket as it is (to try malformed messages). Answers the command sent.
   */
  private void sendCommand(RoutingContext ctx) {
    final String orgId = ctx.pathParam("orgId");
    if (ctx.queryParams().contains("raw")) {
      final ServerWebSocket ws = wsChannels.get(orgId);
      if (ws == null) {
        ctx.response().setStatusCode(404).end("No TCC connected over the WebSocket for organization " + orgId + "\n");
        return;
      }
      ws.writeTextMessage(ctx.getBodyAsString());
      logger.info("Raw message sent to organization {} over ws: {}", orgId, ctx.getBodyAsString());
      ctx.response().end(ctx.getBodyAsString());
      return;
    }
    final Ccm.Command.Builder builder = Ccm.Command.newBuilder();
    try {
      JsonFormat.parser().merge(ctx.getBodyAsString(), builder);
    } catch (InvalidProtocolBufferException e) {
      ctx.response().setStatusCode(400).end(e.getMessage() + "\n");
      return;
    }
    if (builder.getId().isEmpty()) {
      builder.setId(UUID.randomUUID().toString());
    }
    final Ccm.Command command = builder.build();
    final ServerWebSocket ws = wsChannels.get(orgId);
    final StreamObserver<Ccm.Command> stream = grpcChannels.get(orgId);
    if (ws == null && stream == null) {
      ctx.response().setStatusCode(404).end("No TCC connected for organization " + orgId + "\n");
      return;
    }
    commandOrgs.put(command.getId(), orgId);
    if (ws != null) {
      ws.writeTextMessage(ctx.queryParams().contains("legacy") ? print(command) : typed("command", command));
    } else {
      synchronized (stream) {
        stream.onNext(command);
      }
    }
    logger.info("Command sent to organization {} over {}: {}", orgId, ws != null ? "ws" : "grpc", print(command));
    ctx.response().putHeader("Content-Type", "application/json").end(print(command));
  }

  static String print(MessageOrBuilder message) {
    try {
      return JsonFormat.printer().omittingInsignificantWhitespace().print(message);
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalStateException(e);
    }
  }
}
