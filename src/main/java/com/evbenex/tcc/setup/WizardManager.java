package com.evbenex.tcc.setup;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Walks the setup through the given properties one key after the other (in key order).
 */
public class WizardManager {

  private final Properties properties;
  private final Iterator<String> keys;

  public WizardManager(Properties properties) {
    this.properties = properties;
    this.keys = new TreeSet<>(properties.stringPropertyNames()).iterator();
  }

  public boolean isTccSetupComplete() {
    return !keys.hasNext();
  }

  public ConfigProperty getNextPropertyToConfigure() {
    String key = keys.next();
    return new ConfigProperty(key, properties.getProperty(key), toDisplayKey(key));
  }

  /**
   * "avayaaes.callserver" -> "Avayaaes Callserver", "app.org.id" -> "App Org Id".
   */
  private static String toDisplayKey(String key) {
    return Arrays.stream(key.split("[._-]+"))
        .filter(StringUtils::isNotEmpty)
        .map(StringUtils::capitalize)
        .collect(Collectors.joining(" "));
  }
}
