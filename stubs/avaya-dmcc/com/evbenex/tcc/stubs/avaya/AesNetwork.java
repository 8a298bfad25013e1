// Stand-in for the telephone network outside the Communication Manager: a small HTTP server, on the "networkPort" of
// avaya-data.json, through which outside callers ring in over a trunk and hang up, and which shows the calls of the
// stand-in switch (AesSwitch):
//   POST /calls?from={outside number}&to={station or ACD split}   an inbound call -> {"callId": ...}
//   POST /calls/{callId}/release?party={number}                     that party of the call hangs up
//   GET  /calls                                                     the calls: {callId: {party: connection state}}
// It starts with the first DMCC session of the process and runs until the process ends.
package com.evbenex.tcc.stubs.avaya;

import ch.ecma.csta.errors.CstaException;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AesNetwork {
    private static final Logger logger = LoggerFactory.getLogger(AesNetwork.class);

    private AesNetwork() {
    }

    static void start(AesSwitch aes, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/calls", exchange -> handle(aes, exchange));
        server.start();
        logger.info("Avaya stand-in network: calls from outside on http://localhost:{}/calls", port);
    }

    private static void handle(AesSwitch aes, HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        int status = 200;
        Object answer;
        try {
            if (method.equals("GET") && path.length == 2) {
                answer = aes.calls();
            } else if (method.equals("POST") && path.length == 2) {
                answer = Map.of("callId", aes.incomingCall(query.get("from"), query.get("to")));
            } else if (method.equals("POST") && path.length == 4 && path[3].equals("release")) {
                aes.release(path[2], query.get("party"));
                answer = Map.of("released", String.valueOf(query.get("party")));
            } else {
                status = 404;
                answer = Map.of("error", "No such request: " + method + " " + exchange.getRequestURI());
            }
        } catch (CstaException e) {
            status = 400;
            answer = Map.of("error", String.valueOf(e.getMessage()));
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
