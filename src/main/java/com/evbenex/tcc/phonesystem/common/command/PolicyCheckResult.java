/*
 * Holds the outcome of a command policy check, permitted or restricted, together with a reason;
 * both fields can still be set after construction.
 */
package com.evbenex.tcc.phonesystem.common.command;

public class PolicyCheckResult {
    public enum Result {
        COMMAND_RESTRICTED,
        COMMAND_PERMITTED
    }

    private Result result;

    private String reason;

    public PolicyCheckResult(Result result, String reason) {
        this.reason = reason;
        this.result = result;
    }

    /**
     * Sets the reason to an empty string rather than null.
     */
    public PolicyCheckResult(Result result) {
        this(result, "");
    }

    public Result getResult() {
        return result;
    }

    public String getReason() {
        return reason;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
