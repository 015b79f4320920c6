/*
 * Gathers the column names used on Parse user records for players and clubs, with the two user
 * type values and the lock keys. Its one method turns a bitmap into a small JPEG thumbnail,
 * uploads it as a Parse file and attaches it to a ParseUser under the thumbnail key.
 */
package com.fenretec.mobile.data;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;

/**
 * TBParseUser data class (provided by Parse.com)
 * 
 */
public class TBParseUser
{
    // Parse.com Field Names
    public static final String KEY_NAME               = "name";
    public static final String KEY_LOCATION           = "location";
    public static final String KEY_PROFILE_PIC        = "profilePic";
    public static final String KEY_THUMBNAIL          = "profileThumbnail";
    public static final String KEY_PREF               = "preferred";
    public static final String KEY_INTEREST           = "interest";
    public static final String KEY_MOTTO              = "motto";
    public static final String KEY_AGE                = "age";
    public static final String KEY_EXPIRY             = "expiry";
    public static final String KEY_CHARGE             = "charge";
    public static final String KEY_EMAIL              = "email";
    public static final String KEY_OLD_USER_ID        = "oldUserId";
    public static final String KEY_GENDER             = "gender";
    public static final String KEY_TENNIS_CLUB        = "officialClub";
    public static final String KEY_LOGGED_IN          = "loggedIn";
    public static final String KEY_GEOPOINT           = "geoPoint";
    public static final String KEY_BROADCASTS_SENT    = "broadcastsSent";
    public static final String KEY_MESSAGES_SENT      = "messagesSent";
    public static final String KEY_LAST_BROADCAST     = "lastBroadcast";
    public static final String KEY_DEVICE_TYPE        = "deviceType";

    public static final String KEY_NUMBER_FOLLOWERS   = "numberFollowers";
    public static final String KEY_USER_TYPE          = "userType";
    public static final String KEY_CLUB_POSTAL_ADDRESS= "postalAddress";
    
    public static final String KEY_CLUB_PASSWORD        = "clubPassword";
    public static final String KEY_CLUB_PRICE_PerHour   = "clubPricePerHour";
    public static final String KEY_CLUB_CURRENCY        = "clubCurrency";
    public static final String KEY_CLUB_PRICE_MEMBERSHIP = "clubPriceMembership";
    public static final String KEY_CLUB_LOGO            = "clubLogo";
    /**
     * Both this and KEY_CLUB_PRICE_MEMBERSHIP resolve to clubPriceMembership, so either constant
     * reads and writes the same column.
     */
    public static final String KEY_CLUB_MEMBERSHIP_COST = "clubPriceMembership";
    public static final String KEY_CLUB_COURTS          = "clubCourts";
    public static final String KEY_CLUB_WEBSITE         = "clubWebsite";
    public static final String KEY_CLUB_HAS_COACHES     = "clubHasCoaches";

    public static final String KEY_OWN_PROFILE_VIEWED = "ownProfileViewed";  
    public static final String KEY_PROFILE_EDITED     = "profileEdited";

    public static final String KEY_PAYPAL             = "paypalAddress";

    public static final String KEY_OBJECT_ID          = "objectId";

    /**
     * Stored as ints under the userType key.
     */
    public static final int KEY_USER_TYPE_TENNIS_BUDDY = 0;
    public static final int KEY_USER_TYPE_TENNIS_CLUB = 1;
    
    public static final String LOCK_TYPE              = "lockType";
    public static final String KEY_LOCKED_DOWN        = "lockedDown";

    /**
     * Saves a 112x112 JPEG thumbnail of the bitmap as a Parse file and puts it on the user; the user itself is
     * not saved here.
     */
    public static void addThumbnailToUserAndSave(ParseUser pUser, Bitmap pBitmap) {

        // Thumbnail
        Bitmap resizedImage = ThumbnailUtils.extractThumbnail(pBitmap, 112,
                112);
        // extractThumbnail center-crops and scales the source to 112x112 before it is JPEG-encoded
        // into this in-memory buffer.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting; the compression is still lossy.
        resizedImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] resizedImageByte = baos.toByteArray();

        // The file name comes from TBParseUserImages for this user; the encoded bytes are the
        // file's content.
        ParseFile parseFile = new ParseFile(
                TBParseUserImages.getProfileThumbnailImageName(pUser),
                resizedImageByte);
        try
        {
            // The blocking save uploads the bytes on the calling thread, so callers should run
            // this off the Android main thread.
            parseFile.save();
        } catch (ParseException e)
        {
            // A failed upload is only printed; no exception reaches the caller, and the method
            // goes on to attach the file.
            e.printStackTrace();
        }

        // Only the user's in-memory data changes here; the thumbnail reference is stored once the
        // caller saves pUser.
        pUser.put(TBParseUser.KEY_THUMBNAIL, parseFile);
    }
}
