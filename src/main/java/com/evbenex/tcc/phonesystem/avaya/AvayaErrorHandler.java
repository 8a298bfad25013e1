/*
 * Logs one error line that explains a failed AES request, with the message chosen by the
 * exception's class. It only logs and never rethrows, so recovery stays with the caller. The
 * specific CSTA error classes are tested first, then any CstaException, then every other
 * exception.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.errors.InvalidDeviceIDException;
import ch.ecma.csta.errors.ResourceBusyException;
import ch.ecma.csta.errors.SubscribedResourceAvailabilityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports what a failed AES request means, from the kind of CSTA error the AES returned.
 */
public class AvayaErrorHandler {
    private static final Logger logger = LoggerFactory.getLogger(AvayaErrorHandler.class);

    private AvayaErrorHandler() {
    }

    public static void handleException(Exception e) {
        // The specific classes are tested before the general CstaException branch so that each
        // keeps its own message.
        if (e instanceof InvalidDeviceIDException) {
            logger.error("AES does not know the device: {}", e.getMessage());
        } else if (e instanceof ResourceBusyException) {
            logger.error("The device is busy: {}", e.getMessage());
        } else if (e instanceof SubscribedResourceAvailabilityException) {
            // This branch logs the availability error detail instead of getMessage; the cast is
            // guarded by the instanceof test above.
            logger.error("No monitor available on the device: {}",
                    ((SubscribedResourceAvailabilityException) e).getSubscribedResourceAvailabilityError());
        } else if (e instanceof CstaException) {
            logger.error("AES refused the request ({}): {}", e.getClass().getSimpleName(), e.getMessage());
        } else {
            // A null argument fails every instanceof test and reaches this branch, where
            // String.valueOf prints "null" instead of throwing.
            logger.error("Request to AES failed: {}", String.valueOf(e));
        }
    }
}
