/*
 * Holds key names and values for the Parse installation record and for push notification payloads;
 * it only defines constants and extends no Parse type.
 */
package com.fenretec.mobile.data;

/**
 * TBParseInstallation data class (provided by Parse.com) to store User data with
 * user's installation (mobile device)
 * 
 */
public class TBParseInstallation
{
    public static final String PARSE_CLASS_NAME = "Installation";

    public static final String KEY_USER = "user";
    public static final String KEY_DEVICE_TYPE = "deviceType";
    public static final String KEY_DEVICE_TYPE_IOS = "ios";

    
    public static final String PUSH_KEY_TYPE = "pushType";
    /**
     * Payloads carry the sender's object id under userId for iOS and under sender_objectId for
     * Android, so both keys name the same value.
     */
    public static final String PUSH_KEY_SENDER_USER_OBJECT_ID_IOS = "userId";
    public static final String PUSH_KEY_SENDER_USER_OBJECT_ID_ANDROID = "sender_objectId";
    public static final String PUSH_KEY_CONTENT = "content";
    public static final String PUSH_KEY_RECEIVER_USER_OBJECT_ID = "receiver_userId";
    public static final String PUSH_KEY_BADGE = "badge";
    public static final String PUSH_KEY_BADGE_INCREMENT = "Increment";
    public static final String PUSH_KEY_ALERT = "alert";
    public static final String PUSH_KEY_SOUND = "sound";
    public static final String PUSH_KEY_NAME = "name";
    public static final String PUSH_KEY_ACTION = "action";
    public static final String PUSH_KEY_ACTION_MESSAGE = "com.fenretec.mobile.action.MESSAGE";
    public static final String PUSH_KEY_TIMESTAMP = "timestamp";
    /**
     * Used with KEY_DEVICE_TYPE_IOS as a value of the deviceType key.
     */
    public static final String KEY_DEVICE_TYPE_ANDROID = "android";
    
    /**
     * Values for the pushType key; TBParseMessage also stores its type under the same key.
     */
    public static final int PUSH_TYPE_MESSAGE = 1;
    public static final int PUSH_TYPE_BROADCAST = 2;
}
