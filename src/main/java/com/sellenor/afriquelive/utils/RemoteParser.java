/*
 * Turns a raw text response into a JSONObject. It returns null when the input is null or does not
 * parse.
 */
package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteParser {
	
	private static final String TAG = RemoteParser.class.getName();
	private Context mContext;

	public RemoteParser(Context context) {
		this.mContext = context;
	}

	public JSONObject parseStringResponse(String response) {

		JSONObject jsonObject = null;
		if (response != null) {
			
			// Only literal newline characters are removed. Escaped \n sequences inside JSON
			// strings are left intact because they are two separate characters.
			String responseFiltered = response.replace("\n", "");

			try {
				jsonObject = new JSONObject(responseFiltered.trim());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "No response field ");
			}
		}

		return jsonObject;
	}

}
