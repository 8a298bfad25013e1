/*
 * Holds an AXL version, a host and login credentials as four public mutable fields, all set by the
 * constructor.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

public class AxlProperties {
	public String axlVersion;
	public String host;
	public String username;
	public String password;
	
	public AxlProperties(String axlVersion, String host, String username, String password) {
		this.axlVersion = axlVersion;
		this.host = host;
		this.username = username;
		this.password = password;
	}
}
