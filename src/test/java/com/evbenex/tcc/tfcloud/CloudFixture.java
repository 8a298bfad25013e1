package com.evbenex.tcc.tfcloud;

import com.evbenex.tcc.ProgramHarness;
import com.evbenex.tcc.stubs.cloud.TenfoldCloudStandIn;

import io.vertx.core.json.JsonObject;

import java.io.File;

/**
 * The Tenfold cloud stand-in as a child process (so that it can be restarted), and TCC's cloud side started in this
 * JVM as MainVerticle starts it on the Demo PBX: configuration, event processor, CCM channels.
 */
class CloudFixture extends ProgramHarness {

  /** CcmWsChannel speaks plain ws:// only to a port ending in 8080. */
  final int http = freePort(8080, 18080, 28080, 38080, 48080, 58080);
  /**
   * The gRPC port has no rule like the one on the HTTP port.
   */
  final int grpc = freePort(0);
  private Process cloud;

  /** The harness's cloud helpers go to this stand-in, and wait up to 20 seconds. */
  CloudFixture() {
    cloudPort = http;
    patience = 20;
  }

  void startCloud() throws Exception {
    cloud = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
        System.getProperty("java.class.path"), TenfoldCloudStandIn.class.getName(), "--http", "" + http, "--grpc", "" + grpc)
        .redirectErrorStream(true).redirectOutput(File.createTempFile("cloud-stand-in", ".log")).start();
    await(() -> events(0, "/events"));
  }

  /** Stops (STOP) or resumes (CONT) the stand-in: while stopped, what is posted to it waits for an answer. */
  void signal(String name) throws Exception {
    // This relies on a kill command, so it needs a Unix-like host. waitFor makes sure the signal
    // has been sent before this returns.
    new ProcessBuilder("kill", "-" + name, "" + cloud.pid()).start().waitFor();
  }

  void stopCloud() throws Exception {
    cloud.destroy();
    // Waiting for the exit frees the ports before the next startCloud binds them again.
    cloud.waitFor();
  }

  void startTcc(String connection, JsonObject config) throws Exception {
    // mergeIn lets config() replace any key the test also sets. The channel, its URL and the event
    // URL are put last, so they always win. ws uses the HTTP port and grpc uses the gRPC port.
    join(config.mergeIn(config()).put("app.ccm.connection", connection)
        .put("ccm.url", "localhost:" + (connection.equals("ws") ? http : grpc)).put("http.producer.url", cloud("")), null);
    // TCC counts as started only once its first call home has arrived.
    first("/callhomes", callHome -> true);
  }

  /** Sends a Ccm.Command (protobuf JSON) through the stand-in; returns the response kept for it. */
  JsonObject send(String command) throws Exception {
    return response(command(command));
  }

  /** Sends text on the WebSocket command channel as it is. */
  void sendRaw(String message) throws Exception {
    send("POST", cloud("/commands/" + ORG + "?raw"), message);
  }

  static boolean success(JsonObject kept) {
    // A kept answer without a success field counts as a failure.
    return kept.getJsonObject("response").getBoolean("success", false);
  }

  /** The Tenfold call id of the call with that number, once its event with that status arrived. */
  String callId(String phoneNumber, String status) throws Exception {
    // Events whose data is not an object are skipped. The first one with both the number and the
    // status is taken.
    JsonObject data = first("/events", e -> e.getJsonObject("body").getValue("data") instanceof JsonObject
        && phoneNumber.equals(e.getJsonObject("body").getJsonObject("data").getString("phoneNumber"))
        && status.equals(e.getJsonObject("body").getJsonObject("data").getString("status")))
        .getJsonObject("body").getJsonObject("data");
    return data.getString("pbxCallId");
  }
}
