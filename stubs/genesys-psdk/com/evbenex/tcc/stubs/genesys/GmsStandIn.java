// Stand-in for Genesys Mobile Services (GMS), the callback part of its REST API, as its own small HTTP server.
// The callback services are those of the data file (genesys-data.json): application option sections
// "service.{name}" with _service=callback. Callbacks are held in memory:
//   POST /genesys/1/service/callback/{name}       form _customer_number, _desired_time -> {"_id": ...}
//   PUT  /genesys/1/service/callback/{name}/{id}  form _new_desired_time               -> {"_id": ...}
//   GET  /genesys/1/service/callback/{name}       the callbacks of the service (JSON array)
// Start: java -cp target/tcc-fat.jar com.evbenex.tcc.stubs.genesys.GmsStandIn [--port 18470] [--data file]
package com.evbenex.tcc.stubs.genesys;

import com.genesyslab.platform.applicationblocks.com.objects.CfgApplication;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.collections.KeyValuePair;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves every callback route through one HttpServer context. handle splits the path after the
 * prefix into the service name and an optional callback id, checks that name against the data
 * file, then reads or changes the in-memory map, which is keyed by callback id. The callbacks are
 * lost when the process stops.
 */
public final class GmsStandIn {
    private static final Logger logger = LoggerFactory.getLogger(GmsStandIn.class);
    private static final String PATH = "/genesys/1/service/callback/";

    private final Map<String, JsonObject> callbacks = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = 18470;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                System.setProperty("genesys.standin.data", args[i + 1]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(PATH, new GmsStandIn()::handle);
        server.start();
        logger.info("GMS stand-in listening on port {} for callback services of {}", port, ConfigStandIn.dataFile());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        String service = path[0];
        String method = exchange.getRequestMethod();
        try {
            if (!isCallbackService(service)) {
                reply(exchange, 404, error("No callback service " + service));
            } else if (method.equals("GET") && path.length == 1) {
                JsonArray list = new JsonArray();
                callbacks.values().stream().filter(callback -> callback.get("_service_name").getAsString().equals(service))
                        .forEach(list::add);
                reply(exchange, 200, list.toString());
            } else if (method.equals("POST") && path.length == 1) {
                Map<String, String> form = form(exchange);
                String number = form.get("_customer_number");
                if (number == null || number.isEmpty()) {
                    reply(exchange, 400, error("_customer_number is required"));
                    return;
                }
                JsonObject callback = new JsonObject();
                callback.addProperty("_id", UUID.randomUUID().toString());
                callback.addProperty("_service_name", service);
                callback.addProperty("_customer_number", number);
                callback.addProperty("_desired_time", desiredTime(form.get("_desired_time")).toString());
                // The state stays SCHEDULED for good. Nothing here dials the customer or moves the
                // callback on when its desired time comes, as GMS does.
                callback.addProperty("_callback_state", "SCHEDULED");
                callbacks.put(callback.get("_id").getAsString(), callback);
                logger.info("Callback scheduled: {}", callback);
                reply(exchange, 200, id(callback));
            } else if (method.equals("PUT") && path.length == 2) {
                JsonObject callback = callbacks.get(path[1]);
                String newTime = form(exchange).get("_new_desired_time");
                if (callback == null || !callback.get("_service_name").getAsString().equals(service)) {
                    reply(exchange, 404, error("No callback " + path[1] + " in service " + service));
                } else if (newTime == null) {
                    reply(exchange, 400, error("_new_desired_time is required"));
                } else {
                    callback.addProperty("_desired_time", desiredTime(newTime).toString());
                    logger.info("Callback rescheduled: {}", callback);
                    reply(exchange, 200, id(callback));
                }
            } else {
                reply(exchange, 405, error(method + " not supported on " + exchange.getRequestURI().getPath()));
            }
        } catch (DateTimeParseException e) {
            reply(exchange, 400, error("Bad date: " + e.getParsedString()));
        }
    }

    private static Instant desiredTime(String value) {
        return value == null || value.isEmpty() ? Instant.now() : Instant.parse(value);
    }

    /** Whether the data file has a GMS option section service.{name} with _service=callback. */
    private static boolean isCallbackService(String name) {
        for (CfgApplication application : ConfigStandIn.current().all(CfgApplication.class)) {
            for (Object item : application.getOptions()) {
                KeyValuePair section = (KeyValuePair) item;
                KeyValueCollection options = section.getTKVValue();
                if (section.getStringKey().equals("service." + name) && options != null
                        && "callback".equalsIgnoreCase(options.getString("_service"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String id(JsonObject callback) {
        JsonObject id = new JsonObject();
        id.add("_id", callback.get("_id"));
        return id.toString();
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
