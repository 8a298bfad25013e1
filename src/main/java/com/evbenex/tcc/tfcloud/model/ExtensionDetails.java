package com.evbenex.tcc.tfcloud.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Details of an extension of the phone system, returned for the CmdGetExtension command.
 */
public class ExtensionDetails {
    private final String extension;

    public ExtensionDetails(String extension) {
        this.extension = extension;
    }

    public Map<String, String> toDetailsMap() {
        Map<String, String> details = new HashMap<>();
        details.put("extension", extension);
        return details;
    }
}
