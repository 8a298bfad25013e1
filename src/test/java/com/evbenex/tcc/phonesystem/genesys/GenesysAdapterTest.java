package com.evbenex.tcc.phonesystem.genesys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbenex.tcc.ProgramHarness;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Genesys adapter as the program joins it: the genesys.* keys of the shipped config.genesys.properties make
 * PhoneSystemManager pick it, with RestVerticle, PhoneSystemVerticle, the event processor and the gRPC cloud channel
 * around it. The Genesys stand-ins (stubs/genesys-psdk) run in-process on a copy of genesys-data.json, the Tenfold
 * cloud stand-in receives the events and sends the commands.
 */
class GenesysAdapterTest extends ProgramHarness {

  private static Path data;
  private static int tServerPort;

  @BeforeAll
  static void startProgram() throws Exception {
    data = copy("stubs/genesys-psdk/genesys-data.json");
    System.setProperty("genesys.standin.data", data.toString());
    tServerPort = freePort();
    startProgram(config("config.genesys.properties").put("genesys.tserver.port", String.valueOf(tServerPort)));
    command("{\"command\":\"GetCapabilities\"}");
  }

  /**
   * Closes the shared Vert.x instance after the last test, ending the program for the class.
   */
  @AfterAll
  static void stop() {
    vertx.close();
  }

  /**
   * The user list is matched as a substring of its encoding, so field order in the reply matters.
   * /api/device answers only success and lists no devices. Custom not-ready reasons appear as Busy
   * with a reason code and custom true, and logout reasons appear as Logout. Directory queries
   * filter by path and query, so sales finds only Sales_Queue with its number 8200.
   */
  @Test
  void usersExtensionsStatusesAndDirectoryComeFromTheDataFile() throws Exception {
    JsonArray users = json("/api/user").getJsonArray("users");
    assertEquals(3, users.size());
    assertTrue(users.encode().contains("{\"id\":\"alice\",\"username\":\"alice\",\"firstName\":\"Alice\",\"lastName\":\"Archer\","
        + "\"extensions\":[{\"number\":\"7001\",\"extensionDetailMap\":{\"place\":\"Place_7001\"}}]"));
    assertEquals("[{\"id\":\"7001\",\"number\":\"7001\"},{\"id\":\"7002\",\"number\":\"7002\"},{\"id\":\"7003\",\"number\":\"7003\"}]",
        json("/api/extension").getJsonArray("extensions").encode());
    assertEquals("{\"success\":true}", get("/api/device").body());
    String statuses = get("/v1/agent-statuses").body();
    assertTrue(statuses.contains("{\"status\":\"Busy\",\"reasonCode\":\"Lunch\",\"custom\":true}"));
    assertTrue(statuses.contains("{\"status\":\"Logout\",\"reasonCode\":\"EndOfShift\"}"));
    assertEquals(5, json("/v2/users/me/agent-directory").getJsonArray("data").size());
    assertTrue(get("/v2/users/me/agent-directory?path=agentqueue&query=sales").body()
        .contains("{\"label\":\"Sales_Queue\",\"type\":\"skill\",\"dialOptions\":{\"dialType\":\"Extension\","
            + "\"phoneNumbers\":[{\"type\":\"phone\",\"number\":\"8200\"}]}}"));
    assertTrue(get("/v2/users/me/agent-directory?path=corporatefavorite&query=support&agentid=alice").body()
        .contains("\"label\":\"Support Line\""));
  }

