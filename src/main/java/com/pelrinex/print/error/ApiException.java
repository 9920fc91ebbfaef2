/*
 * Exception that carries a status code, an error code and an error message, with Gson field names
 * so it can be read from a JSON error body. getMessage puts the error code in front of the display
 * message when the code is not blank, and the display message falls back to a fixed default text.
 */
package com.pelrinex.print.error;

import com.pelrinex.print.util.AppUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiException extends Exception {

    @SerializedName("status_code")
    private int statusCode;
    @Expose
    @SerializedName("error_code")
    private String errorCode;
    @Expose
    @SerializedName("error_message")
    private String errorMessage;
    private final String defaultMessage = "An Error Occurred";
    private String action;

    public ApiException(String message) {
        super(message);
        this.errorMessage = message;
    }

    /**
     * Example: errorCode "E42" and a blank errorMessage give "E42 An Error Occurred"; a blank
     * errorCode gives the display message alone, with no leading space.
     */
    @Override
    public String getMessage() {
        String message = "";
        if (!AppUtils.isBlank(errorCode)) {
            message += this.errorCode + " ";
        }
        message += this.getDisplayMessage();
        return message;
    }


    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }


    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }


    public String getErrorCode() {
        return errorCode;
    }


    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }


    public String getDisplayMessage() {
        return AppUtils.isBlank(this.errorMessage) ? defaultMessage : this.errorMessage;
    }

}
