package com.evbenex.tcc.config;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The loaded configuration of TCC: config.properties of the working folder overridden by the environment
 * variables, as read by the Vert.x ConfigRetriever. All values are kept as read (raw strings) and converted on
 * reading.
 */
public class ConfigurationHolder {

  private volatile JsonObject config;

  public ConfigurationHolder(JsonObject config) {
    this.config = config;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String defaultValue) {
    Object value = config.getValue(key);
    return value == null ? defaultValue : value.toString();
  }

  public Integer getInt(String key) {
    String value = getString(key);
    return value == null ? null : Integer.valueOf(value.trim());
  }

  public int getInt(String key, int defaultValue) {
    Integer value = getInt(key);
    return value == null ? defaultValue : value;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public Properties toProperties() {
    Properties properties = new Properties();
    config.forEach(entry -> {
      if (entry.getValue() != null) {
        properties.setProperty(entry.getKey(), entry.getValue().toString());
      }
    });
    return properties;
  }

  /**
   * The configuration as sent to the standby instance of a high availability pair.
   */
  public Map<String, Object> getSnapshot() {
    return new HashMap<>(config.getMap());
  }

  /**
   * Takes over the configuration received from the active instance of a high availability pair, but for the keys
   * that name this instance itself (app.port, app.instanceid, app.ha.*).
   */
  public void setSnapshot(Map<String, Object> data) {
    Map<String, Object> taken = new HashMap<>(data);
    taken.keySet().removeIf(ConfigurationHolder::isNodeKey);
    config.forEach(entry -> {
      if (isNodeKey(entry.getKey())) {
        taken.put(entry.getKey(), entry.getValue());
      }
    });
    this.config = new JsonObject(taken);
  }

  private static boolean isNodeKey(String key) {
    return key.equals("app.port") || key.equals("app.instanceid") || key.startsWith("app.ha.");
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    new TreeMap<>(config.getMap()).forEach((key, value) -> sb.append(key).append('=').append(value).append('\n'));
    return sb.toString();
  }
}
