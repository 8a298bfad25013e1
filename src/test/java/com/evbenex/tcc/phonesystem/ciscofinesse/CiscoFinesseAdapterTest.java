package com.evbenex.tcc.phonesystem.ciscofinesse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.PhoneSystemVerticle;
import com.evbenex.tcc.api.RestVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.manager.PSEventProcessor;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseAgentEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.stubs.cloud.TenfoldCloudStandIn;
import com.evbenex.tcc.stubs.finesse.FinesseStandIn;
import com.evbenex.tcc.tfcloud.ccm.CCMDiscoveryService;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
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
class CiscoFinesseAdapterTest {

  private static final HttpClient http = HttpClient.newHttpClient();
  private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
  private String tcc;
  private String cloud;
  private String finesse;
  private int seen;

  String dataFile() {
    return "finesse-data.json";
  }

  /** The Finesse user ID of agent 1, 2 or 3. */
  String id(int agent) {
    return "agent" + agent;
  }

  JsonObject config(JsonObject config) {
    return config;
  }

  @BeforeAll
  void startProgram() throws Exception {
    int finessePort = freePort();
    int xmppPort = freePort();
    int cloudPort = freePort();
    int grpcPort = freePort();
    int tccPort = freePort();
    tcc = "http://localhost:" + tccPort;
    cloud = "http://localhost:" + cloudPort;
    finesse = "http://localhost:" + finessePort;
    FinesseStandIn.main(new String[] {"--http", "" + finessePort, "--xmpp", "" + xmppPort, "--data",
        System.getProperty("basedir", ".") + "/stubs/finesse/com/evbenex/tcc/stubs/finesse/" + dataFile()});
    TenfoldCloudStandIn.main(new String[] {"--http", "" + cloudPort, "--grpc", "" + grpcPort});
    JsonObject config = new JsonObject().put("app.port", "" + tccPort).put("app.org.id", "demo-org")
        .put("app.instanceid", "tcc-test").put("http.producer.url", cloud).put("ccm.url", "localhost:" + grpcPort)
        .put("app.ccm.connection", "grpc").put("ciscofinesse.server.host", finesse)
        .put("ciscofinesse.server.xmppPort", "" + xmppPort).put("ciscofinesse.admin.username", "admin")
        .put("ciscofinesse.admin.password", "admin").put("app.users.autologin", "1001,1002");
    for (int agent = 1; agent <= 2; agent++) {
      config.put("cisco.extension.100" + agent + ".username", "agent" + agent)
          .put("cisco.extension.100" + agent + ".password", "agent" + agent).put("cisco.extension.100" + agent + ".userid", id(agent));
    }
    MainVerticle.appConfig = new ConfigurationHolder(config(config));
    PhoneNumberFormatter.instance = new PhoneNumberFormatter(MainVerticle.appConfig);
    Executors.newSingleThreadExecutor().submit(new PSEventProcessor());
    Vertx vertx = Vertx.vertx();
    for (Verticle verticle : new Verticle[] {new RestVerticle(state -> { }, HAState.ACTIVE), new PhoneSystemVerticle()}) {
      CompletableFuture<String> deployed = new CompletableFuture<>();
      vertx.deployVerticle(verticle, ar -> deployed.complete(ar.result()));
      deployed.get(10, TimeUnit.SECONDS);
    }
    CCMDiscoveryService.getInstance().startChannels();
    await(() -> send("GET", tcc + "/", null).statusCode() == 200 ? true : null);
  }

