package com.evbenex.tcc.phonesystem.ciscoucm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cisco.cup.presence.soap.GetPresenceStatusType;

import com.evbenex.tcc.ProgramHarness;
import com.evbenex.tcc.stubs.ciscoucm.UcmSoapStandIn;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Cisco UCM adapter as the program joins it (PhoneSystemManager picks it from the ciscoucm.* keys; event
 * processor, RestVerticle, PhoneSystemVerticle and the gRPC cloud channel as MainVerticle starts them), on the JTAPI
 * stand-in and the UCM SOAP stand-in (AXL, RIS, Presence), with the events going to the Tenfold cloud stand-in. All
 * run in this JVM, on a copy of the stand-ins' data file.
 */
class CiscoUcmAdapterTest extends ProgramHarness {

    /**
     * Path of the data file that startProgram prepares and inboundCalls rewrites during tests.
     */
    private static Path data;

    @BeforeAll
    static void startProgram() throws Exception {
        int soapPort = freePort();
        data = copy("stubs/cisco-jtapi/ucm-data.json");
        // the cluster serves AXL 11.0 and older: the configured 11.5 is refused and the client falls back
        Files.writeString(data, new JSONObject(Files.readString(data)).put("axlVersions", new JSONArray(List.of("11.0"))).toString(2));
        // Set before startProgram, so code that reads cisco.standin.data finds this file when the
        // program starts.
        System.setProperty("cisco.standin.data", data.toString());
        UcmSoapStandIn.main(new String[] {String.valueOf(soapPort), data.toString()});
        String ucm = "http://localhost:" + soapPort;
        startProgram(config()
            .put("ciscoucm.server.host", ucm).put("ciscoucm.admin.username", "tcc-app")
            .put("ciscoucm.admin.password", "tcc-secret").put("ciscoucm.presence.host", ucm)
            .put("ciscoucm.presence.user.domain", "example.com")
            .put("ciscoucm.presence.endpoint", "http://localhost:" + freePort() + "/presence")
            .put("ciscoucm.voicemail.server.port", String.valueOf(soapPort)).put("app.users.autologin", "alice,bob,carol"));
    }

    @Test
    void adapterInitializesFromTheStandInsData() throws Exception {
        assertEquals(List.of("alice", "bob", "carol"), values(json("/api/user").getJsonArray("users"), "username"));
        // Extension 7100 appears beside the three users' extensions.
        assertEquals(List.of("1001", "1002", "1003", "7100"), values(json("/api/extension").getJsonArray("extensions"), "number"));
        // alice has two devices, a desk phone and CSFALICE, so five devices serve three users plus
        // RP_SUPPORT.
        assertEquals(List.of("SEP00000A001001", "CSFALICE", "SEP00000B001002", "SEP00000C001003", "RP_SUPPORT"),
            values(json("/api/device").getJsonArray("devices"), "name"));
        assertEquals(List.of("Away", "Unavailable", "Vacation", "Available", "Busy", "DND"),
            values(json("/v1/agent-statuses").getJsonArray("statuses"), "status"));
        // This adapter offers an empty agent directory.
        assertEquals(new JsonArray(), json("/v2/users/me/agent-directory").getJsonArray("data"));
        for (String user : List.of("alice", "bob", "carol")) {
            awaitCount(agentEvent("agentlogin", user), 1);
        }
        // device labels: a Jabber client by its product, a phone by whether its IP address is on the remote network
        awaitEvent(deviceEvent("CSFALICE", "Jabber Desktop"));
        awaitEvent(deviceEvent("SEP00000C001003", "Cisco 7841 (Remote Phone)"));
        awaitEvent(deviceEvent("SEP00000B001002", "Cisco 8841 (Desk Phone)"));
    }

