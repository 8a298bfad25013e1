/*
 * Starts the whole program once for the class against a simulated switch. The tests drive it
 * through its REST endpoints, cloud commands and the switch's network port, and check both the
 * events the cloud receives and the state the switch writes back to the shared data file. data and
 * networkPort are static and shared by the tests and the helpers. Since all tests run on one
 * program, each test takes a mark before an action and waits for events after it instead of
 * expecting a clean log, and each call test releases its calls so the switch ends with "{}". The
 * last test builds AvayaCall objects from CSTA events directly, without the program.
 */
package com.evbenex.tcc.phonesystem.avaya;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ecma.csta.binding.CalledDeviceID;
import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.ExtendedDeviceID;
import ch.ecma.csta.binding.ServiceInitiatedEvent;
import ch.ecma.csta.binding.SubjectDeviceID;

import com.evbenex.tcc.ProgramHarness;
import com.evbenex.tcc.stubs.avaya.CmStandIn;

import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
class AvayaAdapterTest extends ProgramHarness {

  private static Path data;
  private static int networkPort;

  @BeforeAll
  static void startProgram() throws Exception {
    // A longer wait limit for the harness, set before anything here starts.
    timeout = Duration.ofSeconds(30);
    networkPort = freePort();
    data = copy("stubs/avaya-dmcc/avaya-data.json");
    // The copy gets the free port under networkPort, the port networkUrl then sends call requests
    // to.
    Files.writeString(data, new JsonObject(Files.readString(data)).put("networkPort", networkPort).encode());
    // Points the in-process side at the same copy, so both sides and agent() share one data file.
    System.setProperty("avaya.data", data.toString());
    int cmPort = freePort();
    // CmStandIn.main is run on its own daemon thread, so it does not keep the JVM alive after the
    // tests.
    Thread cm = new Thread(() -> {
      try {
        CmStandIn.main(new String[] {String.valueOf(cmPort), data.toString()});
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    cm.setDaemon(true);
    cm.start();
    // Waits until cmPort accepts a connection, so the program is not started before CmStandIn
    // listens.
    until(() -> {
      try (java.net.Socket socket = new java.net.Socket("localhost", cmPort)) {
        return true;
      }
    });
    // The config's port is replaced by the free one; 1001 and 1003 are the stations logged in at
    // start, and 1002 is left unmonitored.
    startProgram(config("config.avaya.properties").put("avayaaes.cmapi.server.port", String.valueOf(cmPort))
        .put("app.users.autologin", "1001,1003"));
    command("{\"command\":\"GetCapabilities\"}");
  }

  @AfterAll
  static void stop() {
    vertx.close();
  }

  @Test
  void usersExtensionsStatusesAndDirectoryComeFromTheStandIn() throws Exception {
    // bob's station is not monitored: the split still reports him, with the name the AES gives
    until(() -> get("/api/user").body().contains(
        "{\"id\":\"5002\",\"username\":\"5002\",\"firstName\":\"Bob Green\",\"extensions\":[{\"number\":\"1002\"}]}"));
    // Two users are reported, 5001 and 5002; 5003 appears only after a login.
    JsonObject users = json("/api/user");
    assertEquals(2, users.getJsonArray("users").size());
    assertTrue(users.encode().contains("{\"id\":\"5001\",\"username\":\"5001\",\"firstName\":\"Alice Brown\""));
    String extensions = get("/api/extension").body();
    assertTrue(extensions.contains("{\"number\":\"1001\"}") && extensions.contains("{\"number\":\"1002\"}"), extensions);
    // The adapter reports no devices, so the endpoint answers only the success flag.
    assertEquals("{\"success\":true}", get("/api/device").body());
    String statuses = get("/v1/agent-statuses").body();
    assertTrue(statuses.contains("{\"status\":\"Busy\",\"reasonCode\":\"Lunch\",\"custom\":true}"), statuses);
    assertTrue(statuses.contains("{\"status\":\"WrapUp\"}") && statuses.contains("{\"status\":\"Offline\"}"));
    // Unfiltered, the directory holds three entries.
    assertEquals(3, json("/v2/users/me/agent-directory").getJsonArray("data").size());
    assertTrue(get("/v2/users/me/agent-directory?path=agentskill&query=sup").body().contains(
        "{\"label\":\"Support\",\"type\":\"skill\",\"dialOptions\":{\"dialType\":\"AgentSkill\",\"phoneNumbers\":[{\"type\":\"phone\",\"number\":\"3002\"}]}}"));
    assertTrue(get("/v2/users/me/agent-directory?path=extensions&query=1002").body().contains("\"number\":\"1002\""));
    // The query holds two numbers separated by an encoded space, and entries matching either one
    // come back.
    String both = get("/v2/users/me/agent-directory?query=1001%201002").body();
    assertTrue(both.contains("\"number\":\"1001\"") && both.contains("\"number\":\"1002\""), both);
  }

  @Test
  void agentLoginStatusesAndLogoutReachTheStandInAndTheCloud() throws Exception {
    int from = mark();
    // An empty password is accepted for 5003; the last test shows "9999" refused for 5001.
    assertEquals("SUCCESS", rest("POST", "/v1/agent-statuses/login", "{\"agentId\":\"5003\",\"password\":\"\",\"extension\":\"1003\"}").body());
    assertEquals("1003", agent("5003").getString("extension"));
    awaitEvent(from, "agentlogin", d -> "5003".equals(d.getString("agentid")) && "success".equals(d.getString("status")));

    from = mark();
    assertEquals(200, rest("PUT", "/v1/agent-statuses/Busy?reasonCode=Lunch", "{\"user\":\"5003\"}").statusCode());
    awaitStatus(from, "5003", "Busy", "Lunch");
    assertEquals("agentNotReady", agent("5003").getString("state"));
    // The reason code "Lunch" reaches the switch as code "1".
    assertEquals("1", agent("5003").getString("reasonCode"));
    // Each pair is the cloud status sent and the agent state the switch then records.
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
    // After logout the switch's agent record no longer holds an extension.
    assertFalse(agent("5003").containsKey("extension"));
  }

  @Test
  void callMadeAnsweredHeldRetrievedAndHungUpThroughTheProgram() throws Exception {
    int from = mark();
    // Both stations are monitored, so the originate produces call events at 1001 and at 1003.
    assertEquals(200, rest("POST", "/v1/calls/originate", "{\"phoneNumber\":\"1003\",\"extension\":\"1001\"}").statusCode());
    JsonObject alice = awaitCall(from, "1001", "1003", "Ringing");
    JsonObject carol = awaitCall(from, "1003", "1001", "Ringing");
    assertEquals("Outbound/Internal", alice.getString("direction") + "/" + alice.getString("callType"));
    assertEquals("Inbound", carol.getString("direction"));
    // The switch's own view: the calling station is connected and the called one alerting.
    assertTrue(calls().contains("{\"1001\":\"CONNECTED\",\"1003\":\"ALERTING\"}"));

    command(callCommand("UserCallAnswer", carol, null));
    awaitCall(from, "1001", "1003", "Connected");
    awaitCall(from, "1003", "1001", "Connected");
    assertEquals(200, callRequest("hold", alice));
    awaitCall(from, "1001", "1003", "Held");
    assertTrue(calls().contains("{\"1001\":\"HOLD\",\"1003\":\"CONNECTED\"}"));
    // A fresh mark, so awaiting Connected does not match the Connected event from before the hold.
    from = mark();
    assertEquals(200, callRequest("retrieve", alice));
    awaitCall(from, "1001", "1003", "Connected");

    // alice hangs up: carol, left alone, sees the call end too
    assertEquals(200, callRequest("hangup", alice));
    awaitCall(from, "1001", "1003", "Hangup");
    // The hangup at 1003 carries the same pbxCallId as that station's Ringing event.
    assertEquals(carol.getString("pbxCallId"), awaitCall(from, "1003", "1001", "Hangup").getString("pbxCallId"));
    assertEquals("{}", calls());
  }

  @Test
  void inboundSplitCallIsTransferredBlindAndAfterConsultation() throws Exception {
    int from = mark();
    // An outside number calls 3001, which is not a station; the call rings at 1001, with 3001 as
    // the skill_vdn call data.
    String callId = new JsonObject(post(networkUrl("/calls?from=5551234&to=3001"))).getString("callId");
    JsonObject ringing = awaitCall(from, "1001", "5551234", "Ringing");
    assertEquals("Inbound/External", ringing.getString("direction") + "/" + ringing.getString("callType"));
    assertTrue(ringing.getJsonArray("callData").encode().contains("{\"key\":\"skill_vdn\",\"value\":\"3001\""));
    assertEquals(200, callRequest("answer", ringing));
    awaitCall(from, "1001", "5551234", "Connected");

    // A blind transfer ends 1001's leg and starts a new Ringing leg at 1003, linked to the first
    // leg by parentPbxCallId and tagged blindtransfer.
    command(callCommand("UserCallBlindTransfer", ringing, "1003"));
    awaitCall(from, "1001", "5551234", "Hangup");
    JsonObject carol = awaitCall(from, "1003", "5551234", "Ringing");
    assertEquals(ringing.getString("pbxCallId"), carol.getString("parentPbxCallId"));
    assertEquals("blindtransfer", carol.getString("callTag"));
    command(callCommand("UserCallAnswer", carol, null));
    awaitCall(from, "1003", "5551234", "Connected");
    // The switch keeps one callId for the call through the transfer.
    assertEquals("{\"" + callId + "\":{\"5551234\":\"CONNECTED\",\"1003\":\"CONNECTED\"}}", calls());

    // carol consults alice, then hands the caller over to her
    from = mark();
    command(callCommand("UserCallConference", carol, "1001"));
    JsonObject consult = awaitCall(from, "1001", "1003", "Ringing");
    command(callCommand("UserCallAnswer", consult, null));
    awaitCall(from, "1003", "1001", "Connected");
    // Completing the transfer ends all three legs at 1003 and the consult leg at 1001, then
    // reconnects 1001 to the caller with 1003's leg as the parent.
    command(callCommand("UserCallCompleteTransfer", carol, "1001"));
    awaitCall(from, "1003", "5551234", "Hangup");
    awaitCall(from, "1003", "1001", "Hangup");
    assertEquals(consult.getString("pbxCallId"), awaitCall(from, "1001", "1003", "Hangup").getString("pbxCallId"));
    JsonObject transferred = awaitCall(from, "1001", "5551234", "Connected");
    assertEquals(carol.getString("pbxCallId"), transferred.getString("parentPbxCallId"));
    assertEquals("{\"" + callId + "\":{\"5551234\":\"CONNECTED\",\"1001\":\"CONNECTED\"}}", calls());

    // Releasing the outside party ends the call at 1001 and empties the switch's call list.
    post(networkUrl("/calls/" + callId + "/release?party=5551234"));
    awaitCall(from, "1001", "5551234", "Hangup");
    assertEquals("{}", calls());
  }

  @Test
  void conferenceEndsAtTheCloudAsOnTheSwitch() throws Exception {
    int from = mark();
    String callId = new JsonObject(post(networkUrl("/calls?from=5550123&to=1001"))).getString("callId");
    JsonObject alice = awaitCall(from, "1001", "5550123", "Ringing");
    command(callCommand("UserCallAnswer", alice, null));
    awaitCall(from, "1001", "5550123", "Connected");
    command(callCommand("UserCallConference", alice, "1003"));
    command(callCommand("UserCallAnswer", awaitCall(from, "1003", "1001", "Ringing"), null));
    awaitCall(from, "1001", "1003", "Connected");
    command(callCommand("UserCallCompleteConference", alice, "1003"));
    // Three connected parties on one callId show that the conference has completed on the switch.
    until(() -> calls().equals("{\"" + callId + "\":{\"5550123\":\"CONNECTED\",\"1001\":\"CONNECTED\",\"1003\":\"CONNECTED\"}}"));

    // the legs merged into the conference and the conference itself, at both stations, each end in a Hangup
    post(networkUrl("/calls/" + callId + "/release?party=5550123"));
    // Once the outside caller and 1003 have left, the switch holds no calls.
    post(networkUrl("/calls/" + callId + "/release?party=1003"));
    assertEquals("{}", calls());
    // Groups the call events since the mark by pbxCallId: there must be five ids, and each must
    // include a Hangup.
    until(() -> {
      Map<String, List<String>> byCall = events(from, event("callevent", d -> true)).stream().map(e -> e.getJsonObject("data"))
          .collect(Collectors.groupingBy(d -> d.getString("pbxCallId"), Collectors.mapping(d -> d.getString("status"), Collectors.toList())));
      return byCall.size() == 5 && byCall.values().stream().allMatch(statuses -> statuses.contains("Hangup"));
    });
  }

  @Test
  void reloadAndReconnectStartANewSessionAndTheDebugCommandAnswers() throws Exception {
    // The reload has to succeed before the reconnect is asked for.
    assertEquals("SUCCESS", rest("POST", "/api/reload", "").body());
    assertEquals(200, rest("PUT", "/api/internal/reconnect", "").statusCode());
    // the splits are monitored again: carol, logged in, is reported by hers
    command("{\"command\":\"UserLogin\",\"user\":{\"username\":\"5003\",\"extensions\":[{\"number\":\"1003\"}]}}");
    until(() -> get("/api/user").body().contains("\"firstName\":\"Carol White\""));
    int from = mark();
    command("{\"command\":\"UserLogout\",\"user\":{\"username\":\"5003\",\"extensions\":[{\"number\":\"1003\"}]}}");
    until(() -> !get("/api/user").body().contains("Carol White"));
    // and so are the stations
    String callId = new JsonObject(post(networkUrl("/calls?from=5550199&to=1003"))).getString("callId");
    awaitCall(from, "1003", "5550199", "Ringing");
    post(networkUrl("/calls/" + callId + "/release?party=5550199"));
    awaitCall(from, "1003", "5550199", "Hangup");

    HttpResponse<String> debug = rest("POST", "/api/internal/tool/debug", "{\"command\":\"refreshsession\",\"arguments\":[]}");
    // The refreshsession debug command is executed, while "help" is answered with 400.
    assertEquals("{\"refreshsession\":\"executed\"}", debug.body());
    assertEquals(400, rest("POST", "/api/internal/tool/debug", "{\"command\":\"help\",\"arguments\":[]}").statusCode());
  }

  @Test
  void refusedRequestsAndCallsOfStationsTheProgramDoesNotMonitor() throws Exception {
    int from = mark();
    // A wrong password gives 500 and a failed agentlogin event, and 5001 stays at extension 1001.
    assertEquals(500, rest("POST", "/v1/agent-statuses/login", "{\"agentId\":\"5001\",\"password\":\"9999\",\"extension\":\"1001\"}").statusCode());
    assertEquals("fail", awaitEvent(from, "agentlogin", d -> "5001".equals(d.getString("agentid"))).getString("status"));
    assertEquals("1001", agent("5001").getString("extension"));
    // The network port refuses with 400 a call whose caller is a station number.
    assertEquals(400, send("POST", networkUrl("/calls?from=1001&to=1003"), "").statusCode());

    // bob's station rings, unreported; carol's call from a busy station is refused by the switch
    String bob = new JsonObject(post(networkUrl("/calls?from=5550198&to=1002"))).getString("callId");
    String carol = new JsonObject(post(networkUrl("/calls?from=5550197&to=1003"))).getString("callId");
    JsonObject ringing = awaitCall(from, "1003", "5550197", "Ringing");
    command(callCommand("UserCallAnswer", ringing, null));
    awaitCall(from, "1003", "5550197", "Connected");
    // command returns the id of the command it sent; the refusal is matched by that id among the
    // responses.
    String refused = command("{\"command\":\"UserCallInitiate\",\"call\":{\"dn\":\"1003\",\"otherDn\":\"1001\"}}");
    // Responses are looked up from 0, not from the mark.
    until(() -> events(0, "/responses").stream().map(r -> ((JsonObject) r).getJsonObject("response"))
        .anyMatch(r -> refused.equals(r.getJsonObject("command").getString("id"))
            && "Failed to initiate call.Station 1003 is talking on another call".equals(r.getString("error"))));
    // No event since the mark mentions the caller of 1002, which is not monitored.
    assertFalse(events(from, "/events").encode().contains("5550198"));
    post(networkUrl("/calls/" + bob + "/release?party=5550198"));
    post(networkUrl("/calls/" + carol + "/release?party=5550197"));
    awaitCall(from, "1003", "5550197", "Hangup");
  }

  @Test
  void callsBuiltFromEventsWithoutAnEarlierEventKeepTheirPartiesAndId() {
    // 1001 answers a call from 1002 that it was never delivered
    EstablishedEvent established = new EstablishedEvent();
    established.setEstablishedConnection(connection("41"));
    established.setAnsweringDevice(device(new SubjectDeviceID(), "1001"));
    established.setCallingDevice(device(new ExtendedDeviceID(), "1002"));
    established.setCalledDevice(device(new CalledDeviceID(), "1001"));
    // The answering device is the called device 1001, so the call is built as inbound from 1002 to
    // 1001.
    AvayaCall answered = AvayaCall.createFromEvent(established);
    assertEquals(List.of(AvayaCall.Direction.Inbound, "1002", "1001"),
        List.of(answered.getDirection(), answered.getCallingParty(), answered.getCalledParty()));
    // 1001 goes off hook on a switch that sends no call linkage data
    ServiceInitiatedEvent initiated = new ServiceInitiatedEvent();
    initiated.setInitiatedConnection(connection("42"));
    // With only the initiated connection set, the call id is taken from that connection.
    assertEquals("42", AvayaCall.createFromEvent(initiated, "1001").getCallID());
  }

  private static <T extends ExtendedDeviceID> T device(T id, String extension) {
    DeviceID device = new DeviceID();
    // The extension followed by "::" is the device id content these events are given.
    device.setContent(extension + "::");
    id.setDeviceIdentifier(device);
    return id;
  }

  private static ConnectionID connection(String callId) {
    ConnectionID connection = new ConnectionID();
    connection.setCallID(callId);
    return connection;
  }

  private static JsonObject agent(String id) throws Exception {
    // The file is read again on each call, so the result reflects the switch's latest write.
    for (Object agent : new JsonObject(Files.readString(data)).getJsonArray("agents")) {
      if (id.equals(((JsonObject) agent).getString("id"))) {
        return (JsonObject) agent;
      }
    }
    // An agent missing from the file fails the test with an AssertionError.
    throw new AssertionError("No agent " + id);
  }

  private static String calls() throws Exception {
    // The switch's current calls, read with a GET that has no body.
    return send("GET", networkUrl("/calls"), null).body();
  }

  private static String networkUrl(String path) {
    return "http://localhost:" + networkPort + path;
  }
}
