package com.evbenex.tcc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.PhoneSystemVerticle;
import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.manager.PSEventProcessor;
import com.evbenex.tcc.stubs.cloud.TenfoldCloudStandIn;
import com.evbenex.tcc.tfcloud.ccm.CCMDiscoveryService;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.ext.dropwizard.DropwizardMetricsOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST API on the Demo PBX, joined as MainVerticle joins it (event processor, RestVerticle, PhoneSystemVerticle),
 * with the events going to the Tenfold cloud stand-in. Runs in a working folder of its own (see pom.xml), holding
 * copies of the shipped config.properties and config-ro.properties.
 */
class RestApiDemoPbxTest {

  private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
  private static final List<HAState> haRequests = new CopyOnWriteArrayList<>();
  private static Vertx vertx;
  private static int port;
  private static int cloudPort;

  @BeforeAll
  static void startProgram() throws Exception {
    Path basedir = Paths.get(System.getProperty("basedir", "../.."));
    for (String file : new String[] {"config.properties", "config-ro.properties"}) {
      Files.copy(basedir.resolve(file), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
    }
    port = freePort();
    cloudPort = freePort();
    int grpcPort = freePort();
    TenfoldCloudStandIn.main(new String[] {"--http", String.valueOf(cloudPort), "--grpc", String.valueOf(grpcPort)});

    MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
        .put("app.port", String.valueOf(port))
        .put("app.org.id", "demo-org")
        .put("app.instanceid", "tcc-test")
        .put("http.producer.url", "http://localhost:" + cloudPort)
        .put("ccm.url", "localhost:" + grpcPort)
        .put("app.ccm.connection", "grpc")
        .put("phonesystem.periodic.sync.timeinterval", "0/1 * * * * ?"));
    PhoneNumberFormatter.instance = new PhoneNumberFormatter(MainVerticle.appConfig);
    Executors.newSingleThreadExecutor().submit(new PSEventProcessor());
    // as the README's start command does with -Dvertx.metrics.options.enabled=true
    vertx = Vertx.vertx(new VertxOptions().setMetricsOptions(new DropwizardMetricsOptions().setEnabled(true)));
    deploy(new RestVerticle(haRequests::add, HAState.ACTIVE));
    deploy(new PhoneSystemVerticle());
    CCMDiscoveryService.getInstance().startChannels();
    for (int attempt = 0; ; attempt++) {
      try {
        get("/");
        break;
      } catch (java.io.IOException notListeningYet) {
        if (attempt == 100) {
          throw notListeningYet;
        }
        Thread.sleep(100);
      }
    }
  }

  @AfterAll
  static void stop() {
    vertx.close();
  }

  @Test
  void statusConfigAndPhoneSystemData() throws Exception {
    assertEquals("ok", json(get("/")).getString("status"));
    assertTrue(get("/api/config").body().contains("app.port=" + port));
    assertEquals(true, json(get("/api/user")).getBoolean("success"));
    assertEquals(true, json(get("/api/extension")).getBoolean("success"));
    assertEquals(true, json(get("/api/device")).getBoolean("success"));
    assertEquals(new JsonArray(), json(get("/api/organization/mappings")).getJsonArray("mappings"));
    assertEquals(new JsonArray(), json(get("/v2/users/me/agent-directory")).getJsonArray("data"));
    assertEquals("0", json(get("/api/internal/queue/size")).getString("TCC internal queue size"));
    assertTrue(get("/ui/").body().contains("Tenfold Cloud Connect"));
    // the metrics routes write their Content-Length bytes and never end the response: a connection of their own
    HttpResponse<String> metrics = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
        HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/metrics/calls")).build(), HttpResponse.BodyHandlers.ofString());
    assertTrue(json(metrics).containsKey("vertx.event-loop-size"));
  }

  @Test
  void agentStatusesAndLogin() throws Exception {
    JsonArray statuses = json(get("/v1/agent-statuses")).getJsonArray("statuses");
    assertTrue(statuses.size() > 0);
    assertEquals("Busy", statuses.getJsonObject(0).getString("status"));
    assertEquals(200, send("PUT", "/v1/agent-statuses/Busy?reasonCode=Lunch", "{\"user\":\"agent1\"}").statusCode());
    awaitEvent("agentstatus", data -> "Busy".equals(data.getString("status")) && "Lunch".equals(data.getString("reason")));
    HttpResponse<String> login = send("POST", "/v1/agent-statuses/login",
        "{\"agentId\":\"agent1\",\"password\":\"pw\",\"extension\":\"1001\"}");
    assertEquals("SUCCESS", login.body());
    assertEquals(400, send("POST", "/v1/agent-statuses/login", "").statusCode());
    assertEquals("SUCCESS", send("POST", "/v1/agent-statuses/logout", "{\"agentId\":\"agent1\",\"extension\":\"1001\"}").body());
    assertEquals(400, send("POST", "/v1/agent-statuses/logout", "").statusCode());
  }

  @Test
  void emulatedCallIsDrivenByTheCallCommandsAndReachesTheCloud() throws Exception {
    assertEquals(204, send("POST", "/api/emulate/call-event",
        "{\"extension\":\"2001\",\"phoneNumber\":\"5550001\",\"status\":\"Ringing\",\"callId\":\"emu-1\"}").statusCode());
    String pbxCallId = awaitCallEvent("emu-1", "Ringing").getString("pbxCallId");
    String body = "{\"pbxCallId\":\"" + pbxCallId + "\",\"extension\":{\"number\":\"2001\"}}";

    assertEquals(200, send("POST", "/v1/calls/x/answer", body).statusCode());
    awaitCallEvent("emu-1", "Connected");
    assertEquals(200, send("POST", "/v1/calls/x/hold", body).statusCode());
    awaitCallEvent("emu-1", "Held");
    assertEquals(200, send("POST", "/v1/calls/x/retrieve", body).statusCode());
    assertEquals(200, send("POST", "/v1/calls/x/sendDtmf", body.replace("{\"pbx", "{\"dtmfKey\":\"5\",\"pbx")).statusCode());
    assertEquals(200, send("POST", "/v1/calls/x/hangup", body).statusCode());
    awaitCallEvent("emu-1", "Hangup");
  }

