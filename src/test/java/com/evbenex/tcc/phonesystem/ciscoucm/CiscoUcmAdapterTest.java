package com.evbenex.tcc.phonesystem.ciscoucm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cisco.cup.presence.soap.GetPresenceStatusType;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.PhoneSystemVerticle;
import com.evbenex.tcc.api.RestVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.manager.PSEventProcessor;
import com.evbenex.tcc.stubs.ciscoucm.UcmSoapStandIn;
import com.evbenex.tcc.stubs.cloud.TenfoldCloudStandIn;
import com.evbenex.tcc.tfcloud.Ccm;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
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
class CiscoUcmAdapterTest {

    private static final HttpClient http = HttpClient.newHttpClient();
    private static Path data;
    private static String tcc;
    private static String cloud;

    @BeforeAll
    static void startProgram() throws Exception {
        int soapPort = freePort();
        int grpcPort = freePort();
        tcc = "http://localhost:" + freePort();
        cloud = "http://localhost:" + freePort();
        data = Files.createTempFile("ucm-data", ".json");
        Files.copy(Paths.get(System.getProperty("basedir", "."), "stubs/cisco-jtapi/ucm-data.json"), data,
            StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("cisco.standin.data", data.toString());
        UcmSoapStandIn.main(new String[] {String.valueOf(soapPort), data.toString()});
        TenfoldCloudStandIn.main(new String[] {"--http", cloud.substring(17), "--grpc", String.valueOf(grpcPort)});
        String ucm = "http://localhost:" + soapPort;
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
            .put("app.port", tcc.substring(17)).put("app.org.id", "demo-org").put("app.instanceid", "tcc-test")
            .put("http.producer.url", cloud).put("ccm.url", "localhost:" + grpcPort).put("app.ccm.connection", "grpc")
            .put("ciscoucm.server.host", ucm).put("ciscoucm.admin.username", "tcc-app")
            .put("ciscoucm.admin.password", "tcc-secret").put("ciscoucm.presence.host", ucm)
            .put("ciscoucm.presence.user.domain", "example.com")
            .put("ciscoucm.presence.endpoint", "http://localhost:" + freePort() + "/presence")
            .put("ciscoucm.voicemail.server.port", String.valueOf(soapPort)).put("app.users.autologin", "alice,bob,carol"));
        PhoneNumberFormatter.instance = new PhoneNumberFormatter(MainVerticle.appConfig);
        Executors.newSingleThreadExecutor().submit(new PSEventProcessor());
        Vertx vertx = Vertx.vertx();
        for (Verticle verticle : new Verticle[] {new RestVerticle(state -> { }, HAState.ACTIVE), new PhoneSystemVerticle()}) {
            CompletableFuture<String> deployed = new CompletableFuture<>();
            vertx.deployVerticle(verticle, ar -> deployed.complete(ar.result()));
            deployed.get(10, TimeUnit.SECONDS);
        }
        CCMDiscoveryService.getInstance().startChannels();
        await(() -> send("GET", tcc + "/", null).statusCode() == 200 ? Optional.of(true) : Optional.empty());
    }