  @Test
  void adapterInitializesFromTheStandInsData() throws Exception {
    JsonArray users = json("/api/user").getJsonArray("users");
    assertEquals(List.of("agent1", "agent2", "agent3"), users.stream().map(u -> ((JsonObject) u).getString("username")).collect(Collectors.toList()));
    assertEquals(List.of(id(3), "Grace", "1003"), List.of(users.getJsonObject(2).getString("id"),
        users.getJsonObject(2).getString("firstName"), users.getJsonObject(2).getJsonArray("extensions").getJsonObject(0).getString("number")));
    assertEquals(3, json("/api/extension").getJsonArray("extensions").size());
    assertEquals(new JsonObject().put("success", true), json("/api/device"));
    List<Object> statuses = json("/v1/agent-statuses").getJsonArray("statuses").stream().collect(Collectors.toList());
    assertTrue(statuses.contains(new JsonObject().put("status", "NOT_READY").put("reasonCode", "Lunch")));
    assertTrue(statuses.contains(new JsonObject().put("status", "LOGOUT").put("reasonCode", "End of shift")));
    assertTrue(statuses.contains(new JsonObject().put("status", "WrapUp").put("reasonCode", "Sale")));
    assertEquals("Colleagues", directory("?path=phonebook").getJsonObject(0).getString("childrenPath"));
    assertEquals("Grace Hopper (1003)", directory("?path=Colleagues&query=grace").getJsonObject(0).getString("label"));
    assertTrue(directory("?path=agentskill").stream().collect(Collectors.toList()).contains(new JsonObject().put("label", "Support CSQ").put("type", "skill")
        .put("dialOptions", new JsonObject().put("dialType", "AgentSkill").put("phoneNumbers",
            new JsonArray().add(new JsonObject().put("type", "phone").put("number", "Support CSQ"))))));
    // the agents of app.users.autologin are logged in on their extensions
    assertEquals("NOT_READY", state("agent1"));
    assertEquals("LOGOUT", state("agent3"));
    seen = 0;
    awaitEvent(e -> e.getString("type").equals("agentlogin") && e.getJsonObject("data").getString("agentid").equals("agent2"));
  }

  @Test
  void agentStatusLogoutAndLoginReachTheStandInAndTheCloud() throws Exception {
    mark();
    send("PUT", tcc + "/v1/agent-statuses/Available", "{\"user\":\"agent1\"}");
    awaitAgent("agentstatus", "agent1", "Available");
    assertEquals("READY", state("agent1"));
    command("{\"command\":\"UserSetStatus\",\"user\":{\"username\":\"agent1\",\"extensions\":[{\"number\":\"1001\"}],"
        + "\"status\":{\"status\":\"NOT_READY\",\"reasonCode\":\"Meeting\"}}}");
    awaitAgent("agentstatus", "agent1", "Busy");
    assertEquals("NOT_READY", state("agent1"));
    assertTrue(standIn("/finesse/api/User/agent1").contains("<reasonCodeId>2</reasonCodeId>"));
    command("{\"command\":\"UserLogout\",\"user\":{\"username\":\"agent2\",\"extensions\":[{\"number\":\"1002\"}]}}");
    awaitAgent("agentlogout", "agent2", "success");
    assertEquals("LOGOUT", state("agent2"));
    mark();
    assertEquals("SUCCESS", send("POST", tcc + "/v1/agent-statuses/login", "{\"agentId\":\"agent2\",\"password\":\"agent2\",\"extension\":\"1002\"}").body());
    awaitAgent("agentlogin", "agent2", "success");
    awaitAgent("agentstatus", "agent2", "Busy");
    assertEquals("NOT_READY", state("agent2"));
  }

  @Test
  void callBetweenAgentsIsAnsweredHeldRetrievedAndHungUp() throws Exception {
    mark();
    assertEquals(200, send("POST", tcc + "/v1/calls/originate", "{\"extension\":\"1001\",\"phoneNumber\":\"1002\"}").statusCode());
    JsonObject ringing = awaitCall("1002", "1001", "Ringing");
    assertEquals("Outbound", awaitCall("1001", "1002", "Ringing").getString("direction"));
    assertEquals(List.of("1001:INITIATED", "1002:ALERTING"), parties("agent1"));
    callRequest("answer", ringing);
    JsonObject connected = awaitCall("1001", "1002", "Connected");
    awaitCall("1002", "1001", "Connected");
    // the update that comes on both agents' nodes is converted once
    assertEquals(1, events(callEvent("1002", "1001", "Ringing")).size());
    command(callCommand("UserCallHold", connected, null));
    awaitCall("1001", "1002", "Held");
    assertEquals(List.of("1001:HELD", "1002:ACTIVE"), parties("agent2"));
    mark();
    command(callCommand("UserCallRetrieve", connected, null));
    awaitCall("1001", "1002", "Connected");
    callRequest("hangup", connected);
    awaitCall("1002", "1001", "Hangup");
    awaitCall("1001", "1002", "Hangup");
    assertEquals(List.of(), parties("agent1"));
  }

