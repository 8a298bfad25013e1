package com.evbenex.tcc.phonesystem.ciscofinesse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbenex.tcc.ProgramHarness;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseAgentEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.stubs.finesse.FinesseStandIn;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The Cisco Finesse adapter (UCCX) as the program joins it (PhoneSystemManager picks it from the ciscofinesse.* keys;
 * event processor, RestVerticle, PhoneSystemVerticle and the gRPC cloud channel as MainVerticle starts them), on the
 * Finesse stand-in, whose notifications go through Prosody (it must be installed), with the events going to the
 * Tenfold cloud stand-in. Both stand-ins run in this JVM. CiscoUcceAdapterTest runs the same on the UCCE variant.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CiscoFinesseAdapterTest extends ProgramHarness {

  private String finesse;
  /**
   * Event position that awaitAgent and the tests' awaitCall and events calls search from; steps
   * reset it with mark() so that events from earlier steps or tests do not match.
   */
  private int seen;

  String dataFile() {
    return "finesse-data.json";
  }

  /** The Finesse user ID of agent 1, 2 or 3. */
  String id(int agent) {
    // Here the Finesse user ID equals the login name; startProgram writes it as the
    // cisco.extension.*.userid key, and the first test expects it back as agent 3's id.
    return "agent" + agent;
  }

  /**
   * Returns the finished config unchanged; startProgram passes the config through this overload
   * just before starting, so an override can add or replace keys. It differs from the harness's
   * no-argument config(), which supplies the base keys.
   */
  JsonObject config(JsonObject config) {
    return config;
  }

  @BeforeAll
  void startProgram() throws Exception {
    // Basic auth for the harness's requests, with the same admin credentials that the
    // ciscofinesse.admin.* keys below give the program.
    headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
    int finessePort = freePort();
    int xmppPort = freePort();
    finesse = "http://localhost:" + finessePort;
    FinesseStandIn.main(new String[] {"--http", "" + finessePort, "--xmpp", "" + xmppPort, "--data",
        basedir() + "/stubs/finesse/com/evbenex/tcc/stubs/finesse/" + dataFile()});
    JsonObject config = config().put("ciscofinesse.server.host", finesse)
        .put("ciscofinesse.server.xmppPort", "" + xmppPort).put("ciscofinesse.admin.username", "admin")
        .put("ciscofinesse.admin.password", "admin").put("app.users.autologin", "1001,1002");
    // For agent 2 this sets cisco.extension.1002.username=agent2, password agent2 and userid
    // id(2). Extension 1003 gets no keys, so agent 3 stays logged out, as
    // adapterInitializesFromTheStandInsData checks.
    for (int agent = 1; agent <= 2; agent++) {
      config.put("cisco.extension.100" + agent + ".username", "agent" + agent)
          .put("cisco.extension.100" + agent + ".password", "agent" + agent).put("cisco.extension.100" + agent + ".userid", id(agent));
    }
    startProgram(config(config));
    // the autologin's agent states reach the cloud before a test takes its mark
    for (int agent = 1; agent <= 2; agent++) {
      // Searches from position 0, so events that arrived during startup count.
      awaitEvent(0, agentEvent("agentstatus", "agent" + agent));
    }
  }

  @Test
  void adapterInitializesFromTheStandInsData() throws Exception {
    JsonArray users = json("/api/user").getJsonArray("users");
    // The users come back in the data file's order.
    assertEquals(List.of("agent1", "agent2", "agent3"), users.stream().map(u -> ((JsonObject) u).getString("username")).collect(Collectors.toList()));
    // Agent 3's user record carries its data-file ID, first name and extension 1003.
    assertEquals(List.of(id(3), "Grace", "1003"), List.of(users.getJsonObject(2).getString("id"),
        users.getJsonObject(2).getString("firstName"), users.getJsonObject(2).getJsonArray("extensions").getJsonObject(0).getString("number")));
    assertEquals(3, json("/api/extension").getJsonArray("extensions").size());
    // This adapter answers the device listing with a bare success and no device list.
    assertEquals(new JsonObject().put("success", true), json("/api/device"));
    // Each status pairs a Finesse state with a reason-code label from the data file; not-ready,
    // logout and wrap-up reasons all appear.
    List<Object> statuses = json("/v1/agent-statuses").getJsonArray("statuses").stream().collect(Collectors.toList());
    assertTrue(statuses.contains(new JsonObject().put("status", "NOT_READY").put("reasonCode", "Lunch")));
    assertTrue(statuses.contains(new JsonObject().put("status", "LOGOUT").put("reasonCode", "End of shift")));
    assertTrue(statuses.contains(new JsonObject().put("status", "WrapUp").put("reasonCode", "Sale")));
    // The phonebook root lists the Colleagues book. Inside it, the query matches by first name and
    // the label combines the full name with the extension in brackets.
    assertEquals("Colleagues", directory("?path=phonebook").getJsonObject(0).getString("childrenPath"));
    assertEquals("Grace Hopper (1003)", directory("?path=Colleagues&query=grace").getJsonObject(0).getString("label"));
    // Skill groups are offered as entries dialled by their own name.
    assertTrue(directory("?path=agentskill").stream().collect(Collectors.toList()).contains(new JsonObject().put("label", "Support CSQ").put("type", "skill")
        .put("dialOptions", new JsonObject().put("dialType", "AgentSkill").put("phoneNumbers",
            new JsonArray().add(new JsonObject().put("type", "phone").put("number", "Support CSQ"))))));
    // the agents of app.users.autologin are logged in on their extensions
    assertEquals("NOT_READY", state("agent1"));
    // Agent 3 is not in app.users.autologin.
    assertEquals("LOGOUT", state("agent3"));
    // seen is reset to 0 so agent2's login event from startup can still be found, whatever earlier
    // tests marked.
    seen = 0;
    awaitEvent(seen, e -> e.getString("type").equals("agentlogin") && e.getJsonObject("data").getString("agentid").equals("agent2"));
  }

  @Test
  void agentStatusLogoutAndLoginReachTheStandInAndTheCloud() throws Exception {
    seen = mark();
    rest("PUT", "/v1/agent-statuses/Available", "{\"user\":\"agent1\"}");
    awaitAgent("agentstatus", "agent1", "Available");
    assertEquals("READY", state("agent1"));
    // NOT_READY with a reason label is reported to the cloud as Busy.
    command("{\"command\":\"UserSetStatus\",\"user\":{\"username\":\"agent1\",\"extensions\":[{\"number\":\"1001\"}],"
        + "\"status\":{\"status\":\"NOT_READY\",\"reasonCode\":\"Meeting\"}}}");
    awaitAgent("agentstatus", "agent1", "Busy");
    assertEquals("NOT_READY", state("agent1"));
    assertTrue(standIn("/finesse/api/User/agent1").contains("<reasonCodeId>2</reasonCodeId>"));
    command("{\"command\":\"UserLogout\",\"user\":{\"username\":\"agent2\",\"extensions\":[{\"number\":\"1002\"}]}}");
    awaitAgent("agentlogout", "agent2", "success");
    assertEquals("LOGOUT", state("agent2"));
    // A new mark, so the login and Busy events awaited next must come after this point, not from
    // startup.
    seen = mark();
    // The login answers with a plain SUCCESS body; the agent then comes back NOT_READY, reported
    // to the cloud as Busy.
    assertEquals("SUCCESS", rest("POST", "/v1/agent-statuses/login", "{\"agentId\":\"agent2\",\"password\":\"agent2\",\"extension\":\"1002\"}").body());
    awaitAgent("agentlogin", "agent2", "success");
    awaitAgent("agentstatus", "agent2", "Busy");
    assertEquals("NOT_READY", state("agent2"));
  }

  @Test
  void callBetweenAgentsIsAnsweredHeldRetrievedAndHungUp() throws Exception {
    seen = mark();
    assertEquals(200, rest("POST", "/v1/calls/originate", "{\"extension\":\"1001\",\"phoneNumber\":\"1002\"}").statusCode());
    // awaitCall takes the reporting extension, the other party and the status. The callee's leg,
    // 1002 with 1001 calling, is the one that can be answered.
    JsonObject ringing = awaitCall(seen, "1002", "1001", "Ringing");
    assertEquals("Outbound", awaitCall(seen, "1001", "1002", "Ringing").getString("direction"));
    // Read from agent1's dialogs: the caller is INITIATED while the callee rings.
    assertEquals(List.of("1001:INITIATED", "1002:ALERTING"), parties("agent1"));
    // Answering goes through the callee's ringing call event.
    callRequest("answer", ringing);
    JsonObject connected = awaitCall(seen, "1001", "1002", "Connected");
    awaitCall(seen, "1002", "1001", "Connected");
    // the update that comes on both agents' nodes is converted once
    assertEquals(1, events(seen, callEvent("1002", "1001", "Ringing")).size());
    // Hold and retrieve need no target, so the endpoint is null.
    command(callCommand("UserCallHold", connected, null));
    awaitCall(seen, "1001", "1002", "Held");
    // Read from agent2's view: the holder's party is HELD, while 1002 stays ACTIVE.
    assertEquals(List.of("1001:HELD", "1002:ACTIVE"), parties("agent2"));
    // A mark here is needed because a Connected event for 1001 already exists from the answer;
    // without it, the next await would match that older event.
    seen = mark();
    command(callCommand("UserCallRetrieve", connected, null));
    awaitCall(seen, "1001", "1002", "Connected");
    callRequest("hangup", connected);
    awaitCall(seen, "1002", "1001", "Hangup");
    awaitCall(seen, "1001", "1002", "Hangup");
    // Once hung up, the dialog is gone from agent1's list.
    assertEquals(List.of(), parties("agent1"));
  }

  @Test
  void inboundCallIsBlindTransferredAndEndsFromTheFarEnd() throws Exception {
    seen = mark();
    String dialog = inbound("5551201", "1002");
    JsonObject ringing = awaitCall(seen, "1002", "5551201", "Ringing");
    assertEquals("Inbound", ringing.getString("direction"));
    command(callCommand("UserCallAnswer", ringing, null));
    JsonObject connected = awaitCall(seen, "1002", "5551201", "Connected");
    command(callCommand("UserCallBlindTransfer", connected, "1001"));
    // The transferring leg hangs up before the target starts ringing.
    awaitCall(seen, "1002", "5551201", "Hangup");
    callRequest("answer", awaitCall(seen, "1001", "5551201", "Ringing"));
    awaitCall(seen, "1001", "5551201", "Connected");
    // After the transfer only the caller and 1001 remain as parties.
    assertEquals(List.of("5551201:ACTIVE", "1001:ACTIVE"), parties("agent1"));
    // The caller drops the call, so the last hangup comes from the far end, not from an agent.
    farEnd(dialog, "DROP", "5551201");
    awaitCall(seen, "1001", "5551201", "Hangup");
  }

  @Test
  void consultCallsAreTransferredAndConferenced() throws Exception {
    // The same consult flow runs twice, once completed as a transfer and once as a conference,
    // with a new inbound number each time.
    for (String complete : new String[] {"UserCallCompleteTransfer", "UserCallCompleteConference"}) {
      // Marked per round so that the first round's events for the same numbers do not match in the
      // second.
      seen = mark();
      inbound("5551202", "1001");
      JsonObject parent = awaitCall(seen, "1001", "5551202", "Ringing");
      command(callCommand("UserCallAnswer", parent, null));
      awaitCall(seen, "1001", "5551202", "Connected");
      // Consulting 1002 puts the customer call on hold and starts a new call from 1001.
      command(callCommand("UserCallConference", parent, "1002"));
      awaitCall(seen, "1001", "5551202", "Held");
      // The consult call's parentPbxCallId links it to the held customer call.
      assertEquals(parent.getString("pbxCallId"), awaitCall(seen, "1001", "1002", "Ringing").getString("parentPbxCallId"));
      command(callCommand("UserCallAnswer", awaitCall(seen, "1002", "1001", "Ringing"), null));
      awaitCall(seen, "1001", "1002", "Connected");
      // Marked again so that the Hangup and Connected awaited below are those caused by
      // completion.
      seen = mark();
      // Completion is sent on the parent call, with the consulted extension as target.
      command(callCommand(complete, parent, "1002"));
      awaitCall(seen, "1001", "1002", "Hangup");
      // After a transfer, 1002 is connected to the caller; after a conference, 1002's event names
      // 1001 as the other party.
      JsonObject joined = awaitCall(seen, "1002", complete.endsWith("Transfer") ? "5551202" : "1001", "Connected");
      if (complete.endsWith("Transfer")) {
        awaitCall(seen, "1001", "5551202", "Hangup");
        assertEquals(List.of("5551202:ACTIVE", "1002:ACTIVE"), parties("agent2"));
      } else {
        // In the conference all three parties stay ACTIVE until 1001 leaves its leg.
        assertEquals(List.of("5551202:ACTIVE", "1001:ACTIVE", "1002:ACTIVE"), parties("agent2"));
        callRequest("hangup", parent);
        awaitCall(seen, "1001", "5551202", "Hangup");
      }
      callRequest("hangup", joined);
      // The hangup is matched by the joined call's pbxCallId, so a hangup of another 1002 call
      // cannot satisfy it.
      awaitEvent(seen, e -> callEvent("1002", "", "Hangup").test(e) && e.getJsonObject("data").getString("pbxCallId").equals(joined.getString("pbxCallId")));
      assertEquals(List.of(), parties("agent2"));
    }
  }

  @Test
  void reloadReconnectAndDebugCommandWork() throws Exception {
    seen = mark();
    // A reload logs agent1 out and back in, which the two awaits that follow check.
    assertEquals("SUCCESS", rest("POST", "/api/reload", "").body());
    awaitAgent("agentlogout", "agent1", "success");
    awaitAgent("agentlogin", "agent1", "success");
    assertEquals(200, rest("PUT", "/api/internal/reconnect", "").statusCode());
    // the new XMPP sessions carry the events
    seen = mark();
    inbound("5551203", "1001");
    JsonObject ringing = awaitCall(seen, "1001", "5551203", "Ringing");
    command(callCommand("UserCallAnswer", ringing, null));
    callRequest("hangup", awaitCall(seen, "1001", "5551203", "Connected"));
    awaitCall(seen, "1001", "5551203", "Hangup");
    // The userstatus debug command maps each extension to its agent's state, or to "not logged in"
    // for 1003, which has no logged-in agent.
    assertEquals(new JsonObject().put("1001", "NOT_READY").put("1003", "not logged in"), new JsonObject(rest("POST",
        "/api/internal/tool/debug", "{\"command\":\"userstatus\",\"arguments\":[\"1001\",\"1003\"]}").body()));
    // The systeminfo dump includes the XMPP domain the adapter uses.
    assertTrue(rest("POST", "/api/internal/tool/debug", "{\"command\":\"systeminfo\",\"arguments\":[]}").body().contains("\"xmppDomain\":\"localhost\""));
  }

  @Test
  void refusedRequestsChangeNothing() throws Exception {
    seen = mark();
    // A wrong password answers ERROR and leaves agent3 logged out.
    assertEquals("ERROR", rest("POST", "/v1/agent-statuses/login", "{\"agentId\":\"agent3\",\"password\":\"wrong\",\"extension\":\"1003\"}").body());
    assertEquals("LOGOUT", state("agent3"));
    // on an extension that is no agent's, Finesse refuses the login on agent3's node, and agent3 is logged out
    rest("POST", "/v1/agent-statuses/login", "{\"agentId\":\"agent3\",\"password\":\"agent3\",\"extension\":\"1009\"}");
    awaitAgent("agentlogout", "agent3", "success");
    // Agent3 was logged out again above, so this originate from 1003 places no call and agent1 has
    // no dialogs.
    rest("POST", "/v1/calls/originate", "{\"extension\":\"1003\",\"phoneNumber\":\"1001\"}");
    assertEquals(List.of(), parties("agent1"));
    // a ringing inbound call can't be hung up while ciscofinesse.callcontrol.reject.call.force is off
    String dialog = inbound("5551204", "1002");
    JsonObject ringing = awaitCall(seen, "1002", "5551204", "Ringing");
    // The refused hangup leaves the parties exactly as they were while ringing; the far end's drop
    // then ends the call.
    callRequest("hangup", ringing);
    assertEquals(List.of("5551204:INITIATED", "1002:ALERTING"), parties("agent2"));
    farEnd(dialog, "DROP", "5551204");
    awaitCall(seen, "1002", "5551204", "Hangup");
    // autologin "*" logs in no extension without a username of its own
    Properties props = new Properties();
    // Extension 1001 has a username; extension 1003 has only a userid, so "*" picks agent1 alone.
    props.setProperty("cisco.extension.1001.username", "agent1");
    props.setProperty("cisco.extension.1001.password", "pw1");
    props.setProperty("cisco.extension.1001.userid", "agent1");
    props.setProperty("cisco.extension.1003.userid", "agent3");
    assertEquals(List.of("agent1"), new CiscoFinesseAdapter().getAutologinUsersFromProps("*", props).stream()
        .map(user -> user.getUsername()).collect(Collectors.toList()));
  }

  @Test
  void converterTurnsFinesseNotificationsIntoEvents() throws Exception {
    // This converter has no adapter and is used only for agent events; the call conversions below
    // build converters with an adapter.
    CiscoFinesseEventConverter converter = new CiscoFinesseEventConverter();
    // a call between numbers that are no agents' gives no events
    assertEquals(List.of(), new CiscoFinesseEventConverter(new CiscoFinesseAdapter()).createCallEvents(FinesseCallEvent.build(
        update("POST", "<dialogs><Dialog><id>1</id><fromAddress>5550001</fromAddress><toAddress>5550002</toAddress><state>ALERTING</state>"
            + "<mediaProperties><callType>ACD_IN</callType></mediaProperties><participants>" + party("5550001", "", "INITIATED")
            + party("5550002", "", "ALERTING") + "</participants></Dialog></dialogs>"))));
    // A dialog from an outside number to 1001, whose party is an AGENT_DEVICE, with one call
    // variable, yields a single inbound Ringing event for extension 1001.
    List<CallEvent<CiscoFinesseCall>> ringing = new ArrayList<>(new CiscoFinesseEventConverter(new CiscoFinesseAdapter()).createCallEvents(
        FinesseCallEvent.build(update("POST", "<dialogs><Dialog><id>2</id><fromAddress>5550001</fromAddress><toAddress>1001</toAddress>"
            + "<state>ALERTING</state><mediaProperties><callType>ACD_IN</callType><callvariables><CallVariable><name>v1</name>"
            + "<value>x</value></CallVariable></callvariables></mediaProperties><participants>"
            + party("5550001", "", "INITIATED") + party("1001", "AGENT_DEVICE", "ALERTING") + "</participants></Dialog></dialogs>"))));
    CallEvent<CiscoFinesseCall> inbound = ringing.get(0);
    assertEquals(List.of(1, "1001", "5550001", CallEvent.PSCallDirection.Inbound, CallEvent.PSCallStatus.Ringing), List.of(ringing.size(),
        inbound.getExtension().getNumber(), inbound.getOriginatingPhoneNumber(), inbound.getDirection(), inbound.getStatus()));
    // agent states: READY is Available, NOT_READY Busy, LOGOUT a logout, a user without ID nothing
    AgentStatusEvent ready = (AgentStatusEvent) agentEvents(converter, "READY").get(0);
    AgentStatusEvent notReady = (AgentStatusEvent) agentEvents(converter, "NOT_READY").get(0);
    assertEquals(List.of("agent9", "1009", "Available", "Busy", "Unavailable"), List.of(ready.getUser().getUsername(),
        ready.getExtension().getNumber(), ready.getStatus(), notReady.getStatus(), notReady.getReason()));
    // LOGOUT becomes an agent action, not a status event.
    assertTrue(agentEvents(converter, "LOGOUT").get(0) instanceof AgentActionEvent);
    // A User without loginId gives no events.
    assertEquals(List.of(), converter.createAgentEvents(FinesseAgentEvent.build(update("PUT", "<User><state>READY</state></User>"))));
  }

  /**
   * Builds a User update for agent9 on extension 1009 in the given state and returns the
   * converter's events as a list.
   */
  private static List<PSEvent> agentEvents(CiscoFinesseEventConverter converter, String state) throws Exception {
    return new ArrayList<>(converter.createAgentEvents(FinesseAgentEvent.build(update("PUT", "<User><loginId>agent9</loginId>"
        + "<loginName>agent9</loginName><extension>1009</extension><state>" + state + "</state></User>"))));
  }

  /**
   * Wraps the payload in the notification envelope, with the given method as event and an empty
   * requestId, and parses it as a real notification would be.
   */
  private static FinesseEvent update(String method, String data) throws Exception {
    return FinesseEvent.parseXml("<Update><data>" + data + "</data><event>" + method + "</event><requestId></requestId></Update>");
  }

  /**
   * Participant element with an empty stateCause; the media address type may be empty for parties
   * that are not agents.
   */
  private static String party(String address, String type, String state) {
    return "<Participant><mediaAddress>" + address + "</mediaAddress><mediaAddressType>" + type + "</mediaAddressType><state>"
        + state + "</state><stateCause></stateCause></Participant>";
  }

  // ---- the stand-ins ----

  private String inbound(String from, String to) throws Exception {
    String answer = send("POST", finesse + "/standin/Dialogs", "<Dialog><fromAddress>" + from + "</fromAddress><toAddress>" + to
        + "</toAddress></Dialog>").body();
    // (?s) lets .* cross line breaks, and the lazy prefix takes the first <id> in the answer; if
    // there is none, replaceFirst returns the whole answer unchanged.
    return answer.replaceFirst("(?s).*?<id>(\\d+)</id>.*", "$1");
  }

  private void farEnd(String dialog, String action, String number) throws Exception {
    // Puts the requested action on the dialog as the given party, as the far end would.
    send("PUT", finesse + "/finesse/api/Dialog/" + dialog, "<Dialog><requestedAction>" + action + "</requestedAction>"
        + "<targetMediaAddress>" + number + "</targetMediaAddress></Dialog>");
  }

  private String standIn(String path) throws Exception {
    // A GET with a null body.
    return send("GET", finesse + path, null).body();
  }

  private String state(String user) throws Exception {
    // The leading .* is greedy, so this returns the last <state> element in the user document.
    return standIn("/finesse/api/User/" + user).replaceFirst("(?s).*<state>(\\w+)</state>.*", "$1");
  }

  /** "number:state" of the parties of the user's calls. */
  private List<String> parties(String user) throws Exception {
    List<String> parties = new ArrayList<>();
    // Pairs each mediaAddress with the nearest <state> after it, giving strings such as
    // "1001:HELD". Without (?s), . does not cross line breaks, so an address and its state must
    // sit on one line of the response.
    Matcher m = Pattern.compile("<mediaAddress>(\\w+)</mediaAddress>.*?<state>(\\w+)</state>").matcher(standIn("/finesse/api/User/" + user + "/Dialogs"));
    while (m.find()) {
      parties.add(m.group(1) + ":" + m.group(2));
    }
    return parties;
  }

  private JsonArray directory(String query) throws Exception {
    return json("/v2/users/me/agent-directory" + query).getJsonArray("data");
  }

  private void awaitAgent(String type, String agent, String status) throws Exception {
    // Agent events of this type and agent found after seen, whose data status equals the given
    // one, such as "success" or "Busy".
    awaitEvent(seen, agentEvent(type, agent).and(e -> status.equals(e.getJsonObject("data").getString("status"))));
  }
}