  /**
   * Each row of changes holds a REST status path with an optional reason, a fragment that /agents
   * must then contain, and the status and reason expected back in the cloud. A fresh mark per row
   * means each row must produce its own event.
   */
  @Test
  void agentLoginStatusesAndLogoutReachTheStandInAndTheCloud() throws Exception {
    int from = mark();
    assertEquals("SUCCESS", rest("POST", "/v1/agent-statuses/login",
        "{\"agentId\":\"alice\",\"password\":\"alice-pw\",\"extension\":\"place_7001\"}").body());
    // Logging in on place_7001 registers the agent on DN 7001 and leaves it NotReady until a
    // status is set.
    assertTrue(standIn("/agents").contains("{\"dn\":\"7001\",\"agentId\":\"5001\",\"status\":\"NotReady\""));
    awaitEvent(from, "agentlogin", data -> "alice".equals(data.getString("agentid")) && "success".equals(data.getString("status")));

    // a REST status change and the Tenfold status of the Genesys state it sets
    String[][] changes = {{"Busy?reasonCode=Lunch", "\"status\":\"NotReady\",\"dnd\":false,\"reasons\":\"[ReasonCode=2]\"", "Busy", "Lunch"},
        {"WrapUp", "\"status\":\"AfterCallWork\"", "WrapUp", null},
        {"Busy?reasonCode=Do%20Not%20Disturb", "\"dnd\":true", "Busy", "Do Not Disturb"}};
    for (String[] change : changes) {
      from = mark();
      assertEquals(200, rest("PUT", "/v1/agent-statuses/" + change[0], "{\"user\":\"alice\"}").statusCode());
      assertTrue(standIn("/agents").contains(change[1]), change[0]);
      awaitStatus(from, "alice", change[2], change[3]);
    }
    from = mark();
    command("{\"command\":\"UserSetStatus\",\"user\":{\"username\":\"alice\",\"extensions\":[{\"number\":\"place_7001\"}],"
        + "\"status\":{\"status\":\"Available\"}}}");
    awaitStatus(from, "alice", "Available", null);
    assertTrue(standIn("/agents").contains("\"status\":\"Ready\",\"dnd\":false"));

    from = mark();
    command("{\"command\":\"UserLogout\",\"user\":{\"username\":\"alice\",\"extensions\":[{\"number\":\"place_7001\"}]}}");
    awaitEvent(from, "agentlogout", data -> "alice".equals(data.getString("agentid")));
    assertFalse(standIn("/agents").contains("\"dn\":\"7001\""));
  }

  @Test
  void callMadeAnsweredHeldRetrievedTransferredAndHungUpThroughTheProgram() throws Exception {
    loginAvailable("bob", "place_7002");
    loginAvailable("carol", "place_7003");
    int from = mark();
    assertEquals(200, rest("POST", "/v1/calls/originate", "{\"phoneNumber\":\"7003\",\"extension\":\"place_7002\"}").statusCode());
    JsonObject bob = awaitCall(from, "place_7002", "7003", "Ringing");
    JsonObject carol = awaitCall(from, "place_7003", "7002", "Ringing");
    assertEquals("Outbound", bob.getString("direction"));
    assertEquals("Inbound", carol.getString("direction"));
    assertTrue(standIn("/calls").contains("{\"number\":\"7002\",\"state\":\"Dialing\",\"role\":\"RoleOrigination\"},"
        + "{\"number\":\"7003\",\"state\":\"Ringing\",\"role\":\"RoleDestination\"}"));

    command(callCommand("UserCallAnswer", carol, null));
    awaitCall(from, "place_7002", "7003", "Connected");
    awaitCall(from, "place_7003", "7002", "Connected");
    assertEquals(200, callRequest("hold", bob));
    awaitCall(from, "place_7002", "7003", "Held");
    assertTrue(standIn("/calls").contains("{\"number\":\"7002\",\"state\":\"Held\""));
    // A new mark is needed here, or the earlier Connected event of bob's leg would satisfy the
    // wait after retrieve.
    from = mark();
    assertEquals(200, callRequest("retrieve", bob));
    awaitCall(from, "place_7002", "7003", "Connected");

    // carol consults an outside number, then transfers bob to it
    command(callCommand("UserCallConference", carol, "5550100"));
    // The consultation is a separate call whose parent id is carol's call. Completing the transfer
    // ends both of carol's legs and connects bob with 5550100 as a new call on bob's place.
    JsonObject consult = awaitCall(from, "place_7003", "5550100", "Connected");
    assertEquals(carol.getString("pbxCallId"), consult.getString("parentPbxCallId"));
    command(callCommand("UserCallCompleteTransfer", carol, "5550100"));
    awaitCall(from, "place_7003", "7002", "Hangup");
    // The consult leg keeps its pbxCallId from Connected to Hangup.
    assertEquals(consult.getString("pbxCallId"), awaitCall(from, "place_7003", "5550100", "Hangup").getString("pbxCallId"));
    JsonObject transferred = awaitCall(from, "place_7002", "5550100", "Connected");
    assertTrue(standIn("/calls").contains("\"parties\":[{\"number\":\"7002\",\"state\":\"Established\",\"role\":\"RoleOrigination\"},"
        + "{\"number\":\"5550100\",\"state\":\"Established\""));

    assertEquals(200, callRequest("hangup", transferred));
    awaitCall(from, "place_7002", "5550100", "Hangup");
    // An empty call list here lets later tests compare /calls with an empty array.
    assertEquals("[]", standIn("/calls"));
    logout("bob", "place_7002");
    logout("carol", "place_7003");
  }

