/*
 * Response telling whether a booking may be rated; it carries a flag, the booking, and its own
 * status and message fields. It does not extend BaseContainer, yet it uses the same status and
 * message JSON keys, so both parse the same envelope. The two factories build either an error
 * result, with the flag left false, or an OK result with status 200 and the given flag.
 */
package com.fenretec.mobile.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IsRatingAllowedContainer implements Serializable {

    private static final long serialVersionUID = 1L;


    public static final String PARAM_BOOKING = "booking";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_IS_RATING_ALLOWED = "isRatingAllowed";


    /**
     * Sets only status and message; booking stays null and isRatingAllowed stays false.
     */
    public static IsRatingAllowedContainer getErrorInstance(final Integer status, final String message) {
        IsRatingAllowedContainer isRatingAllowedContainer = new IsRatingAllowedContainer();
        isRatingAllowedContainer.setMessage(message);
        isRatingAllowedContainer.setStatus(status);
        return isRatingAllowedContainer;
    }

    /**
     * Uses the same message text and status 200 as BaseContainer.setOKValues. Booking is not set
     * here, so callers add it with setBooking when needed.
     */
    public static IsRatingAllowedContainer getOKInstance(final boolean isRatingAllowed) {
        IsRatingAllowedContainer isRatingAllowedContainer = new IsRatingAllowedContainer();
        isRatingAllowedContainer.setRatingAllowed(isRatingAllowed);
        isRatingAllowedContainer.setMessage("profile exists");
        isRatingAllowedContainer.setStatus(200);
        return isRatingAllowedContainer;
    }


    @JsonProperty(PARAM_BOOKING)
    private BookingClient booking;

    @JsonProperty(PARAM_STATUS)
    private Integer status;

    @JsonProperty(PARAM_MESSAGE)
    private String message;

    /**
     * Defaults to false, so a response without this key, and any error instance, reads as rating
     * not allowed.
     */
    @JsonProperty(PARAM_IS_RATING_ALLOWED)
    private boolean isRatingAllowed = false;


    public BookingClient getBooking() {
        return booking;
    }


    public String getMessage() {
        return message;
    }


    public Integer getStatus() {
        return status;
    }


    public boolean isRatingAllowed() {
        return isRatingAllowed;
    }


    public void setBooking(final BookingClient booking) {
        this.booking = booking;
    }


    public void setMessage(final String message) {
        this.message = message;
    }


    public void setRatingAllowed(final boolean isRatingAllowed) {
        this.isRatingAllowed = isRatingAllowed;
    }


    public void setStatus(final Integer status) {
        this.status = status;
    }


    /**
     * Prints the booking through BookingClient.toString, or null when none is set.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IsRatingAllowedContainer [booking=");
        builder.append(booking);
        builder.append(", status=");
        builder.append(status);
        builder.append(", message=");
        builder.append(message);
        builder.append(", isRatingAllowed=");
        builder.append(isRatingAllowed);
        builder.append("]");
        return builder.toString();
    }


}
