package com.evbenex.tcc.config.capability;

import com.evbenex.tcc.phonesystem.PSEvent;

import io.vertx.core.json.JsonObject;

/**
 * Carries the capabilities of the phone system to the cloud.
 */
public class CapabilityEvent extends PSEvent {

  private final JsonObject capabilities;

  public CapabilityEvent(JsonObject capabilities) {
    this.capabilities = capabilities;
  }

  public JsonObject getCapabilities() {
    return capabilities;
  }
}
