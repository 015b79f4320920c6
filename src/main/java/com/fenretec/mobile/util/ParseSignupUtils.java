/*
 * Flattens a Facebook profile JSON object into a string map keyed email, name, gender, birthday,
 * avatar and id, adding a key only when its value is neither null nor empty.
 */
package com.fenretec.mobile.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseSignupUtils 
{

	@SuppressWarnings("unused")
	private static final String TAG = "ParseLoginUtils";

	/**
	 * Builds a fresh HashMap on each call; null or empty values leave their keys out, so callers
	 * must null-check get rather than assume all six keys are present.
	 */
	public static Map<String, String> parseFacebookProfile(JSONObject jsonObject) 
	{
		
		HashMap<String,String> facebookModel = new HashMap<String,String>();
		String fbEmail  = JsonWrapper.getJSONString(jsonObject, "email");
		String fbId = JsonWrapper.getJSONString(jsonObject, "id");
		String fbName = JsonWrapper.getJSONString(jsonObject, "name");
		String fbGender = JsonWrapper.getJSONString(jsonObject, "gender");
		String fbBirthday = JsonWrapper.getJSONString(jsonObject, "birthday");
		String fbAvatarUrl = getFacebookAvatarUrl(jsonObject);

		if (!TextUtils.isEmpty(fbEmail)) {
			facebookModel.put("email",fbEmail);
		}

		if (!TextUtils.isEmpty(fbName)) {
			facebookModel.put("name",fbName);
		}
		
		if (!TextUtils.isEmpty(fbGender)) {
			facebookModel.put("gender",fbGender);
		}

	    if (!TextUtils.isEmpty(fbBirthday)) {
	    	facebookModel.put("birthday",fbBirthday);
	    }

	    if (!TextUtils.isEmpty(fbAvatarUrl)) {
	    	facebookModel.put("avatar",fbAvatarUrl);
	    }
	    
	    if (!TextUtils.isEmpty(fbId)) {
	    	facebookModel.put("id",fbId);
	    }
	    
	    return facebookModel;
	}
	
	/**
	 * Returns picture.data.url only when picture, data and is_silhouette all exist and
	 * is_silhouette is false; for example {"picture":{"data":{"is_silhouette":true,"url":"x"}}}
	 * yields null, so default silhouettes are not stored as avatars.
	 */
	private static String getFacebookAvatarUrl(JSONObject jsonObject)
	{
		String url = null;
		// The result is also null when is_silhouette is absent, or when a field has the wrong JSON
		// type, which throws JSONException and is caught below.
		try {
			if (jsonObject != null && jsonObject.has("picture")) {
				JSONObject pictureObject = jsonObject.getJSONObject("picture");
				if (pictureObject != null && pictureObject.has("data")) {
					JSONObject dataObject = pictureObject.getJSONObject("data");
					if (dataObject!=null && dataObject.has("is_silhouette")) {
						boolean isSilhouette = dataObject.getBoolean("is_silhouette");
						if (!isSilhouette) {
							if (dataObject.has("url")) {
								url = dataObject.getString("url");
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// no pictures found
			e.printStackTrace();
		}
		
		return url;
	}
}
