// Stand-in for com.avaya.api.sessionsvc.exceptions.SessionCleanedUpException of Avaya's DMCC Java library: the AES
// session was cleaned up and cannot be taken up again.
package com.avaya.api.sessionsvc.exceptions;

import ch.ecma.csta.errors.CstaException;

public class SessionCleanedUpException extends CstaException {
    public SessionCleanedUpException(String message) {
        super(message);
    }
}
