/*
 * Holds a proxy's host and port, fixed at construction, and optional credentials set afterwards
 * that stay null until set.
 */
package com.evbenex.tcc.tfcloud.proxy;

/**
 * The proxy server TCC reaches the Tenfold cloud through (app.system.proxy.server.*).
 */
public class ProxyServer {

  private final String host;
  private final int port;
  private String username;
  private String password;

  public ProxyServer(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Only host:port is printed, so logging this object shows no credentials.
   */
  @Override
  public String toString() {
    return host + ":" + port;
  }
}