    @Test
    void adapterInitializesFromTheStandInsData() throws Exception {
        assertEquals(List.of("alice", "bob", "carol"), values(json("/api/user").getJsonArray("users"), "username"));
        assertEquals(List.of("1001", "1002", "1003", "7100"), values(json("/api/extension").getJsonArray("extensions"), "number"));
        assertEquals(List.of("SEP00000A001001", "CSFALICE", "SEP00000B001002", "SEP00000C001003", "RP_SUPPORT"),
            values(json("/api/device").getJsonArray("devices"), "name"));
        assertEquals(List.of("Away", "Unavailable", "Vacation", "Available", "Busy", "DND"),
            values(json("/v1/agent-statuses").getJsonArray("statuses"), "status"));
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
        int logins = events(agentEvent("agentlogin", "carol")).size();
        assertEquals("SUCCESS", send("POST", tcc + "/v1/agent-statuses/logout", "{\"agentId\":\"carol\",\"extension\":\"1003\"}").body());
        awaitCount(agentEvent("agentlogout", "carol"), 1);
        // logged out of the presence server, carol has no status to set
        send("PUT", tcc + "/v1/agent-statuses/DND", "{\"user\":\"carol\"}");
        command("{\"command\":\"UserLogin\",\"user\":{\"username\":\"carol\",\"extensions\":[{\"number\":\"1003\"}]}}");
        awaitCount(agentEvent("agentlogin", "carol"), logins + 1);
        command("{\"command\":\"UserSetStatus\",\"user\":{\"username\":\"carol\",\"status\":{\"status\":\"DND\"}}}");
        awaitEvent(statusEvent("carol", "DND"));
        assertEquals(1, events(statusEvent("carol", "DND")).size());
        assertEquals(200, send("PUT", tcc + "/v1/agent-statuses/Vacation", "{\"user\":\"bob\"}").statusCode());
        awaitEvent(statusEvent("bob", "Vacation"));
        logins = events(agentEvent("agentlogin", "bob")).size();
        command("{\"command\":\"UserLogout\",\"user\":{\"username\":\"bob\",\"extensions\":[{\"number\":\"1002\"}]}}");
        awaitCount(agentEvent("agentlogout", "bob"), 1);
        assertEquals("SUCCESS", send("POST", tcc + "/v1/agent-statuses/login",
            "{\"agentId\":\"bob\",\"password\":\"-\",\"extension\":\"1002\"}").body());
        awaitCount(agentEvent("agentlogin", "bob"), logins + 1);
    }

    @Test
    void callBetweenUsersIsAnsweredHeldRetrievedConsultedTransferredAndHungUp() throws Exception {
        assertEquals(200, send("POST", tcc + "/v1/calls/originate", "{\"extension\":\"1001\",\"phoneNumber\":\"1002\"}").statusCode());
        JsonObject ringing = awaitCall("1002", "1001", "Ringing");
        assertEquals("Inbound", ringing.getString("direction"));
        assertEquals(200, callRequest("answer", ringing, "1002"));
        JsonObject connected = awaitCall("1001", "1002", "Connected");
        assertEquals("Outbound", connected.getString("direction"));
        int connectedEvents = events(callEvent("1001", "1002", "Connected")).size();
        command(callCommand("UserCallHold", connected, ""));
        awaitCall("1001", "1002", "Held");
        command(callCommand("UserCallRetrieve", connected, ""));
        awaitCount(callEvent("1001", "1002", "Connected"), connectedEvents + 1);
        // 1002 consults 1003: its own line goes on hold, not the caller's
        assertEquals(200, send("POST", tcc + "/v1/calls/x/conference", new JsonObject().put("pbxCallId", ringing.getString("pbxCallId"))
            .put("extension", new JsonObject().put("number", "1002"))
            .put("endpoint", new JsonObject().put("type", "Extension").put("name", "1003")).encode()).statusCode());
        awaitCall("1002", "1001", "Held");
        JsonObject consult = awaitCall("1003", "1002", "Ringing");
        assertEquals("consult", consult.getString("callTag"));
        command(callCommand("UserCallAnswer", consult, ""));
        awaitCall("1003", "1002", "Connected");
        command(callCommand("UserCallCompleteTransfer", ringing, "1003"));
        JsonObject transferred = awaitCall("1003", "1001", "Connected");
        assertEquals("warmtransfer", transferred.getString("callTag"));
        assertEquals("warmtransfer", awaitCall("1002", "1001", "Hangup").getString("callTag"));
        assertEquals(200, callRequest("hangup", transferred, "1003"));
        awaitCall("1003", "1001", "Hangup");
        assertEquals("Hangup", lastCallEvent("1002").getString("status"));
    }

