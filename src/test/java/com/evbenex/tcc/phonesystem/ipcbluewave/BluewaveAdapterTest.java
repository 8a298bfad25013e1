package com.evbenex.tcc.phonesystem.ipcbluewave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evbenex.tcc.ProgramHarness;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.stubs.bluewave.BluewaveStandIn;
import com.evbenex.tcc.tfcloud.Ccm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The IPC Bluewave adapter as the program joins it (PhoneSystemManager picks it from the bluewave.* keys; event
 * processor, RestVerticle, PhoneSystemVerticle and the gRPC cloud channel as MainVerticle starts them), on the
 * Bluewave stand-in, with the events going to the Tenfold cloud stand-in. Both stand-ins run in this JVM.
 */
class BluewaveAdapterTest extends ProgramHarness {

  private static final XmlMapper xml = new XmlMapper();
  private static String bluewave;

  @BeforeAll
  static void startProgram() throws Exception {
    int bluewavePort = freePort();
    bluewave = "http://localhost:" + bluewavePort;
    BluewaveStandIn.main(new String[] {"--port", String.valueOf(bluewavePort), "--data",
        basedir() + "/stubs/bluewave/com/evbenex/tcc/stubs/bluewave/bluewave-data.json"});
    // Both monitor URLs share one other free port and differ only in their path; the converter
    // test shows that a listener's port and path are taken from such a URL.
    String monitor = "http://localhost:" + freePort() + "/bluewave/";
    startProgram(config()
        .put("bluewave.webapi.url", bluewave + "/bwapi/v3").put("bluewave.webapi.user.login", "tcc")
        .put("bluewave.webapi.user.password", "tcc-secret").put("bluewave.enduser.autologin", "SESSION")
        .put("bluewave.datamonitor.url", monitor + "datamonitor").put("bluewave.ctimonitor.url", monitor + "ctimonitor"));
  }

  @Test
  void adapterInitializesFromTheStandInsData() throws Exception {
    JsonArray users = json("/api/user").getJsonArray("users");
    // This order is the order the program returns its users in; monitoredUsers below sorts, so
    // there asmith comes first.
    assertEquals(List.of("jdoe", "asmith"), users.stream().map(u -> ((JsonObject) u).getString("username")).collect(Collectors.toList()));
    // 7001 is jdoe's second extension, the single-line extension that the refused-requests test
    // rings.
    assertEquals("7001", users.getJsonObject(0).getJsonArray("extensions").getJsonObject(1).getString("number"));
    JsonArray extensions = json("/api/extension").getJsonArray("extensions");
    assertEquals("private", extensions.getJsonObject(2).getJsonObject("extensionDetailMap").getString("type"));
    JsonObject device = json("/api/device").getJsonArray("devices").getJsonObject(0);
    assertEquals("TURRET-01", device.getString("name"));
    assertEquals("left", device.getJsonObject("deviceDetailMap").getString("handsetSide"));
    // Bluewave has no agent statuses and the adapter no agent directory: both answer empty
    assertEquals(new JsonObject().put("success", true), json("/v1/agent-statuses"));
    assertEquals(new JsonArray(), json("/v2/users/me/agent-directory").getJsonArray("data"));
    // users with a logon session are logged in: each has a CTI monitor and its login reached the cloud
    assertEquals(List.of("asmith", "jdoe"), monitoredUsers());
    awaitCount(agentEvent("agentlogin", "jdoe"), 1);
  }

  @Test
  void agentLogoutAndLoginReachTheStandInAndTheCloud() throws Exception {
    // Other tests may already have logged asmith out and in, so both counts are taken first and
    // the waits below expect exactly one more of each.
    int logouts = events(agentEvent("agentlogout", "asmith")).size();
    int logins = events(agentEvent("agentlogin", "asmith")).size();
    command("{\"command\":\"UserLogout\",\"user\":{\"username\":\"asmith\",\"extensions\":[{\"number\":\"5002\"}]}}");
    awaitCount(agentEvent("agentlogout", "asmith"), logouts + 1);
    assertEquals(List.of("jdoe"), monitoredUsers());
    // Logging in through REST must recreate the monitor before the reply returns, because the next
    // line checks it with no wait.
    assertEquals("SUCCESS", rest("POST", "/v1/agent-statuses/login", "{\"agentId\":\"asmith\",\"password\":\"-\",\"extension\":\"5002\"}").body());
    assertEquals(List.of("asmith", "jdoe"), monitoredUsers());
    awaitCount(agentEvent("agentlogin", "asmith"), logins + 1);
  }