  @Test
  void originatedCallRingsThenConnects() throws Exception {
    assertEquals(200, send("POST", "/v1/calls/originate", "{\"extension\":\"2002\",\"phoneNumber\":\"5550002\"}").statusCode());
    awaitEvent("callevent", data -> "5550002".equals(data.getString("phoneNumber")) && "Connected".equals(data.getString("status")));
  }

  @Test
  void callCommandsRejectMissingAndUnknownCalls() throws Exception {
    assertEquals(400, send("POST", "/v1/calls/x/hold", "{\"extension\":{\"number\":\"2001\"}}").statusCode());
    assertEquals(412, send("POST", "/v1/calls/x/answer", "{\"pbxCallId\":\"no-such-call\"}").statusCode());
    assertEquals(400, send("POST", "/api/emulate/call-event", "{\"extension\":\"2001\"}").statusCode());
    assertEquals(400, send("POST", "/api/command", "not json").statusCode());
    assertEquals(201, send("POST", "/api/command", "{\"command\":\"anything\"}").statusCode());
  }

  @Test
  void setupReadsAndWritesTheConfigurationFiles() throws Exception {
    assertEquals("complete", json(get("/api/admin/setup")).getString("key"));
    assertTrue(get("/api/admin/setup/phoneSystems").body().contains("\"avayaaes\""));
    assertTrue(get("/api/admin/setup/newConfig?phoneSystem=genesys").body().contains("genesys.tserver.host"));
    assertEquals(200, send("PUT", "/api/admin/setup/config", "{\"key\":\"app.instanceid\",\"value\":\"tcc-renamed\"}").statusCode());
    assertEquals("tcc-renamed", json(get("/api/admin/setup/config?key=app.instanceid")).getString("value"));
    assertTrue(Files.readString(Paths.get("config.properties")).contains("app.instanceid=tcc-renamed"));
    assertEquals(404, send("PUT", "/api/admin/setup/config", "{\"key\":\"not.a.setup.key\",\"value\":\"x\"}").statusCode());
    assertEquals(200, send("PUT", "/api/phonesystem/property", "{\"searchForSkillsAndDnsInDirectory\":\"true\"}").statusCode());
    assertEquals(400, send("PUT", "/api/phonesystem/property", "{\"other\":\"true\"}").statusCode());
  }

  @Test
  void haStateRequestsReachTheNodeAndUnknownStatesAreRefused() throws Exception {
    assertEquals(204, send("POST", "/api/ha/state", "{\"state\":\"hot_standby\"}").statusCode());
    assertEquals(List.of(HAState.HOT_STANDBY), haRequests);
    assertEquals(400, send("POST", "/api/ha/state", "{\"state\":\"sideways\"}").statusCode());
    assertEquals(400, send("POST", "/api/ha/state", "").statusCode());
    assertEquals(400, send("POST", "/api/ha/sync/data?type=callManager", "not a snapshot").statusCode());
    assertEquals("UP", json(get("/api/internal/ha/healthcheck")).getString("outcome"));
  }

  @Test
  void internalToolsAnswer() throws Exception {
    String encrypted = send("POST", "/api/internal/tool/password", "{\"password\":\"s3cret\"}").body();
    assertEquals("s3cret", EncryptionUtils.decrypt(encrypted));
    assertEquals(400, send("POST", "/api/internal/tool/debug", "{\"command\":\"help\",\"arguments\":[]}").statusCode());
    assertEquals(new JsonArray(), json(send("PUT", "/api/internal/tool/health", "")).getJsonArray("Broken channels"));
    assertEquals(200, send("PUT", "/api/internal/reconnect", "").statusCode());
    assertEquals(500, send("POST", "/api/reload", "").statusCode());
  }

  @Test
  void quartzRefreshesThePhoneSystem() throws Exception {
    long deadline = System.currentTimeMillis() + 10_000;
    while (TccStatus.lastRefresh == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    assertTrue(TccStatus.lastRefresh != null);
  }

  private static JsonObject awaitCallEvent(String connectionId, String status) throws Exception {
    return awaitEvent("callevent", data -> connectionId.equals(data.getJsonObject("meta").getString("connectionId"))
        && status.equals(data.getString("status")));
  }

  private static JsonObject awaitEvent(String type, Predicate<JsonObject> match) throws Exception {
    long deadline = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < deadline) {
      HttpResponse<String> events = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + cloudPort + "/events")).build(),
          HttpResponse.BodyHandlers.ofString());
      for (Object event : new JsonArray(events.body())) {
        JsonObject body = ((JsonObject) event).getJsonObject("body");
        if (type.equals(body.getString("type")) && match.test(body.getJsonObject("data"))) {
          return body.getJsonObject("data");
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("No such event reached the cloud stand-in");
  }

  private static void deploy(io.vertx.core.Verticle verticle) throws Exception {
    CompletableFuture<String> deployed = new CompletableFuture<>();
    vertx.deployVerticle(verticle, ar -> deployed.complete(ar.result()));
    deployed.get(10, TimeUnit.SECONDS);
  }

  private static HttpResponse<String> get(String path) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> send(String method, String path, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
        .header("Content-Type", "application/json")
        .timeout(java.time.Duration.ofSeconds(10))
        .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static JsonObject json(HttpResponse<String> response) {
    return new JsonObject(response.body());
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
