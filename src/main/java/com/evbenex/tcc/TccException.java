/*
 * Checked exception that carries an ErrorCode next to its message; each code holds a fixed
 * human-readable description, and the message passed to the constructor is kept separately from
 * it.
 */
package com.evbenex.tcc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TccException extends Exception {

  private static final Logger logger = LoggerFactory.getLogger(TccException.class);

  public enum ErrorCode {

    CALL_ID_MISSING("Call ID is missing."),
    USER_STATUS_MISSING("User status is missing."),
    PASSWORD_MISSING("Password is missing."),
    TENFOLD_CALL_NOT_FOUND("Couldn't find the Tenfold Call."),
    AGENT_LOGIN_AUTHENTICATION_FAILURE("Authentication failure."),
    AGENT_LOGIN_FAILED("Agent login failed."),
    AGENT_LOGOUT_FAILED("Agent logout failed."),
    AGENT_DOES_NOT_EXIST("Agent does not exist."),
    STATUS_FAILED("Status failed."),
    EXTENSION_IN_USE("Extension is already in use."),
    AGENT_ID_IN_USE("Agent ID is already in use."),
    HANGUP_NOT_AVAILABLE("Call Rejection is not supported."),
    INITIALIZATION_FAILED("Phone system initialization failed."),
    HANGUP_FAILING("Hangup is failing.");
    private final String description;

    ErrorCode(String description) {
      this.description = description;
    }

    @Override
    public String toString() {
      return description;
    }
  }

  private ErrorCode code;

  /**
   * The message is stored as given and is not derived from the code, so the two can differ.
   */
  public TccException(String message, ErrorCode code) {
    super(message);
    this.code = code;
  }

  public ErrorCode getCode() {
    return code;
  }


}
