/*
 * JSON and Serializable carrier pairing a user id with a photo blob id. Jackson maps the two
 * fields through the PARAM_ constants. The two getInstance factories fill either just the user id
 * or both, and anything left unset keeps its empty-string default.
 */
package com.fenretec.mobile.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra server fields do not
 * break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalProfileDataClient implements Serializable {

    public static final String PARAM_PHOTO_BLOB_ID = "photo_blob_id";
    public static final String PARAM_USER_ID = "userId";
    private static final long serialVersionUID = 1L;

    public static AdditionalProfileDataClient getInstance(final String userId) {
        final AdditionalProfileDataClient additionalProfileDataClient = new AdditionalProfileDataClient();
        additionalProfileDataClient.setUserId(userId);
        return additionalProfileDataClient;
    }

    public static AdditionalProfileDataClient getInstance(final String userId, final String photoBlobId) {
        final AdditionalProfileDataClient additionalProfileDataClient = new AdditionalProfileDataClient();
        additionalProfileDataClient.setUserId(userId);
        additionalProfileDataClient.setPhotoBlobId(photoBlobId);
        return additionalProfileDataClient;
    }

    /**
     * Both fields start as empty strings, so a key absent from the JSON reads as "" rather than
     * null; an explicit JSON null still sets null.
     */
    @JsonProperty(PARAM_USER_ID)
    private String userId = "";

    @JsonProperty(PARAM_PHOTO_BLOB_ID)
    private String photoBlobId = "";


    public String getPhotoBlobId() {
        return photoBlobId;
    }


    public String getUserId() {
        return userId;
    }

    public void setPhotoBlobId(final String photoBlobId) {
        this.photoBlobId = photoBlobId;
    }



    public void setUserId(final String userId) {
        this.userId = userId;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AdditionalProfileDataClient [userId=");
        builder.append(userId);
        builder.append(", photoBlobId=");
        builder.append(photoBlobId);
        builder.append("]");
        return builder.toString();
    }

}