  @Test
  void callBetweenTwoUsersIsAnsweredHeldRetrievedAndHungUp() throws Exception {
    assertEquals(200, rest("POST", "/v1/calls/originate", "{\"extension\":\"5001\",\"phoneNumber\":\"5002\"}").statusCode());
    JsonObject ringing = awaitCall("5002", "5001", "Ringing");
    // The ringing leg is reported from 5002's side: Inbound, and Internal because the far number
    // is a known extension.
    assertEquals(List.of("Inbound", "Internal"), List.of(ringing.getString("direction"), ringing.getString("callType")));
    assertEquals(200, callRequest("answer", ringing));
    JsonObject connected = awaitCall("5001", "5002", "Connected");
    assertEquals("Outbound", connected.getString("direction"));
    // Each leg carries its own device's handset, so the two sides report different handset names.
    assertEquals(List.of("right", "left"), List.of(ringing.getJsonObject("device").getJsonObject("handset").getString("name"),
        connected.getJsonObject("device").getJsonObject("handset").getString("name")));
    // Hold is sent on 5001's leg, the one reported Connected after the answer.
    command(callCommand("UserCallHold", connected, null));
    awaitCall("5001", "5002", "Held");
    assertEquals(List.of("held", "connected"), standInCalls().stream().map(c -> c.path("state").asText()).collect(Collectors.toList()));
    command(callCommand("UserCallRetrieve", connected, null));
    // The answer produced the first Connected event for 5001; the retrieve must produce a second
    // one.
    awaitCount(callEvent("5001", "5002", "Connected"), 2);
    assertEquals(200, callRequest("hangup", connected));
    awaitCall("5002", "5001", "Hangup");
    assertEquals(List.of(), standInCalls());
  }

  @Test
  void inboundCallOfTheStandInIsAnsweredByCloudCommandAndEndsFromTheFarEnd() throws Exception {
    JsonNode call = xml.readTree(send("POST", bluewave + "/standin/calls",
        "<call><callingNumber>2125550199</callingNumber><aor>5002</aor></call>").body());
    JsonObject ringing = awaitCall("5002", "2125550199", "Ringing");
    // The caller is not an extension, so the call type is External.
    assertEquals(List.of("Inbound", "External"), List.of(ringing.getString("direction"), ringing.getString("callType")));
    command(callCommand("UserCallAnswer", ringing, null));
    awaitCall("5002", "2125550199", "Connected");
    send("DELETE", bluewave + "/standin/calls/" + call.path("resourceId").asText(), null);
    awaitCall("5002", "2125550199", "Hangup");
  }

  @Test
  void reloadAndReconnectInitializeTheAdapterAgain() throws Exception {
    // Snapshot of the monitor list before reinitializing; after reload and reconnect, the same
    // users are monitored but the listing text must differ.
    String before = send("GET", bluewave + "/standin/ctiMonitors", null).body();
    assertEquals("SUCCESS", rest("POST", "/api/reload", "").body());
    assertEquals(200, rest("PUT", "/api/internal/reconnect", "").statusCode());
    assertEquals(List.of("asmith", "jdoe"), monitoredUsers());
    assertFalse(before.equals(send("GET", bluewave + "/standin/ctiMonitors", null).body()));
    // the monitors of the new initialization carry the calls
    rest("POST", "/v1/calls/originate", "{\"extension\":\"5001\",\"phoneNumber\":\"2125550100\"}");
    assertEquals(200, callRequest("hangup", awaitCall("5001", "2125550100", "Connected")));
    awaitCall("5001", "2125550100", "Hangup");
    assertEquals("{\"result\":\"Debug result is null\"}",
        rest("POST", "/api/internal/tool/debug", "{\"command\":\"help\",\"arguments\":[]}").body());
  }

  @Test
  void refusedRequestsChangeNothing() throws Exception {
    // An unknown agent and an unknown extension; the replies are not checked, only that neither
    // changes monitors or calls.
    rest("POST", "/v1/agent-statuses/login", "{\"agentId\":\"nobody\",\"password\":\"-\",\"extension\":\"5001\"}");
    rest("POST", "/v1/calls/originate", "{\"extension\":\"9999\",\"phoneNumber\":\"5002\"}");
    assertEquals(List.of("asmith", "jdoe"), monitoredUsers());
    assertEquals(List.of(), standInCalls());
    // 7001 has one line appearance: a second call on it finds no free line and is not asked for
    send("POST", bluewave + "/standin/calls", "<call><callingNumber>2125550198</callingNumber><aor>7001</aor></call>");
    JsonObject ringing = awaitCall("7001", "2125550198", "Ringing");
    rest("POST", "/v1/calls/originate", "{\"extension\":\"7001\",\"phoneNumber\":\"2125550197\"}");
    assertEquals(1, standInCalls().size());
    assertEquals(200, callRequest("hangup", ringing));
    awaitCall("7001", "2125550198", "Hangup");
  }