    @Test
    void agentLogoutLoginAndStatusReachThePresenceServerAndTheCloud() throws Exception {
        // Counted first, because carol's startup login event stays in the feed; the later wait is
        // for one more.
        int logins = events(agentEvent("agentlogin", "carol")).size();
        assertEquals("SUCCESS", rest("POST", "/v1/agent-statuses/logout", "{\"agentId\":\"carol\",\"extension\":\"1003\"}").body());
        awaitCount(agentEvent("agentlogout", "carol"), 1);
        // logged out, carol's extension reports no calls: alice's call to her reaches the cloud from alice only
        int from = mark();
        rest("POST", "/v1/calls/originate", "{\"extension\":\"1001\",\"phoneNumber\":\"1003\"}");
        JsonObject call = awaitEvent(from, "callevent", d -> "1001".equals(d.getString("extension")));
        assertEquals(200, callRequest("hangup", call));
        awaitCall(from, "1001", "1003", "Hangup");
        // No call events for 1003 since the mark confirm that the logged-out extension stays
        // silent.
        assertEquals(List.of(), events(from, event("callevent", d -> "1003".equals(d.getString("extension")))));
        // logged out of the presence server, carol has no status to set
        rest("PUT", "/v1/agent-statuses/DND", "{\"user\":\"carol\"}");
        command("{\"command\":\"UserLogin\",\"user\":{\"username\":\"carol\",\"extensions\":[{\"number\":\"1003\"}]}}");
        awaitCount(agentEvent("agentlogin", "carol"), logins + 1);
        command("{\"command\":\"UserSetStatus\",\"user\":{\"username\":\"carol\",\"status\":{\"status\":\"DND\"}}}");
        awaitEvent(statusEvent("carol", "DND"));
        assertEquals(1, events(statusEvent("carol", "DND")).size());
        assertEquals(200, rest("PUT", "/v1/agent-statuses/Vacation", "{\"user\":\"bob\"}").statusCode());
        awaitEvent(statusEvent("bob", "Vacation"));
        logins = events(agentEvent("agentlogin", "bob")).size();
        command("{\"command\":\"UserLogout\",\"user\":{\"username\":\"bob\",\"extensions\":[{\"number\":\"1002\"}]}}");
        awaitCount(agentEvent("agentlogout", "bob"), 1);
        assertEquals("SUCCESS", rest("POST", "/v1/agent-statuses/login",
            "{\"agentId\":\"bob\",\"password\":\"-\",\"extension\":\"1002\"}").body());
        awaitCount(agentEvent("agentlogin", "bob"), logins + 1);
    }

    @Test
    void callBetweenUsersIsAnsweredHeldRetrievedConsultedTransferredAndHungUp() throws Exception {
        assertEquals(200, rest("POST", "/v1/calls/originate", "{\"extension\":\"1001\",\"phoneNumber\":\"1002\"}").statusCode());
        JsonObject ringing = awaitCall("1002", "1001", "Ringing");
        assertEquals("Inbound", ringing.getString("direction"));
        assertEquals(200, callRequest("answer", ringing));
        JsonObject connected = awaitCall("1001", "1002", "Connected");
        assertEquals("Outbound", connected.getString("direction"));
        // Counts existing Connected events so that the retrieve is seen as one more, without a
        // mark.
        int connectedEvents = events(callEvent("1001", "1002", "Connected")).size();
        // An empty endpoint name, as hold and retrieve have no target.
        command(extensionCallCommand("UserCallHold", connected, ""));
        awaitCall("1001", "1002", "Held");
        command(extensionCallCommand("UserCallRetrieve", connected, ""));
        awaitCount(callEvent("1001", "1002", "Connected"), connectedEvents + 1);
        // 1002 consults 1003: its own line goes on hold, not the caller's
        assertEquals(200, rest("POST", "/v1/calls/x/conference", new JsonObject().put("pbxCallId", ringing.getString("pbxCallId"))
            .put("extension", new JsonObject().put("number", "1002"))
            .put("endpoint", new JsonObject().put("type", "Extension").put("name", "1003")).encode()).statusCode());
        // The conference request named the ringing event's pbxCallId and extension 1002, so 1002's
        // leg is the one that goes on hold.
        awaitCall("1002", "1001", "Held");
        JsonObject consult = awaitCall("1003", "1002", "Ringing");
        // The consult leg is tagged "consult"; after completion both legs carry "warmtransfer".
        assertEquals("consult", consult.getString("callTag"));
        command(extensionCallCommand("UserCallAnswer", consult, ""));
        awaitCall("1003", "1002", "Connected");
        // Completion is sent on 1002's original leg, with 1003 as target.
        command(extensionCallCommand("UserCallCompleteTransfer", ringing, "1003"));
        JsonObject transferred = awaitCall("1003", "1001", "Connected");
        assertEquals("warmtransfer", transferred.getString("callTag"));
        assertEquals("warmtransfer", awaitCall("1002", "1001", "Hangup").getString("callTag"));
        assertEquals(200, callRequest("hangup", transferred));
        awaitCall("1003", "1001", "Hangup");
        // 1002's last call event is the hangup, so nothing reached it after the transfer.
        assertEquals("Hangup", lastCallEvent("1002").getString("status"));
    }