    @Test
    void inboundCallOfTheStandInIsAnsweredAndTransferredAndEndsFromOutside() throws Exception {
        inboundCalls(new JSONArray().put(new JSONObject().put("from", "5551234").put("to", "7000")));
        // the hunt pilot offers the call to its first free member
        JsonObject ringing = awaitCall("1002", "5551234", "Ringing");
        command(callCommand("UserCallAnswer", ringing, ""));
        awaitCall("1002", "5551234", "Connected");
        command(callCommand("UserCallBlindTransfer", ringing, "1003"));
        assertEquals("blindtransfer", awaitCall("1002", "5551234", "Hangup").getString("callTag"));
        assertEquals(200, callRequest("answer", awaitCall("1003", "5551234", "Ringing"), "1003"));
        awaitCall("1003", "5551234", "Connected");
        inboundCalls(new JSONArray());
        awaitCall("1003", "5551234", "Hangup");
        assertEquals("Hangup", lastCallEvent("1002").getString("status"));
    }

    @Test
    void reloadReconnectAndDebugCommandWorkOnTheStandIn() throws Exception {
        assertEquals("SUCCESS", send("POST", tcc + "/api/reload", "").body());
        JsonObject debug = new JsonObject(send("POST", tcc + "/api/internal/tool/debug",
            "{\"command\":\"AXL::runQuery\",\"arguments\":[\"select userid from enduser\"]}").body());
        assertEquals("Success", debug.getString("status"));
        assertTrue(debug.getString("result").contains("<userid>carol</userid>"));
        int logins = events(agentEvent("agentlogin", "alice")).size();
        assertEquals(200, send("PUT", tcc + "/api/internal/reconnect", "").statusCode());
        awaitCount(agentEvent("agentlogin", "alice"), logins + 1);
        // the new initialization's presence subscriptions and call observers carry the agent states and calls
        send("PUT", tcc + "/v1/agent-statuses/Away", "{\"user\":\"alice\"}");
        awaitEvent(statusEvent("alice", "Away"));
        send("POST", tcc + "/v1/calls/originate", "{\"extension\":\"1001\",\"phoneNumber\":\"5550100\"}");
        assertEquals(200, callRequest("hangup", awaitCall("1001", "5550100", "Connected"), "1001"));
        awaitCall("1001", "5550100", "Hangup");
    }

    @Test
    void refusedRequestsChangeNothing() throws Exception {
        // the presence server does not know zed: no login reaches the cloud
        send("POST", tcc + "/v1/agent-statuses/login", "{\"agentId\":\"zed\",\"password\":\"-\",\"extension\":\"1009\"}");
        assertEquals("Failed", new JsonObject(send("POST", tcc + "/api/internal/tool/debug",
            "{\"command\":\"JTAPI::getTerminal\",\"arguments\":[\"SEP0BADBAD0000\"]}").body()).getString("status"));
        JsonObject sent = new JsonObject(send("POST", cloud + "/commands/demo-org",
            "{\"command\":\"UserCallHold\",\"call\":{\"id\":\"no-such-call\",\"dn\":\"1001\"}}").body());
        JsonObject response = await(() -> new JsonArray(send("GET", cloud + "/responses", null).body()).stream()
            .map(r -> ((JsonObject) r).getJsonObject("response"))
            .filter(r -> sent.getString("id").equals(r.getJsonObject("command").getString("id"))).findFirst());
        assertFalse(response.getBoolean("success", false));
        assertEquals(List.of(), events(agentEvent("agentlogin", "zed")));
        assertThrows(IllegalArgumentException.class,
            () -> CiscoAgentStatusMapper.toCisco(Ccm.UserStatus.newBuilder().setStatus("Lunch").build()));
    }

