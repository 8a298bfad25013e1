/*
 * Loads config.properties and turns each entry into a typed value in a TccInfo properties map:
 * true or false in any case becomes BOOL, a plain int becomes INT, and anything else becomes
 * STRING.
 */
package com.evbenex.tcc.setup;

import com.evbenex.tcc.config.PropertiesLoader;
import com.evbenex.tcc.tfcloud.Ccm.TccInfo;
import com.evbenex.tcc.tfcloud.Ccm.TypedValue;

import java.io.IOException;
import java.util.Properties;

/**
 * Gives the properties of config.properties in the format of the cloud (TccInfo of typed values).
 */
public class PropertiesManager {

  private static final String CONFIG_FILE = "config.properties";

  private PropertiesManager() {
  }

  public static TccInfo getConfigPropertiesInCcmFormat() throws IOException {
    Properties properties = PropertiesLoader.getProperties(CONFIG_FILE);
    TccInfo.Builder tccInfo = TccInfo.newBuilder();
    for (String key : properties.stringPropertyNames()) {
      tccInfo.putProperties(key, toTypedValue(properties.getProperty(key)));
    }
    return tccInfo.build();
  }

  /**
   * Examples: " TRUE " gives BOOL true; "42" gives INT 42; "-0" parses to 0 but prints as "0", so
   * it stays STRING; "3000000000" overflows int, throws, and stays STRING.
   */
  private static TypedValue toTypedValue(String value) {
    String trimmed = value.trim();
    if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
      return TypedValue.newBuilder().setType(TypedValue.Type.BOOL).setBoolValue(Boolean.parseBoolean(trimmed)).build();
    }
    try {
      int intValue = Integer.parseInt(trimmed);
      // only numbers written as they print: "0044" or "+1" stay strings
      if (String.valueOf(intValue).equals(trimmed)) {
        return TypedValue.newBuilder().setType(TypedValue.Type.INT).setIntValue(intValue).build();
      }
    } catch (NumberFormatException e) {
      // not a number
    }
    // The untrimmed value is kept, so spaces around a string survive, while BOOL and INT are read
    // from the trimmed text.
    return TypedValue.newBuilder().setType(TypedValue.Type.STRING).setStringValue(value).build();
  }
}
