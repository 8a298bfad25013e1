// Stand-in for the IPC Bluewave web API that BluewaveAdapter (BlueWaveClient) talks to, which can't be had here.
// XML over HTTP under /bwapi/v3: POST /login signs in a web API user (its session id then goes in X-Session-Id);
// GET /users, /aors, /devices, /logonSessions answer from bluewave-data.json beside this file; POST/DELETE
// /ctiMonitors and /dataMonitors keep the monitors TCC registers; POST /calls, /calls/{id}/answer|hold|retrieve
// and DELETE /calls/{id} change the calls held in memory. Each change of a call is posted as a <callEvent> to the
// CTI monitors of the users with the call's AOR, and a new monitor gets the current calls (CTI monitor) or logon
// sessions (data monitor, <dataEvent>) posted to its callback URL. Outside the web API, POST /standin/calls
// (<call><callingNumber>N</callingNumber><aor>A</aor></call>) rings AOR A from outside number N, and
// DELETE /standin/calls/{id} hangs a call up from the far end; GET /standin/calls and /standin/ctiMonitors list the
// calls and CTI monitors held now.
package com.evbenex.tcc.stubs.bluewave;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluewaveStandIn {

  private static final Logger logger = LoggerFactory.getLogger(BluewaveStandIn.class);
  private static final String BASE = "/bwapi/v3";
  private static final String XML = "application/xml";
  private static final String DEFAULT_DATA = "stubs/bluewave/com/evbenex/tcc/stubs/bluewave/bluewave-data.json";

  private final XmlMapper xml = new XmlMapper();
  private final JsonNode data;
  private final Map<String, JsonNode> aors = new LinkedHashMap<>();
  private final Map<String, JsonNode> users = new LinkedHashMap<>();
  private final Set<String> sessions = new HashSet<>();
  private final Map<String, ObjectNode> ctiMonitors = new LinkedHashMap<>();
  private final Map<String, ObjectNode> dataMonitors = new LinkedHashMap<>();
  // Live calls by resource id: one leg per line appearance; an internal call has two legs, each the other's "peer".
  private final Map<String, ObjectNode> calls = new LinkedHashMap<>();
  private final AtomicInteger ids = new AtomicInteger();
  // Events to one callback URL are posted one after the other, in order.
  private final Map<String, Future<Void>> posts = new HashMap<>();
  private HttpClient client;

  BluewaveStandIn(JsonNode data) {
    this.data = data;
    data.path("aors").forEach(aor -> aors.put(aor.path("number").asText(), aor));
    data.path("users").forEach(user -> users.put(user.path("login").asText(), user));
  }

  /** Options: --port PORT (default 18450), --data FILE (default bluewave-data.json beside this file). */
  public static void main(String[] args) throws IOException {
    int port = 18450;
    String dataFile = DEFAULT_DATA;
    for (int i = 0; i < args.length; i += 2) {
      if (i + 1 < args.length && args[i].equals("--port")) {
        port = Integer.parseInt(args[i + 1]);
      } else if (i + 1 < args.length && args[i].equals("--data")) {
        dataFile = args[i + 1];
      } else {
        throw new IllegalArgumentException("Usage: BluewaveStandIn [--port PORT] [--data FILE]");
      }
    }
    BluewaveStandIn bluewave = new BluewaveStandIn(new ObjectMapper().readTree(new File(dataFile)));
    Vertx vertx = Vertx.vertx();
    bluewave.client = vertx.createHttpClient();

    Router router = Router.router(vertx);
    router.route().handler(BodyHandler.create());
    router.post(BASE + "/login").handler(bluewave::login);
    router.route(BASE + "/*").handler(bluewave::checkSession);
    router.get(BASE + "/users").handler(ctx -> bluewave.answer(ctx, 200, "users", bluewave.users()));
    router.get(BASE + "/aors").handler(ctx -> bluewave.answer(ctx, 200, "aors", bluewave.list("aor", "aors")));
    router.get(BASE + "/devices").handler(ctx -> bluewave.answer(ctx, 200, "devices", bluewave.list("device", "devices")));
    router.get(BASE + "/logonSessions").handler(
        ctx -> bluewave.answer(ctx, 200, "logonSessions", bluewave.list("logonSession", "logonSessions")));
    router.post(BASE + "/ctiMonitors").handler(bluewave::createCtiMonitor);
    router.delete(BASE + "/ctiMonitors/:id").handler(ctx -> bluewave.deleteMonitor(ctx, bluewave.ctiMonitors));
    router.post(BASE + "/dataMonitors").handler(bluewave::createDataMonitor);
    router.delete(BASE + "/dataMonitors/:id").handler(ctx -> bluewave.deleteMonitor(ctx, bluewave.dataMonitors));
    router.post(BASE + "/calls").handler(bluewave::originate);
    router.post(BASE + "/calls/:id/answer").handler(ctx -> bluewave.changeCall(ctx, "ringing", "connected"));
    router.post(BASE + "/calls/:id/hold").handler(ctx -> bluewave.changeCall(ctx, "connected", "held"));
    router.post(BASE + "/calls/:id/retrieve").handler(ctx -> bluewave.changeCall(ctx, "held", "connected"));
    router.delete(BASE + "/calls/:id").handler(bluewave::hangup);
    router.post("/standin/calls").handler(bluewave::inbound);
    router.delete("/standin/calls/:id").handler(bluewave::hangup);
    router.get("/standin/calls").handler(ctx -> bluewave.answer(ctx, 200, "calls", bluewave.all("call", bluewave.calls)));
    router.get("/standin/ctiMonitors").handler(
        ctx -> bluewave.answer(ctx, 200, "ctiMonitors", bluewave.all("ctiMonitor", bluewave.ctiMonitors)));

    int listenPort = port;
    String file = dataFile;
    vertx.createHttpServer().requestHandler(router).listen(listenPort, ar -> {
      if (ar.succeeded()) {
        logger.info("Bluewave web API stand-in listening on http://localhost:{}{} with data {}", listenPort, BASE, file);
      } else {
        logger.error("Failed to listen on port {}", listenPort, ar.cause());
        vertx.close();
      }
    });
  }

  private void login(RoutingContext ctx) {
    JsonNode request = body(ctx);
    String login = request.path("login").asText();
    for (JsonNode user : data.path("webApiUsers")) {
      if (user.path("login").asText().equals(login) && user.path("password").asText().equals(request.path("password").asText())) {
        String sessionId = UUID.randomUUID().toString();
        sessions.add(sessionId);
        logger.info("Web API user {} logged in with client type {}", login, request.path("clientType").asText());
        answer(ctx, 200, "session", xml.createObjectNode().put("sessionId", sessionId).put("login", login)
            .put("clientType", request.path("clientType").asText()));
        return;
      }
    }
    error(ctx, 401, "Wrong login or password");
  }

  private void checkSession(RoutingContext ctx) {
    if (sessions.contains(ctx.request().getHeader("X-Session-Id"))) {
      ctx.next();
    } else {
      error(ctx, 401, "No valid X-Session-Id");
    }
  }

  /** The users, each with its AOR numbers as repeated aor elements. */
  private ObjectNode users() {
    ObjectNode answer = xml.createObjectNode();
    ArrayNode list = answer.putArray("user");
    for (JsonNode user : users.values()) {
      ObjectNode copy = list.addObject().setAll((ObjectNode) user.deepCopy());
      copy.putObject("aors").set("aor", user.path("aors"));
    }
    return answer;
  }

  private ObjectNode list(String element, String dataKey) {
    ObjectNode answer = xml.createObjectNode();
    answer.set(element, data.path(dataKey));
    return answer;
  }

  private ObjectNode all(String element, Map<String, ObjectNode> items) {
    ObjectNode answer = xml.createObjectNode();
    answer.putArray(element).addAll(items.values());
    return answer;
  }

  private void createCtiMonitor(RoutingContext ctx) {
    JsonNode request = body(ctx);
    String login = request.path("userLogin").asText();
    if (!users.containsKey(login)) {
      error(ctx, 404, "Unknown user " + login);
      return;
    }
    ObjectNode monitor = xml.createObjectNode().put("resourceId", "cti-" + ids.incrementAndGet())
        .put("userLogin", login).put("callbackUrl", request.path("callbackUrl").asText());
    ctiMonitors.put(monitor.path("resourceId").asText(), monitor);
    logger.info("CTI monitor created: {}", monitor);
    answer(ctx, 201, "ctiMonitor", monitor);
    calls.values().stream().filter(call -> hasAor(login, call.path("aor").asText()))
        .forEach(call -> post(monitor, "callEvent", call));
  }

  private void createDataMonitor(RoutingContext ctx) {
    ObjectNode monitor = xml.createObjectNode().put("resourceId", "data-" + ids.incrementAndGet())
        .put("callbackUrl", body(ctx).path("callbackUrl").asText());
    dataMonitors.put(monitor.path("resourceId").asText(), monitor);
    logger.info("Data monitor created: {}", monitor);
    answer(ctx, 201, "dataMonitor", monitor);
    for (JsonNode session : data.path("logonSessions")) {
      ObjectNode event = xml.createObjectNode().put("action", "created");
      event.set("logonSession", session);
      post(monitor, "dataEvent", event);
    }
  }

  private void deleteMonitor(RoutingContext ctx, Map<String, ObjectNode> monitors) {
    if (monitors.remove(ctx.pathParam("id")) == null) {
      error(ctx, 404, "Unknown monitor " + ctx.pathParam("id"));
    } else {
      logger.info("Monitor {} deleted", ctx.pathParam("id"));
      ctx.response().setStatusCode(204).end();
    }
  }

  private void originate(RoutingContext ctx) {
    JsonNode request = body(ctx);
    String login = request.path("userLogin").asText();
    String aor = request.path("aor").asText();
    int line = request.path("lineAppearance").asInt();
    String destination = request.path("destination").asText();
    if (!hasAor(login, aor)) {
      error(ctx, 400, "User " + login + " has no AOR " + aor);
      return;
    }
    if (line < 1 || line > aors.get(aor).path("lineAppearances").asInt(1) || lineBusy(aor, line)) {
      error(ctx, 409, "Line appearance " + line + " of " + aor + " is not free");
      return;
    }
    if (destination.isEmpty()) {
      error(ctx, 400, "No destination");
      return;
    }
    ObjectNode call = newCall(aor, line, login, "outgoing", aor, destination, request);
    // A destination that is another user's AOR rings there on a free line appearance; any other, and a private
    // wire (its far end is outside), answers at once.
    boolean internal = !request.path("privateWire").asBoolean() && !destination.equals(aor)
        && users.keySet().stream().anyMatch(user -> hasAor(user, destination));
    if (internal) {
      int peerLine = freeLine(destination);
      if (peerLine < 1) {
        error(ctx, 409, destination + " is busy");
        return;
      }
      ObjectNode peer = newCall(destination, peerLine, "", "incoming", aor, destination, request);
      call.put("peer", peer.path("resourceId").asText());
      peer.put("peer", call.path("resourceId").asText());
      calls.put(call.path("resourceId").asText(), call);
      calls.put(peer.path("resourceId").asText(), peer);
      changed(call);
      changed(peer);
    } else {
      calls.put(call.path("resourceId").asText(), call);
      changed(call);
      call.put("state", "connected");
      changed(call);
    }
    answer(ctx, 201, "call", call);
  }

  /** A call from an outside number rings the AOR on a free line appearance. */
  private void inbound(RoutingContext ctx) {
    JsonNode request = body(ctx);
    String aor = request.path("aor").asText();
    String caller = request.path("callingNumber").asText();
    if (!aors.containsKey(aor) || caller.isEmpty()) {
      error(ctx, 404, "Unknown AOR " + aor + " or no calling number");
      return;
    }
    int line = freeLine(aor);
    if (line < 1) {
      error(ctx, 409, aor + " is busy");
      return;
    }
    ObjectNode call = newCall(aor, line, "", "incoming", caller, aor, request);
    calls.put(call.path("resourceId").asText(), call);
    changed(call);
    answer(ctx, 201, "call", call);
  }

  /** Moves a call from one state to the next (answer, hold, retrieve); answering connects the calling leg too. */
  private void changeCall(RoutingContext ctx, String from, String to) {
    ObjectNode call = calls.get(ctx.pathParam("id"));
    if (call == null) {
      error(ctx, 404, "Unknown call " + ctx.pathParam("id"));
      return;
    }
    if (!call.path("state").asText().equals(from)) {
      error(ctx, 409, "Call " + ctx.pathParam("id") + " is " + call.path("state").asText() + ", not " + from);
      return;
    }
    if (from.equals("ringing") && !call.path("direction").asText().equals("incoming")) {
      error(ctx, 409, "Call " + ctx.pathParam("id") + " is not an incoming call");
      return;
    }
    JsonNode request = body(ctx);
    String login = request.path("userLogin").asText(call.path("userLogin").asText());
    if (request.has("userLogin") && !hasAor(login, call.path("aor").asText())) {
      error(ctx, 400, "User " + login + " has no AOR " + call.path("aor").asText());
      return;
    }
    call.put("userLogin", login).put("state", to);
    request.fields().forEachRemaining(field -> {
      if (!field.getKey().equals("userLogin")) {
        call.set(field.getKey(), field.getValue());
      }
    });
    changed(call);
    ObjectNode peer = calls.get(call.path("peer").asText());
    if (from.equals("ringing") && peer != null) {
      peer.put("state", "connected");
      changed(peer);
    }
    answer(ctx, 200, "call", call);
  }

  private void hangup(RoutingContext ctx) {
    ObjectNode call = calls.remove(ctx.pathParam("id"));
    if (call == null) {
      error(ctx, 404, "Unknown call " + ctx.pathParam("id"));
      return;
    }
    call.put("state", "cleared");
    changed(call);
    ObjectNode peer = calls.remove(call.path("peer").asText());
    if (peer != null) {
      peer.put("state", "cleared");
      changed(peer);
    }
    ctx.response().setStatusCode(204).end();
  }

  private ObjectNode newCall(String aor, int line, String login, String direction, String calling, String called,
                             JsonNode request) {
    return xml.createObjectNode().put("resourceId", "call-" + ids.incrementAndGet()).put("aor", aor)
        .put("lineAppearance", line).put("userLogin", login).put("direction", direction).put("state", "ringing")
        .put("callingNumber", calling).put("calledNumber", called)
        .put("privateWire", request.path("privateWire").asBoolean());
  }

  private boolean hasAor(String login, String aor) {
    JsonNode user = users.get(login);
    if (user != null) {
      for (JsonNode number : user.path("aors")) {
        if (number.asText().equals(aor)) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean lineBusy(String aor, int line) {
    return calls.values().stream()
        .anyMatch(call -> call.path("aor").asText().equals(aor) && call.path("lineAppearance").asInt() == line);
  }

  private int freeLine(String aor) {
    for (int line = 1; line <= aors.get(aor).path("lineAppearances").asInt(1); line++) {
      if (!lineBusy(aor, line)) {
        return line;
      }
    }
    return 0;
  }

  /** Posts the call's new state to the CTI monitors of the users with the call's AOR. */
  private void changed(ObjectNode call) {
    logger.info("Call {}", call);
    ObjectNode event = call.deepCopy();
    event.remove("peer");
    for (ObjectNode monitor : ctiMonitors.values()) {
      if (hasAor(monitor.path("userLogin").asText(), call.path("aor").asText())) {
        post(monitor, "callEvent", event);
      }
    }
  }

  private void post(ObjectNode monitor, String root, JsonNode event) {
    String url = monitor.path("callbackUrl").asText();
    String body;
    try {
      body = xml.writer().withRootName(root).writeValueAsString(event);
    } catch (IOException e) {
      logger.error("Failed to write event {}", event, e);
      return;
    }
    Future<Void> previous = posts.getOrDefault(url, Future.succeededFuture());
    posts.put(url, previous.compose(v -> {
      Promise<Void> sent = Promise.promise();
      client.requestAbs(HttpMethod.POST, url)
          .handler(response -> {
            logger.info("Posted to {} (answer {}): {}", url, response.statusCode(), body);
            sent.tryComplete();
          })
          .exceptionHandler(e -> {
            logger.warn("Failed to post to {}: {}", url, e.toString());
            sent.tryComplete();
          })
          .putHeader("Content-Type", XML)
          .end(body);
      return sent.future();
    }));
  }

  private JsonNode body(RoutingContext ctx) {
    try {
      String text = ctx.getBodyAsString();
      return text == null || text.isEmpty() ? xml.createObjectNode() : xml.readTree(text);
    } catch (IOException e) {
      return xml.createObjectNode();
    }
  }

  private void answer(RoutingContext ctx, int status, String root, JsonNode body) {
    try {
      ctx.response().setStatusCode(status).putHeader("Content-Type", XML)
          .end(xml.writer().withRootName(root).writeValueAsString(body));
    } catch (IOException e) {
      ctx.fail(e);
    }
  }

  private void error(RoutingContext ctx, int status, String message) {
    logger.warn("{} {}: {} {}", ctx.request().method(), ctx.request().path(), status, message);
    answer(ctx, status, "error", xml.createObjectNode().put("message", message));
  }
}
