/*
 * Carries one rating received by a user, as read from the rest service JSON: score, comment,
 * timestamp, the rater's user id and the rater's name, age and photo. Jackson binds each field to
 * its PARAM_ key and drops unknown keys, so extra server fields do not break parsing. Profile
 * holds a list of these and averages their scores.
 */
package com.fenretec.mobile.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A user rating; ratings are ordered newest first by timestamp.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rating implements Serializable,Comparable<Rating>
{
    private static final long   serialVersionUID           = 1L;

    // rest service parameters
    public static final String  PARAM_ID                   = "id";
    public static final String  PARAM_NAME                 = "name";
    public static final String  PARAM_AGE                  = "age";
    public static final String  PARAM_PHOTO                = "photo";
    public static final String  PARAM_COMMENT              = "comment";
    public static final String  PARAM_RATING               = "rating";
    public static final String  PARAM_TIMESTAMP            = "timestamp";
    public static final String  PARAM_RATINNG_FROM_USER_ID = "ratingFromUserId";

    @JsonProperty(PARAM_ID)
    private Long                id;
    @JsonProperty(PARAM_NAME)
    private String              name                       = "";
    @JsonProperty(PARAM_AGE)
    private String              age                        = "";
    @JsonProperty(PARAM_PHOTO)
    private String              photo                      = "";
    @JsonProperty(PARAM_COMMENT)
    private String              comment;
    /**
     * Boxed, so a rating missing from the JSON stays null instead of becoming 0.
     */
    @JsonProperty(PARAM_RATING)
    private Integer             rating;
    /**
     * The sort key used by compareTo; a larger value counts as newer.
     */
    @JsonProperty(PARAM_TIMESTAMP)
    private Long                timestamp;
    @JsonProperty(PARAM_RATINNG_FROM_USER_ID)
    private String              ratingFromUserId;

    /**
     * Jackson creates instances through this constructor and then fills the annotated fields.
     */
    public Rating()
    {
    }

    @Override
    public int compareTo(Rating another)
    {
        // The default of 1 covers two cases: a null argument, which puts this rating after it, and
        // a timestamp smaller than the other one.
        int compareValue = 1;
        if (another != null)
        {
            // Both timestamps null, or equal values, count as equal and return 0.
            if (timestamp == null ? another.getTimestamp() == null
                    : timestamp.equals(another.getTimestamp()))
            {
                compareValue = 0;
            }
            else if (timestamp >= another.getTimestamp())
            {
                // A larger timestamp sorts first: 2000 against 1000 gives -1, while 1000 against
                // 2000 keeps the default 1, giving descending order.
                compareValue = -1;
            }
        }
        
        return compareValue;
    }

    public String getAge()
    {
        return age;
    }

    public String getComment()
    {
        return comment;
    }

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getPhoto()
    {
        return photo;
    }

    public Integer getRating()
    {
        return rating;
    }

    public String getRatingFromUserId()
    {
        return ratingFromUserId;
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public void setAge(String age)
    {
        this.age = age;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPhoto(String photo)
    {
        this.photo = photo;
    }

    public void setRating(Integer rating)
    {
        this.rating = rating;
    }

    public void setRatingFromUserId(String ratingFromUserId)
    {
        this.ratingFromUserId = ratingFromUserId;
    }

    public void setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
    }

    @Override
    public String toString()
    {
        // Lists every field for logging; null fields print as the text null.
        return "Rating [id=" + id + ", ratingFromUserId=" + ratingFromUserId
                + ", rating=" + rating + ", comment=" + comment + ", name="
                + name + ", age=" + age + ", photo=" + photo + ", timestamp="
                + timestamp + "]";
    }
}
