/*
 * Parse object subclass for the UserRatings class, naming the sender, receiver, score, comment and
 * timestamp columns of one stored rating.
 */
package com.fenretec.mobile.data;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Rating class (provided by Parse.com) to persist user's rating
 *
 */
@ParseClassName(TBParseUserRating.PARSE_CLASS_NAME)
public class TBParseUserRating extends ParseObject
{
    public static final String PARSE_CLASS_NAME = "UserRatings";

    public static final String FIELD_SENDER    = "sender";
    public static final String FIELD_RECEIVER  = "receiver";
    public static final String FIELD_RATING    = "rating";
    public static final String FIELD_COMMENT   = "comment";
    public static final String FIELD_TIMESTAMP = "timestamp";

    /**
     * Builds an unsaved object through the String constructor; Parse assigns its objectId on the
     * first save.
     */
    public static TBParseUserRating getNewInstance() {
        return new TBParseUserRating(PARSE_CLASS_NAME);
    }
    
    /**
     * Parse instantiates query results through this public no-argument constructor.
     */
    public TBParseUserRating() {}
    
    /**
     * @param theClassName
     *            the Parse class name
     */
    public TBParseUserRating(String theClassName)
    {
        super(theClassName);
    }

}
