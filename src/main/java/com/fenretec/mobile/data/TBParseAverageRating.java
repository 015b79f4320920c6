/*
 * Parse object subclass stored in the AverageRating class, with key names for the rated user and
 * the average value.
 */
package com.fenretec.mobile.data;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName(TBParseAverageRating.PARSE_CLASS_NAME)
public class TBParseAverageRating extends ParseObject
{
    public static final String PARSE_CLASS_NAME = "AverageRating";

    public static final String KEY_USER           = "user";
    public static final String KEY_AVERAGE_RATING = "averageRating";

    /**
     * Passes the class name explicitly to the String constructor; the result is unsaved.
     */
    public static TBParseAverageRating getNewInstance()
    {
        return new TBParseAverageRating(PARSE_CLASS_NAME);
    }

    /**
     * Parse subclassing needs this public no-argument constructor.
     */
    public TBParseAverageRating()
    {
    }

    /**
     * @param theClassName
     *            the Parse class name
     */
    public TBParseAverageRating(String theClassName)
    {
        super(theClassName);
    }
}
