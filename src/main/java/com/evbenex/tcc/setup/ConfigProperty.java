package com.evbenex.tcc.setup;

/**
 * A configuration key offered by the setup, with its current value and the name shown to the user.
 */
public class ConfigProperty {

  private final String key;
  private final String value;
  private final String displayKey;

  public ConfigProperty(String key, String value, String displayKey) {
    this.key = key;
    this.value = value;
    this.displayKey = displayKey;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public String getDisplayKey() {
    return displayKey;
  }
}
