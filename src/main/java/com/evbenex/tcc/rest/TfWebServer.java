package com.evbenex.tcc.rest;

import java.util.concurrent.CompletableFuture;

/**
 * Web server on one port that phone system adapters use to receive callbacks from their phone system.
 */
public interface TfWebServer {

    /**
     * Pass every request received on the path to the handler.
     */
    void registerHandler(String path, RequestEventHandler requestEventHandler);

    /**
     * Start the server; the future completes with TRUE once it listens.
     */
    CompletableFuture<Boolean> run();

    boolean isRunning();
}