  @Test
  void converterTakesTheCallsOfItsExtensionWithAKnownState() {
    // The converter is built for jdoe's extension 5001; the list of 5001 and 5002 is what the
    // assertions below use to tell Internal from External calls.
    Ccm.Extension ext5001 = Ccm.Extension.newBuilder().setNumber("5001").build();
    Ccm.User user = Ccm.User.newBuilder().setUsername("jdoe").addExtensions(ext5001).build();
    BlueWaveCTIMonitorEventConverter converter = new BlueWaveCTIMonitorEventConverter(ext5001, user,
        List.of(ext5001, Ccm.Extension.newBuilder().setNumber("5002").build()));
    // A call on 5002's address belongs to another extension, so no event is produced.
    assertFalse(converter.convert(call("5002", "incoming", "ringing", "2125550100", "5002")).isPresent());
    // The state parked gives no event, while ringing and cleared below do.
    assertFalse(converter.convert(call("5001", "incoming", "parked", "2125550100", "5001")).isPresent());
    // An incoming ringing call from an external number gives Ringing, Inbound, External, with the
    // calling number as the originating number.
    CallEvent<BlueWaveCall> inbound = converter.convert(call("5001", "incoming", "ringing", "2125550100", "5001")).get();
    assertEquals(List.of(CallEvent.PSCallStatus.Ringing, CallEvent.PSCallDirection.Inbound, CallEvent.PSCallType.External),
        List.of(inbound.getStatus(), inbound.getDirection(), inbound.getCallType()));
    assertEquals("2125550100", inbound.getOriginatingPhoneNumber());
    // An outgoing cleared call from 5001 to 5002 gives Hangup, Outbound, and Internal because 5002
    // is in the extension list.
    CallEvent<BlueWaveCall> outbound = converter.convert(call("5001", "outgoing", "cleared", "5001", "5002")).get();
    assertEquals(List.of(CallEvent.PSCallStatus.Hangup, CallEvent.PSCallDirection.Outbound, CallEvent.PSCallType.Internal),
        List.of(outbound.getStatus(), outbound.getDirection(), outbound.getCallType()));
    // the monitor listener's port and path come from its URL unless set apart
    Properties config = new Properties();
    // The URL has no port, so the CTI listener gets the http default 80 and the path /cti.
    config.setProperty("bluewave.ctimonitor.url", "http://tcc.example.com/cti");
    // The data monitor has a port of its own and no URL, so it listens on 9000 with the path
    // /bluewave/datamonitor.
    config.setProperty("bluewave.datamonitor.server.port", "9000");
    BlueWaveConfig blueWaveConfig = new BlueWaveConfig(config);
    assertEquals(List.of(80, "/cti", 9000, "/bluewave/datamonitor"), List.of(blueWaveConfig.getCtiMonitorServerPort(),
        blueWaveConfig.getCtiMonitorServerPath(), blueWaveConfig.getDataMonitorServerPort(), blueWaveConfig.getDataMonitorPath()));
  }

  /**
   * Builds a call that sets only the fields these assertions depend on, with one fixed resource
   * id.
   */
  private static BlueWaveCall call(String aor, String direction, String state, String calling, String called) {
    BlueWaveCall call = new BlueWaveCall();
    call.setResourceId("call-x");
    call.setAor(aor);
    call.setDirection(direction);
    call.setState(state);
    call.setCallingNumber(calling);
    call.setCalledNumber(called);
    return call;
  }

  private static List<String> monitoredUsers() throws Exception {
    List<String> users = new ArrayList<>();
    list(xml.readTree(send("GET", bluewave + "/standin/ctiMonitors", null).body()), "ctiMonitor")
        .forEach(monitor -> users.add(monitor.path("userLogin").asText()));
    users.sort(null);
    return users;
  }

  private static List<JsonNode> standInCalls() throws Exception {
    return list(xml.readTree(send("GET", bluewave + "/standin/calls", null).body()), "call");
  }

  /**
   * XmlMapper reads a repeated element as an array, a single one as an object, and an absent one
   * as a missing node; this turns all three into a list of many, one or zero nodes.
   */
  private static List<JsonNode> list(JsonNode parent, String name) {
    List<JsonNode> nodes = new ArrayList<>();
    JsonNode node = parent.path(name);
    if (node.isArray()) {
      node.forEach(nodes::add);
    } else if (node.isObject()) {
      nodes.add(node);
    }
    return nodes;
  }
}
