package com.evbenex.tcc.phonesystem.ciscofinesse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.lang3.BooleanUtils;

/**
 * The ciscofinesse.* keys of config.properties: where the Finesse server is (REST and XMPP), the administrator
 * the adapter reads the configuration with, and the call control options.
 */
public class CiscoFinesseConfig {

    private final String primaryHost;
    private final int xmppPort;
    private final String username;
    private final char[] password;
    private final String autologin;
    private final boolean useHangUpWorkaround;
    private String xmppDomain;

    public CiscoFinesseConfig(Properties config) throws MalformedURLException {
        primaryHost = config.getProperty("ciscofinesse.server.host");
        xmppPort = Integer.parseInt(config.getProperty("ciscofinesse.server.xmppPort", "5222"));
        username = config.getProperty("ciscofinesse.admin.username", "");
        password = config.getProperty("ciscofinesse.admin.password", "").toCharArray();
        autologin = config.getProperty("app.users.autologin", "");
        useHangUpWorkaround = BooleanUtils.toBoolean(config.getProperty("ciscofinesse.callcontrol.reject.call.force", "false"));
        // the Finesse host is the XMPP domain until SystemInfo names it
        xmppDomain = new URL(primaryHost).getHost();
    }

    /** Base URL of the Finesse server, e.g. https://finesse.example.com:8445 */
    public String getPrimaryHost() {
        return primaryHost;
    }

    public int getXmppPort() {
        return xmppPort;
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return password;
    }

    public String getAutologin() {
        return autologin;
    }

    public boolean getUseHangUpWorkaround() {
        return useHangUpWorkaround;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public void setXmppDomain(String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }
}
