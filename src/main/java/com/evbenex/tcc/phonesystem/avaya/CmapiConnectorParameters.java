/*
 * Collects, once at construction, the primary server's address, port and credentials plus the
 * adapter's call server and switch name, and carries the cache and event listener with them. The
 * values are copied into final fields, so later changes in the adapter are not seen.
 * CMApiXmlMessages reads its credentials, switch name and call server from this object.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.cache.PSCache;

public class CmapiConnectorParameters {
	
	private final String cmIp;
	private final int cmPort;
	private final String username;
	private final String password;
	private final String callServerIp;
	private final String cSwitchName;
	private final PSCache psCache;
	private final PSEventListener psEventListener;

	public CmapiConnectorParameters(AvayaAdapter config, PSCache psCache, PSEventListener psEventListener) {
		// Only the primary server is read; no secondary server settings are kept.
		AvayaAESServer primaryServer = config.getPrimaryAvayaAESServer();
		this.psCache = psCache;
		cmIp = primaryServer.getServerIp();
		// The port is configured as a string; a non-numeric value makes this constructor throw
		// NumberFormatException.
		cmPort = Integer.parseInt(primaryServer.getServerPort());
		username = primaryServer.getUsername();
		password = primaryServer.getPassword();
		callServerIp = config.getCallServer();
		cSwitchName = config.getSwitchname();
		this.psEventListener = psEventListener;
	}

	public String getCmIp() {
		return cmIp;
	}

	public int getCmPort() {
		return cmPort;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getCallServerIp() {
		return callServerIp;
	}

	public String getcSwitchName() {
		return cSwitchName;
	}

	public PSCache getPsCache() {
		return psCache;
	}

	public PSEventListener getPsEventListener() {
		return psEventListener;
	}
}
