package com.evbenex.tcc.phonesystem.common.command;

import org.apache.commons.lang3.StringUtils;

/**
 * The outcome of a command carried out on the phone system, with a message and optional details when it did not
 * succeed.
 */
public class CommandResult {

    public enum Status {
        SUCCESS,
        FAIL,
        ABORT
    }

    /** Messages shared by several commands. */
    public enum Message {
        NOT_SUPPORTED,
        ENTITY_NOT_FOUND
    }

    private final Status status;
    private final String message;
    private final String details;

    public CommandResult(Status status) {
        this(status, "", "");
    }

    public CommandResult(Status status, String message) {
        this(status, message, "");
    }

    public CommandResult(Status status, Message message) {
        this(status, message.toString(), "");
    }

    public CommandResult(Status status, String message, String details) {
        this.status = status;
        this.message = message;
        this.details = details;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /** @return the message followed by its details, when there are details */
    public String getMessageString() {
        if (StringUtils.isEmpty(details)) {
            return message;
        }
        return message + ": " + details;
    }

    @Override
    public String toString() {
        return status + " " + getMessageString();
    }
}
