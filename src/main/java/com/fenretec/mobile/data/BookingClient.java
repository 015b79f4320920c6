/*
 * Booking record as exchanged in JSON and as passed between the app and the local database.
 * getInstanceFromBookingClient copies a stored BookingDBClient into a new instance, taking the
 * backend id as id, and BookingDao goes the other way when it saves. Status and link hold the int
 * codes declared at the top. equals and hashCode use all ten fields, while compareTo orders by id
 * alone, so two bookings that compare as 0 can still be unequal.
 */
package com.fenretec.mobile.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenretec.mobile.data.db.BookingDBClient;

import java.io.Serializable;

/**
 * Keys that the server sends but this class lacks are ignored rather than rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BookingClient implements Serializable, Comparable<BookingClient> {

    public static final int PARAM_BOOKING_STATUS_CHANGE_FROM_ORIGINATOR = 1;
    public static final int PARAM_BOOKING_STATUS_CHANGE_FROM_OTHER = 2;

    /**
     * Direction of the booking as seen by the local user; new instances start at LINK_UNDEFINED.
     */
    public static final int LINK_UNDEFINED = 0;
    public static final int LINK_INCOMING = 1; //vom anderen User zu mir
    public static final int LINK_OUTGOING = 2; //von mir zu anderen User

    /**
     * Status codes are not contiguous: RATED is 10 while the others run from 0 to 4, so status
     * cannot serve as an array index or be range-checked as 0 to n.
     */
    public static final int STATUS_UNDEFINED = 0;
    public static final int STATUS_ISSUED = 1;
    public static final int STATUS_ACCEPTED = 2;
    public static final int STATUS_DECLINED = 3;
    public static final int STATUS_CANCELLED = 4;
    public static final int STATUS_RATED = 10;

    private static final long serialVersionUID = 1L;

    public static final String PARAM_BOOKING_STATUS_CHANGE_FROM_PARTY = "status_changed_party";

    public static final String PARAM_COMPLETE_ENTITY = "completeBookingEntity";


    /**
     * A null argument is allowed and yields an instance with only the field defaults: empty
     * strings, status and link 0, and a null id and times.
     */
    public static BookingClient getInstanceFromBookingClient(BookingDBClient bookingDBClient) {
        BookingClient bookingClient = new BookingClient();

        if (bookingDBClient != null) {
            // The local database id is not carried over; id takes the backend id, which BookingDao
            // later uses to find the matching row.
            bookingClient.id = bookingDBClient.getIdBackend();
            bookingClient.userId = bookingDBClient.getUserId();
            bookingClient.userIdOther = bookingDBClient.getUserIdOther();
            bookingClient.photoOther = bookingDBClient.getPhotoOther();
            bookingClient.nameOther = bookingDBClient.getNameOther();
            bookingClient.timeBookingIssued = bookingDBClient.getTimeBookingIssued();
            bookingClient.timeBookingScheduled = bookingDBClient.getTimeBookingScheduled();
            bookingClient.status = bookingDBClient.getStatus();
            bookingClient.link = bookingDBClient.getLink();
            bookingClient.description = bookingDBClient.getDescription();
        }
        return bookingClient;
    }

    public static final String PARAM_DB_ID = "dbId";

    /**
     * Public, and also exposed through getId and setId; serialized under the key dbId and null
     * until set.
     */
    @JsonProperty(PARAM_DB_ID)
    public Long id;

    public static final String PARAM_USER_ID = "userId";

    /**
     * String fields default to "" and the Integer codes to their UNDEFINED value, so a key missing
     * from the JSON does not leave them null.
     */
    @JsonProperty(PARAM_USER_ID)
    private String userId = "";

    public static final String PARAM_USER_ID_OTHER = "userIdOther";

    @JsonProperty(PARAM_USER_ID_OTHER)
    private String userIdOther = "";

    public static final String PARAM_PHOTO_OTHER = "photoOther";

    @JsonProperty(PARAM_PHOTO_OTHER)
    private String photoOther = "";

    public static final String PARAM_NAME_OTHER = "nameOther";

    @JsonProperty(PARAM_NAME_OTHER)
    private String nameOther = "";

    public static final String PARAM_TIME_BOOKING_ISSUED = "timeBookingIssued";

    /**
     * Both times are Long with no default, so they stay null when absent.
     */
    @JsonProperty(PARAM_TIME_BOOKING_ISSUED)
    private Long timeBookingIssued;

    public static final String PARAM_TIME_BOOKING_SCHEDULED = "timeBookingScheduled";

    @JsonProperty(PARAM_TIME_BOOKING_SCHEDULED)
    private Long timeBookingScheduled;

    public static final String PARAM_STATUS = "status";

    /**
     * Status is an Integer, so JSON can still set it to null explicitly; equals and hashCode
     * handle that case.
     */
    @JsonProperty(PARAM_STATUS)
    private Integer status = STATUS_UNDEFINED;

    public static final String PARAM_LINK = "link";

    @JsonProperty(PARAM_LINK)
    private Integer link = LINK_UNDEFINED;

    public static final String PARAM_DESCRIPTION = "description";

    @JsonProperty(PARAM_DESCRIPTION)
    private String description = "";

    /**
     * Orders by id only. A null argument gives 1, and a null id comes before every other id.
     */
    @Override
    public int compareTo(final BookingClient another) {
        // The initial -1 is always overwritten by one of the three branches below.
        int res = -1;
        if (another == null) {
            res = 1;
        } else if (id == null || another.getId() == null) {
            // Reached only when at least one id is null, so the == check is true only when both
            // are null. For example, null against 5 gives -1, 5 against null gives 1, and null
            // against null gives 0.
            res = id == another.getId() ? 0 : (id == null ? -1 : 1);
        } else {
            // With both ids present the order is numeric; for example, 3 against 7 gives a
            // negative result.
            res = id.compareTo(another.getId());
        }
        return res;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // BookingClient.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BookingClient other = (BookingClient) obj;
        // Each field below is compared null-safely: two nulls match, one null against a value does
        // not, and otherwise the value's equals decides.
        if (description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!description.equals(other.description)) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (link == null) {
            if (other.link != null) {
                return false;
            }
        } else if (!link.equals(other.link)) {
            return false;
        }
        if (nameOther == null) {
            if (other.nameOther != null) {
                return false;
            }
        } else if (!nameOther.equals(other.nameOther)) {
            return false;
        }
        if (photoOther == null) {
            if (other.photoOther != null) {
                return false;
            }
        } else if (!photoOther.equals(other.photoOther)) {
            return false;
        }
        if (status == null) {
            if (other.status != null) {
                return false;
            }
        } else if (!status.equals(other.status)) {
            return false;
        }
        if (timeBookingIssued == null) {
            if (other.timeBookingIssued != null) {
                return false;
            }
        } else if (!timeBookingIssued.equals(other.timeBookingIssued)) {
            return false;
        }
        if (timeBookingScheduled == null) {
            if (other.timeBookingScheduled != null) {
                return false;
            }
        } else if (!timeBookingScheduled.equals(other.timeBookingScheduled)) {
            return false;
        }
        if (userId == null) {
            if (other.userId != null) {
                return false;
            }
        } else if (!userId.equals(other.userId)) {
            return false;
        }
        if (userIdOther == null) {
            if (other.userIdOther != null) {
                return false;
            }
        } else if (!userIdOther.equals(other.userIdOther)) {
            return false;
        }
        return true;
    }

    public String getDescription() {
        return description;
    }

    public Long getId() {
        return id;
    }

    public Integer getLink() {
        return link;
    }

    public String getNameOther() {
        return nameOther;
    }

    public String getPhotoOther() {
        return photoOther;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getTimeBookingIssued() {
        return timeBookingIssued;
    }

    public Long getTimeBookingScheduled() {
        return timeBookingScheduled;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserIdOther() {
        return userIdOther;
    }

    /**
     * Combines the same ten fields as equals, so equal bookings hash equally. Empty strings and
     * the 0 codes hash to 0 just as null does. A new instance with a null id and null times
     * therefore hashes the same as one with every field null: 31 to the tenth power, wrapped to
     * int.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (description == null ? 0 : description.hashCode());
        result = prime * result + (id == null ? 0 : id.hashCode());
        result = prime * result + (link == null ? 0 : link.hashCode());
        result = prime * result + (nameOther == null ? 0 : nameOther.hashCode());
        result = prime * result + (photoOther == null ? 0 : photoOther.hashCode());
        result = prime * result + (status == null ? 0 : status.hashCode());
        result = prime * result + (timeBookingIssued == null ? 0 : timeBookingIssued.hashCode());
        result = prime * result + (timeBookingScheduled == null ? 0 : timeBookingScheduled.hashCode());
        result = prime * result + (userId == null ? 0 : userId.hashCode());
        result = prime * result + (userIdOther == null ? 0 : userIdOther.hashCode());
        return result;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setLink(final Integer link) {
        this.link = link;
    }

    public void setNameOther(final String nameOther) {
        this.nameOther = nameOther;
    }

    public void setPhotoOther(final String photoOther) {
        this.photoOther = photoOther;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }

    public void setTimeBookingIssued(final Long timeBookingIssued) {
        this.timeBookingIssued = timeBookingIssued;
    }

    public void setTimeBookingScheduled(final Long timeBookingScheduled) {
        this.timeBookingScheduled = timeBookingScheduled;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setUserIdOther(final String userIdOther) {
        this.userIdOther = userIdOther;
    }

    /**
     * Prints all ten fields in declaration order, with a null value shown as the word null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BookingClient [id=");
        builder.append(id);
        builder.append(", userId=");
        builder.append(userId);
        builder.append(", userIdOther=");
        builder.append(userIdOther);
        builder.append(", photoOther=");
        builder.append(photoOther);
        builder.append(", nameOther=");
        builder.append(nameOther);
        builder.append(", timeBookingIssued=");
        builder.append(timeBookingIssued);
        builder.append(", timeBookingScheduled=");
        builder.append(timeBookingScheduled);
        builder.append(", status=");
        builder.append(status);
        builder.append(", link=");
        builder.append(link);
        builder.append(", description=");
        builder.append(description);
        builder.append("]");
        return builder.toString();
    }

}
