/*
 * Parse object subclass for the Conversation class, with column names for a two-user conversation,
 * its last message and a broadcaster.
 */
package com.fenretec.mobile.data;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName(TBParseConversation.PARSE_CLASS_NAME)
public class TBParseConversation extends ParseObject
{
    public static final String PARSE_CLASS_NAME       = "Conversation";

    public static final String FIELD_OBJECT_ID        = "objectId";
    /**
     * The sender and receiver are stored under the keys user1 and user2, not under names matching
     * these constants.
     */
    public static final String FIELD_SENDER           = "user1";
    public static final String FIELD_RECEIVER         = "user2";
    public static final String FIELD_LAST_MESSAGE     = "lastMessage";
    public static final String FIELD_BROADCASTER      = "broadcaster";
    
    public static TBParseConversation getNewInstance()
    {
        return new TBParseConversation(PARSE_CLASS_NAME);
    }

    /**
     * Parse instantiates query results through this constructor.
     */
    public TBParseConversation()
    {
    }

    /**
     * @param theClassName
     *            the Parse class name
     */
    public TBParseConversation(String theClassName)
    {
        super(theClassName);
    }
}
