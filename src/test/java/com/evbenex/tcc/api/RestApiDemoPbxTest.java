/*
 * Starts the whole program once for the class on the Demo PBX, then drives it over HTTP and checks
 * both the answers and the events the cloud side receives. All tests share that one running
 * program and its state, so calls a test starts are still known to the program in later tests. The
 * emulated call IDs emu-1, emu-legacy, emu-3, emu-4 and emu-5 differ between tests, so awaits that
 * match from the first event on find only their own test's calls. HA state changes the program is
 * asked to make are caught in haRequests, handed to startProgram as the hook.
 */
package com.evbenex.tcc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbenex.tcc.ProgramHarness;
import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.ha.HAState;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.ext.dropwizard.DropwizardMetricsOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST API on the Demo PBX, joined as MainVerticle joins it (event processor, RestVerticle, PhoneSystemVerticle),
 * with the events going to the Tenfold cloud stand-in. Runs in a working folder of its own (see pom.xml), holding
 * copies of the shipped config.properties and config-ro.properties.
 */
class RestApiDemoPbxTest extends ProgramHarness {

  /**
   * Receives each HAState the program passes to its hook, in order; a copy-on-write list can be
   * added to and read from different threads at once.
   */
  private static final List<HAState> haRequests = new CopyOnWriteArrayList<>();

