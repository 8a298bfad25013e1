/*
 * Turns a flat configuration Properties object into connection settings for a primary or secondary
 * AES server, plus the cmapi.* service properties the session library reads. Each factory reads
 * its keys, copies them into serviceProperties (trimming the store and certificate values), then
 * calls setDmccVersion to choose a protocol version and logs the result with passwords removed.
 * The secondary factory falls back to the primary's store, certificate and protocol keys when its
 * own are absent. Neither factory rejects missing values, so callers check isValid before
 * connecting.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.avaya.api.sessionsvc.ProtocolVersion;
import com.avaya.cmapi.APIProtocolVersion;

import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvayaAESServer {

    private static final Logger logger = LoggerFactory.getLogger(AvayaAESServer.class);

    private String serverIp;
    private String username;
    private String password;
    private String serverPort;
    private String secure;
    private String trustStoreLocation;
    private String trustStorePassword;
    private String keyStoreLocation;
    private String keyStoreType;
    private String keyStorePassword;
    /**
     * getServiceProperties returns this same instance, so changes made by callers are seen here;
     * setDmccVersion adds to it after the builders fill it.
     */
    private Properties serviceProperties = new Properties();
    private String isValidPeer;

    public String getServerIp() {
        return serverIp;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getSecure() {
        return secure;
    }

    public String getTrustStoreLocation() {
        return trustStoreLocation;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public String getKeyStoreLocation() {
        return keyStoreLocation;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getIsValidPeer() {
        return isValidPeer;
    }

    public Properties getServiceProperties() {
        return serviceProperties;
    }

    /**
     * Private so instances come only from the two factories, which set every field themselves.
     */
    private AvayaAESServer() {
    }

    /**
     * Missing keys leave serverIp, username, password and the store fields null, while port and
     * secure default to "4722" and "true"; a config with no server IP still yields an object,
     * whose isValid returns false.
     */
    public static AvayaAESServer buildPrimaryServer(final Properties config) {
        final AvayaAESServer avayaAESServer = new AvayaAESServer();

        avayaAESServer.serverIp = config.getProperty("avayaaes.cmapi.server.ip");
        avayaAESServer.username = config.getProperty("avayaaes.cmapi.username");
        avayaAESServer.password = config.getProperty("avayaaes.cmapi.password");
        avayaAESServer.serverPort = config.getProperty("avayaaes.cmapi.server.port", "4722");
        avayaAESServer.secure = config.getProperty("avayaaes.cmapi.secure", "true");
        avayaAESServer.trustStoreLocation = config.getProperty("avayaaes.cmapi.truststore.location");
        avayaAESServer.trustStorePassword = config.getProperty("avayaaes.cmapi.truststore.password");
        avayaAESServer.keyStoreLocation = config.getProperty("avayaaes.cmapi.keystore.location");
        avayaAESServer.keyStoreType = config.getProperty("avayaaes.cmapi.keystore.type");
        avayaAESServer.keyStorePassword = config.getProperty("avayaaes.cmapi.keystore.password");
        avayaAESServer.isValidPeer = config.getProperty("avayaaes.cmapi.certificate.validation");

        // Properties.setProperty throws NullPointerException on a null value, so the three keys
        // without defaults go through defaultString; a missing IP becomes "" in the service
        // properties while the field stays null.
        avayaAESServer.serviceProperties.setProperty("cmapi.server_ip", StringUtils.defaultString(avayaAESServer.serverIp));
        avayaAESServer.serviceProperties.setProperty("cmapi.username", StringUtils.defaultString(avayaAESServer.username));
        avayaAESServer.serviceProperties.setProperty("cmapi.password", StringUtils.defaultString(avayaAESServer.password));
        // No null guard here: getProperty with a default never returns null, so port and secure
        // always have a value.
        avayaAESServer.serviceProperties.setProperty("cmapi.server_port", avayaAESServer.serverPort);
        avayaAESServer.serviceProperties.setProperty("cmapi.secure", avayaAESServer.secure);
        // Uses put rather than setProperty, so the value is stored whatever its type;
        // setDmccVersion later either puts it again or adds cmapi.api_version beside it.
        avayaAESServer.serviceProperties.put("cmapi.api_version_list", APIProtocolVersion.VERSION_LIST);

        // Optional settings are added only when configured and are trimmed on the way in, so "
        // keystore.jks " reaches the service as "keystore.jks" while the getter still returns the
        // untrimmed text; absent keys leave no entry at all.
        if(avayaAESServer.trustStoreLocation != null) {
            avayaAESServer.serviceProperties.setProperty("cmapi.trust_store_location", avayaAESServer.trustStoreLocation.trim());
        }
        if(avayaAESServer.trustStorePassword != null) {
            avayaAESServer.serviceProperties.setProperty("cmapi.trust_store_password", avayaAESServer.trustStorePassword.trim());
        }
        if(avayaAESServer.keyStoreLocation != null) {
            avayaAESServer.serviceProperties.setProperty("cmapi.key_store_location", avayaAESServer.keyStoreLocation.trim());
        }
        if(avayaAESServer.keyStoreType != null) {
            avayaAESServer.serviceProperties.setProperty("cmapi.key_store_type", avayaAESServer.keyStoreType.trim());
        }
        if(avayaAESServer.keyStorePassword != null) {
            avayaAESServer.serviceProperties.setProperty("cmapi.key_store_password", avayaAESServer.keyStorePassword.trim());
        }
        if(avayaAESServer.isValidPeer != null) {
            avayaAESServer.serviceProperties.setProperty("cmapi.certificate_validation", avayaAESServer.isValidPeer.trim());
        }

        final String dmccVersion = config.getProperty("avayaaes.session.protocol.version");
        avayaAESServer.setDmccVersion(dmccVersion);

        // An empty string fills the password slot so the real password is not written to the log.
        logger.debug("Primary cmapiServerIp {} \n " +
                        "Secondary cmapiUsername {} \n " +
                        "Secondary cmapiPassword {} \n " +
                        "Secondary cmapiServerPort {} \n " +
                        "Secondary cmapiSecure {} \n ",
                avayaAESServer.serverIp,
                avayaAESServer.username,
                "",
                avayaAESServer.serverPort,
                avayaAESServer.secure);

        // Logs a stripped copy; the live serviceProperties keep their passwords for the
        // connection.
        logger.debug("Primary AES service properties {} ", withoutPasswords(avayaAESServer.serviceProperties));

        return avayaAESServer;
    }

    /**
     * Here the IP, username and password default to "", so only the store and certificate fields
     * can be null, and only when neither the secondary nor the primary key is set.
     */
    public static AvayaAESServer buildSecondaryServer(final Properties config) {
        final AvayaAESServer avayaAESServer = new AvayaAESServer();

        avayaAESServer.serverIp = config.getProperty("avayaaes.secondary.cmapi.server.ip", "");
        avayaAESServer.username = config.getProperty("avayaaes.secondary.cmapi.username", "");
        avayaAESServer.password = config.getProperty("avayaaes.secondary.cmapi.password", "");
        avayaAESServer.serverPort = config.getProperty("avayaaes.secondary.cmapi.server.port", "4722");
        avayaAESServer.secure = config.getProperty("avayaaes.secondary.cmapi.secure", "true");
        // If avayaaes.secondary.cmapi.truststore.location is absent but
        // avayaaes.cmapi.truststore.location is "/etc/ts.jks", the secondary uses "/etc/ts.jks";
        // if both are absent the field is null and the service key is skipped below.
        avayaAESServer.trustStoreLocation = config.getProperty("avayaaes.secondary.cmapi.truststore.location", config.getProperty("avayaaes.cmapi.truststore.location"));
        avayaAESServer.trustStorePassword = config.getProperty("avayaaes.secondary.cmapi.truststore.password", config.getProperty("avayaaes.cmapi.truststore.password"));
        avayaAESServer.keyStoreLocation = config.getProperty("avayaaes.secondary.cmapi.keystore.location", config.getProperty("avayaaes.cmapi.keystore.location"));
        avayaAESServer.keyStoreType = config.getProperty("avayaaes.secondary.cmapi.keystore.type", config.getProperty("avayaaes.cmapi.keystore.type"));
        avayaAESServer.keyStorePassword = config.getProperty("avayaaes.secondary.cmapi.keystore.password", config.getProperty("avayaaes.cmapi.keystore.password"));
        avayaAESServer.isValidPeer = config.getProperty("avayaaes.secondary.cmapi.certificate.validation", config.getProperty("avayaaes.cmapi.certificate.validation"));

        // No defaultString needed, because the "" defaults above already rule out null.
        avayaAESServer.serviceProperties.setProperty("cmapi.server_ip", avayaAESServer.serverIp);
        avayaAESServer.serviceProperties.setProperty("cmapi.username", avayaAESServer.username);
        avayaAESServer.serviceProperties.setProperty("cmapi.password", avayaAESServer.password);
        avayaAESServer.serviceProperties.setProperty("cmapi.server_port", avayaAESServer.serverPort);
        avayaAESServer.serviceProperties.setProperty("cmapi.secure", avayaAESServer.secure);
        avayaAESServer.serviceProperties.put("cmapi.api_version_list", APIProtocolVersion.VERSION_LIST);

        if(avayaAESServer.trustStoreLocation != null) {
            avayaAESServer.serviceProperties.setProperty("cmapi.trust_store_location", avayaAESServer.trustStoreLocation.trim());
        }
        if(avayaAESServer.trustStorePassword != null) {
            avayaAESServer.serviceProperties.setProperty("cmapi.trust_store_password", avayaAESServer.trustStorePassword.trim());
        }
        if(avayaAESServer.keyStoreLocation != null) {
            avayaAESServer.serviceProperties.setProperty("cmapi.key_store_location", avayaAESServer.keyStoreLocation.trim());
        }
        if(avayaAESServer.keyStoreType != null) {
            avayaAESServer.serviceProperties.setProperty("cmapi.key_store_type", avayaAESServer.keyStoreType.trim());
        }
        if(avayaAESServer.keyStorePassword != null) {
            avayaAESServer.serviceProperties.setProperty("cmapi.key_store_password", avayaAESServer.keyStorePassword.trim());
        }
        if(avayaAESServer.isValidPeer != null) {
            avayaAESServer.serviceProperties.setProperty("cmapi.certificate_validation", avayaAESServer.isValidPeer.trim());
        }

        // Falls back to the primary protocol version, so one setting covers both servers unless
        // overridden.
        final String dmccVersion = config.getProperty("avayaaes.secondary.session.protocol.version", config.getProperty("avayaaes.session.protocol.version"));
        avayaAESServer.setDmccVersion(dmccVersion);

        logger.debug("Secondary cmapiServerIp {} \n " +
                        "Secondary cmapiUsername {} \n " +
                        "Secondary cmapiPassword {} \n " +
                        "Secondary cmapiServerPort {} \n " +
                        "Secondary cmapiSecure {} \n ",
                avayaAESServer.serverIp,
                avayaAESServer.username,
                "",
                avayaAESServer.serverPort,
                avayaAESServer.secure);

        logger.debug("Secondary AES service properties {} ", withoutPasswords(avayaAESServer.serviceProperties));

        return avayaAESServer;
    }

    // Copy of the service properties that is safe to log.
    private static Properties withoutPasswords(final Properties properties) {
        // putAll fills a new table, so removing keys from it leaves the caller's properties
        // untouched; the values themselves are shared.
        final Properties copy = new Properties();
        copy.putAll(properties);
        // Only these three keys are dropped; username, IP and store locations stay in the logged
        // copy.
        copy.remove("cmapi.password");
        copy.remove("cmapi.trust_store_password");
        copy.remove("cmapi.key_store_password");
        return copy;
    }

    /**
     * A configured release string that matches a ProtocolVersion adds cmapi.api_version; an
     * unmatched, null or empty value puts cmapi.api_version_list again. Nothing is removed, so a
     * chosen version sits next to the list the builders already stored.
     */
    private void setDmccVersion(final String dmccVersion) {
        if (StringUtils.isNotEmpty(dmccVersion)) {
            logger.info("Using dmcc version: {}", dmccVersion);

            // Exact, case-sensitive equality on getRelease with no trimming, so a value with a
            // stray space falls to the else branch; the first matching constant in declaration
            // order wins.
            final Optional<ProtocolVersion> protocolVersion = Arrays.stream(ProtocolVersion.values()).filter(protocol -> protocol.getRelease().equals(dmccVersion)).findFirst();
            if (protocolVersion.isPresent()) {
                logger.info("Using protocol version: {}, release: {}", protocolVersion.get().getVersion(), protocolVersion.get().getRelease());
                serviceProperties.put("cmapi.api_version", protocolVersion.get().getVersion());
            } else {
                logger.info("Incorrect dmcc version specified, using list of dmcc versions");
                serviceProperties.put("cmapi.api_version_list", APIProtocolVersion.VERSION_LIST);
            }
        } else {
            logger.info("Using list of dmcc versions");
            serviceProperties.put("cmapi.api_version_list", APIProtocolVersion.VERSION_LIST);
        }
    }

    /**
     * True only when IP, username, password, port and secure are all non-null and non-empty;
     * store, certificate and protocol settings are not checked. A secondary built from a config
     * with no secondary keys fails here because its IP defaults to "".
     */
    public boolean isValid() {
        if (serverIp == null || serverIp.isEmpty() ||
                username == null || username.isEmpty() ||
                password == null || password.isEmpty() ||
                serverPort == null || serverPort.isEmpty() ||
                secure == null || secure.isEmpty()) {
            return false;
        }
        return true;
    }

}
