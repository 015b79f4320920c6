package com.fenretec.mobile.util;

import org.json.JSONObject;

public final class JsonWrapper {

	/**
	 * The value as text, or null when there is no object or no such key.
	 */
	public static String getJSONString(JSONObject json, String key) {
		return json == null || json.isNull(key) ? null : json.optString(key);
	}
}
