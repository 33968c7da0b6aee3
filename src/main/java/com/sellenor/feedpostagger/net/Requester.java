package com.sellenor.feedpostagger.net;

import android.content.Context;

import com.sellenor.feedpostagger.models.Tagger;
import com.sellenor.feedpostagger.utils.Utils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This class is used for HTTP POST requests to the server
 * 
 */
public class Requester {
	static OkHttpClient okHttpClient;
	//
	private static final String TAG = Requester.class.getName();
	private static final Gson gson = new Gson();

	/**
	 * Posts the params as a multipart form and parses the body as a Tagger. Returns null when
	 * offline, when both attempts throw IOException, or when the status is not successful.
	 */
	public static Tagger genericRequestJson(Context context, String url,
			HashMap<String, String> params) {
		// putting the params
		HashMap<String, String> htmlMap = getHtmlRequestMap(context, params);
		//
		try {
			// getHtmlRequestMap has already set VERSION, and any exception here is ignored so the
			// request still goes out.
			htmlMap.put("VERSION", Utils.getReleaseVersion(context));
		} catch (Exception e) {
		}
		//
		url = url.replace("http://", "https://");
		// creating the reponse variable
		Response response = null;
		String result = null;
		if (!Utils.isConnected(context))
			return null;
		MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder();
		multiPartBuilder.setType(MultipartBody.FORM);
		// adding the different params @ the multiparts
		for (String currentParamName : htmlMap.keySet()) {
			multiPartBuilder.addFormDataPart(currentParamName,
					htmlMap.get(currentParamName));
		}
		MultipartBody formBody = multiPartBuilder.build();
		Request request = new Request.Builder().url(url).post(formBody).tag(url)
				.build();
		// making the request
		try {
			// execute() blocks the calling thread, so on Android this must not run on the main
			// thread.
			response = getUnsafeOkHttpClient().newCall(request).execute();
			result = response.body().string();
		} catch (IOException e) {
			// trying again
			try {
				// Exactly one retry with the same request; a second IOException gives null.
				response = getUnsafeOkHttpClient().newCall(request).execute();
				result = response.body().string();
			} catch (IOException e1) {
				return null;
			}
		}

		//
		if (response != null && response.isSuccessful()) {
			if (result == null) {
				return null;
			}
			return gson.fromJson(result,
					Tagger.class);
		} else {
			return null;
		}
	}

	/**
	 * Builds the map of parameters sent with the request: parameters with
	 * null or empty values are dropped, keys are upper-cased and the app
	 * version is added.
	 * 
	 * @param context
	 * @param param
	 *            the raw request parameters
	 * @return
	 */

	public static HashMap<String, String> getHtmlRequestMap(Context context,
			HashMap<String, String> param) {
		// removing all possible useless params
		HashMap<String, String> cleanedParams = new HashMap<String, String>();
		// Keys are upper-cased, so "name" and "NAME" land on the same key and only one value
		// survives, depending on iteration order.
		for (Map.Entry<String, String> entry : param.entrySet()) {
			if (entry != null && entry.getValue() != null
					&& entry.getValue().compareTo("") != 0) {
				cleanedParams.put(entry.getKey().toUpperCase(),
						entry.getValue());
			}
		}
		cleanedParams.put("VERSION", Utils.getReleaseVersion(context));
		return cleanedParams;
	}

	/**
	 * Builds one shared client on the first call, with 60 second connect and read timeouts, and
	 * reuses it afterwards.
	 */
	public static OkHttpClient getUnsafeOkHttpClient() {
		if (okHttpClient != null) {
			return okHttpClient;
		}

		try {
			okHttpClient = new OkHttpClient.Builder()
					.connectTimeout(60, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS).build();
			return okHttpClient;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