  @Test
  void inboundCallIsBlindTransferredAndEndsFromTheFarEnd() throws Exception {
    mark();
    String dialog = inbound("5551201", "1002");
    JsonObject ringing = awaitCall("1002", "5551201", "Ringing");
    assertEquals("Inbound", ringing.getString("direction"));
    command(callCommand("UserCallAnswer", ringing, null));
    JsonObject connected = awaitCall("1002", "5551201", "Connected");
    command(callCommand("UserCallBlindTransfer", connected, "1001"));
    awaitCall("1002", "5551201", "Hangup");
    callRequest("answer", awaitCall("1001", "5551201", "Ringing"));
    awaitCall("1001", "5551201", "Connected");
    assertEquals(List.of("5551201:ACTIVE", "1001:ACTIVE"), parties("agent1"));
    farEnd(dialog, "DROP", "5551201");
    awaitCall("1001", "5551201", "Hangup");
  }

  @Test
  void consultCallsAreTransferredAndConferenced() throws Exception {
    for (String complete : new String[] {"UserCallCompleteTransfer", "UserCallCompleteConference"}) {
      mark();
      inbound("5551202", "1001");
      JsonObject parent = awaitCall("1001", "5551202", "Ringing");
      command(callCommand("UserCallAnswer", parent, null));
      awaitCall("1001", "5551202", "Connected");
      command(callCommand("UserCallConference", parent, "1002"));
      awaitCall("1001", "5551202", "Held");
      assertEquals(parent.getString("pbxCallId"), awaitCall("1001", "1002", "Ringing").getString("parentPbxCallId"));
      command(callCommand("UserCallAnswer", awaitCall("1002", "1001", "Ringing"), null));
      awaitCall("1001", "1002", "Connected");
      mark();
      command(callCommand(complete, parent, "1002"));
      awaitCall("1001", "1002", "Hangup");
      JsonObject joined = awaitCall("1002", complete.endsWith("Transfer") ? "5551202" : "1001", "Connected");
      if (complete.endsWith("Transfer")) {
        awaitCall("1001", "5551202", "Hangup");
        assertEquals(List.of("5551202:ACTIVE", "1002:ACTIVE"), parties("agent2"));
      } else {
        assertEquals(List.of("5551202:ACTIVE", "1001:ACTIVE", "1002:ACTIVE"), parties("agent2"));
        callRequest("hangup", parent);
        awaitCall("1001", "5551202", "Hangup");
      }
      callRequest("hangup", joined);
      awaitEvent(e -> callEvent("1002", "", "Hangup").test(e) && e.getJsonObject("data").getString("pbxCallId").equals(joined.getString("pbxCallId")));
      assertEquals(List.of(), parties("agent2"));
    }
  }

  @Test
  void reloadReconnectAndDebugCommandWork() throws Exception {
    mark();
    assertEquals("SUCCESS", send("POST", tcc + "/api/reload", "").body());
    awaitAgent("agentlogout", "agent1", "success");
    awaitAgent("agentlogin", "agent1", "success");
    assertEquals(200, send("PUT", tcc + "/api/internal/reconnect", "").statusCode());
    // the new XMPP sessions carry the events
    mark();
    inbound("5551203", "1001");
    JsonObject ringing = awaitCall("1001", "5551203", "Ringing");
    command(callCommand("UserCallAnswer", ringing, null));
    callRequest("hangup", awaitCall("1001", "5551203", "Connected"));
    awaitCall("1001", "5551203", "Hangup");
    assertEquals(new JsonObject().put("1001", "NOT_READY").put("1003", "not logged in"), new JsonObject(send("POST",
        tcc + "/api/internal/tool/debug", "{\"command\":\"userstatus\",\"arguments\":[\"1001\",\"1003\"]}").body()));
    assertTrue(send("POST", tcc + "/api/internal/tool/debug", "{\"command\":\"systeminfo\",\"arguments\":[]}").body().contains("\"xmppDomain\":\"localhost\""));
  }

