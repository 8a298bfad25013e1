/*
 * Reads Cisco UCM connection, presence, voicemail and device-filtering settings from a Properties
 * object once, in the constructor, applying a default for each missing key. Values are exposed
 * through getters, and the primary host is the only value with a setter. Some settings derive from
 * others. The presence user and password fall back to the admin credentials, and the presence
 * callback path and port fall back to parts of the presence endpoint URL. Auto-login is enabled
 * whenever its property is non-empty. Numeric settings are parsed only when they are all digits;
 * otherwise the field stays null or takes a default.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoUcmConfig {
	private static final Logger logger = LoggerFactory.getLogger(CiscoUcmConfig.class);

	/**
	 * This is the page size used when the rows-per-page property is absent or not all digits.
	 */
	private static final int AXL_ROWS_PER_PAGE = 900;
	private String primaryHost;
	private String secondaryHost;
	private String username;
	/**
	 * The passwords are kept as char arrays, and their getters return the stored array itself.
	 */
	private char[] password;
	private String autoLogin;
	private final String jabberDesktopLabel;
	private final String jabberMobileLabel;
	private final String deskPhoneLabel;
	private final String remotePhoneLabel;
	private final String remoteDeviceIpPattern;
	private String presenceHost;
	private String presenceUser;
	private char[] presencePassword;
	private String presenceEndpoint;
	private String presenceServerPath;
	/**
	 * Declared as Integer, not int: this port and the two voicemail settings stay null when their
	 * property is not all digits.
	 */
	private Integer presenceServerPort;
	private String customPresenceDomain;
	private Integer voicemailServerPort;
	private Integer voicemailServerTimeout;
	private final List<String> excludeDeviceTypes = new ArrayList<>();
	private final List<Pattern> excludeDeviceNames = new ArrayList<>();
	private final List<String> deviceProfiles = new ArrayList<>();
	private final String extensionBlackChars;
	private final String axlVersion;
	private final String internalPhoneIdentifier;
	private final int axlRowsPerPage;
	private final boolean autoLoginUsers;
	private final boolean createPrimaryDeviceMap;
	private final boolean createCallObserversFromJTapi;
	private final String primaryDevicePrefix;
	private final boolean syncDeviceEnable;
	private final boolean logAddressesFromJTapi;
	private final String queueNumberRegex;

	public CiscoUcmConfig(Properties config) {
		String hostsStr = config.getProperty("ciscoucm.server.host", "127.0.0.1");
		String [] hosts = hostsStr.split(",");
		primaryHost = hosts[0].trim();
		if (hosts.length > 1) {
			secondaryHost = hosts[1].trim();
		}
		username = config.getProperty("ciscoucm.admin.username", "admin-tenfold");
		password = config.getProperty("ciscoucm.admin.password", "").toCharArray();
		autoLogin = config.getProperty("app.users.autologin", "");
		jabberDesktopLabel = config.getProperty("ciscoucm.device.jabber.desktop.label", "Jabber Desktop");
		jabberMobileLabel = config.getProperty("ciscoucm.device.jabber.mobile.label", "Jabber Mobile");
		deskPhoneLabel = config.getProperty("ciscoucm.device.desk.label", "Desk Phone");
		remotePhoneLabel = config.getProperty("ciscoucm.device.remote.label", "Remote Phone");
		remoteDeviceIpPattern = config.getProperty("ciscoucm.device.remote.ip.pattern", "192.168.\\d{1,3}.\\d{1,3}");
		String excludeTypes = config.getProperty("ciscoucm.device.exclude.types", "PRODUCT_CISCO_DUAL_MODE_FOR_ANDROID,PRODUCT_CISCO_JABBER_FOR_TABLET");
		if (!StringUtils.isEmpty(excludeTypes)) {
			// Type entries are not trimmed, unlike the names below, so spaces around the commas
			// become part of each type.
			String[] split = excludeTypes.split(",");
			excludeDeviceTypes.addAll(Arrays.asList(split));
		}

		String excludeNames = config.getProperty("ciscoucm.device.exclude.names", "");
		if (!StringUtils.isEmpty(excludeNames)) {
			// The split absorbs whitespace around the commas, and each piece is compiled as a
			// regex; an invalid pattern throws PatternSyntaxException out of the constructor.
			String[] split = excludeNames.split("\\s*,\\s*");
			final List<Pattern> patterns = Arrays.stream(split).map(String::trim).map(Pattern::compile).collect(Collectors.toList());
			excludeDeviceNames.addAll(patterns);
		}

		// toBoolean accepts values such as "true", "yes" or "on", ignoring case; any other text
		// gives false.
		syncDeviceEnable = BooleanUtils.toBoolean(config.getProperty("ciscoucm.device.sync.enable", "true"));

		presenceHost = config.getProperty("ciscoucm.presence.host");
		presenceUser = config.getProperty("ciscoucm.presence.user", username);
		// This must come after password is read, since the admin password is the fallback;
		// presenceUser likewise depends on username having been read first.
		presencePassword = config.getProperty("ciscoucm.presence.password", new String(password)).toCharArray();
		presenceEndpoint = config.getProperty("ciscoucm.presence.endpoint", "http://0.0.0.0");

		String voicemailPort = config.getProperty("ciscoucm.voicemail.server.port", "8080");
		// isNumeric rejects signs and decimals, so "-1" or "8080.0" leaves the port null. An
		// all-digit value too large for an int makes Integer.valueOf throw NumberFormatException.
		if (StringUtils.isNumeric(voicemailPort)) {
			this.voicemailServerPort = Integer.valueOf(voicemailPort);
		}

		String voicemailTimeout = config.getProperty("ciscoucm.voicemail.server.connection.timeout", "1000");
		if (StringUtils.isNumeric(voicemailTimeout)) {
			voicemailServerTimeout = Integer.valueOf(voicemailTimeout);
		}

		URL url = null;
		// A malformed endpoint is only logged. url then stays null, and the path and port defaults
		// below remain empty strings.
		try {
			url = new URL(presenceEndpoint);
		} catch (MalformedURLException e) {
			logger.error("Failed parse config property ciscoucm.presence.endpoint", e);

		}
		String defaultPresencePath = "";
		String defaultPresencePort = "";
		if (url != null) {
			defaultPresencePath = url.getPath();
			defaultPresencePort = String.valueOf(url.getPort());
		}
		presenceServerPath = config.getProperty("ciscoucm.presence.eventcallback.ws.path", defaultPresencePath);

		String presencePort = config.getProperty("ciscoucm.presence.eventcallback.ws.port", defaultPresencePort);
		if (StringUtils.isNumeric(presencePort)) {
			presenceServerPort = Integer.valueOf(presencePort);
		}

		customPresenceDomain = config.getProperty("ciscoucm.presence.user.domain", "");
		final String deviceProfileProperty = config.getProperty("ciscoucm.device.profiles.allow.list", "DEVICE_PROFILE_REAL_DEVICE");
		// The entries are appended into the existing final list. Empty pieces are dropped before
		// trimming, so a space-only piece becomes an empty entry.
		Stream.of(deviceProfileProperty.split(",")).filter(StringUtils::isNotEmpty).map(String::trim).collect(Collectors.toCollection(() -> deviceProfiles));
		extensionBlackChars = config.getProperty("ciscoucm.extension.chars.remove", "\\\\");
		axlVersion = config.getProperty("ciscoucm.axl.version", "11.5");
		internalPhoneIdentifier = config.getProperty("phonesystem.internal.phone.identifier", "");
		final String rowsPerPage = config.getProperty("ciscoucm.axl.rows.per.page", String.valueOf(AXL_ROWS_PER_PAGE));
		// A non-numeric value falls back to 900 rather than failing.
		axlRowsPerPage = StringUtils.isNumeric(rowsPerPage) ? Integer.parseInt(rowsPerPage) : AXL_ROWS_PER_PAGE;
		// Auto-login is on whenever the auto-login property holds any text.
		autoLoginUsers = StringUtils.isNotEmpty(autoLogin);
		createPrimaryDeviceMap = BooleanUtils.toBoolean(config.getProperty("ciscoucm.devices.primarydevicemap.create", "true"));
		createCallObserversFromJTapi = BooleanUtils.toBoolean(config.getProperty("ciscoucm.init.jtapicallobservers", "false"));
		primaryDevicePrefix =  config.getProperty("ciscoucm.primarydevicemap.prefix", "SEP");
		logAddressesFromJTapi = BooleanUtils.toBoolean(config.getProperty("ciscoucm.jtapi.log.addresses", "false"));
		// The default matches one digit, three zeros, then one or more digits, e.g. "1000123".
		queueNumberRegex = config.getProperty("ciscoucm.queue.regex", "\\d0{3}\\d+");

	}

	public char[] getPassword() {
		return this.password;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPrimaryHost() {
		return primaryHost;
	}

	public String getSecondaryHost() {
		return secondaryHost;
	}

	/**
	 * This is the only setter; it replaces the host read at construction, while secondaryHost is
	 * left unchanged.
	 */
	public void setPrimaryHost(String host) {
		this.primaryHost = host;
	}

	public String getAutoLogin() {
		return autoLogin;
	}

	public String getJabberDesktopLabel() {
		return jabberDesktopLabel;
	}

	public String getJabberMobileLabel() {
		return jabberMobileLabel;
	}

	public String getDeskPhoneLabel() {
		return deskPhoneLabel;
	}

	public String getRemotePhoneLabel() {
		return remotePhoneLabel;
	}

	public String getRemoteDeviceIpPattern() {
		return remoteDeviceIpPattern;
	}

	public List<String> getExcludeDeviceTypes() {
		return excludeDeviceTypes;
	}

	public List<Pattern> getExcludeDeviceNames() {
		return excludeDeviceNames;
	}

	public String getPresenceHost() {
		return presenceHost;
	}

	public String getPresenceUser() {
		return presenceUser;
	}

	public char[] getPresencePassword() {
		return presencePassword;
	}

	public String getPresenceEndpoint() {
		return presenceEndpoint;
	}

	public String getPresenceServerPath() {
		return presenceServerPath;
	}

	public Integer getPresenceServerPort() {
		return presenceServerPort;
	}

	public Integer getVoicemailServerPort() {
		return voicemailServerPort;
	}

	public Integer getVoicemailServerConnectionTimeOut() {
		return voicemailServerTimeout;
	}

	public String getCustomPresenceDomain() {
		return customPresenceDomain;
	}

	public List<String> getDeviceProfiles() {
		return deviceProfiles;
	}

	public String getInternalPhoneIdentifier() {
		return internalPhoneIdentifier;
	}

	public String getExtensionBlackChars() {
		return extensionBlackChars;
	}

	public String getAxlVersion() {
		return axlVersion;
	}

	public int getAxlRowsPerPage() {
		return axlRowsPerPage;
	}

	public boolean isAutoLoginUsers() {
		return autoLoginUsers;
	}

	public boolean isCreatePrimaryDeviceMap() {
		return createPrimaryDeviceMap;
	}

	public boolean isCreateCallObserversFromJTapi() {
		return createCallObserversFromJTapi;
	}

	public String getPrimaryDevicePrefix() {
		return primaryDevicePrefix;
	}

	public String getQueueNumberRegex() {
		return queueNumberRegex;
	}

	public boolean isSyncDeviceEnable() {
		return syncDeviceEnable;
	}

	public boolean isLogAddressesFromJTapi() {
		return logAddressesFromJTapi;
	}
}
