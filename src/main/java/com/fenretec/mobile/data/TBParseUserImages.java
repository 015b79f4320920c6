package com.fenretec.mobile.data;

import com.parse.ParseUser;

/**
 * File names of a user's pictures on Parse. A user that is not saved yet has no id.
 */
public class TBParseUserImages {

    public static String getProfileImageName(ParseUser user) {
        return "profile_" + getNamePart(user) + ".jpg";
    }

    public static String getProfileThumbnailImageName(ParseUser user) {
        return "thumb_" + getNamePart(user) + ".jpg";
    }

    private static String getNamePart(ParseUser user) {
        return user.getObjectId() == null ? "new" : user.getObjectId();
    }
}