  @Test
  void refusedRequestsChangeNothing() throws Exception {
    mark();
    assertEquals("ERROR", send("POST", tcc + "/v1/agent-statuses/login", "{\"agentId\":\"agent3\",\"password\":\"wrong\",\"extension\":\"1003\"}").body());
    assertEquals("LOGOUT", state("agent3"));
    send("POST", tcc + "/v1/calls/originate", "{\"extension\":\"1003\",\"phoneNumber\":\"1001\"}");
    assertEquals(List.of(), parties("agent1"));
    // a ringing inbound call can't be hung up while ciscofinesse.callcontrol.reject.call.force is off
    String dialog = inbound("5551204", "1002");
    JsonObject ringing = awaitCall("1002", "5551204", "Ringing");
    callRequest("hangup", ringing);
    assertEquals(List.of("5551204:INITIATED", "1002:ALERTING"), parties("agent2"));
    farEnd(dialog, "DROP", "5551204");
    awaitCall("1002", "5551204", "Hangup");
  }

  @Test
  void converterTurnsFinesseNotificationsIntoEvents() throws Exception {
    CiscoFinesseEventConverter converter = new CiscoFinesseEventConverter();
    // a call between numbers that are no agents' gives no events
    assertEquals(List.of(), new CiscoFinesseEventConverter(new CiscoFinesseAdapter()).createCallEvents(FinesseCallEvent.build(
        update("POST", "<dialogs><Dialog><id>1</id><fromAddress>5550001</fromAddress><toAddress>5550002</toAddress><state>ALERTING</state>"
            + "<mediaProperties><callType>ACD_IN</callType></mediaProperties><participants>" + party("5550001", "", "INITIATED")
            + party("5550002", "", "ALERTING") + "</participants></Dialog></dialogs>"))));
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
    assertTrue(agentEvents(converter, "LOGOUT").get(0) instanceof AgentActionEvent);
    assertEquals(List.of(), converter.createAgentEvents(FinesseAgentEvent.build(update("PUT", "<User><state>READY</state></User>"))));
  }

  private static List<PSEvent> agentEvents(CiscoFinesseEventConverter converter, String state) throws Exception {
    return new ArrayList<>(converter.createAgentEvents(FinesseAgentEvent.build(update("PUT", "<User><loginId>agent9</loginId>"
        + "<loginName>agent9</loginName><extension>1009</extension><state>" + state + "</state></User>"))));
  }

  private static FinesseEvent update(String method, String data) throws Exception {
    return FinesseEvent.parseXml("<Update><data>" + data + "</data><event>" + method + "</event><requestId></requestId></Update>");
  }

  private static String party(String address, String type, String state) {
    return "<Participant><mediaAddress>" + address + "</mediaAddress><mediaAddressType>" + type + "</mediaAddressType><state>"
        + state + "</state><stateCause></stateCause></Participant>";
  }

  // ---- the stand-ins ----

  private String inbound(String from, String to) throws Exception {
    String answer = send("POST", finesse + "/standin/Dialogs", "<Dialog><fromAddress>" + from + "</fromAddress><toAddress>" + to
        + "</toAddress></Dialog>").body();
    return answer.replaceFirst("(?s).*?<id>(\\d+)</id>.*", "$1");
  }

  private void farEnd(String dialog, String action, String number) throws Exception {
    send("PUT", finesse + "/finesse/api/Dialog/" + dialog, "<Dialog><requestedAction>" + action + "</requestedAction>"
        + "<targetMediaAddress>" + number + "</targetMediaAddress></Dialog>");
  }