    @Test
    void configurationAndStatusRules() {
        Properties config = new Properties();
        config.setProperty("ciscoucm.server.host", "https://cucm-a, https://cucm-b");
        config.setProperty("ciscoucm.presence.endpoint", "http://tcc.example.com:9090/cisco/presence");
        CiscoUcmConfig ucm = new CiscoUcmConfig(config);
        assertEquals(List.of("https://cucm-a", "https://cucm-b", 9090, "/cisco/presence"), List.of(ucm.getPrimaryHost(),
            ucm.getSecondaryHost(), ucm.getPresenceServerPort(), ucm.getPresenceServerPath()));
        assertEquals("+15551234", Utilities.cleanExtension("\\+15551234", ucm.getExtensionBlackChars()));
        assertEquals("DND", CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.DND).getStatus());
        assertEquals(GetPresenceStatusType.BUSY,
            CiscoAgentStatusMapper.toCisco(Ccm.UserStatus.newBuilder().setStatus("busy").build()));
    }

    private static void inboundCalls(JSONArray calls) throws Exception {
        JSONObject content = new JSONObject(Files.readString(data)).put("inboundCalls", calls);
        Files.writeString(data, content.toString(2));
    }

    private static List<String> values(JsonArray array, String key) {
        return array.stream().map(o -> ((JsonObject) o).getString(key)).collect(Collectors.toList());
    }

    private static int callRequest(String action, JsonObject callEvent, String extension) throws Exception {
        return send("POST", tcc + "/v1/calls/x/" + action, new JsonObject().put("pbxCallId", callEvent.getString("pbxCallId"))
            .put("extension", new JsonObject().put("number", extension)).encode()).statusCode();
    }

    private static String callCommand(String command, JsonObject callEvent, String endpoint) {
        return new JsonObject().put("command", command).put("call", new JsonObject()
            .put("id", callEvent.getString("pbxCallId")).put("dn", callEvent.getString("extension")))
            .put("endpoint", new JsonObject().put("type", "Extension").put("name", endpoint)).encode();
    }

    private static void command(String command) throws Exception {
        await(() -> send("POST", cloud + "/commands/demo-org", command).statusCode() == 200 ? Optional.of(true) : Optional.empty());
    }

    private static Predicate<JsonObject> callEvent(String extension, String phoneNumber, String status) {
        return e -> e.getString("type").equals("callevent") && extension.equals(e.getJsonObject("data").getString("extension"))
            && phoneNumber.equals(e.getJsonObject("data").getString("phoneNumber"))
            && status.equals(e.getJsonObject("data").getString("status"));
    }

    private static Predicate<JsonObject> agentEvent(String type, String agent) {
        return e -> e.getString("type").equals(type) && agent.equals(e.getJsonObject("data").getString("agentid"));
    }

    private static Predicate<JsonObject> statusEvent(String agent, String status) {
        return agentEvent("agentstatus", agent).and(e -> status.equals(e.getJsonObject("data").getString("status")));
    }

    private static Predicate<JsonObject> deviceEvent(String name, String displayName) {
        return e -> e.getString("type").equals("resourcechange")
            && name.equals(e.getJsonObject("data").getJsonObject("metadata").getString("name"))
            && displayName.equals(e.getJsonObject("data").getJsonObject("metadata").getString("displayName"));
    }

    private static JsonObject lastCallEvent(String extension) throws Exception {
        return events(e -> e.getString("type").equals("callevent") && extension.equals(e.getJsonObject("data").getString("extension")))
            .stream().reduce((first, second) -> second).get().getJsonObject("data");
    }

    private static void awaitCount(Predicate<JsonObject> match, int count) throws Exception {
        await(() -> events(match).size() >= count ? Optional.of(true) : Optional.empty());
    }

    private static JsonObject awaitCall(String extension, String phoneNumber, String status) throws Exception {
        return awaitEvent(callEvent(extension, phoneNumber, status)).getJsonObject("data");
    }

    /** The last event that reached the cloud stand-in and matches. */
    private static JsonObject awaitEvent(Predicate<JsonObject> match) throws Exception {
        return await(() -> events(match).stream().reduce((first, second) -> second));
    }

    private static List<JsonObject> events(Predicate<JsonObject> match) throws Exception {
        return new JsonArray(send("GET", cloud + "/events", null).body()).stream()
            .map(event -> ((JsonObject) event).getJsonObject("body")).filter(match).collect(Collectors.toList());
    }

    private interface Check<T> {
        Optional<T> get() throws Exception;
    }

    private static <T> T await(Check<T> check) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            try {
                Optional<T> result = check.get();
                if (result.isPresent()) {
                    return result.get();
                }
            } catch (java.io.IOException notListeningYet) {
                // try again
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Nothing came in 10 seconds");
    }

    private static JsonObject json(String path) throws Exception {
        return new JsonObject(send("GET", tcc + path, null).body());
    }

    private static HttpResponse<String> send(String method, String url, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
