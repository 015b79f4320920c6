/*
 * Response wrapper that adds a list of BookingClient entries, under the JSON key bookings, to the
 * status and message of BaseContainer. getOKInstance presets status 200 through setOKValues and
 * starts with an empty list.
 */
package com.fenretec.mobile.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BookingContainer extends BaseContainer {

    private static final long serialVersionUID = 1L;

    public static BookingContainer getOKInstance() {
        BookingContainer bookingContainer = new BookingContainer();
        bookingContainer.setOKValues();
        return bookingContainer;
    }

    /**
     * Private, unlike the key constants of the other containers, so callers cannot refer to this
     * JSON key by name.
     */
    private static final String PARAM_BOOKINGS = "bookings";

    @JsonProperty(PARAM_BOOKINGS)
    private List<BookingClient> bookings = new ArrayList<BookingClient>();

    public List<BookingClient> getBookings() {
        return bookings;
    }

    public void setBookings(List<BookingClient> bookings) {
        this.bookings = bookings;
    }

    /**
     * Status and message appear twice in the output, once from the getters and again inside
     * super.toString().
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BookingContainer [bookings=");
        builder.append(bookings);
        builder.append(", getMessage()=");
        builder.append(getMessage());
        builder.append(", getStatus()=");
        builder.append(getStatus());
        builder.append(", toString()=");
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }

}
