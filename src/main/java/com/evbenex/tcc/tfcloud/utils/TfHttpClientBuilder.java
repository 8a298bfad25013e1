/*
 * Creates a separate Unirest HTTP client with the given connect and socket timeouts. It routes the
 * client through the first configured proxy server, if there is one, and turns off SSL certificate
 * checks when the configuration asks for that.
 */
package com.evbenex.tcc.tfcloud.utils;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.tfcloud.proxy.ProxyServer;
import com.evbenex.tcc.tfcloud.proxy.ProxyServerConfigurationHolder;

import kong.unirest.Unirest;
import kong.unirest.UnirestInstance;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TfHttpClientBuilder {
  private static final Logger logger = LoggerFactory.getLogger(TfHttpClientBuilder.class);

  /**
   * Evaluated once when the class loads, so ProxyServerConfigurationHolder must already be
   * configured by then; a proxy added later is not picked up.
   */
  private static boolean isProxy = !ProxyServerConfigurationHolder.getProxyServers().isEmpty();
  /**
   * Also read once at class load, so MainVerticle.appConfig must be set first.
   */
  private static boolean isIgnoreSsl = MainVerticle.appConfig.getBoolean("ccm.ws.ssl.cert.errors.ignore", false);

  private TfHttpClientBuilder() {
  }

  public static UnirestInstance buildHttpClient(int connectionTimeout, int socketTimeout) {
    UnirestInstance unirest = Unirest.spawnInstance();

    // Resets the new instance's configuration to its defaults before the timeouts below are
    // applied.
    unirest.config().reset();
    unirest.config()
            .connectTimeout(connectionTimeout)
            .socketTimeout(socketTimeout);

    if (isProxy) {
      // The holder keeps at most one server, so the first entry is the configured one.
      ProxyServer proxyServer = ProxyServerConfigurationHolder.getProxyServers().iterator().next();

      // Credentials are sent only when both username and password are non-empty; otherwise the
      // proxy is used without authentication.
      if (!StringUtils.isEmpty(proxyServer.getUsername()) && !StringUtils.isEmpty(proxyServer.getPassword())) {
        logger.info("Using proxy for sending events with authentication for user: {}.", proxyServer.getUsername());

        unirest.config().proxy(proxyServer.getHost(), proxyServer.getPort(), proxyServer.getUsername(), proxyServer.getPassword());
      } else {
        unirest.config().proxy(proxyServer.getHost(), proxyServer.getPort());
      }
    }

    // Ignore certificate errors if specified in the config file.
    if (isIgnoreSsl) {
      logger.debug("Ignoring SSL Certificate Errors.");
      unirest.config().verifySsl(false);
    }

    return unirest;
  }
}
