/*
 * Loads a properties file by a path relative to the working directory. It reads the file as UTF-8
 * through a Reader instead of the ISO-8859-1 default of Properties.load(InputStream). A missing or
 * unreadable file reaches the caller as IOException.
 */
package com.evbenex.tcc.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Reads the properties files of the working folder (config.properties, config-ro.properties).
 */
public class PropertiesLoader {

  private PropertiesLoader() {
  }

  public static Properties getProperties(String fileName) throws IOException {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get(fileName), StandardCharsets.UTF_8)) {
      properties.load(reader);
    }
    return properties;
  }

  public static ClassLoader getClassLoader() {
    return PropertiesLoader.class.getClassLoader();
  }
}
