/*
 * Reads proxy settings from the application configuration and keeps the resulting proxy server in
 * a static collection that HTTP client code reads through getProxyServers.
 * configureProxyIfAvailable must run before anything reads that collection, because readers only
 * see what has been added by then.
 */
package com.evbenex.tcc.tfcloud.proxy;

import com.evbenex.tcc.config.ConfigurationHolder;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyServerConfigurationHolder {

  /**
   * Shared static state returned directly to callers; because of the clear-then-add below, it
   * holds zero or one server.
   */
  private static final Collection<ProxyServer> proxyServers = new ArrayList<>();
  private static final Logger logger = LoggerFactory.getLogger(ProxyServerConfigurationHolder.class);

  public static void configureProxyIfAvailable(ConfigurationHolder appConfig) {

    String proxyHost = appConfig.getString("app.system.proxy.server.host", null);
    // The port falls back to 3128 when none is configured.
    int proxyPort = appConfig.getInt("app.system.proxy.server.port", 3128);
    String proxyUser = appConfig.getString("app.system.proxy.server.username", null);
    String proxyPassword = appConfig.getString("app.system.proxy.server.password", null);
    String nonProxyHosts = appConfig.getString("app.system.proxy.server.nonProxyHosts", "localhost");

    // A null or empty host skips configuration and leaves any server added by an earlier call in
    // place.
    if (!StringUtils.isEmpty(proxyHost)) {
      // Clearing first makes a repeated call replace the entry rather than append a second one.
      proxyServers.clear();

      ProxyServer server = new ProxyServer(proxyHost, proxyPort);

      if (!StringUtils.isEmpty(proxyUser)) {
        server.setUsername(proxyUser);
      }

      if (!StringUtils.isEmpty(proxyPassword)) {
        server.setPassword(proxyPassword);
      }

      proxyServers.add(server);
    } else {
      logger.info("No Proxy Server host found. Proxy Server is not configured.");
    }
  }

  public static Collection<ProxyServer> getProxyServers() {
    return proxyServers;
  }
}
