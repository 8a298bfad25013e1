/*
 * Chooses which address of a Cisco call to report as the calling or called party. Each getter
 * reads the call's original address name. If that name matches the configured queue pattern, or
 * the routable-address filter flags it as a media terminal address, the getter returns the call's
 * current address name instead. A null call or a missing address yields an empty string rather
 * than null.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;

import java.util.Optional;
import java.util.regex.Pattern;

import javax.telephony.Address;
import javax.telephony.callcontrol.CallControlCall;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransfersCallAddressesRetriever {

	private static final Logger logger = LoggerFactory.getLogger(TransfersCallAddressesRetriever.class);

	private final RoutableAddressCallEventsFilter callEventsFilter;

	private final String phoneNumberQueueRegex;

	public TransfersCallAddressesRetriever(String queueNumberRegex) {
		this.callEventsFilter = new RoutableAddressCallEventsFilter();
		this.phoneNumberQueueRegex = queueNumberRegex;
	}

	public String getValidCallingAddress(CiscoCall ciscoCall) {
		String callingAddress = Optional.ofNullable(ciscoCall)
				.map(CallControlCall::getCallingAddress)
				.map(Address::getName)
				.orElse("");

		// Example: with regex "8\\d{3}", the calling name "8100" counts as a queue number, so the
		// name from getCurrentCallingAddress is returned instead. "18100" does not count, because
		// Pattern.matches needs the whole string to match.
		if (isAQueuePhoneNumber(callingAddress, this.phoneNumberQueueRegex)) {
			String currentCallingAddress = Optional.ofNullable(ciscoCall)
					.map(CiscoCall::getCurrentCallingAddress)
					.map(Address::getName)
					.orElse("");
			logger.info("GetValidCallingAddress - returning currentCallingAddress calculated: {}", currentCallingAddress);
			return currentCallingAddress;
		}
		logger.info("GetValidCallingAddress - returning callingAddress calculated: {}", callingAddress);

		return callingAddress;
	}

	public String getValidCalledAddress(CiscoCall ciscoCall) {
		String calledAddress = Optional.ofNullable(ciscoCall)
				.map(CallControlCall::getCalledAddress)
				.map(Address::getName)
				.orElse("");
		
		// Same rule as the calling side, applied to the called address and
		// getCurrentCalledAddress.
		if (isAQueuePhoneNumber(calledAddress, this.phoneNumberQueueRegex)) {
			String currentCalledAddress = Optional.ofNullable(ciscoCall)
					.map(CiscoCall::getCurrentCalledAddress)
					.map(Address::getName)
					.orElse("");
			
			logger.info("GetValidCalledAddress - returning currentCalledAddress calculated: {}", currentCalledAddress);

			return currentCalledAddress;
		}
		logger.info("GetValidCalledAddress - returning calledAddress calculated: {}", calledAddress);

		return calledAddress;
	}

	public boolean isAQueuePhoneNumber(String phoneNumber, String regex) {
		// Empty or null numbers and a null pattern are never queue numbers. Pattern.matches
		// compiles the regex again on every call.
		if (StringUtils.isEmpty(phoneNumber) || regex == null) return false;

		return Pattern.matches(regex, phoneNumber)
				|| callEventsFilter.isMediaTerminalAddress(phoneNumber);
	}
}