  @Test
  void inboundCallFromTheStandInRingsAnAgentOfTheQueue() throws Exception {
    loginAvailable("alice", "place_7001");
    int from = mark();
    // %2B is the encoded plus sign, so the caller appears in the events as +15551234567.
    String connId = new JsonObject(post(standInUrl("/calls?from=%2B15551234567&to=8200"))).getString("connId");
    JsonObject ringing = awaitCall(from, "place_7001", "+15551234567", "Ringing");
    assertEquals("Inbound", ringing.getString("direction"));
    assertEquals(200, callRequest("answer", ringing));
    awaitCall(from, "place_7001", "+15551234567", "Connected");
    assertTrue(standIn("/calls").contains("{\"number\":\"7001\",\"state\":\"Established\""));
    post(standInUrl("/calls/" + connId + "/release?dn=%2B15551234567"));
    awaitCall(from, "place_7001", "+15551234567", "Hangup");
    assertEquals("[]", standIn("/calls"));
    logout("alice", "place_7001");
  }

  @Test
  void reloadAndReconnectReinitializeTheAdapterAndTheDebugCommandAnswers() throws Exception {
    // The data file is edited in place: a not-ready action code with code 5 is added and listed
    // among the workspace reasons. Its modification time is then moved two seconds ahead so that a
    // check by time sees it as changed.
    JsonObject file = new JsonObject(Files.readString(data));
    file.getJsonArray("actionCodes").add(new JsonObject().put("dbid", 705).put("name", "Meeting").put("code", "5").put("type", "CFGNotReady"));
    file.getJsonArray("applications").getJsonObject(0).getJsonObject("options").getJsonObject("interaction-workspace")
        .put("agent-status.not-ready-reasons", "Break,Lunch,Training,Meeting");
    Files.writeString(data, file.encode());
    assertTrue(data.toFile().setLastModified(System.currentTimeMillis() + 2000));
    // Before any reload the new reason is absent: the program serves the statuses it loaded, not
    // the file.
    assertFalse(get("/v1/agent-statuses").body().contains("Meeting"));
    // once the Configuration Server has notified the change, a reload shows the new reason code
    until(() -> rest("POST", "/api/reload", "").body().equals("SUCCESS") && get("/v1/agent-statuses").body()
        .contains("{\"status\":\"Busy\",\"reasonCode\":\"Meeting\",\"custom\":true,"));

    // reconnecting registers the DNs again on a new T-Server link: alice's DN works a campaign, whose status comes back
    loginAvailable("alice", "place_7001");
    // This mark also bounds the later awaitStatus, which is only met by Busy with the Meeting
    // reason.
    int from = mark();
    assertEquals(200, rest("PUT", "/api/internal/reconnect", "").statusCode());
    JsonObject campaign = awaitEvent(from, "resourcechange",
        data -> "alice".equals(data.getJsonObject("metadata").getJsonObject("user").getString("username")));
    assertEquals("OUTBOUND_CAMPAIGN", campaign.getString("resourceType"));
    // alice is Offline at the new Interaction Server link: a request naming only the user still reaches the T-Server
    assertEquals(200, rest("PUT", "/v1/agent-statuses/Busy?reasonCode=Lunch", "{\"user\":\"alice\"}").statusCode());
    assertTrue(standIn("/agents").contains("\"reasons\":\"[ReasonCode=2]\""));
    command("{\"command\":\"UserSetStatus\",\"user\":{\"username\":\"alice\",\"extensions\":[{\"number\":\"place_7001\"}],"
        + "\"status\":{\"status\":\"Busy\",\"reasonCode\":\"Meeting\"}}}");
    awaitStatus(from, "alice", "Busy", "Meeting");
    // Code 5 is the code of the Meeting action code added at the start of this test.
    assertTrue(standIn("/agents").contains("\"reasons\":\"[ReasonCode=5]\""));
    logout("alice", "place_7001");

    // help is not a debug command this program answers: the reply is 400 with a null-result
    // message.
    HttpResponse<String> debug = rest("POST", "/api/internal/tool/debug", "{\"command\":\"help\",\"arguments\":[]}");
    assertEquals(400, debug.statusCode());
    assertEquals("{\"result\":\"Debug result is null\"}", debug.body());
  }