    @Test
    void inboundCallOfTheStandInIsAnsweredAndTransferredAndEndsFromOutside() throws Exception {
        // Adding a call from 5551234 to 7000 starts an outside call through the hunt pilot.
        inboundCalls(new JSONArray().put(new JSONObject().put("from", "5551234").put("to", "7000")));
        // the hunt pilot offers the call to its first free member
        JsonObject ringing = awaitCall("1002", "5551234", "Ringing");
        command(extensionCallCommand("UserCallAnswer", ringing, ""));
        awaitCall("1002", "5551234", "Connected");
        // The blind transfer names the call by the ringing event; its pbxCallId is the same as the
        // connected call's.
        command(extensionCallCommand("UserCallBlindTransfer", ringing, "1003"));
        assertEquals("blindtransfer", awaitCall("1002", "5551234", "Hangup").getString("callTag"));
        assertEquals(200, callRequest("answer", awaitCall("1003", "5551234", "Ringing")));
        awaitCall("1003", "5551234", "Connected");
        // Emptying the list ends the outside call, so 1003's leg hangs up from outside.
        inboundCalls(new JSONArray());
        awaitCall("1003", "5551234", "Hangup");
        assertEquals("Hangup", lastCallEvent("1002").getString("status"));
    }

    @Test
    void reloadReconnectAndDebugCommandWorkOnTheStandIn() throws Exception {
        assertEquals("SUCCESS", rest("POST", "/api/reload", "").body());
        // The AXL runQuery debug command returns a status and the raw result, which here lists
        // carol's userid.
        JsonObject debug = new JsonObject(rest("POST", "/api/internal/tool/debug",
            "{\"command\":\"AXL::runQuery\",\"arguments\":[\"select userid from enduser\"]}").body());
        assertEquals("Success", debug.getString("status"));
        assertTrue(debug.getString("result").contains("<userid>carol</userid>"));
        // Counted before the reconnect, which logs alice in once more.
        int logins = events(agentEvent("agentlogin", "alice")).size();
        assertEquals(200, rest("PUT", "/api/internal/reconnect", "").statusCode());
        awaitCount(agentEvent("agentlogin", "alice"), logins + 1);
        // the new initialization's presence subscriptions and call observers carry the agent states and calls
        rest("PUT", "/v1/agent-statuses/Away", "{\"user\":\"alice\"}");
        awaitEvent(statusEvent("alice", "Away"));
        rest("POST", "/v1/calls/originate", "{\"extension\":\"1001\",\"phoneNumber\":\"5550100\"}");
        // The call to the outside number is awaited as Connected without an answer step.
        assertEquals(200, callRequest("hangup", awaitCall("1001", "5550100", "Connected")));
        awaitCall("1001", "5550100", "Hangup");
    }