  private String standIn(String path) throws Exception {
    return send("GET", finesse + path, null).body();
  }

  private String state(String user) throws Exception {
    return standIn("/finesse/api/User/" + user).replaceFirst("(?s).*<state>(\\w+)</state>.*", "$1");
  }

  /** "number:state" of the parties of the user's calls. */
  private List<String> parties(String user) throws Exception {
    List<String> parties = new ArrayList<>();
    Matcher m = Pattern.compile("<mediaAddress>(\\w+)</mediaAddress>.*?<state>(\\w+)</state>").matcher(standIn("/finesse/api/User/" + user + "/Dialogs"));
    while (m.find()) {
      parties.add(m.group(1) + ":" + m.group(2));
    }
    return parties;
  }

  private void callRequest(String action, JsonObject callEvent) throws Exception {
    send("POST", tcc + "/v1/calls/x/" + action, new JsonObject().put("pbxCallId", callEvent.getString("pbxCallId"))
        .put("extension", new JsonObject().put("number", callEvent.getString("extension"))).encode());
  }

  private static String callCommand(String command, JsonObject callEvent, String endpoint) {
    JsonObject json = new JsonObject().put("command", command).put("call", new JsonObject()
        .put("id", callEvent.getString("pbxCallId")).put("dn", callEvent.getString("extension")));
    return (endpoint == null ? json : json.put("endpoint", new JsonObject().put("name", endpoint))).encode();
  }

  private void command(String command) throws Exception {
    send("POST", cloud + "/commands/demo-org", command);
  }

  private JsonArray directory(String query) throws Exception {
    return json("/v2/users/me/agent-directory" + query).getJsonArray("data");
  }

  // ---- the events at the cloud stand-in, from the mark on ----

  private void mark() throws Exception {
    seen = new JsonArray(send("GET", cloud + "/events", null).body()).size();
  }

  private static Predicate<JsonObject> callEvent(String extension, String phoneNumber, String status) {
    return e -> e.getString("type").equals("callevent") && extension.equals(e.getJsonObject("data").getString("extension"))
        && (phoneNumber.isEmpty() || phoneNumber.equals(e.getJsonObject("data").getString("phoneNumber")))
        && status.equals(e.getJsonObject("data").getString("status"));
  }

  private JsonObject awaitCall(String extension, String phoneNumber, String status) throws Exception {
    return awaitEvent(callEvent(extension, phoneNumber, status)).getJsonObject("data");
  }

  private void awaitAgent(String type, String agent, String status) throws Exception {
    awaitEvent(e -> e.getString("type").equals(type) && agent.equals(e.getJsonObject("data").getString("agentid"))
        && status.equals(e.getJsonObject("data").getString("status")));
  }

  private JsonObject awaitEvent(Predicate<JsonObject> match) throws Exception {
    return await(() -> events(match).stream().findFirst().orElse(null));
  }

  private List<JsonObject> events(Predicate<JsonObject> match) throws Exception {
    List<Object> all = new JsonArray(send("GET", cloud + "/events", null).body()).getList();
    return new JsonArray(all.subList(seen, all.size())).stream().map(e -> ((JsonObject) e).getJsonObject("body"))
        .filter(match).collect(Collectors.toList());
  }

  private interface Probe<T> {
    T get() throws Exception;
  }

  private static <T> T await(Probe<T> probe) throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      try {
        T value = probe.get();
        if (value != null) {
          return value;
        }
      } catch (java.io.IOException notListeningYet) {
        // try again
      }
    }
    throw new AssertionError("Nothing came in 10 seconds");
  }

  private JsonObject json(String path) throws Exception {
    return new JsonObject(send("GET", tcc + path, null).body());
  }

  private static HttpResponse<String> send(String method, String url, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).header("Authorization", ADMIN)
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
        .build(), HttpResponse.BodyHandlers.ofString());
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