  @Test
  void refusedLoginAndCallsOnExtensionsNotLoggedInThroughTheProgram() throws Exception {
    loginAvailable("alice", "place_7001");
    int from = mark();
    HttpResponse<String> refused = rest("POST", "/v1/agent-statuses/login",
        "{\"agentId\":\"bob\",\"password\":\"bob-pw\",\"extension\":\"place_7001\"}");
    assertEquals(500, refused.statusCode());
    JsonObject failed = awaitEvent(from, "agentlogin", data -> "bob".equals(data.getString("agentid")));
    assertEquals("fail", failed.getString("status"));
    assertTrue(failed.getString("reason").contains("Agent is already logged in"), failed.encode());
    assertEquals(400, send("POST", standInUrl("/calls?from=5550197&to=1234"), null).statusCode());

    // the voicemail DN 9000 is registered, but no agent logged in on it through the program: its call is not reported
    String unreported = new JsonObject(post(standInUrl("/calls?from=5550199&to=9000"))).getString("connId");
    String reported = new JsonObject(post(standInUrl("/calls?from=5550198&to=7001"))).getString("connId");
    awaitCall(from, "place_7001", "5550198", "Ringing");
    assertTrue(standIn("/calls").contains("{\"number\":\"9000\",\"state\":\"Ringing\""));
    // Checked only after 5550198 has rung at alice, so the unreported call had at least as long to
    // produce an event.
    assertFalse(events(from, "/events").encode().contains("5550199"));
    post(standInUrl("/calls/" + unreported + "/release?dn=5550199"));
    post(standInUrl("/calls/" + reported + "/release?dn=5550198"));
    awaitCall(from, "place_7001", "5550198", "Hangup");
    logout("alice", "place_7001");
  }

  /**
   * A key genesys.status.map.AfterCallWork with value Busy:Wrap up changes the mapping both ways:
   * AfterCallWork reports Busy with Wrap up, and Busy with Wrap up maps back to AfterCallWork.
   * Other Busy reasons keep their own states, Offline maps to Logout, and WrapUp then has no state
   * and gives null.
   */
  @Test
  void statusMappingCanBeChangedInTheConfiguration() {
    Properties config = new Properties();
    config.setProperty("genesys.status.map.AfterCallWork", "Busy:Wrap up");
    GenesysStatusMapping mapping = new GenesysStatusMapping(config);
    assertEquals("Busy", mapping.getTenfoldStatus("AfterCallWork").getStatus());
    assertEquals("Wrap up", mapping.getTenfoldStatus("AfterCallWork").getReasonCode());
    assertEquals("AfterCallWork", mapping.getPsStatus("Busy", "Wrap up"));
    assertEquals("NotReady", mapping.getPsStatus("Busy", "Lunch"));
    assertEquals("Do Not Disturb", mapping.getPsStatus("Busy", "Do Not Disturb"));
    assertEquals("Logout", mapping.getPsStatus("Offline", null));
    assertEquals(null, mapping.getPsStatus("WrapUp", null));
  }

  /**
   * Two steps, each awaited: the UserLogin command must bring a success event before UserSetStatus
   * Available is sent, and both waits search from the one mark taken first.
   */
  private static void loginAvailable(String user, String place) throws Exception {
    int from = mark();
    command("{\"command\":\"UserLogin\",\"user\":{\"username\":\"" + user + "\",\"extensions\":[{\"number\":\"" + place + "\"}]}}");
    awaitEvent(from, "agentlogin", data -> user.equals(data.getString("agentid")) && "success".equals(data.getString("status")));
    command("{\"command\":\"UserSetStatus\",\"user\":{\"username\":\"" + user + "\",\"extensions\":[{\"number\":\"" + place
        + "\"}],\"status\":{\"status\":\"Available\"}}}");
    awaitStatus(from, user, "Available", null);
  }

  /**
   * Waits for the agent's logout event after a fresh mark, so a logout from an earlier step does
   * not count.
   */
  private static void logout(String user, String place) throws Exception {
    int from = mark();
    command("{\"command\":\"UserLogout\",\"user\":{\"username\":\"" + user + "\",\"extensions\":[{\"number\":\"" + place + "\"}]}}");
    awaitEvent(from, "agentlogout", data -> user.equals(data.getString("agentid")));
  }

  private static String standInUrl(String path) {
    return "http://localhost:" + tServerPort + path;
  }

  private static String standIn(String path) throws Exception {
    return send("GET", standInUrl(path), null).body();
  }
}
