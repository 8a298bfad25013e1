/*
 * Turns a parsed Finesse event whose data map holds an apiErrors element into an error object.
 * buildApiError finds the nested apiErrors and then apiError maps through getErrorMap and copies
 * three string entries onto a fresh instance. isInvalidDevice then tests the resulting error name.
 * The remaining fields are reached only through their setters.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.xml;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiErrorNotification extends FinesseEvent {

    private static final Logger logger = LoggerFactory.getLogger(ApiErrorNotification.class);
    private String errorMessage;
    private String peripherralErrorText;
    private String peripheralErrorCode;
    private String errorName;
    private String errorValue;
    private String errorData;
    private String errorType;
    private Map<String, Object> data;


	/**
	 * Missing keys yield empty strings, but when there is no apiErrors entry the three fields stay
	 * null. The error name is read from the errorMessage key, so isInvalidDevice tests that entry.
	 * A value that is not a String makes the cast throw ClassCastException.
	 */
	public static ApiErrorNotification buildApiError(final FinesseEvent fe) {

        final ApiErrorNotification aen = new ApiErrorNotification();

        final Map<String, Object> errData = ApiErrorNotification.getErrorMap(fe);
        if (errData != null){
            aen.errorType = (String)errData.getOrDefault("errorType", "");
            aen.errorName = (String) errData.getOrDefault("errorMessage", "");
            aen.errorData = (String)errData.getOrDefault("errorData", "");

        }

        return aen;
    }

    /**
     * Walks two levels, apiErrors and then apiError, and returns null when the outer level is
     * absent; the inner lookup may also give null.
     */
    private static Map<String, Object> getErrorMap(FinesseEvent bn) {
        Map<String, Object> data = bn.getData();
        Map<String, Object> allErrs = (Map<String, Object>)data.get("apiErrors");
        if (allErrs != null){
            return (Map<String, Object>)allErrs.get("apiError");
        }
        return null;
    }

    public String getErrorName() {
        return errorName;
    }

    public void setErrorName(final String errorName) {
        this.errorName = errorName;
    }

    @Override
    public String toString() {
        return "ApiErrorNotification{" +
                "errorType=" + errorType + " errorName=" + errorName + ", errorData='" + errorData + '\'' +
                '}';
    }

    /**
     * The match ignores case, so a lowercase code also matches. A null name gives false because
     * the literal is the receiver.
     */
    public boolean isInvalidDevice() {
        if ("CF_INVALID_LOGON_DEVICE_SPECIFIED".equalsIgnoreCase(getErrorName())){
            return true;
        }
        return false;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorValue() {
        return errorValue;
    }

    public void setErrorValue(String errorValue) {
        this.errorValue = errorValue;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorData() {
        return errorData;
    }

    public void setErrorData(String errorData) {
        this.errorData = errorData;
    }

}
