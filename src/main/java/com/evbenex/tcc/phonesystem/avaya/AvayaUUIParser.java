/*
 * Cuts the IVR section out of a call's raw UUI text, using start and end markers from the
 * configuration, and hands it to IvrUUIDataDecoder with the configured pair and key/value
 * separators. If any of the four settings is missing, or the end marker is not found, the input
 * map is returned unchanged.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.phonesystem.avaya.ivrdata.custom.IvrUUIDataDecoder;

import java.util.HashMap;
import java.util.Properties;

public class AvayaUUIParser {
	private Properties config;

	public AvayaUUIParser(Properties config) {
		this.config = config;
	}

	public HashMap<String, Object> parse(HashMap<String, Object> uuiMap) {
		if (isParsableUUI()) {
			String uuiStart = config.getProperty("avayaaes.ivr.uui.start");
			String uuiStop = config.getProperty("avayaaes.ivr.uui.end");
			// Expects the raw value under the key uui.
			String uuiValue = uuiMap.get("uui").toString();
			int begin = uuiValue.indexOf(uuiStart);
			// With start [, end ] and uui xx[a=1;b=2]yy, begin is 3, end is 10 and the text passed
			// on is a=1;b=2; a missing start marker makes decoding start at position 0.
			begin = begin < 0 ? 0 : begin + uuiStart.length();
			int end = uuiValue.indexOf(uuiStop, begin);
			if (end < 0) {
				return uuiMap;
			}
			uuiValue = uuiValue.substring(begin, end);
			// The returned map comes from the decoder, not from uuiMap.
			return IvrUUIDataDecoder.decodeUUI(uuiValue,
					config.getProperty("avayaaes.ivr.uui.key.value.separator"),
					config.getProperty("avayaaes.ivr.uui.separator"));
		}

		return uuiMap;
	}

	private boolean isParsableUUI() {
		if (config.getProperty("avayaaes.ivr.uui.start") == null || config.getProperty("avayaaes.ivr.uui.end") == null
				|| config.getProperty("avayaaes.ivr.uui.separator") == null || config.getProperty("avayaaes.ivr.uui.key.value.separator") == null) {
			return false;
		}
		return true;
	}
}
