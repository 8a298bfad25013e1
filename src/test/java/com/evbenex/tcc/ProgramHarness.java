package com.evbenex.tcc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evbenex.tcc.api.RestVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.ha.HighAvailabilityNode;
import com.evbenex.tcc.manager.PSEventProcessor;
import com.evbenex.tcc.stubs.cloud.TenfoldCloudStandIn;
import com.evbenex.tcc.tfcloud.ccm.CCMDiscoveryService;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.FileReader;
import java.io.IOException;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The program started in this JVM as MainVerticle joins it (configuration, phone number formatter, event processor,
 * RestVerticle and PhoneSystemVerticle on a free port, CCM channels to the Tenfold cloud stand-in), and the helpers the
 * tests ask it and the cloud stand-in with. A test class gets a JVM of its own, so the state here is the test's.
 */
public class ProgramHarness {

  public static final String ORG = "demo-org";
  public static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
  /** Headers every request of the test carries. */
  public static final Map<String, String> headers = new HashMap<>();
  /** How long a request may take. */
  public static Duration timeout = Duration.ofSeconds(10);
  /** How many seconds to wait for what is awaited. */
  public static int patience = 10;
  public static Vertx vertx;
  /** TCC's REST port and the cloud stand-in's HTTP port. */
  public static int port;
  public static int cloudPort;

  /** The configuration of a program that reports to the cloud stand-in's organization. */
  public static JsonObject config() {
    return new JsonObject().put("app.org.id", ORG).put("app.instanceid", "tcc-test");
  }

  /** The keys of a config file shipped in the project folder. */
  public static JsonObject config(String file) throws IOException {
    Properties example = new Properties();
    try (FileReader reader = new FileReader(basedir().resolve(file).toFile())) {
      example.load(reader);
    }
    JsonObject config = new JsonObject();
    example.stringPropertyNames().forEach(key -> config.put(key, example.getProperty(key)));
    return config;
  }

  public static Path basedir() {
    return Paths.get(System.getProperty("basedir", "."));
  }

  /** A copy of a stand-in's data file in the project folder, for the test to change. */
  public static Path copy(String file) throws IOException {
    return Files.copy(basedir().resolve(file), Files.createTempFile("stand-in-data", ".json"), StandardCopyOption.REPLACE_EXISTING);
  }

  /** The first of the candidate ports that is free (0, the default: any). */
  public static int freePort(int... candidates) {
    for (int candidate : candidates.length > 0 ? candidates : new int[] {0}) {
      try (ServerSocket socket = new ServerSocket(candidate)) {
        if (candidate == 0 && socket.getLocalPort() % 1000 == 443) {
          return freePort(); // CcmGrpcChannel takes a ccm.url ending in 443 for TLS
        }
        return socket.getLocalPort();
      } catch (IOException inUse) {
        // next one
      }
    }
    throw new IllegalStateException("no free port");
  }

  public static void startProgram(JsonObject config) throws Exception {
    startProgram(config, Vertx.vertx(), state -> { });
  }

  /**
   * Starts the cloud stand-in in this JVM and the program on the configuration with vertx (the gRPC channel; RestVerticle
   * passing HA state requests to haNode); returns once REST answers.
   */
  public static void startProgram(JsonObject config, Vertx vertx, HighAvailabilityNode haNode) throws Exception {
    port = freePort();
    cloudPort = freePort();
    int grpcPort = freePort();
    TenfoldCloudStandIn.main(new String[] {"--http", "" + cloudPort, "--grpc", "" + grpcPort});
    ProgramHarness.vertx = vertx;
    join(config.put("app.port", "" + port).put("http.producer.url", cloud("")).put("ccm.url", "localhost:" + grpcPort)
        .put("app.ccm.connection", "grpc"), haNode);
    until(() -> get("/").statusCode() == 200);
  }

  /**
   * MainVerticle's start on the configuration: phone number formatter and event processor; with an haNode, RestVerticle
   * and PhoneSystemVerticle deployed on vertx; then the CCM channels to the cloud.
   */
  public static void join(JsonObject config, HighAvailabilityNode haNode) throws Exception {
    MainVerticle.appConfig = new ConfigurationHolder(config);
    PhoneNumberFormatter.instance = new PhoneNumberFormatter(MainVerticle.appConfig);
    Executors.newSingleThreadExecutor().submit(new PSEventProcessor());
    if (haNode != null) {
      for (Verticle verticle : new Verticle[] {new RestVerticle(haNode, HAState.ACTIVE), new PhoneSystemVerticle()}) {
        CompletableFuture<String> deployed = new CompletableFuture<>();
        vertx.deployVerticle(verticle, ar -> deployed.complete(ar.result()));
        deployed.get(10, TimeUnit.SECONDS);
      }
    }
    CCMDiscoveryService.getInstance().startChannels();
  }

  // ---- HTTP ----

  public static HttpResponse<String> send(String method, String url, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout)
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    headers.forEach(request::header);
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Asks TCC's REST API. */
  public static HttpResponse<String> rest(String method, String path, String body) throws Exception {
    return send(method, "http://localhost:" + port + path, body);
  }

  public static HttpResponse<String> get(String path) throws Exception {
    return rest("GET", path, null);
  }

  public static JsonObject json(String path) throws Exception {
    return json(get(path));
  }

  public static JsonObject json(HttpResponse<String> response) {
    return new JsonObject(response.body());
  }

