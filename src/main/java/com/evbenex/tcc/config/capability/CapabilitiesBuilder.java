package com.evbenex.tcc.config.capability;

import io.vertx.core.json.JsonObject;

import java.util.Collections;
import java.util.Map;

/**
 * Builds the capabilities a phone system reports to the cloud: per capability whether it is supported, with
 * optional details (e.g. the call controls, or "allowDisconnect" of the agent leg).
 */
public class CapabilitiesBuilder {

  /**
   * A capability reported to the cloud under its name.
   */
  public interface Capability {
    String getName();
  }

  private final JsonObject capabilities = new JsonObject();

  public CapabilitiesBuilder addSupported(Capability capability) {
    return add(capability, true, Collections.emptyMap());
  }

  public CapabilitiesBuilder addNotSupported(Capability capability) {
    return add(capability, false, Collections.emptyMap());
  }

  public CapabilitiesBuilder add(Capability capability, boolean supported, Map<String, ?> details) {
    JsonObject entry = new JsonObject();
    details.forEach(entry::put);
    entry.put("supported", supported);
    capabilities.put(capability.getName(), entry);
    return this;
  }

  public Map<String, Object> getCapabilities() {
    return capabilities.copy().getMap();
  }

  public JsonObject toJson() {
    return capabilities.copy();
  }
}
