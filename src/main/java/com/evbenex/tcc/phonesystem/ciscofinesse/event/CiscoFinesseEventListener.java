/*
 * Logs, at info level, that an event arrived from Cisco Finesse; handleEvent does not read the
 * event it is given.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event;

import com.evbenex.tcc.phonesystem.PSEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoFinesseEventListener {

	private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseEventListener.class);

	public void handleEvent(PSEvent event) {
		logger.info("Received new event from Cisco Finesse");
	}

}
