/*
 * Reads every bluewave.* setting once in the constructor into final fields, with a default for
 * each property left unset. Each monitor's server port and path default to those of its callback
 * URL: the port comes from the URL or the scheme's default port, and the path comes from the URL
 * or is "/". A malformed callback URL is logged and yields port -1 and path "/" unless both are
 * set apart. The end-user login mode is trimmed and upper-cased, and an unknown value falls back
 * to SESSION.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bluewave.* settings of config.properties: where the Bluewave web API is and whom TCC signs in as, and the
 * URLs of TCC's own web server that Bluewave posts the CTI and data monitor events to (the server's port and path
 * come from those URLs unless set apart).
 */
public class BlueWaveConfig {
    private static final Logger logger = LoggerFactory.getLogger(BlueWaveConfig.class);

    /** Which end users TCC logs in at start: none (they log in as the data monitor reports their logon),
     * those with an active logon session, or all. */
    public enum EndUserLogin {NONE, SESSION, FORCE}

    private final String webApiUrl;
    private final String webApiUserLogin;
    private final char[] webApiUserPassword;
    private final String webApiUserClientType;
    private final String dataMonitorUrl;
    private final int dataMonitorServerPort;
    private final String dataMonitorPath;
    private final String ctiMonitorUrl;
    private final int ctiMonitorServerPort;
    private final String ctiMonitorServerPath;
    private final EndUserLogin endUserAutologin;
    private final String autoLoginUsers;

    public BlueWaveConfig(Properties config) {
        webApiUrl = config.getProperty("bluewave.webapi.url", "http://localhost:18450/bwapi/v3");
        webApiUserLogin = config.getProperty("bluewave.webapi.user.login", "");
        // A missing password becomes an empty array.
        webApiUserPassword = config.getProperty("bluewave.webapi.user.password", "").toCharArray();
        webApiUserClientType = config.getProperty("bluewave.webapi.user.clienttype", "TCC");

        dataMonitorUrl = config.getProperty("bluewave.datamonitor.url", "http://localhost:18460/bluewave/datamonitor");
        URL dataUrl = parseUrl(dataMonitorUrl, "bluewave.datamonitor.url");
        // toInt returns the port taken from the URL when the property is unset or not a number;
        // the default URL gives port 18460 and path "/bluewave/datamonitor".
        dataMonitorServerPort = NumberUtils.toInt(config.getProperty("bluewave.datamonitor.server.port"), port(dataUrl));
        dataMonitorPath = config.getProperty("bluewave.datamonitor.server.path", path(dataUrl));

        ctiMonitorUrl = config.getProperty("bluewave.ctimonitor.url", "http://localhost:18460/bluewave/ctimonitor");
        URL ctiUrl = parseUrl(ctiMonitorUrl, "bluewave.ctimonitor.url");
        ctiMonitorServerPort = NumberUtils.toInt(config.getProperty("bluewave.ctimonitor.server.port"), port(ctiUrl));
        ctiMonitorServerPath = config.getProperty("bluewave.ctimonitor.server.path", path(ctiUrl));

        // Case and spaces are ignored: " force " becomes FORCE, and a value that names no
        // constant, such as "yes", gives SESSION.
        String autologin = config.getProperty("bluewave.enduser.autologin", EndUserLogin.SESSION.name()).trim().toUpperCase();
        endUserAutologin = EnumUtils.getEnum(EndUserLogin.class, autologin, EndUserLogin.SESSION);
        // Read by DataMonitorListenerImpl as names separated by commas, semicolons or whitespace,
        // or as "*" for every user.
        autoLoginUsers = config.getProperty("app.users.autologin", "*");
    }

    private static URL parseUrl(String url, String key) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            logger.error("Failed parse config property {}: {}", key, url, e);
            // The null reaches port and path, which then give -1 and "/".
            return null;
        }
    }

    private static int port(URL url) {
        return url == null ? -1 : (url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    }

    private static String path(URL url) {
        return url == null || url.getPath().isEmpty() ? "/" : url.getPath();
    }

    public String getWebApiUrl() {
        return webApiUrl;
    }

    public String getWebApiUserLogin() {
        return webApiUserLogin;
    }

    public char[] getWebApiUserPassword() {
        return webApiUserPassword;
    }

    public String getWebApiUserClientType() {
        return webApiUserClientType;
    }

    public String getDataMonitorUrl() {
        return dataMonitorUrl;
    }

    public int getDataMonitorServerPort() {
        return dataMonitorServerPort;
    }

    public String getDataMonitorPath() {
        return dataMonitorPath;
    }

    public String getCtiMonitorUrl() {
        return ctiMonitorUrl;
    }

    /**
     * Boxes the int field, unlike the data monitor getter.
     */
    public Integer getCtiMonitorServerPort() {
        return ctiMonitorServerPort;
    }

    public String getCtiMonitorServerPath() {
        return ctiMonitorServerPath;
    }

    public EndUserLogin getEndUserAutologin() {
        return endUserAutologin;
    }

    public String getAutoLoginUsers() {
        return autoLoginUsers;
    }
}
