/*
 * Decides whether a phone number is internal by matching the whole number against the regular
 * expression set in phonesystem.internal.phone.identifier. An empty number, an unset pattern or an
 * invalid pattern all give false.
 */
package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.MainVerticle;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells internal numbers from external ones with the regular expression of "phonesystem.internal.phone.identifier".
 */
public class PSInternalIdentifier {

    private static final Logger logger = LoggerFactory.getLogger(PSInternalIdentifier.class);

    public static boolean isInternal(String phoneNumber) {
        if (StringUtils.isEmpty(phoneNumber)) {
            return false;
        }
        // The setting is read and compiled again on every call; nothing is cached between calls.
        String internalPhoneIdentifier = MainVerticle.appConfig.getString("phonesystem.internal.phone.identifier");
        if (StringUtils.isEmpty(internalPhoneIdentifier)) {
            return false;
        }
        try {
            // matches() needs the entire number to fit the pattern. With 2\d{3}, 2001 is internal,
            // but 12001 and 20011 are not.
            boolean internal = Pattern.compile(internalPhoneIdentifier).matcher(phoneNumber).matches();
            logger.debug("Phone number {} identified as {}", phoneNumber, internal ? "internal" : "external");
            return internal;
        } catch (PatternSyntaxException e) {
            logger.debug("Invalid Regex. Not a Regex: {}. Ignore", internalPhoneIdentifier);
            return false;
        }
    }
}
