package com.evbenex.tcc.phonesystem.tool.debug;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named results of a debug command, returned as a JSON object.
 */
public class DebugResult {

    private final Map<String, Object> results = new LinkedHashMap<>();

    public void addResult(String key, String value) {
        results.put(key, value);
    }

    public Map<String, Object> getResults() {
        return results;
    }
}
