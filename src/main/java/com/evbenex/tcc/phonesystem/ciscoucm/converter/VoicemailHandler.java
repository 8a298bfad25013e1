/*
 * Looks up voicemail numbers for extensions and redirects calls to them, using an AXL client for
 * directory data. The voicemail server's address is resolved once at construction and kept.
 * checkConnectionToVoicemailServer probes a given address by opening a TCP socket, with port and
 * timeout taken from the voicemail properties. Lookup and probe failures come back as null or
 * false, and redirect failures are only logged. Callers therefore must check results rather than
 * catch exceptions.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.evbenex.tcc.phonesystem.ciscoucm.AxlClient;
import com.evbenex.tcc.phonesystem.ciscoucm.VoicemailServerInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Optional;

import javax.telephony.Address;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoicemailHandler {

	private static final Logger logger = LoggerFactory.getLogger(VoicemailHandler.class);

	private final AxlClient axlClient;

	private VoicemailProperties voicemailProperties;

	/**
	 * Null when AXL returns no server info, returns an empty IP, or the host cannot be resolved.
	 */
	private final InetAddress voicemailServerAddress;

	public VoicemailHandler(AxlClient axlClient, VoicemailProperties voicemailProperties) {
		this.axlClient = axlClient;
		this.voicemailProperties = voicemailProperties;
		// Calls the AXL client during construction, so the client must be usable before this
		// handler is built.
		this.voicemailServerAddress = getVoicemailServerAddressUsingAxlClient();
	}

	/**
	 * Get voicemail number for called address
	 *
	 * @param calledAddress the called address
	 * @return voicemail number, or null if none is found
	 */
	public String getVoiceMailNr(Optional<Address> calledAddress) {
		logger.debug("Retrieving voicemail address...");
		String voiceMailAddress = "";

		Collection<AddressVoicemailNrPair> voiceMailDrPairs;

		try {
			// Fetches the pairs for every extension on each call. Any failure here returns null,
			// the same result as finding no number.
			voiceMailDrPairs = axlClient.getVoicemailDirectoryNumberForAllExtensions();
		} catch(Exception e) {
			logger.info("Failed to retrieve voicemail addresses for extensions: {}", e.getMessage());
			return null;
		}

		Optional<String> calledAddressName = calledAddress.map(Address::getName);

		if (!calledAddressName.isPresent()) {
			logger.info("Failed to get voiceMail number because calledAddressName is null.");
			return null;
		}

		// Names match only by exact string equality, and the first matching pair wins if several
		// share an address.
		Optional<AddressVoicemailNrPair> voiceMailNrPairFound = voiceMailDrPairs.stream()
				.filter(extVoicemailPair -> calledAddressName.get().equals(extVoicemailPair.address))
				.findFirst();

		if (voiceMailNrPairFound.isPresent()) {
			voiceMailAddress = voiceMailNrPairFound.get().voiceMailNr;
		} else {
			logger.debug("Failed to retrieve voicemail address for extension. There will be no redirection.");
			return null;
		}

		logger.debug("Retrieved voicemail address is: {}", voiceMailAddress);

		return voiceMailAddress;
	}

	/**
	 * Redirect call to voicemail.
	 *
	 * @param callHandle call to redirect
	 * @param calledAddressConnection the connection of the Call
	 * @param voiceMailAddress the address where to redirect the call
	 *
	 */
	public void redirectCallToVoicemail(CiscoCall callHandle, Optional<CiscoConnection> calledAddressConnection, String voiceMailAddress) {
		if (calledAddressConnection.isPresent()) {
			CiscoConnection ciscoConnection = calledAddressConnection.get();
			try {
				// Exceptions from redirect are caught and logged, so the caller gets no signal
				// that the redirect failed.
				ciscoConnection.redirect(voiceMailAddress);
				logger.debug("Successfully transferred the customer call to voicemail (voicemail address: {}).", voiceMailAddress);
			} catch (Exception e) {
				logger.debug("Exception when trying to transfer the customer call to the voicemail: {}", e.getMessage());
				e.printStackTrace();
			}
		} else {
			logger.error("Failed to redirect Call: {} to voicemail. Reason: there is no correct connection to redirect.", callHandle);
		}
	}

	/**
	 * Get voicemail server address by using axl client
	 */
	private InetAddress getVoicemailServerAddressUsingAxlClient() {
		VoicemailServerInfo voicemailServerInfo = axlClient.getVoicemailServerInfo();
		if (voicemailServerInfo == null || StringUtils.isEmpty(voicemailServerInfo.ipAddress)) return null;

		InetAddress voicemailServerAddress = null;
		try {
			// getByName on a literal IP parses it without a lookup; a host name would be resolved
			// through DNS.
			voicemailServerAddress = InetAddress.getByName(voicemailServerInfo.ipAddress);
		} catch (UnknownHostException e) {
			logger.info("Exception occurred when trying to get voicemail server address by using InetAddress.getByName with IP: {}. Exception error: {}", voicemailServerInfo.ipAddress, e.getMessage());
		}

		return voicemailServerAddress;
	}

	/**
	 * Check connection to Voicemail Server
	 *
	 * @param voicemailServerAddress the address of the voicemail server
	 */
	public boolean checkConnectionToVoicemailServer(InetAddress voicemailServerAddress) {
		if (voicemailServerAddress == null) return false;

		int voicemailServerPort = voicemailProperties.getVoicemailServerPort();
		// Per Socket.connect, a timeout of 0 waits without limit.
		int timeout = voicemailProperties.getVoicemailServerTimeout();

		logger.info("Checking connection to voicemail server... address: {}, port: {}, timeout: {}", voicemailServerAddress.getHostAddress(), voicemailServerPort, timeout);

		InetSocketAddress socketAddress = new InetSocketAddress(voicemailServerAddress, voicemailServerPort);

		// Try-with-resources closes the socket after the probe, so success only means a connection
		// could be opened.
		try (Socket socket = createSocket()) {
			socket.connect(socketAddress, timeout);
			logger.info("Successfully connected to voicemail server.");
			return true;
		} catch (Exception ex) {
			logger.info("Exception occurred when trying to connect to voicemail server: {}", ex.getMessage());
			return false;
		}
	}

	/**
	 * Protected so a subclass can supply its own socket for the probe.
	 */
	protected Socket createSocket() {
		return new Socket();
	}

	public InetAddress getVoicemailServerAddress() {
		return this.voicemailServerAddress;
	}

}