  /**
   * Runs once, before any test. The Quartz cron 0/1 * * * * ? fires the phone-system sync every
   * second, and the regex drops leading zeros and keeps an optional plus, a 1 and ten further
   * digits.
   */
  @BeforeAll
  static void startProgram() throws Exception {
    // Unless the basedir property says otherwise, the shipped files are looked for two folders up
    // from the working folder.
    Path basedir = Paths.get(System.getProperty("basedir", "../.."));
    for (String file : new String[] {"config.properties", "config-ro.properties"}) {
      // REPLACE_EXISTING overwrites copies left by an earlier run, which the setup test has edited
      // (app.instanceid=tcc-renamed), so each run starts from the shipped files.
      Files.copy(basedir.resolve(file), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
    }
    // as the README's start command does with -Dvertx.metrics.options.enabled=true
    startProgram(config().put("phonesystem.periodic.sync.timeinterval", "0/1 * * * * ?")
        .put("app.tfcloud.phonenumber.format.regex", "0*(\\+?1[2-9][0-9]{2}[2-9][0-9]{6})"),
        Vertx.vertx(new VertxOptions().setMetricsOptions(new DropwizardMetricsOptions().setEnabled(true))), haRequests::add);
  }

  @AfterAll
  static void stop() {
    // Closing the shared Vert.x instance undeploys every verticle the program started and frees
    // its port.
    vertx.close();
  }

  @Test
  void statusConfigAndPhoneSystemData() throws Exception {
    assertEquals("ok", json("/").getString("status"));
    // The port picked for this run shows up as an app.port line in the text the config route
    // returns.
    assertTrue(get("/api/config").body().contains("app.port=" + port));
    assertEquals(true, json("/api/user").getBoolean("success"));
    assertEquals(true, json("/api/extension").getBoolean("success"));
    assertEquals(true, json("/api/device").getBoolean("success"));
    // A fresh Demo PBX has no organization mappings and no directory entries, so both arrays are
    // empty.
    assertEquals(new JsonArray(), json("/api/organization/mappings").getJsonArray("mappings"));
    assertEquals(new JsonArray(), json("/v2/users/me/agent-directory").getJsonArray("data"));
    // The queue size is compared as a string.
    assertEquals("0", json("/api/internal/queue/size").getString("TCC internal queue size"));
    assertTrue(get("/ui/").body().contains("Tenfold Cloud Connect"));
    // the metrics routes end their responses: two on the harness client's one keep-alive connection both answer
    for (String path : new String[] {"/metrics/calls", "/metrics/ws"}) {
      assertTrue(json(path).containsKey("vertx.event-loop-size"));
    }
  }

  @Test
  void agentStatusesAndLogin() throws Exception {
    JsonArray statuses = json("/v1/agent-statuses").getJsonArray("statuses");
    assertTrue(statuses.size() > 0);
    assertEquals("Busy", statuses.getJsonObject(0).getString("status"));
    assertEquals(200, rest("PUT", "/v1/agent-statuses/Busy?reasonCode=Lunch", "{\"user\":\"agent1\"}").statusCode());
    // The reason code from the query string reaches the cloud as the reason field of the
    // agentstatus event.
    awaitEvent(0, "agentstatus", data -> "Busy".equals(data.getString("status")) && "Lunch".equals(data.getString("reason")));
    HttpResponse<String> login = rest("POST", "/v1/agent-statuses/login",
        "{\"agentId\":\"agent1\",\"password\":\"pw\",\"extension\":\"1001\"}");
    assertEquals("SUCCESS", login.body());
    // An empty body is refused with 400, while a body lacking agentId answers 412.
    assertEquals(400, rest("POST", "/v1/agent-statuses/login", "").statusCode());
    assertEquals("SUCCESS", rest("POST", "/v1/agent-statuses/logout", "{\"agentId\":\"agent1\",\"extension\":\"1001\"}").body());
    assertEquals(400, rest("POST", "/v1/agent-statuses/logout", "").statusCode());
  }

  @Test
  void emulatedCallIsDrivenByTheCallCommandsAndReachesTheCloud() throws Exception {
    assertEquals(204, rest("POST", "/api/emulate/call-event",
        "{\"extension\":\"2001\",\"phoneNumber\":\"5550001\",\"status\":\"Ringing\",\"callId\":\"emu-1\"}").statusCode());
    // The program assigns pbxCallId, so it is read back from the Ringing event and put into each
    // command's body; the path segment stays x in every command.
    String pbxCallId = awaitCallEvent("emu-1", "Ringing").getString("pbxCallId");
    String body = "{\"pbxCallId\":\"" + pbxCallId + "\",\"extension\":{\"number\":\"2001\"}}";

    assertEquals(200, rest("POST", "/v1/calls/x/answer", body).statusCode());
    awaitCallEvent("emu-1", "Connected");
    assertEquals(200, rest("POST", "/v1/calls/x/hold", body).statusCode());
    awaitCallEvent("emu-1", "Held");
    // Retrieve and sendDtmf are checked only by their status codes; no event is awaited for them.
    assertEquals(200, rest("POST", "/v1/calls/x/retrieve", body).statusCode());
    // The replace puts the key ahead of pbxCallId, giving a body that starts
    // {"dtmfKey":"5","pbxCallId":...}.
    assertEquals(200, rest("POST", "/v1/calls/x/sendDtmf", body.replace("{\"pbx", "{\"dtmfKey\":\"5\",\"pbx")).statusCode());
    assertEquals(200, rest("POST", "/v1/calls/x/hangup", body).statusCode());
    awaitCallEvent("emu-1", "Hangup");
    // the legacy format regex of the configuration keeps the number it matches
    rest("POST", "/api/emulate/call-event", "{\"extension\":\"2003\",\"phoneNumber\":\"0015205550123\",\"status\":\"Ringing\",\"callId\":\"emu-legacy\"}");
    // For 0015205550123, the 0* takes the two leading zeros and the group takes 15205550123: a 1,
    // then 520, then 5550123.
    assertEquals("15205550123", awaitCallEvent("emu-legacy", "Ringing").getString("phoneNumber"));
  }

  @Test
  void originatedCallRingsThenConnects() throws Exception {
    assertEquals(200, rest("POST", "/v1/calls/originate", "{\"extension\":\"2002\",\"phoneNumber\":\"5550002\"}").statusCode());
    // Originate is awaited straight to Connected, matched on the dialled 5550002, which no other
    // test uses.
    awaitEvent(0, "callevent", data -> "5550002".equals(data.getString("phoneNumber")) && "Connected".equals(data.getString("status")));
  }

  @Test
  void callCommandsRejectMissingAndUnknownCalls() throws Exception {
    // Without a pbxCallId the command answers 400; with an unknown one it answers 412.
    assertEquals(400, rest("POST", "/v1/calls/x/hold", "{\"extension\":{\"number\":\"2001\"}}").statusCode());
    assertEquals(412, rest("POST", "/v1/calls/x/answer", "{\"pbxCallId\":\"no-such-call\"}").statusCode());
    assertEquals(400, rest("POST", "/api/emulate/call-event", "{\"extension\":\"2001\"}").statusCode());
    assertEquals(400, rest("POST", "/api/command", "not json").statusCode());
    // Any JSON object is accepted with 201, whatever its command name.
    assertEquals(201, rest("POST", "/api/command", "{\"command\":\"anything\"}").statusCode());
    // a missing required field answers 412, a missing body is answered
    assertEquals(204, rest("POST", "/api/emulate/call-event",
        "{\"extension\":\"2003\",\"phoneNumber\":\"5550003\",\"status\":\"Ringing\",\"callId\":\"emu-3\"}").statusCode());
    String call = "{\"pbxCallId\":\"" + awaitCallEvent("emu-3", "Ringing").getString("pbxCallId") + "\"}";
    // Each of these actions answers 412 for a call that exists and is ringing; the action name is
    // the assertion message, so a failure names it.
    for (String action : new String[] {"completeTransfer", "conference", "completeConference", "cancelConference"}) {
      assertEquals(412, rest("POST", "/v1/calls/x/" + action, call).statusCode(), action);
    }
    // cancelTransfer is sent as GET.
    assertEquals(412, rest("GET", "/v1/calls/x/cancelTransfer", call).statusCode());
    assertEquals(412, rest("PUT", "/v1/agent-statuses/Busy", "{}").statusCode());
    assertEquals(412, rest("PUT", "/v1/agent-statuses/Busy", "").statusCode());
    assertEquals(412, rest("POST", "/v1/agent-statuses/login", "{\"password\":\"pw\",\"extension\":\"1001\"}").statusCode());
    assertEquals(412, rest("POST", "/v1/calls/originate", "{\"phoneNumber\":\"5550003\"}").statusCode());
    // The password tool answers 400 to an empty body and to one that is not JSON.
    assertEquals(400, rest("POST", "/api/internal/tool/password", "").statusCode());
    assertEquals(400, rest("POST", "/api/internal/tool/password", "not json").statusCode());
  }

  @Test
  void hangupOfAllCallsEndsEachCall() throws Exception {
    // Both calls on extension 2004 start as Connected, and each is awaited so that both exist
    // before the hangup.
    for (String id : new String[] {"4", "5"}) {
      assertEquals(204, rest("POST", "/api/emulate/call-event",
          "{\"extension\":\"2004\",\"phoneNumber\":\"555000" + id + "\",\"status\":\"Connected\",\"callId\":\"emu-" + id + "\"}").statusCode());
      awaitCallEvent("emu-" + id, "Connected");
    }
    // pbxCallId * with extension 2004 ends each call on that extension, so both emu-4 and emu-5
    // must reach Hangup.
    assertEquals(200, rest("POST", "/v1/calls/x/hangupCall", "{\"pbxCallId\":\"*\",\"extension\":{\"number\":\"2004\"}}").statusCode());
    awaitCallEvent("emu-4", "Hangup");
    awaitCallEvent("emu-5", "Hangup");
  }

  @Test
  void setupReadsAndWritesTheConfigurationFiles() throws Exception {
    assertEquals("complete", json("/api/admin/setup").getString("key"));
    assertTrue(get("/api/admin/setup/phoneSystems").body().contains("\"avayaaes\""));
    assertTrue(get("/api/admin/setup/newConfig?phoneSystem=genesys").body().contains("genesys.tserver.host"));
    assertEquals(200, rest("PUT", "/api/admin/setup/config", "{\"key\":\"app.instanceid\",\"value\":\"tcc-renamed\"}").statusCode());
    assertEquals("tcc-renamed", json("/api/admin/setup/config?key=app.instanceid").getString("value"));
    // The change is written through to the working folder's config.properties, which is why
    // startProgram copies a fresh file each run.
    assertTrue(Files.readString(Paths.get("config.properties")).contains("app.instanceid=tcc-renamed"));
    // Keys outside the setup set are refused with 404.
    assertEquals(404, rest("PUT", "/api/admin/setup/config", "{\"key\":\"not.a.setup.key\",\"value\":\"x\"}").statusCode());
    // The property route accepts searchForSkillsAndDnsInDirectory and refuses another key with
    // 400.
    assertEquals(200, rest("PUT", "/api/phonesystem/property", "{\"searchForSkillsAndDnsInDirectory\":\"true\"}").statusCode());
    assertEquals(400, rest("PUT", "/api/phonesystem/property", "{\"other\":\"true\"}").statusCode());
  }

  @Test
  void haStateRequestsReachTheNodeAndUnknownStatesAreRefused() throws Exception {
    // The lower-case hot_standby maps to HAState.HOT_STANDBY; haRequests must then hold that one
    // entry, so no other test may post an HA state.
    assertEquals(204, rest("POST", "/api/ha/state", "{\"state\":\"hot_standby\"}").statusCode());
    assertEquals(List.of(HAState.HOT_STANDBY), haRequests);
    assertEquals(400, rest("POST", "/api/ha/state", "{\"state\":\"sideways\"}").statusCode());
    assertEquals(400, rest("POST", "/api/ha/state", "").statusCode());
    // A body that is not a snapshot is refused with 400.
    assertEquals(400, rest("POST", "/api/ha/sync/data?type=callManager", "not a snapshot").statusCode());
    assertEquals("UP", json("/api/internal/ha/healthcheck").getString("outcome"));
  }

  @Test
  void internalToolsAnswer() throws Exception {
    // The password tool's answer decrypts with EncryptionUtils back to the input, the same round
    // trip EncryptionUtilsTest checks.
    String encrypted = rest("POST", "/api/internal/tool/password", "{\"password\":\"s3cret\"}").body();
    assertEquals("s3cret", EncryptionUtils.decrypt(encrypted));
    assertEquals(400, rest("POST", "/api/internal/tool/debug", "{\"command\":\"help\",\"arguments\":[]}").statusCode());
    // The health tool's PUT answer is parsed as JSON and lists no broken channels.
    assertEquals(new JsonArray(), json(rest("PUT", "/api/internal/tool/health", "")).getJsonArray("Broken channels"));
    assertEquals(200, rest("PUT", "/api/internal/reconnect", "").statusCode());
    assertEquals(500, rest("POST", "/api/reload", "").statusCode());
  }

  @Test
  void quartzRefreshesThePhoneSystem() throws Exception {
    // Polls every 100 ms for up to ten seconds until the sync sets the static
    // TccStatus.lastRefresh; with the one-second cron this leaves room for several runs.
    long deadline = System.currentTimeMillis() + 10_000;
    while (TccStatus.lastRefresh == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    assertTrue(TccStatus.lastRefresh != null);
  }

  /**
   * Returns the data of a callevent whose meta.connectionId is the emulated callId and whose
   * status matches. It searches from the first event, so a matching status seen earlier in the run
   * for the same callId also counts.
   */
  private static JsonObject awaitCallEvent(String connectionId, String status) throws Exception {
    return awaitEvent(0, "callevent", data -> connectionId.equals(data.getJsonObject("meta").getString("connectionId"))
        && status.equals(data.getString("status")));
  }
}
