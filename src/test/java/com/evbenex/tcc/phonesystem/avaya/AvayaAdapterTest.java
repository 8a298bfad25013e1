package com.evbenex.tcc.phonesystem.avaya;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.PhoneSystemVerticle;
import com.evbenex.tcc.api.RestVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.manager.PSEventProcessor;
import com.evbenex.tcc.stubs.avaya.CmStandIn;
import com.evbenex.tcc.stubs.cloud.TenfoldCloudStandIn;
import com.evbenex.tcc.tfcloud.ccm.CCMDiscoveryService;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.FileReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Avaya AES adapter as the program joins it: the avayaaes.* keys of the shipped config.avaya.properties make
 * PhoneSystemManager pick it, with RestVerticle, PhoneSystemVerticle, the event processor and the gRPC cloud channel
 * around it. The DMCC stand-in runs in-process and CmStandIn on a thread, both on a copy of avaya-data.json; the
 * Tenfold cloud stand-in receives the events and sends the commands. Stations 1001 and 1003 are monitored; bob
 * (5002) is logged in at station 1002, which is not.
 */
class AvayaAdapterTest {

  private static final HttpClient http = HttpClient.newHttpClient();
  private static Path data;
  private static Vertx vertx;
  private static int port;
  private static int cloudPort;
  private static int networkPort;

