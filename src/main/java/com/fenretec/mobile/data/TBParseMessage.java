/*
 * Parse object subclass for the Message class, naming the sender, receiver, text, recipient list
 * and type columns.
 */
package com.fenretec.mobile.data;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName(TBParseMessage.PARSE_CLASS_NAME)
public class TBParseMessage extends ParseObject
{
    public static final String PARSE_CLASS_NAME   = "Message";

    public static final String FIELD_SENDER       = "sender";
    public static final String FIELD_RECEIVER     = "receiver";
    public static final String FIELD_MESSAGE_TEXT = "messageText";
    public static final String RECIPIENT_LIST     = "recipientList";
    /**
     * Reuses the push payload key pushType, so a stored message and its push notification name the
     * type identically.
     */
    public static final String FIELD_TYPE         = TBParseInstallation.PUSH_KEY_TYPE;  
    
    /**
     * Builds an unsaved Message object.
     */
    public static TBParseMessage getNewInstance()
    {
        return new TBParseMessage(PARSE_CLASS_NAME);
    }

    public TBParseMessage()
    {
    }

    /**
     * @param theClassName
     *            the Parse class name
     */
    public TBParseMessage(String theClassName)
    {
        super(theClassName);
    }
}