  /** Posts to a stand-in, which must take it; returns its answer. */
  public static String post(String url) throws Exception {
    HttpResponse<String> response = send("POST", url, "");
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  /** Asks TCC's REST API to act on the call of the call event, on the event's extension; returns the status code. */
  public static int callRequest(String action, JsonObject callEvent) throws Exception {
    return rest("POST", "/v1/calls/x/" + action, new JsonObject().put("pbxCallId", callEvent.getString("pbxCallId"))
        .put("extension", new JsonObject().put("number", callEvent.getString("extension"))).encode()).statusCode();
  }

  // ---- the cloud stand-in ----

  public static String cloud(String path) {
    return "http://localhost:" + cloudPort + path;
  }

  /** Has the cloud stand-in send the Ccm.Command (protobuf JSON) to the program, once it takes it; returns its id. */
  public static String command(String command) throws Exception {
    return await(() -> {
      HttpResponse<String> sent = send("POST", cloud("/commands/" + ORG), command);
      return sent.statusCode() == 200 ? json(sent).getString("id") : null;
    });
  }

  /** The command on the call of the call event, on the event's extension, to the endpoint if not null. */
  public static String callCommand(String command, JsonObject callEvent, String endpoint) {
    JsonObject json = new JsonObject().put("command", command).put("call", new JsonObject()
        .put("id", callEvent.getString("pbxCallId")).put("dn", callEvent.getString("extension")));
    return (endpoint == null ? json : json.put("endpoint", new JsonObject().put("name", endpoint))).encode();
  }

  /** The response kept for the command with that id. */
  public static JsonObject response(String commandId) throws Exception {
    return first("/responses", r -> commandId.equals(r.getJsonObject("response").getJsonObject("command").getString("id")));
  }

  /** The first thing kept at that path of the cloud stand-in that matches, once there is one. */
  public static JsonObject first(String path, Predicate<JsonObject> match) throws Exception {
    return await(() -> events(0, path).stream().map(JsonObject.class::cast).filter(match).findFirst().orElse(null));
  }

  /** What reached the cloud stand-in at that path (/events, /responses ...), after the first from. */
  public static JsonArray events(int from, String path) throws Exception {
    JsonArray all = new JsonArray(send("GET", cloud(path), null).body());
    return new JsonArray(all.getList().subList(from, all.size()));
  }

  /** How many events reached the cloud stand-in: a from for the events that come after. */
  public static int mark() throws Exception {
    return events(0, "/events").size();
  }

  private static Stream<JsonObject> bodies(int from) throws Exception {
    return events(from, "/events").stream().map(event -> ((JsonObject) event).getJsonObject("body"));
  }

  /** The bodies of the events, after the first from, that match. */
  public static List<JsonObject> events(int from, Predicate<JsonObject> match) throws Exception {
    return bodies(from).filter(match).collect(Collectors.toList());
  }

  public static List<JsonObject> events(Predicate<JsonObject> match) throws Exception {
    return events(0, match);
  }

  /** The body of the first event, after the first from, that matches. */
  public static JsonObject awaitEvent(int from, Predicate<JsonObject> match) throws Exception {
    return await(() -> bodies(from).filter(match).findFirst().orElse(null));
  }

  /** The data of the first event of the type, after the first {@code from} events, that matches. */
  public static JsonObject awaitEvent(int from, String type, Predicate<JsonObject> match) throws Exception {
    return awaitEvent(from, event(type, match)).getJsonObject("data");
  }

  /** The body of the last event that reached the cloud stand-in and matches. */
  public static JsonObject awaitEvent(Predicate<JsonObject> match) throws Exception {
    return await(() -> events(match).stream().reduce((first, second) -> second).orElse(null));
  }

  public static JsonObject awaitCall(int from, String extension, String phoneNumber, String status) throws Exception {
    return awaitEvent(from, callEvent(extension, phoneNumber, status)).getJsonObject("data");
  }

  /** The data of the last call event that matches. */
  public static JsonObject awaitCall(String extension, String phoneNumber, String status) throws Exception {
    return awaitEvent(callEvent(extension, phoneNumber, status)).getJsonObject("data");
  }

  public static void awaitStatus(int from, String user, String status, String reason) throws Exception {
    awaitEvent(from, "agentstatus", d -> user.equals(d.getString("agentid")) && status.equals(d.getString("status"))
        && Objects.equals(reason, d.getString("reason")));
  }

  public static void awaitCount(Predicate<JsonObject> match, int count) throws Exception {
    until(() -> events(match).size() >= count);
  }

  /** Matches the event of the type whose data matches. */
  public static Predicate<JsonObject> event(String type, Predicate<JsonObject> data) {
    return e -> type.equals(e.getString("type")) && data.test(e.getJsonObject("data"));
  }

  /** Matches the call event of the extension, with the other party (any if empty), in the status. */
  public static Predicate<JsonObject> callEvent(String extension, String phoneNumber, String status) {
    return event("callevent", d -> extension.equals(d.getString("extension"))
        && (phoneNumber.isEmpty() || phoneNumber.equals(d.getString("phoneNumber"))) && status.equals(d.getString("status")));
  }

  public static Predicate<JsonObject> agentEvent(String type, String agent) {
    return event(type, d -> agent.equals(d.getString("agentid")));
  }

  // ---- waiting ----

  /** The probe's value once it gives one (null, or an exception: not yet), within patience seconds. */
  public static <T> T await(Callable<T> probe) throws Exception {
    Exception notYet = null;
    for (long end = System.currentTimeMillis() + patience * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
      try {
        T value = probe.call();
        if (value != null) {
          return value;
        }
      } catch (Exception e) {
        notYet = e;
      }
    }
    throw new AssertionError("Nothing came in " + patience + " seconds", notYet);
  }

  public static void until(Callable<Boolean> condition) throws Exception {
    await(() -> condition.call() ? true : null);
  }
}
