/*
 * Lets the image loader fetch pictures stored as Parse files on a user record: the image "URI" is
 * a JSON object naming a user objectId and the field holding the file, and that file's bytes come
 * back as a stream.
 */
package com.fenretec.mobile.util;

import android.content.Context;
import android.util.Log;

import com.dalnolor.android.utils.common.Utils;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseObjectIdImageDownloader extends BaseImageDownloader
{
    final static private String TAG = ParseObjectIdImageDownloader.class.getSimpleName();

    // Keys of the JSON image "URI" that refers to a file stored on a ParseUser
    public final static String KEY_PARSEUSER_OBJECT_ID = "parseUserObjectId";
    public final static String KEY_PARSEUSER_KEY = "parseUserKey";

    public ParseObjectIdImageDownloader(Context context) 
    {
        super(context);
    }

    /**
     * Reached for URIs the base downloader does not match to another scheme; it parses the JSON,
     * queries that one user with only the named field selected, and blocks on find() and getData()
     * on the loader thread.
     */
    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException
    {
        Log.d(TAG, "getStreamFromOtherSource: json=" + imageUri);
        try
        {
            // For example {"parseUserObjectId":"abc123","parseUserKey":"profilePic"} reads the
            // profilePic file of user abc123; a missing key throws JSONException.
            JSONObject jsonObject = new JSONObject(imageUri);
            String parseUserObjectId = jsonObject.getString(KEY_PARSEUSER_OBJECT_ID);
            String parseUserKey = jsonObject.getString(KEY_PARSEUSER_KEY);

            Log.d(TAG, "getStreamFromOtherSource: parseUserObjectId=" + parseUserObjectId + ", parseUserKey=" + parseUserKey);
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("objectId", parseUserObjectId);
            query.selectKeys(Arrays.asList(parseUserKey));
            List<ParseUser> list = query.find();
            if (Utils.isNotEmpty(list))
            {
                ParseUser parseUser = list.get(0);
                ParseFile file = (ParseFile)parseUser.get(parseUserKey);
                byte[] data = file.getData();
                return new ByteArrayInputStream(data);
            }
        }
        catch (ParseException e)
        {
            // Parse and JSON failures, and a query that finds no user, all end as IOException, the
            // only checked exception the method declares.
            throw new IOException();
        }
        catch (JSONException e)
        {
            throw new IOException();
        }
        throw new IOException();
    }
};
