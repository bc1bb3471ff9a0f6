/*
 * Stand-in for the Facebook SDK's Util: the upload progress handler and the Graph reply parser.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/** Receives upload progress: what from the request, arg1 the total bytes, arg2 the bytes sent. */
	public static UploadContext handler;

	/** Parses a Graph reply; a Graph error object raises FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.getString("message"), error.getString("type"));
		}
		return json;
	}
}
