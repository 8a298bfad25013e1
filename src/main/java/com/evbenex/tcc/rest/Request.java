/*
 * Mutable holder of one received request: a path, a body and three string maps, filled through the
 * setters and read by handlers such as the CTI and data monitor parsers, which parse getBody() as
 * JSON and log the whole request when that fails.
 */
package com.evbenex.tcc.rest;

import java.util.Map;

/**
 * A request received by a {@link TfWebServer}, as handed to a {@link RequestEventHandler}.
 */
public class Request {

    private String body;
    private String path;
    private Map<String, String> paramsPath;
    private Map<String, String> headers;
    private Map<String, String> queryParams;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Map<String, String> getParamsPath() {
        return paramsPath;
    }

    public void setParamsPath(Map<String, String> paramsPath) {
        this.paramsPath = paramsPath;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    @Override
    public String toString() {
        // Every field goes into the string, body and headers included, so a failed-parse log line
        // carries the full event; unset fields print as null.
        return "Request{path='" + path + "', paramsPath=" + paramsPath + ", queryParams=" + queryParams
                + ", headers=" + headers + ", body='" + body + "'}";
    }
}
