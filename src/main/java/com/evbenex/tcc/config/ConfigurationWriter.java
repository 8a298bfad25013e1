/*
 * Updates config.properties one key at a time. The whole file is read, and every line whose key
 * equals the property key becomes key=value. If no line has the key, the pair is appended, and
 * then the file is rewritten. The method is synchronized on the class, so two writes from this JVM
 * can't interleave their read and rewrite.
 */
package com.evbenex.tcc.config;

import com.evbenex.tcc.setup.TfConfigProperty;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a changed key back to config.properties of the working folder: the line of the key is replaced (the
 * other lines and comments stay as they are), a new key is appended.
 */
public class ConfigurationWriter {

  private static final Logger logger = LoggerFactory.getLogger(ConfigurationWriter.class);
  private static final String CONFIG_FILE = "config.properties";
  /**
   * Group 1 is the key of a key line. Blank lines and lines starting with # or ! don't match, so
   * comments are never replaced. Example: "  app.port = 8080" gives "app.port".
   */
  private static final Pattern KEY_LINE = Pattern.compile("^\\s*([^#!\\s=:][^\\s=:]*)([=:\\s].*)?$");

  private ConfigurationWriter() {
  }

  public static synchronized void writeToFile(TfConfigProperty property) {
    Path path = Paths.get(CONFIG_FILE);
    try {
      List<String> lines = Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : new ArrayList<>();
      String newLine = property.getKey() + "=" + escape(property.getValue());
      boolean replaced = false;
      for (int i = 0; i < lines.size(); i++) {
        if (property.getKey().equals(keyOf(lines.get(i)))) {
          lines.set(i, newLine);
          replaced = true;
        }
      }
      if (!replaced) {
        lines.add(newLine);
      }
      Files.write(path, lines, StandardCharsets.UTF_8);
      logger.info("Property {} written to {}", property.getKey(), CONFIG_FILE);
    } catch (IOException e) {
      logger.error("Failed to write property {} to {}", property.getKey(), CONFIG_FILE, e);
      throw new UncheckedIOException(e);
    }
  }

  private static String keyOf(String line) {
    Matcher matcher = KEY_LINE.matcher(line);
    return matcher.matches() ? matcher.group(1) : null;
  }

  private static String escape(String value) {
    if (value == null) {
      return "";
    }
    // Backslashes are doubled before line breaks are escaped, so the value stays on one line and
    // reads back unchanged: C:\dir is written as C:\\dir.
    return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
  }
}
