/*
 * Response wrapper that adds a list of AdditionalProfileDataClient entries, under the JSON key
 * data_list, to the status and message of BaseContainer. getOKInstance presets status 200 through
 * setOKValues and leaves the list empty for the caller to fill.
 */
package com.fenretec.mobile.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalProfileDataContainer extends BaseContainer {

    public static final long serialVersionUID = 1L;

    public static AdditionalProfileDataContainer getOKInstance() {
        AdditionalProfileDataContainer profileContainer = new AdditionalProfileDataContainer();
        profileContainer.setOKValues();
        return profileContainer;
    }

    public static final String PARAM_CONTAINER = "container";

    public static final String PARAM_ADDITTIONAL_PROFILE_DATA = "data_list";

    /**
     * Starts as an empty list, so the getter gives an empty list rather than null until a setter
     * or the JSON replaces it; toString relies on it being non-null.
     */
    @JsonProperty(PARAM_ADDITTIONAL_PROFILE_DATA)
    private List<AdditionalProfileDataClient> additionalProfiles = new ArrayList<AdditionalProfileDataClient>();


    public List<AdditionalProfileDataClient> getAdditionalProfiles() {
        return additionalProfiles;
    }


    public void setAdditionalProfiles(final List<AdditionalProfileDataClient> additionalProfiles) {
        this.additionalProfiles = additionalProfiles;
    }


    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("AdditionalProfileDataContainer [additionalProfiles=");
        builder.append(additionalProfiles.toString());
        builder.append("]");
        return builder.toString();
    }

}
