/*
 * Turns server replies into string maps. HTTP entities are read fully into a string by
 * retrieveInputString, then parsed as JSON into lists of HashMap rows for countries, media and
 * feed articles, or into a plain JSONObject. parseMediaSignature, parseMediaUpdate and
 * parseFeedUpdate store their results in shared fields instead of returning them, so callers read
 * getMediaHeader, getMediaList or getFeedList after the call that filled them. Each of those three
 * clears the fields it fills before parsing, so a getter reflects only the latest call and may
 * return null after a failure. The Context is used only to look up drawable resource ids for
 * country icons.
 */
package com.sellenor.africanews.netutils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RemoteParser {

	private static final String TAG = RemoteParser.class.getName();
	
	private Context mContext;
	/**
	 * Filled by parseMediaUpdate; stays null when the "Media" array is empty or parsing fails.
	 */
	private ArrayList<HashMap<String, String>> mMediaList = null;
	private ArrayList<HashMap<String, String>> mFeedList = null;
	/**
	 * Shared by the three entity parsers; each one replaces it, and which keys it holds depends on
	 * which parser ran last.
	 */
	private HashMap<String, String> mMediaHeader = null;

	public RemoteParser(Context ctxt) {

		mContext = ctxt;
		
	}

	public HashMap<String, String> getMediaHeader() {
		return mMediaHeader;
	}

	public ArrayList<HashMap<String, String>> getMediaList() {
		return mMediaList;
	}

	public ArrayList<HashMap<String, String>> getFeedList() {
		return mFeedList;
	}

	/**
	 * Parses remote countries from json string.
	 * 
	 * @return ArrayList<HashMap<String, String>> results array of countries
	 */
	public ArrayList<HashMap<String, String>> parseCountries(String jsonString) {

		if (jsonString == null)
			return null;

		ArrayList<HashMap<String, String>> result = null;

		try {
			
			JSONTokener jTokener = new JSONTokener(jsonString);
			JSONObject mRoot;
			JSONArray countryList;
			mRoot = (JSONObject) jTokener.nextValue();
			countryList = mRoot.getJSONArray("COUNTRIES");

			int len = countryList.length();

			// An empty "COUNTRIES" array yields null rather than an empty list, as does a missing
			// key or field through the JSONException handler.
			if (len == 0)
				return null;

			result = new ArrayList<HashMap<String, String>>();
			JSONObject jsonMedia;
			for (int i = 0; i < len; i++) {
				// Null entries are skipped, so the result can be shorter than the array.
				if (countryList.isNull(i))
					continue;

				HashMap<String, String> aCountry = new HashMap<String, String>();
				jsonMedia = countryList.getJSONObject(i);
				aCountry.put("code", jsonMedia.getString("code"));
				// icon_url holds a drawable resource id as a decimal string, looked up from the
				// lowercased code: code "AB" looks up drawable "ab". getIdentifier returns 0 when
				// no such drawable exists, giving "0".
				aCountry.put(
						"icon_url",
						String.valueOf(mContext.getResources().getIdentifier(
								"com.sellenor.afriquelive:drawable/"
										+ jsonMedia.getString("code").toLowerCase(Locale.ROOT),
								null, null)));
				aCountry.put("country", jsonMedia.getString("country"));

				result.add(aCountry);
			}

			return result;

		} catch (JSONException e) {

			return null;
		}
	}

	public boolean parseMediaSignature(HttpEntity resEntity) {

		boolean ret = false;
		
		if (resEntity == null)
			return false;

		// Reset before reading, so a failed read or parse leaves both getters returning null.
		mMediaHeader = null;
		mMediaList = null;

		String response = null;

		if (resEntity != null) {
			try {				
				response = retrieveInputString(resEntity); 
			} catch (IOException e) {}
		}

		if (response != null) {
			try {
				JSONObject mRoot = new JSONObject(response);

				JSONObject Provider = mRoot.getJSONObject("Provider");

				// ---get the Provider info --- //
				String providerId = Provider.getString("PROVIDER");
				String signature = Provider.getString("SIG");
				String cmd = Provider.getString("CMD");

				mMediaHeader = new HashMap<String, String>();
				mMediaHeader.put("provider", providerId);
				mMediaHeader.put("signature", signature);
				mMediaHeader.put("cmd", cmd);

				ret = true;

			} catch (JSONException e) {
				ret = false;
			}
		}

		return ret;
	}

	public boolean parseMediaUpdate(HttpEntity resEntity) {

		if (resEntity == null)
			return false;

		mMediaHeader = null;
		mMediaList = null;

		String response = null;

		if (resEntity != null) {
			try {				
				response = retrieveInputString(resEntity); 
			} catch (IOException e) {}
		}

		if (response != null) {
			try {
				JSONObject mRoot = new JSONObject(response);

				JSONObject Provider = mRoot.getJSONObject("Provider");
				JSONArray Media = mRoot.getJSONArray("Media");

				// ---get the Provider info --- //
				String providerId = Provider.getString("PROVIDER");
				String info = Provider.getString("INFO");
				String last_update = Provider.getString("LAST_UPDATE");
				String signature = Provider.getString("SIG");
				String cmd = Provider.getString("CMD");

				// The header is stored before the media loop, so a bad media entry makes the
				// method return false while the header and any entries already added stay set.
				mMediaHeader = new HashMap<String, String>();
				mMediaHeader.put("provider", providerId);
				mMediaHeader.put("info", info);
				mMediaHeader.put("last_update", last_update);
				mMediaHeader.put("signature", signature);
				mMediaHeader.put("cmd", cmd);

				int len = Media.length();

				// The list is created only when there are entries, so an empty "Media" array still
				// returns true with getMediaList() null.
				if (len > 0)
					mMediaList = new ArrayList<HashMap<String, String>>();

				JSONObject jsonMedia;
				for (int i = 0; i < len; i++) {
					if (Media.isNull(i))
						continue;

					HashMap<String, String> aMedia = new HashMap<String, String>();
					jsonMedia = Media.getJSONObject(i);
					aMedia.put("name", jsonMedia.getString("name"));
					aMedia.put("url", jsonMedia.getString("url"));
					aMedia.put("logo", jsonMedia.getString("logo"));
					aMedia.put("desc", jsonMedia.getString("desc"));
					aMedia.put("type", jsonMedia.getString("type"));
					aMedia.put("feedhash", jsonMedia.getString("feedhash"));

					mMediaList.add(aMedia);

				}

				return true;

			} catch (JSONException e) {

				return false;
			}

		} else {

			return false;
		}

	}

	public boolean parseFeedUpdate(HttpEntity resEntity) {

		boolean ret = false;
		
		if (resEntity == null)
			return false;

		mMediaHeader = null;
		mFeedList = null;

		String response = null;

		if (resEntity != null) {
			try {				
				response = retrieveInputString(resEntity); 
			} catch (IOException e) {}
		}

		if (response != null) {
			try {
				JSONObject mRoot = new JSONObject(response);

				JSONObject Provider = mRoot.getJSONObject("Provider");

				// ---get the Provider info --- //
				String providerId = Provider.getString("PROVIDER");
				String last_update = Provider.getString("LAST_UPDATE");
				String feed_hash = Provider.getString("FEEDHASH");

				mMediaHeader = new HashMap<String, String>();
				mMediaHeader.put("provider", providerId);
				mMediaHeader.put("last_update", last_update);
				mMediaHeader.put("feed_hash", feed_hash);
				// The whole raw reply is kept under "feedstring" alongside the provider fields.
				mMediaHeader.put("feedstring", response);

				// parseFeed re-parses the same reply. If its "Feed" array is empty or malformed it
				// returns null, so this method returns false even though the header was already
				// set.
				mFeedList = parseFeed(response);

				if (mFeedList != null)
					ret = true;

			} catch (JSONException e) {
				ret = false;
			}
		}

		return ret;
	}

	public ArrayList<HashMap<String, String>> parseFeed(String jsonString) {

		if (jsonString == null)
			return null;

		ArrayList<HashMap<String, String>> result = null;

		try {

			JSONTokener jTokener = new JSONTokener(jsonString);
			JSONObject mRoot = (JSONObject) jTokener.nextValue();

			JSONArray Feed = mRoot.getJSONArray("Feed");

			int len = Feed.length();

			// An empty array gives null, not an empty list, which parseFeedUpdate treats as
			// failure.
			if (len == 0)
				return null;

			result = new ArrayList<HashMap<String, String>>();
			JSONObject jsonMedia;
			for (int i = 0; i < len; i++) {
				if (Feed.isNull(i))
					continue;

				HashMap<String, String> aFeed = new HashMap<String, String>();
				jsonMedia = Feed.getJSONObject(i);
				aFeed.put("title", jsonMedia.getString("title"));
				aFeed.put("article", jsonMedia.getString("article"));
				aFeed.put("date", jsonMedia.getString("date"));

				result.add(aFeed);
			}

			return result;

		} catch (JSONException e) {

			return null;
		}
	}

	public String parseMessageResponse(HttpEntity resEntity) {

		String response = null;

		try {
			
			response = retrieveInputString(resEntity); 
			
		} catch (IOException e) {}

		if (response != null) {
			new JSONTokener(response);
		} 

		return response;

	}

	public JSONObject parseResponse(HttpEntity resEntity) {

		if (resEntity == null)
			return null;

		String response = null;
		JSONObject mResp = null;

		try {
			
			response = retrieveInputString(resEntity);
			
		} catch (IOException e) {}

		if (response != null) {

			// Newlines are stripped and the rest trimmed before parsing; a read error or invalid
			// JSON gives null.
			response = response.replace("\n", "");

			try {

				mResp = new JSONObject(response.trim());

			} catch (JSONException e) {

				return null;
			}

		} else {

			return null;
		}

		return mResp;
	}
	
	/**
	 * Applies the same newline stripping, trimming and null-on-failure rules as the HttpEntity
	 * overload, for an already-read string.
	 */
	public JSONObject parseResponse(String response) {

		if (response == null)
			return null;

		JSONObject mResp = null;

		if (response != null) {

			response = response.replace("\n", "");

			try {

				mResp = new JSONObject(response.trim());

			} catch (JSONException e) {

				return null;
			}

		} else {

			return null;
		}

		return mResp;
	}
	
	protected String retrieveInputString(HttpEntity resEntity) throws IOException {
		// Reads the entity stream in 512-byte chunks into memory until end of stream, then decodes
		// the bytes with the platform default charset.
		byte[] sBuffer = new byte[512];
		String result = null;
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		InputStream inputStream = null;
		try {
			inputStream = resEntity.getContent();
			while (true) {
				int readBytes = inputStream.read(sBuffer);
				if (readBytes == -1) {
					break;
				}
				content.write(sBuffer, 0, readBytes);
			}
			result = new String(content.toByteArray());
		} catch (IOException e) {
			// A read error is rethrown as a new IOException with a fixed message; the callers in
			// this class swallow it and treat the response as null.
			throw new IOException("Problem communicating with the server");
		} finally {
			// The stream is closed whether or not reading succeeded; an error while closing is
			// ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {}
			}
		}
		return result;
	}
	

}
