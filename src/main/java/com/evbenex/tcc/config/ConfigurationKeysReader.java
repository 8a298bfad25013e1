package com.evbenex.tcc.config;

import com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the configurable keys of config-ro.properties (the template of the setup): which phone systems can be
 * set up, and which keys belong to a phone system.
 */
public class ConfigurationKeysReader {

  private static final Logger logger = LoggerFactory.getLogger(ConfigurationKeysReader.class);
  private static final String CONFIG_KEYS_FILE = "config-ro.properties";

  private final Set<String> keys;

  public ConfigurationKeysReader() {
    Set<String> names = Collections.emptySet();
    try {
      names = PropertiesLoader.getProperties(CONFIG_KEYS_FILE).stringPropertyNames();
    } catch (IOException e) {
      logger.error("Failed to read {}", CONFIG_KEYS_FILE, e);
    }
    this.keys = names;
  }

  /**
   * The phone systems that have keys in config-ro.properties.
   */
  public Collection<PHONE_SYSTEM> getPhoneSystems() {
    List<PHONE_SYSTEM> phoneSystems = new ArrayList<>();
    for (PHONE_SYSTEM phoneSystem : PHONE_SYSTEM.values()) {
      if (keys.stream().anyMatch(key -> belongsTo(key, phoneSystem))) {
        phoneSystems.add(phoneSystem);
      }
    }
    return phoneSystems;
  }

  /**
   * Keeps the keys of the given phone system and the common keys; drops the keys of the other phone systems.
   */
  public static Properties checkProperties(Properties properties, PHONE_SYSTEM phoneSystem) {
    Properties checked = new Properties();
    for (String key : properties.stringPropertyNames()) {
      boolean otherPhoneSystem = false;
      for (PHONE_SYSTEM other : PHONE_SYSTEM.values()) {
        if (other != phoneSystem && belongsTo(key, other)) {
          otherPhoneSystem = true;
          break;
        }
      }
      if (!otherPhoneSystem) {
        checked.setProperty(key, properties.getProperty(key));
      }
    }
    return checked;
  }

  private static boolean belongsTo(String key, PHONE_SYSTEM phoneSystem) {
    return !phoneSystem.configurationPrefix.isEmpty() && key.startsWith(phoneSystem.configurationPrefix + ".");
  }
}
