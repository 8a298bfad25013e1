/*
 * Splits a UUI string into named values, pairing configured field names with the UUI parts in
 * order.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata.custom;

import com.google.common.base.CharMatcher;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IvrUUIDataDecoder {

  private static final Logger logger = LoggerFactory.getLogger(IvrUUIDataDecoder.class);

  /**
   * Names are split on their first character that is not an ASCII letter or digit, values on any
   * character of uuiSeparator: names "callId,region", uui "123;EU" and separator ";" give
   * {callId=123, region=EU}.
   */
  public static HashMap<String, Object> decodeUUI(String uui, String uuiData, String uuiSeparator) {

    HashMap<String, Object> uuiMap = new HashMap<>();
    String reg = "[{}]";
    String regex = getFieldSeparator(uuiData);
    String[] uuiDataArray = uuiData.split(Pattern.quote(regex));
    // With no separator character, the whole name string is one field.
    if (regex.isEmpty()) {
      uuiDataArray = new String[] {uuiData};
    }
    String[] uuiArray = uui.split(replaceReg(uuiSeparator, reg));

    try {
      // Only as many pairs as the shorter array are stored; extra values are dropped.
      if (uuiDataArray.length <= uuiArray.length) {
        for (int i = 0; i < uuiDataArray.length; i++) {
          uuiMap.put(uuiDataArray[i], uuiArray[i]);
        }
        logger.info("Able to decode UUID Data. All UUID Data assigned: {}", uuiMap);
      } else {
        for (int i = 0; i < uuiArray.length; i++) {
          uuiMap.put(uuiDataArray[i], uuiArray[i]);
        }
        logger.info("Able to decode UUID Data. Not all UUID Data assigned: {}", uuiMap);
      }
    } catch (Exception e) {
      logger.error("Failed to Decode UUI Data. Reason: ", e);
    }
    return uuiMap;
  }


  private static String replaceReg(String uuiSpecialCharacter, String reg) {
    return reg.replace("{}", uuiSpecialCharacter);
  }

  private static String getFieldSeparator(String uuiData) {
    String specialChar = CharMatcher.JAVA_LETTER_OR_DIGIT.and(CharMatcher.ASCII).removeFrom(uuiData);
    if (specialChar.isEmpty()) {
      return "";
    }
    return specialChar.substring(0, 1);
  }
}
