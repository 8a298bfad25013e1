package com.evbenex.tcc.rest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one web server per port, so that adapters asking again for the same port share the server
 * (and its handlers) instead of binding the port twice.
 */
public enum TfWebServerFactory {
    INSTANCE;

    private final Map<Integer, TfWebServer> servers = new ConcurrentHashMap<>();

    public TfWebServer createSever(int port) {
        return servers.computeIfAbsent(port, DefaultRestServerVerticle::new);
    }
}
