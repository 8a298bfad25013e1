package com.evbenex.tcc.rest;

/**
 * Consumer of the requests that a {@link TfWebServer} receives on a registered path.
 */
@FunctionalInterface
public interface RequestEventHandler {

    void handle(Request request);
}
