/*
 * Base JSON and Serializable response carrying a numeric status and a message, extended by the
 * other container types. Both fields stay null until they are set, either through setErrorValues,
 * setOKValues or the single setters, or by Jackson from the status and message keys.
 */
package com.fenretec.mobile.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseContainer implements Serializable {

    public static BaseContainer getInstance() {
        return new BaseContainer();
    }

    private static final long serialVersionUID = 1L;

    public static final String PARAM_STATUS = "status";
    public static final String PARAM_MESSAGE = "message";

    @JsonProperty(PARAM_STATUS)
    private Integer status;

    @JsonProperty(PARAM_MESSAGE)
    private String message;


    public String getMessage() {
        return message;
    }

    public Integer getStatus() {
        return status;
    }

    public void setErrorValues(final Integer status, final String message) {
        this.message = message;
        this.status = status;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Writes status 200 with the fixed message "profile exists". The getOKInstance factories of
     * AdditionalProfileDataContainer and BookingContainer both go through here, so they carry this
     * same text.
     */
    public void setOKValues() {
        this.message = "profile exists";
        this.status = 200;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BaseContainer [status=");
        builder.append(status);
        builder.append(", message=");
        builder.append(message);
        builder.append("]");
        return builder.toString();
    }


}
