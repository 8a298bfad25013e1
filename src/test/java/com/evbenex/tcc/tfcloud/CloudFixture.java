package com.evbenex.tcc.tfcloud;

import static org.junit.jupiter.api.Assertions.fail;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.PSEventProcessor;
import com.evbenex.tcc.stubs.cloud.TenfoldCloudStandIn;
import com.evbenex.tcc.tfcloud.ccm.CCMDiscoveryService;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * The Tenfold cloud stand-in as a child process (so that it can be restarted), and TCC's cloud side started in this
 * JVM as MainVerticle starts it on the Demo PBX: configuration, event processor, CCM channels.
 */
class CloudFixture {

  static final String ORG = "demo-org";
  private static final HttpClient client = HttpClient.newHttpClient();

  /** CcmWsChannel speaks plain ws:// only to a port ending in 8080. */
  final int http = freePort(8080, 18080, 28080, 38080, 48080, 58080);
  final int grpc = freePort(0);
  private Process cloud;

  void startCloud() throws Exception {
    cloud = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
        System.getProperty("java.class.path"), TenfoldCloudStandIn.class.getName(), "--http", "" + http, "--grpc", "" + grpc)
        .redirectErrorStream(true).redirectOutput(File.createTempFile("cloud-stand-in", ".log")).start();
    await(() -> get("/events"));
  }

  void stopCloud() throws Exception {
    cloud.destroy();
    cloud.waitFor();
  }

  void startTcc(String connection, JsonObject config) throws Exception {
    MainVerticle.appConfig = new ConfigurationHolder(config.put("app.org.id", ORG).put("app.instanceid", "tcc-test")
        .put("app.ccm.connection", connection).put("ccm.url", "localhost:" + (connection.equals("ws") ? http : grpc))
        .put("http.producer.url", "http://localhost:" + http));
    PhoneNumberFormatter.instance = new PhoneNumberFormatter(MainVerticle.appConfig);
    Executors.newSingleThreadExecutor().submit(new PSEventProcessor());
    CCMDiscoveryService.getInstance().startChannels();
    first("/callhomes", callHome -> true);
  }

  /** Sends a Ccm.Command (protobuf JSON) through the stand-in; returns the response kept for it. */
  JsonObject send(String command) throws Exception {
    String id = await(() -> {
      HttpResponse<String> sent = post("/commands/" + ORG, command);
      return sent.statusCode() == 200 ? new JsonObject(sent.body()).getString("id") : null;
    });
    return response(id);
  }

  /** Sends text on the WebSocket command channel as it is. */
  void sendRaw(String message) throws Exception {
    post("/commands/" + ORG + "?raw", message);
  }

  JsonObject response(String commandId) throws Exception {
    return first("/responses", r -> commandId.equals(r.getJsonObject("response").getJsonObject("command").getString("id")));
  }

  static boolean success(JsonObject kept) {
    return kept.getJsonObject("response").getBoolean("success", false);
  }

  /** The Tenfold call id of the call with that number, once its event with that status arrived. */
  String callId(String phoneNumber, String status) throws Exception {
    JsonObject data = first("/events", e -> e.getJsonObject("body").getValue("data") instanceof JsonObject
        && phoneNumber.equals(e.getJsonObject("body").getJsonObject("data").getString("phoneNumber"))
        && status.equals(e.getJsonObject("body").getJsonObject("data").getString("status")))
        .getJsonObject("body").getJsonObject("data");
    return data.getString("pbxCallId");
  }

  JsonObject first(String path, Predicate<JsonObject> match) throws Exception {
    return await(() -> get(path).stream().map(JsonObject.class::cast).filter(match).findFirst().orElse(null));
  }

  JsonArray get(String path) throws Exception {
    return new JsonArray(client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + http + path)).build(),
        HttpResponse.BodyHandlers.ofString()).body());
  }

  private HttpResponse<String> post(String path, String body) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + http + path))
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  static <T> T await(Callable<T> probe) throws Exception {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
      try {
        T value = probe.call();
        if (value != null) {
          return value;
        }
      } catch (java.io.IOException notYet) {
        // the stand-in is not listening yet
      }
    }
    return fail("timed out");
  }

  private static int freePort(int... candidates) {
    for (int port : candidates) {
      try (ServerSocket socket = new ServerSocket(port)) {
        return socket.getLocalPort();
      } catch (Exception inUse) {
        // next one
      }
    }
    throw new IllegalStateException("no free port");
  }
}
