/*
 * Wraps the response of the rating request: a status code, a message and the list of ratings,
 * bound to JSON keys by Jackson with unknown keys ignored. getErrorInstance builds a response
 * locally that carries only status and message, so callers can handle failures the same way as
 * server replies.
 */
package com.fenretec.mobile.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * return value for get rating web call
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RatingContainer implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final String PARAM_STATUS    = "status";
    public static final String PARAM_MESSAGE   = "message";
    public static final String PARAM_RATINGS   = "ratings";

    @JsonProperty(PARAM_STATUS)
    private Integer            status;
    @JsonProperty(PARAM_MESSAGE)
    private String             message;
    /**
     * Starts as the shared immutable empty list, so a response without a ratings key yields an
     * empty list instead of null; adding to it throws UnsupportedOperationException.
     */
    @JsonProperty(PARAM_RATINGS)
    private List<Rating>       ratings         = Collections.emptyList();

    /**
     * @param pStatus
     *            the error status
     * @param pMessage
     *            the error message
     * @return rating container with error information
     */
    public static RatingContainer getErrorInstance(Integer pStatus,
            String pMessage)
    {
        // Ratings keep the empty default, so callers can iterate an error result without a null
        // check.
        RatingContainer errorContainer = new RatingContainer();
        errorContainer.setMessage(pMessage);
        errorContainer.setStatus(pStatus);
        return errorContainer;
    }

    public String getMessage()
    {
        return message;
    }

    public List<Rating> getRatings()
    {
        return ratings;
    }

    public Integer getStatus()
    {
        return status;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setRatings(List<Rating> ratings)
    {
        this.ratings = ratings;
    }

    public void setStatus(Integer status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        return "RatingContainer [status=" + status + ", message=" + message
                + ", ratings=" + ratings + "]";
    }
}