    @Test
    void refusedRequestsChangeNothing() throws Exception {
        // the presence server does not know zed: the login is refused, and reaches the cloud as failed only
        assertEquals(500, rest("POST", "/v1/agent-statuses/login", "{\"agentId\":\"zed\",\"password\":\"-\",\"extension\":\"1009\"}").statusCode());
        // A JTAPI lookup of an unknown terminal name reports Failed in the debug answer.
        assertEquals("Failed", new JsonObject(rest("POST", "/api/internal/tool/debug",
            "{\"command\":\"JTAPI::getTerminal\",\"arguments\":[\"SEP0BADBAD0000\"]}").body()).getString("status"));
        // The outcome sits under "response"; getBoolean with the default false counts a missing
        // flag as failure.
        JsonObject response = response(command("{\"command\":\"UserCallHold\",\"call\":{\"id\":\"no-such-call\",\"dn\":\"1001\"}}"))
            .getJsonObject("response");
        assertFalse(response.getBoolean("success", false));
        assertEquals("fail", awaitEvent(agentEvent("agentlogin", "zed")).getJsonObject("data").getString("status"));
        // The failed login reaches the cloud once, with status "fail".
        assertEquals(1, events(agentEvent("agentlogin", "zed")).size());
        // "Lunch" has no presence status to map to, so toCisco throws.
        assertThrows(IllegalArgumentException.class,
            () -> CiscoAgentStatusMapper.toCisco(Ccm.UserStatus.newBuilder().setStatus("Lunch").build()));
    }

    @Test
    void configurationAndStatusRules() {
        Properties config = new Properties();
        // The comma-separated value gives the primary and secondary host, trimmed of the space.
        config.setProperty("ciscoucm.server.host", "https://cucm-a, https://cucm-b");
        // The endpoint URL supplies the presence server's port, 9090, and its path.
        config.setProperty("ciscoucm.presence.endpoint", "http://tcc.example.com:9090/cisco/presence");
        CiscoUcmConfig ucm = new CiscoUcmConfig(config);
        assertEquals(List.of("https://cucm-a", "https://cucm-b", 9090, "/cisco/presence"), List.of(ucm.getPrimaryHost(),
            ucm.getSecondaryHost(), ucm.getPresenceServerPort(), ucm.getPresenceServerPath()));
        // The Java literal is \+15551234; the backslash is removed, so it is among the default
        // black characters and + is not.
        assertEquals("+15551234", Utilities.cleanExtension("\\+15551234", ucm.getExtensionBlackChars()));
        assertEquals("DND", CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.DND).getStatus());
        assertEquals(GetPresenceStatusType.BUSY,
            CiscoAgentStatusMapper.toCisco(Ccm.UserStatus.newBuilder().setStatus("busy").build()));
    }

    private static void inboundCalls(JSONArray calls) throws Exception {
        // Replaces the whole inboundCalls array and writes the file back, indented by 2.
        JSONObject content = new JSONObject(Files.readString(data)).put("inboundCalls", calls);
        Files.writeString(data, content.toString(2));
    }

    private static List<String> values(JsonArray array, String key) {
        // Each array element must be a JsonObject, or the cast throws ClassCastException.
        return array.stream().map(o -> ((JsonObject) o).getString(key)).collect(Collectors.toList());
    }

    /** The command on the call of the call event, to the extension endpoint (named as given, empty or not). */
    private static String extensionCallCommand(String command, JsonObject callEvent, String endpoint) {
        // Requires callCommand's JSON to hold an endpoint object; otherwise getJsonObject returns
        // null and the put throws.
        JsonObject json = new JsonObject(callCommand(command, callEvent, endpoint));
        json.getJsonObject("endpoint").put("type", "Extension");
        return json.encode();
    }

    private static Predicate<JsonObject> statusEvent(String agent, String status) {
        // Agent status events for the agent whose data status equals the given one.
        return agentEvent("agentstatus", agent).and(e -> status.equals(e.getJsonObject("data").getString("status")));
    }

    private static Predicate<JsonObject> deviceEvent(String name, String displayName) {
        // Resource change events whose metadata has the given device name and display name.
        return event("resourcechange", d -> name.equals(d.getJsonObject("metadata").getString("name"))
            && displayName.equals(d.getJsonObject("metadata").getString("displayName")));
    }

    private static JsonObject lastCallEvent(String extension) throws Exception {
        // reduce keeps the latest matching event; get() throws NoSuchElementException when the
        // extension has no call events.
        return events(event("callevent", d -> extension.equals(d.getString("extension"))))
            .stream().reduce((first, second) -> second).get().getJsonObject("data");
    }
}