  @BeforeAll
  static void startProgram() throws Exception {
    Path basedir = Paths.get(System.getProperty("basedir", "."));
    networkPort = freePort();
    data = Files.createTempFile("avaya-data", ".json");
    Files.writeString(data, new JsonObject(Files.readString(basedir.resolve("stubs/avaya-dmcc/avaya-data.json")))
        .put("networkPort", networkPort).encode());
    System.setProperty("avaya.data", data.toString());
    port = freePort();
    cloudPort = freePort();
    int grpcPort = freePort();
    int cmPort = freePort();
    TenfoldCloudStandIn.main(new String[] {"--http", String.valueOf(cloudPort), "--grpc", String.valueOf(grpcPort)});
    Thread cm = new Thread(() -> {
      try {
        CmStandIn.main(new String[] {String.valueOf(cmPort), data.toString()});
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    cm.setDaemon(true);
    cm.start();

    Properties example = new Properties();
    try (FileReader reader = new FileReader(basedir.resolve("config.avaya.properties").toFile())) {
      example.load(reader);
    }
    JsonObject config = new JsonObject();
    example.stringPropertyNames().forEach(key -> config.put(key, example.getProperty(key)));
    MainVerticle.appConfig = new ConfigurationHolder(config.put("app.port", String.valueOf(port))
        .put("http.producer.url", "http://localhost:" + cloudPort).put("ccm.url", "localhost:" + grpcPort)
        .put("app.ccm.connection", "grpc").put("avayaaes.cmapi.server.port", String.valueOf(cmPort))
        .put("app.users.autologin", "1001,1003"));
    PhoneNumberFormatter.instance = new PhoneNumberFormatter(MainVerticle.appConfig);
    Executors.newSingleThreadExecutor().submit(new PSEventProcessor());
    vertx = Vertx.vertx();
    until(() -> {
      try (java.net.Socket socket = new java.net.Socket("localhost", cmPort)) {
        return true;
      }
    });
    deploy(new RestVerticle(state -> { }, HAState.ACTIVE));
    deploy(new PhoneSystemVerticle());
    CCMDiscoveryService.getInstance().startChannels();
    until(() -> rest("GET", "/", null).statusCode() == 200 && command("{\"command\":\"GetCapabilities\"}") == 200);
  }

  @AfterAll
  static void stop() {
    vertx.close();
  }

  @Test
  void usersExtensionsStatusesAndDirectoryComeFromTheStandIn() throws Exception {
    // bob's station is not monitored: the split still reports him, with the name the AES gives
    until(() -> rest("GET", "/api/user", null).body().contains(
        "{\"id\":\"5002\",\"username\":\"5002\",\"firstName\":\"Bob Green\",\"extensions\":[{\"number\":\"1002\"}]}"));
    JsonObject users = json(rest("GET", "/api/user", null));
    assertEquals(2, users.getJsonArray("users").size());
    assertTrue(users.encode().contains("{\"id\":\"5001\",\"username\":\"5001\",\"firstName\":\"Alice Brown\""));
    String extensions = rest("GET", "/api/extension", null).body();
    assertTrue(extensions.contains("{\"number\":\"1001\"}") && extensions.contains("{\"number\":\"1002\"}"), extensions);
    assertEquals("{\"success\":true}", rest("GET", "/api/device", null).body());
    String statuses = rest("GET", "/v1/agent-statuses", null).body();
    assertTrue(statuses.contains("{\"status\":\"Busy\",\"reasonCode\":\"Lunch\",\"custom\":true}"), statuses);
    assertTrue(statuses.contains("{\"status\":\"WrapUp\"}") && statuses.contains("{\"status\":\"Offline\"}"));
    assertEquals(3, json(rest("GET", "/v2/users/me/agent-directory", null)).getJsonArray("data").size());
    assertTrue(rest("GET", "/v2/users/me/agent-directory?path=agentskill&query=sup", null).body().contains(
        "{\"label\":\"Support\",\"type\":\"skill\",\"dialOptions\":{\"dialType\":\"AgentSkill\",\"phoneNumbers\":[{\"type\":\"phone\",\"number\":\"3002\"}]}}"));
    assertTrue(rest("GET", "/v2/users/me/agent-directory?path=extensions&query=1002", null).body().contains("\"number\":\"1002\""));
  }

  @Test
  void agentLoginStatusesAndLogoutReachTheStandInAndTheCloud() throws Exception {
    int from = mark();
    assertEquals("SUCCESS", rest("POST", "/v1/agent-statuses/login", "{\"agentId\":\"5003\",\"password\":\"\",\"extension\":\"1003\"}").body());
    assertEquals("1003", agent("5003").getString("extension"));
    awaitEvent(from, "agentlogin", d -> "5003".equals(d.getString("agentid")) && "success".equals(d.getString("status")));

    from = mark();
    assertEquals(200, rest("PUT", "/v1/agent-statuses/Busy?reasonCode=Lunch", "{\"user\":\"5003\"}").statusCode());
    awaitStatus(from, "5003", "Busy", "Lunch");
    assertEquals("agentNotReady", agent("5003").getString("state"));
    assertEquals("1", agent("5003").getString("reasonCode"));
    for (String[] change : new String[][] {{"Available", "agentReady"}, {"WrapUp", "agentWorkingAfterCall"}}) {
      from = mark();
      command("{\"command\":\"UserSetStatus\",\"user\":{\"username\":\"5003\",\"extensions\":[{\"number\":\"1003\"}],"
          + "\"status\":{\"status\":\"" + change[0] + "\"}}}");
      awaitStatus(from, "5003", change[0], null);
      assertEquals(change[1], agent("5003").getString("state"));
    }

    from = mark();
    command("{\"command\":\"UserLogout\",\"user\":{\"username\":\"5003\",\"extensions\":[{\"number\":\"1003\"}]}}");
    awaitEvent(from, "agentlogout", d -> "5003".equals(d.getString("agentid")));
    awaitStatus(from, "5003", "Offline", null);
    assertEquals("agentNull", agent("5003").getString("state"));
    assertFalse(agent("5003").containsKey("extension"));
  }

  @Test
  void callMadeAnsweredHeldRetrievedAndHungUpThroughTheProgram() throws Exception {
    int from = mark();
    assertEquals(200, rest("POST", "/v1/calls/originate", "{\"phoneNumber\":\"1003\",\"extension\":\"1001\"}").statusCode());
    JsonObject alice = awaitCall(from, "1001", "1003", "Ringing");
    JsonObject carol = awaitCall(from, "1003", "1001", "Ringing");
    assertEquals("Outbound/Internal", alice.getString("direction") + "/" + alice.getString("callType"));
    assertEquals("Inbound", carol.getString("direction"));
    assertTrue(calls().contains("{\"1001\":\"CONNECTED\",\"1003\":\"ALERTING\"}"));

    command(callCommand("UserCallAnswer", carol, "1003", null));
    awaitCall(from, "1001", "1003", "Connected");
    awaitCall(from, "1003", "1001", "Connected");
    String aliceBody = "{\"pbxCallId\":\"" + alice.getString("pbxCallId") + "\",\"extension\":{\"number\":\"1001\"}}";
    assertEquals(200, rest("POST", "/v1/calls/x/hold", aliceBody).statusCode());
    awaitCall(from, "1001", "1003", "Held");
    assertTrue(calls().contains("{\"1001\":\"HOLD\",\"1003\":\"CONNECTED\"}"));
    from = mark();
    assertEquals(200, rest("POST", "/v1/calls/x/retrieve", aliceBody).statusCode());
    awaitCall(from, "1001", "1003", "Connected");

    // alice hangs up: carol, left alone, sees the call end too
    assertEquals(200, rest("POST", "/v1/calls/x/hangup", aliceBody).statusCode());
    awaitCall(from, "1001", "1003", "Hangup");
    assertEquals(carol.getString("pbxCallId"), awaitCall(from, "1003", "1001", "Hangup").getString("pbxCallId"));
    assertEquals("{}", calls());
  }

  @Test
  void inboundSplitCallIsTransferredBlindAndAfterConsultation() throws Exception {
    int from = mark();
    String callId = new JsonObject(post(networkUrl("/calls?from=5551234&to=3001"))).getString("callId");
    JsonObject ringing = awaitCall(from, "1001", "5551234", "Ringing");
    assertEquals("Inbound/External", ringing.getString("direction") + "/" + ringing.getString("callType"));
    assertTrue(ringing.getJsonArray("callData").encode().contains("{\"key\":\"skill_vdn\",\"value\":\"3001\""));
    assertEquals(200, rest("POST", "/v1/calls/x/answer", body(ringing, "1001")).statusCode());
    awaitCall(from, "1001", "5551234", "Connected");

    command(callCommand("UserCallBlindTransfer", ringing, "1001", "1003"));
    awaitCall(from, "1001", "5551234", "Hangup");
    JsonObject carol = awaitCall(from, "1003", "5551234", "Ringing");
    assertEquals(ringing.getString("pbxCallId"), carol.getString("parentPbxCallId"));
    assertEquals("blindtransfer", carol.getString("callTag"));
    command(callCommand("UserCallAnswer", carol, "1003", null));
    awaitCall(from, "1003", "5551234", "Connected");
    assertEquals("{\"" + callId + "\":{\"5551234\":\"CONNECTED\",\"1003\":\"CONNECTED\"}}", calls());

    // carol consults alice, then hands the caller over to her
    from = mark();
    command(callCommand("UserCallConference", carol, "1003", "1001"));
    JsonObject consult = awaitCall(from, "1001", "1003", "Ringing");
    command(callCommand("UserCallAnswer", consult, "1001", null));
    awaitCall(from, "1003", "1001", "Connected");
    command(callCommand("UserCallCompleteTransfer", carol, "1003", "1001"));
    awaitCall(from, "1003", "5551234", "Hangup");
    awaitCall(from, "1003", "1001", "Hangup");
    assertEquals(consult.getString("pbxCallId"), awaitCall(from, "1001", "1003", "Hangup").getString("pbxCallId"));
    JsonObject transferred = awaitCall(from, "1001", "5551234", "Connected");
    assertEquals(carol.getString("pbxCallId"), transferred.getString("parentPbxCallId"));
    assertEquals("{\"" + callId + "\":{\"5551234\":\"CONNECTED\",\"1001\":\"CONNECTED\"}}", calls());

    post(networkUrl("/calls/" + callId + "/release?party=5551234"));
    awaitCall(from, "1001", "5551234", "Hangup");
    assertEquals("{}", calls());
  }

  @Test
  void reloadAndReconnectStartANewSessionAndTheDebugCommandAnswers() throws Exception {
    assertEquals("SUCCESS", rest("POST", "/api/reload", "").body());
    assertEquals(200, rest("PUT", "/api/internal/reconnect", "").statusCode());
    // the splits are monitored again: carol, logged in, is reported by hers
    command("{\"command\":\"UserLogin\",\"user\":{\"username\":\"5003\",\"extensions\":[{\"number\":\"1003\"}]}}");
    until(() -> rest("GET", "/api/user", null).body().contains("\"firstName\":\"Carol White\""));
    int from = mark();
    command("{\"command\":\"UserLogout\",\"user\":{\"username\":\"5003\",\"extensions\":[{\"number\":\"1003\"}]}}");
    until(() -> !rest("GET", "/api/user", null).body().contains("Carol White"));
    // and so are the stations
    String callId = new JsonObject(post(networkUrl("/calls?from=5550199&to=1003"))).getString("callId");
    awaitCall(from, "1003", "5550199", "Ringing");
    post(networkUrl("/calls/" + callId + "/release?party=5550199"));
    awaitCall(from, "1003", "5550199", "Hangup");

    HttpResponse<String> debug = rest("POST", "/api/internal/tool/debug", "{\"command\":\"refreshsession\",\"arguments\":[]}");
    assertEquals("{\"refreshsession\":\"executed\"}", debug.body());
    assertEquals(400, rest("POST", "/api/internal/tool/debug", "{\"command\":\"help\",\"arguments\":[]}").statusCode());
  }

  @Test
  void refusedRequestsAndCallsOfStationsTheProgramDoesNotMonitor() throws Exception {
    int from = mark();
    assertEquals(500, rest("POST", "/v1/agent-statuses/login", "{\"agentId\":\"5001\",\"password\":\"9999\",\"extension\":\"1001\"}").statusCode());
    assertEquals("fail", awaitEvent(from, "agentlogin", d -> "5001".equals(d.getString("agentid"))).getString("status"));
    assertEquals("1001", agent("5001").getString("extension"));
    assertEquals(400, send("POST", networkUrl("/calls?from=1001&to=1003"), "").statusCode());

    // bob's station rings, unreported; carol's call from a busy station is refused by the switch
    String bob = new JsonObject(post(networkUrl("/calls?from=5550198&to=1002"))).getString("callId");
    String carol = new JsonObject(post(networkUrl("/calls?from=5550197&to=1003"))).getString("callId");
    JsonObject ringing = awaitCall(from, "1003", "5550197", "Ringing");
    command(callCommand("UserCallAnswer", ringing, "1003", null));
    awaitCall(from, "1003", "5550197", "Connected");
    JsonObject refused = new JsonObject(send("POST", "http://localhost:" + cloudPort + "/commands/demo-org",
        "{\"command\":\"UserCallInitiate\",\"call\":{\"dn\":\"1003\",\"otherDn\":\"1001\"}}").body());
    until(() -> events(0, "/responses").stream().map(r -> ((JsonObject) r).getJsonObject("response"))
        .anyMatch(r -> refused.getString("id").equals(r.getJsonObject("command").getString("id"))
            && "Failed to initiate call.Station 1003 is talking on another call".equals(r.getString("error"))));
    assertFalse(events(from, "/events").encode().contains("5550198"));
    post(networkUrl("/calls/" + bob + "/release?party=5550198"));
    post(networkUrl("/calls/" + carol + "/release?party=5550197"));
    awaitCall(from, "1003", "5550197", "Hangup");
  }

  private static JsonObject agent(String id) throws Exception {
    for (Object agent : new JsonObject(Files.readString(data)).getJsonArray("agents")) {
      if (id.equals(((JsonObject) agent).getString("id"))) {
        return (JsonObject) agent;
      }
    }
    throw new AssertionError("No agent " + id);
  }

  private static String calls() throws Exception {
    return send("GET", networkUrl("/calls"), null).body();
  }

  private static String body(JsonObject call, String extension) {
    return "{\"pbxCallId\":\"" + call.getString("pbxCallId") + "\",\"extension\":{\"number\":\"" + extension + "\"}}";
  }

  private static String callCommand(String command, JsonObject call, String extension, String endpoint) {
    return "{\"command\":\"" + command + "\",\"call\":{\"id\":\"" + call.getString("pbxCallId") + "\",\"dn\":\"" + extension + "\"}"
        + (endpoint == null ? "" : ",\"endpoint\":{\"name\":\"" + endpoint + "\"}") + "}";
  }

  private static void awaitStatus(int from, String user, String status, String reason) throws Exception {
    awaitEvent(from, "agentstatus", d -> user.equals(d.getString("agentid")) && status.equals(d.getString("status"))
        && java.util.Objects.equals(reason, d.getString("reason")));
  }

  private static JsonObject awaitCall(int from, String extension, String phoneNumber, String status) throws Exception {
    return awaitEvent(from, "callevent", d -> extension.equals(d.getString("extension"))
        && phoneNumber.equals(d.getString("phoneNumber")) && status.equals(d.getString("status")));
  }

  /** The data of the first event of the type, after the first {@code from} events, that matches. */
  private static JsonObject awaitEvent(int from, String type, Predicate<JsonObject> match) throws Exception {
    JsonObject[] found = new JsonObject[1];
    until(() -> {
      for (Object event : events(from, "/events")) {
        JsonObject body = ((JsonObject) event).getJsonObject("body");
        if (type.equals(body.getString("type")) && match.test(body.getJsonObject("data"))) {
          found[0] = body.getJsonObject("data");
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  private static JsonArray events(int from, String path) throws Exception {
    JsonArray events = new JsonArray(send("GET", "http://localhost:" + cloudPort + path, null).body());
    return new JsonArray(events.getList().subList(from, events.size()));
  }

  private static int mark() throws Exception {
    return events(0, "/events").size();
  }

  private static void until(Callable<Boolean> condition) throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; !holds(condition); Thread.sleep(100)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out");
      }
    }
  }

  private static boolean holds(Callable<Boolean> condition) {
    try {
      return condition.call();
    } catch (Exception notYet) {
      return false;
    }
  }

  private static int command(String command) throws Exception {
    return send("POST", "http://localhost:" + cloudPort + "/commands/demo-org", command).statusCode();
  }

  private static String networkUrl(String path) {
    return "http://localhost:" + networkPort + path;
  }

  private static String post(String url) throws Exception {
    HttpResponse<String> response = send("POST", url, "");
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  private static HttpResponse<String> rest(String method, String path, String body) throws Exception {
    return send(method, "http://localhost:" + port + path, body);
  }

  private static HttpResponse<String> send(String method, String url, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  private static JsonObject json(HttpResponse<String> response) {
    return new JsonObject(response.body());
  }

  private static void deploy(io.vertx.core.Verticle verticle) throws Exception {
    CompletableFuture<String> deployed = new CompletableFuture<>();
    vertx.deployVerticle(verticle, result -> deployed.complete(result.result()));
    deployed.get(10, TimeUnit.SECONDS);
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
