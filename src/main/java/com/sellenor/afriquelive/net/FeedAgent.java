/*
 * Client for the feed backend, where each public method builds an endpoint URL on one of two
 * hosts, sends the caller's parameters as a multipart form POST, and turns the reply into a Gson
 * model, a map, a JSONObject or raw text. Every request goes through one static OkHttp client that
 * is created lazily, so all instances share its dispatcher. Parameters always pass through
 * getHtmlRequestMap first, which uppercases keys, drops empty values and adds VERSION. Most
 * helpers delegate to genericRequestJson, while the upload, media and map-returning methods repeat
 * the transport inline. The methods return null when offline, on IO failure, on a non-2xx status
 * or on a parse error, and getCountries also caches the country list in Settings, keyed by a
 * server signature.
 */
package com.sellenor.afriquelive.net;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.BaseFeed;
import com.sellenor.afriquelive.models.CommentCounterResp;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.UsersRequest;
import com.sellenor.afriquelive.utils.RemoteParser;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is responsible for operations on the RSS server. In general this is a client
 */

public class FeedAgent {

    /**
     * Host for base feeds, countries, articles, reading and topic notifications, comment counts
     * and country media.
     */
    private static final String newServerUrl =  "https://new.feeds.example";
    /**
     * Host used only by getProviderMediaV2.
     */
    private static final String oldServerUrl =  "https://feeds.example";

    boolean showDebug = false;
	
	/**
	 * COUNTRIES array from the most recent getCountries reply that carried a SIG field.
	 */
	private JSONArray mCountries;

	RemoteParser mParser;
	private Settings mSettings;
	
	/**
	 * Host for provider media, comment tokens, comment pull and push, avatar upload, abuse reports
	 * and station submission.
	 */
	private String mServerUrl = "https://feeds.example";
    private String mServerUrlAlt = "https://feeds.example";

    private static final String TAG = FeedAgent.class.getName();

    private Context mContext;
	/**
	 * SIG value from the last getCountries reply, which getCountryMedia resets to null.
	 */
	private String mSignature;

	private static final Gson gson = new Gson();

	/**
	 * Static field, so every FeedAgent instance shares one connection pool and dispatcher, and
	 * cancelPending sees calls started by any instance.
	 */
	static OkHttpClient okHttpClient;

    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");

    public FeedAgent(Context context) {

		mParser = new RemoteParser(mContext);
		mContext = context;
		mSettings = Settings.getInstance(mContext);
	}

    public BaseFeed getBaseFeeds(HashMap<String, String> post_data) {

        if (!Utils.isConnected(mContext)) return null;

        // The reply uses FEEDS and LOCAL as key names, so they are rewritten as RSS and
        // CountryFeed before Gson maps the text onto BaseFeed.
        String server_url = newServerUrl + "/basefeeds/getcountryfeeds";

        String resp = genericRequestJson(server_url, post_data);

        BaseFeed baseFeed = null;

        if (resp != null && !resp.equals("")) {
            // This is a plain text substitution over the whole body, so the words are also renamed
            // when they appear inside values such as a feed title.
            resp = resp.replace("FEEDS", "RSS");
            resp = resp.replace("LOCAL", "CountryFeed");

            try {
                baseFeed = gson.fromJson(resp, BaseFeed.class);
            } catch (Exception e) {
                // A malformed body gives null here, whereas getAllBaseFeeds logs the error and
                // passes null on to mapdBasefeed.
                return null;
            }
        } else return null;

        return mapdBasefeed(baseFeed);
    }

    public BaseFeed getAllBaseFeeds(HashMap<String, String> post_data) {

        if (!Utils.isConnected(mContext)) return null;

        // Same flow as getBaseFeeds against the _af endpoint, except that a Gson failure leaves
        // baseFeed null, and mapdBasefeed returns that null unchanged.
        String server_url = newServerUrl + "/basefeeds/getcountryfeeds_af";

        String resp = genericRequestJson(server_url, post_data);

        BaseFeed baseFeed = null;

        if (resp != null && !resp.equals("")) {
            resp = resp.replace("FEEDS", "RSS");
            resp = resp.replace("LOCAL", "CountryFeed");

            try {
                baseFeed = gson.fromJson(resp, BaseFeed.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else return null;

        return mapdBasefeed(baseFeed);
    }

    private BaseFeed mapdBasefeed(BaseFeed baseFeed) {

        // Returns the input as it is when the feed, its RSS node or the CountryFeed array is
        // missing, so a null argument yields null; an empty array skips the loop.
        if (baseFeed==null||baseFeed.getRSS()==null||baseFeed.getRSS().getCountryFeed()==null)
            return baseFeed;

        // Copies each server-named field onto the field the app reads (country to code, feedUrl to
        // url, feedhash to hash, desc to description) and stamps created with the current time.
        for (int i=0;i<baseFeed.getRSS().getCountryFeed().length;i++) {
            baseFeed.getRSS().getCountryFeed()[i].setFeed_id(baseFeed.getRSS()
                    .getCountryFeed()[i].getFeed_id());
            baseFeed.getRSS().getCountryFeed()[i].setCode(baseFeed.getRSS()
                    .getCountryFeed()[i].getCountry());
            baseFeed.getRSS().getCountryFeed()[i].setUrl(baseFeed.getRSS()
                    .getCountryFeed()[i].getFeedUrl());
            baseFeed.getRSS().getCountryFeed()[i].setHash(baseFeed.getRSS()
                    .getCountryFeed()[i].getFeedhash());
            baseFeed.getRSS().getCountryFeed()[i].setDescription(baseFeed.getRSS()
                    .getCountryFeed()[i].getDesc());
            baseFeed.getRSS().getCountryFeed()[i].setCreated(new Date());

        }

        return baseFeed;

    }

	/**
	 * @param post_data
	 * @return {@link JSONArray}
	 */

	public JSONArray getCountries(HashMap<String, String> post_data) {

		// The list is returned only when the server SIG differs from the stored signature,
		// ignoring case, after both have been saved; when the signature matches, the result is
		// null and callers read the list from Settings.
		String server_url = newServerUrl + "/globalmedias/getcountries";

		String resp = genericRequestJson(server_url, post_data);

		JSONObject j = mParser.parseStringResponse(resp);

		if (j != null) {
			try {
				mSignature = j.getString("SIG");
				mCountries = j.getJSONArray("COUNTRIES");

				String countriesSig = mSettings.getCountriesSignature();

				// For example, a stored "abc" and a server "ABC" count as equal, so the method
				// returns null and stores the JSON only if no country list is cached yet.
				if (!mSignature
						.equalsIgnoreCase(countriesSig)) {
					mSettings.saveCountriesSignature(mSignature);

					// And let's store for others to use
					mSettings.saveCountries(j.toString());

					return mCountries;
				} else {
					if (mSettings.getCountries() == null || mSettings.getCountries().equals(""))
						mSettings.saveCountries(j.toString());

				}
			} catch (JSONException e) {
				// A missing SIG or COUNTRIES field ends here and the method returns null without
				// touching Settings.
				Log.d(TAG, "No SIG field ");
			}
		}
		return null;

	}

	public UsersRequest findUsersRequest(String url, HashMap<String, String> post_data) {

		// Posts to a caller-supplied URL with the same steps as genericRequestJson, including one
		// retry, and then maps the body onto UsersRequest.
		HashMap<String, String> post_data2 = getHtmlRequestMap(post_data);

		try {
			post_data2.put("VERSION", Utils.getReleaseVersion(mContext));
		} catch (Exception e) {
			// TODO: handle exception
		}

		// we always want ssl
		String server_url = url.replace("http://", "https://");

		if (!Utils.isConnected(mContext))
			return null;

		String jsonResp = null;

		Response response;
		Request request;

		MultipartBody.Builder mbodybuilder = new MultipartBody.Builder();
		mbodybuilder.setType(MultipartBody.FORM);
		// Each normalized parameter becomes a text form part; the order follows HashMap iteration,
		// so it is not stable.
		for (String key : post_data2.keySet()) {
			mbodybuilder.addFormDataPart(key, post_data2.get(key));
		}

		MultipartBody mbody = mbodybuilder.build();
		request = new Request.Builder()
				.url(server_url)
				.post(mbody)
				.tag(server_url)
				.build();

		try {

			response = getUnsafeOkHttpClient().newCall(request).execute();

			jsonResp = response.body().string();

		} catch (IOException e) {

			// Only one retry is made, with the same Request on a fresh Call; a second IOException
			// returns null.
			try {

				response = getUnsafeOkHttpClient().newCall(request).execute();

				jsonResp = response.body().string();

			} catch (IOException e1) {
				return null;
			}

		}

		// A non-2xx status leaves this null, so the caller cannot tell a server error from an
		// empty result.
		UsersRequest usersRequest=null;

		if(response!=null&&response.isSuccessful()&&jsonResp!=null){
			try {
				usersRequest = gson.fromJson(jsonResp, UsersRequest.class);
			} catch (JsonSyntaxException | IllegalStateException e2) {
				return null;
			}
		}

		return  usersRequest;
	}

	/**
	 * A generic request which returns json string
	 * */
	public String genericRequestJson(String server_url,
			HashMap<String, String> post_data) {

		// Shared transport for most helpers: it normalizes the parameters, forces https, returns
		// null when offline, posts a multipart form and retries once on IOException.
		HashMap<String, String> post_data2 = getHtmlRequestMap(post_data);

		try {
			post_data2.put("VERSION", Utils.getReleaseVersion(mContext));
		} catch (Exception e) {
			// TODO: handle exception
		}

		// we always want ssl
		server_url = server_url.replace("http://", "https://");

		if (!Utils.isConnected(mContext))
			return null;

		String jsonResp = null;

		Response response;
		Request request;

		MultipartBody.Builder mbodybuilder = new MultipartBody.Builder();
		mbodybuilder.setType(MultipartBody.FORM);
		for (String key : post_data2.keySet()) {
			mbodybuilder.addFormDataPart(key, post_data2.get(key));
		}

		MultipartBody mbody = mbodybuilder.build();
		// The request is tagged with its own URL rather than TAG, so cancelPending does not cancel
		// requests sent through this method.
		request = new Request.Builder()
				.url(server_url)
				.post(mbody)
                .tag(server_url)
				.build();

		try {

			response = getUnsafeOkHttpClient().newCall(request).execute();

			jsonResp = response.body().string();

		} catch (IOException e) {

			try {

				response = getUnsafeOkHttpClient().newCall(request).execute();

				jsonResp = response.body().string();

			} catch (IOException e1) {
				return null;
			}

		}

		// Only a 2xx reply returns its body; an empty body comes back as "" rather than null, and
		// getBaseFeeds treats that as failure.
		if (response != null && response.isSuccessful() && jsonResp != null) {
			return jsonResp;
		} else {
			return null;
		}

    }

    public Media getProviderMediaV2(HashMap<String, String> post_data) {

	    String server_url;

	    String provider = post_data.get("CODE");
	    String proto = post_data.get("ACTION");

	    HashMap<String, String> post_data2 = getHtmlRequestMap(post_data);

	    try {
		    post_data2.put("VERSION", Utils.getReleaseVersion(mContext));
	    } catch (Exception e) {
		    // TODO: handle exception
	    }

        // Unlike genericRequestJson, this method and getProviderMedia make no retry and set no tag
        // on the request.
        server_url = oldServerUrl + "/globalmedias/getmedias_v2";

	    // we always want ssl
	    server_url = server_url.replace("http://", "https://");

	    if (!Utils.isConnected(mContext))
		    return null;

	    String jsonResp = null;

	    MultipartBody.Builder mbodybuilder = new MultipartBody.Builder();
	    mbodybuilder.setType(MultipartBody.FORM);
	    for (String key : post_data2.keySet()) {
		    mbodybuilder.addFormDataPart(key, post_data2.get(key));
	    }

	    Response response;
	    Request request;

	    MultipartBody mbody = mbodybuilder.build();
	    request = new Request.Builder().url(server_url).post(mbody).build();

	    try {

		    response = getUnsafeOkHttpClient().newCall(request).execute();

		    jsonResp = response.body().string();

	    } catch (IOException e) {
		    // A single IOException fails the call immediately.
		    return null;
	    }

	    if (response != null && response.isSuccessful() && jsonResp != null
			    && jsonResp != null) {
		    Media media;
		    try {

			    media = gson.fromJson(jsonResp, Media.class);

		    } catch (Exception e) {
			    return null;
		    }

		    return media;
	    }
	    return null;
    }

	public String getArticles(HashMap<String, String> post_data) {

		HashMap<String, String> post_data2 = getHtmlRequestMap(post_data);

		try {
			post_data2.put("VERSION", Utils.getReleaseVersion(mContext));
		} catch (Exception e) {
			// TODO: handle exception
		}

		// The caller's original map is passed to genericRequestJson, which does its own
		// normalization and https rewrite; the raw JSON text or null is returned.
		String server_url = newServerUrl+"/articles/get_articles";
		// we always want ssl
		server_url = server_url.replace("http://", "https://");

		if (!Utils.isConnected(mContext))
			return null;

		return genericRequestJson(server_url, post_data);
	}

	/**
	 * returns a provider media
	 * */

	public Media getProviderMedia(HashMap<String, String> post_data) {

		String server_url;

		String provider = post_data.get("CODE");
		String proto = post_data.get("ACTION");

		HashMap<String, String> post_data2 = getHtmlRequestMap(post_data);

		try {
			post_data2.put("VERSION", Utils.getReleaseVersion(mContext));
		} catch (Exception e) {
			// TODO: handle exception
		}

		// Same flow as getProviderMediaV2, but against the get_provider_media endpoint on
		// mServerUrl.
		server_url = this.mServerUrl+"/globalmedias/get_provider_media" ;

		// we always want ssl
		server_url = server_url.replace("http://", "https://");

		if (!Utils.isConnected(mContext))
			return null;

		String jsonResp = null;

		MultipartBody.Builder mbodybuilder = new MultipartBody.Builder();
		mbodybuilder.setType(MultipartBody.FORM);
		for (String key : post_data2.keySet()) {
			mbodybuilder.addFormDataPart(key, post_data2.get(key));
		}

		Response response;
		Request request;

		MultipartBody mbody = mbodybuilder.build();
		request = new Request.Builder().url(server_url).post(mbody).build();

		try {

			response = getUnsafeOkHttpClient().newCall(request).execute();

			jsonResp = response.body().string();

		} catch (IOException e) {
			return null;
		}

		if (response != null && response.isSuccessful() && jsonResp != null
				&& jsonResp != null) {
			Media media;
			try {

				media = gson.fromJson(jsonResp, Media.class);

			} catch (Exception e) {
				return null;
			}

			return media;
		}
		return null;

	}

	/**
	 * notifys server of reading a url
	 * */

	public JSONObject notifyReading(HashMap<String, String> post_data) {

		// The raw reply, or null, is handed to RemoteParser to become a JSONObject.
		String server_url = newServerUrl+"/feeds/notify_reading";

		if (!Utils.isConnected(mContext))
			return null;

		String resp = genericRequestJson(server_url, post_data);

		return mParser.parseStringResponse(resp);

	}

	/**
	 * notifys server of the user viewing the topic
	 * */

	public JSONObject notifyTopic(HashMap<String, String> post_data) {

		// Same pattern as notifyReading, against the topic statistics endpoint.
		String server_url = newServerUrl+"/topicstats/notify_topic";

		if (!Utils.isConnected(mContext))
			return null;

		String resp = genericRequestJson(server_url, post_data);

		return mParser.parseStringResponse(resp);

	}

	/**
	 * gets comment token
	 * */

	public LinkedTreeMap<?, ?> getToken(HashMap<String, String> post_data) {

		String server_url = mServerUrl + "/feedcomments" + "/get_token";
		// we always want ssl
		server_url = server_url.replace("http://", "https://");

		if (!Utils.isConnected(mContext))
			return null;

		String jsonResp = genericRequestJson(server_url, post_data);

		LinkedTreeMap<?, ?> resp_data;

		try {

			// Gson returns null for null input, so an offline or failed request yields null
			// without throwing.
			resp_data = gson.fromJson(jsonResp, LinkedTreeMap.class);

		} catch (Exception e) {
			return null;
		}

		return resp_data;
	}

	/**
	 * A generic request which returns the parsed json map
	 * */
	@SuppressWarnings("unchecked")
	public Map<String, Object> genericRequest(String server_url,
			HashMap<String, String> post_data) {

		// Like genericRequestJson, but with no retry and with the TAG tag, so cancelPending can
		// abort it; the body is parsed into an untyped map.
		HashMap<String, String> post_data2 = getHtmlRequestMap(post_data);

		try {
			post_data2.put("VERSION", Utils.getReleaseVersion(mContext));
		} catch (Exception e) {
			// TODO: handle exception
		}

		// we always want ssl
		server_url = server_url.replace("http://", "https://");

		if (!Utils.isConnected(mContext))
			return null;

		String jsonResp = null;

		Response response;
		Request request;

		MultipartBody.Builder mbodybuilder = new MultipartBody.Builder();
		mbodybuilder.setType(MultipartBody.FORM);
		for (String key : post_data2.keySet()) {
			mbodybuilder.addFormDataPart(key, post_data2.get(key));
		}

		MultipartBody mbody = mbodybuilder.build();
		request = new Request.Builder()
				.url(server_url)
				.post(mbody)
				.tag(TAG)
				.build();

		try {

			response = getUnsafeOkHttpClient().newCall(request).execute();

			jsonResp = response.body().string();

		} catch (IOException e) {
			return null;
		}

		Map<String, Object> map = null;
		if(response!=null&&response.isSuccessful()&&jsonResp!=null){
			try {
				// Gson turns JSON numbers in an untyped map into Double, so {"count":3} gives 3.0.
				map = gson.fromJson(jsonResp, LinkedTreeMap.class);
			} catch (JsonSyntaxException | IllegalStateException e2) {
				return null;
			}
		}

		return  map;
	}

	/**
	 * pulls comments
	 * */

	public LinkedTreeMap<?, ?> pullComments(HashMap<String, String> post_data) {
		// First cancel any pending request
		cancelPending();

		// cancelPending runs first and aborts any TAG-tagged call in flight; that call then fails
		// with an IOException and returns null to its own caller.
		String server_url = mServerUrl + "/feedcomments" + "/pull";
		// we always want ssl
		server_url = server_url.replace("http://", "https://");
		LinkedTreeMap<?, ?> resp_data = null;

		if (!Utils.isConnected(mContext))
			return null;

		String jsonResp = genericRequestJson(server_url, post_data);
		if(jsonResp!=null){
			try {

				resp_data = gson.fromJson(jsonResp, LinkedTreeMap.class);

			} catch (Exception e) {
				return null;
			}
		}

		return resp_data;
	}

	/**
	 * pulls comment count
	 * */

	public CommentCounterResp pullCommentsCount(HashMap<String, String> post_data) {
		// First cancel any pending request
		cancelPending();

		// Same as pullComments, but against the count endpoint on newServerUrl, with the body
		// mapped onto CommentCounterResp.
		String server_url = newServerUrl+"/feedcomments" + "/count";
		// we always want ssl
		server_url = server_url.replace("http://", "https://");
		CommentCounterResp resp_data = null;

		if (!Utils.isConnected(mContext))
			return null;

		String jsonResp = genericRequestJson(server_url, post_data);
		if(jsonResp!=null){
			try {

				resp_data = gson.fromJson(jsonResp, CommentCounterResp.class);

			} catch (Exception e) {
				return null;
			}
		}

		return resp_data;
	}
	
	/**
	 * posts a comment or subcomment
	 * @param ol listener notified of the media upload progress
	 * */
	
	 @SuppressWarnings("unchecked")
		public HashMap<String, Object> postComment(HashMap<String, String> post_data, CountingFileRequestBody.ProgressListener ol) {

			HashMap<String, String> post_data2 = getHtmlRequestMap(post_data);
			// Unlike genericRequestJson, an exception from getReleaseVersion is not caught here
			// and reaches the caller.
			post_data2.put("VERSION", Utils.getReleaseVersion(mContext));
		 String server_url = mServerUrl + "/feedcomments" + "/push";
		// we always want ssl
			server_url = server_url.replace("http://", "https://");

			if (!Utils.isConnected(mContext))
				return null;
			if (!Utils.isConnected(mContext))
				return null;

		 File file = null;

		 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			 file = new File(Environment.getExternalStorageDirectory(),
					 mContext.getString(R.string.data_dir));
			 

		 }
		 else file = mContext.getCacheDir();

		 if (!file.exists()) {
			 file.mkdirs();
		 }

			String jsonResp = null;

			RequestBody bodyr = null;
			
			Response response;
			Request request;
			    
			// Keys are uppercased by getHtmlRequestMap, so a caller passing media_filepath is
			// found under MEDIA_FILEPATH.
			String filetype = post_data2.containsKey("MEDIA_FILETYPE")?post_data2.get("MEDIA_FILETYPE"):null;
			String filename = post_data2.containsKey("MEDIA_FILENAME")?post_data2.get("MEDIA_FILENAME"):null;
			    String path = post_data2.containsKey("MEDIA_FILEPATH")?post_data2.get("MEDIA_FILEPATH"):null;
			    String thumb = post_data2.containsKey("MEDIA_VIDEOTHUMB")?post_data2.get("MEDIA_VIDEOTHUMB"):null;
			    
			    MultipartBody.Builder mbodybuilder = new MultipartBody.Builder();
			    mbodybuilder.setType(MultipartBody.FORM);
			    
			    // The media part needs a non-empty path and filename and a non-null type; progress
			    // of its upload is reported to ol through CountingFileRequestBody.
			    if(path!=null&&!path.equals("")&&filename!=null&&!filename.equals("")&&filetype!=null){
				    // we have a file
				    File f = new File("/", path);
				    // A missing file is skipped without error, and the comment is posted without
				    // media.
				    if(f!=null&&!f.exists()) f = null;
				    
				        
				    if (f != null) {
					      bodyr = new CountingFileRequestBody(f, filetype, ol);
					      
					      mbodybuilder.addFormDataPart("media", filename, bodyr);
					    }
				    
			    }
			
			// The video thumbnail is sent as a PNG part named after its full path plus ".png", for
			// example "/x/t.jpg" becomes "/x/t.jpg.png"; it needs a filename and type as well.
			if(thumb!=null&&!thumb.equals("")&&filename!=null&&!filename.equals("")&&filetype!=null){
			    // we have a file
			    File f = new File(thumb);
			    if(f!=null&&!f.exists()) f = null;
			    
			        
			    if (f != null) {
				      bodyr = 
					      new CountingFileRequestBody(f, "image/png", null);
				      
				      mbodybuilder.addFormDataPart("thumb", thumb+".png", bodyr);
				    }
			    
		    }
	    
	    // The MEDIA_* entries are also sent as plain text fields, after the file parts.
	    for (String key : post_data2.keySet()) {
        	mbodybuilder.addFormDataPart(key, post_data2.get(key));
        }
	    MultipartBody mbody = mbodybuilder.build();
		    request = new Request.Builder()
		        .url(server_url)
		          .post(mbody)
		          .build();
		    
			try {
				
				response =getUnsafeOkHttpClient().newCall(request).execute();
				
				jsonResp = response.body().string();
				
				
			} catch (IOException e) {
				return null;
			}
			
			HashMap<String, Object> map = null;
			if(response!=null&&response.isSuccessful()&&jsonResp!=null){
				try {
					// The reply is parsed into a HashMap, with numbers as Double; a non-2xx status
					// leaves the result null.
					map = gson.fromJson(jsonResp, HashMap.class);
				} catch (JsonSyntaxException | IllegalStateException e2) {
					return null;
				}
			}
			
			return  map;
	}

	/**
	 * uploads the user's avatar and updates the profile
	 * 
	 * */

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> postAvatar(HashMap<String, String> post_data, String avatar) {

		// Uploads the avatar file from the data directory as the "image" part, together with the
		// normalized parameters, and returns the parsed reply map.
		HashMap<String, String> post_data2 = getHtmlRequestMap(post_data);
		post_data2.put("VERSION", Utils.getReleaseVersion(mContext));
		String server_url = mServerUrl + "/feedcomments" + "/update_profile";
		// we always want ssl
		server_url = server_url.replace("http://", "https://");

		if (!Utils.isConnected(mContext))
			return null;

		File file = null;

		// The avatar name is resolved in this directory: the external data directory if storage is
		// mounted, otherwise the app cache directory, which is created when absent.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			file = new File(Environment.getExternalStorageDirectory(),
					mContext.getString(R.string.data_dir));


		}
		else file = mContext.getCacheDir();

		if (!file.exists()) {
			file.mkdirs();
		}

		String jsonResp = null;

		RequestBody bodyr = null;

		Response response;
		Request request;

		MultipartBody.Builder mbodybuilder = new MultipartBody.Builder();
		mbodybuilder.setType(MultipartBody.FORM);

		String filename = null;

		if(avatar!=null&&!avatar.equals("")){
			filename = avatar;
			// we have a file
			File f = new File(file, filename);
			if(f!=null&&!f.exists()) f = null;


			if (f != null) {

				// The content type comes from the extension, and the check is case-sensitive:
				// ".png" gives PNG, ".jpg" or ".jpeg" gives JPEG, and anything else, including
				// "A.JPG", is sent as PNG.
				if (avatar != null&&avatar.endsWith(".png")) {
					bodyr = RequestBody.create(MEDIA_TYPE_PNG, f);

					mbodybuilder.addFormDataPart("image", avatar, bodyr);
				} else if (avatar != null&&(avatar.endsWith(".jpg")||avatar.endsWith(".jpeg"))) {
					bodyr = RequestBody.create(MEDIA_TYPE_JPG, f);

					mbodybuilder.addFormDataPart("image", avatar, bodyr);
				} else {
					bodyr = RequestBody.create(MEDIA_TYPE_PNG, f);

					mbodybuilder.addFormDataPart("image", avatar, bodyr);
				}

			}

		}

		for (String key : post_data2.keySet()) {
			mbodybuilder.addFormDataPart(key, post_data2.get(key));
		}
		MultipartBody mbody = mbodybuilder.build();
		request = new Request.Builder()
				.url(server_url)
				.post(mbody)
				.build();

		try {

			response =getUnsafeOkHttpClient().newCall(request).execute();

			jsonResp = response.body().string();


		} catch (IOException e) {
			return null;
		}

		HashMap<String, Object> map = null;
		if(response!=null&&response.isSuccessful()&&jsonResp!=null){
			try {
				map = gson.fromJson(jsonResp, HashMap.class);
			} catch (JsonSyntaxException | IllegalStateException e2) {
				return null;
			}
		}

		return  map;
	}

	/**
	 * notifys server of a content being abused
	 * 
	 * */

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> notifyAbuse(HashMap<String, String> post_data) {

		// Posts an abuse report and returns the reply as a map; the TAG tag on the request makes
		// it one of the calls that cancelPending can cancel.
		HashMap<String, String> post_data2 = getHtmlRequestMap(post_data);
		post_data2.put("VERSION", Utils.getReleaseVersion(mContext));
		String server_url = mServerUrl + "/feedcomments" + "/notify_abuse";
		// we always want ssl
		server_url = server_url.replace("http://", "https://");

		if (!Utils.isConnected(mContext))
			return null;
		if (!Utils.isConnected(mContext))
			return null;

		String jsonResp = null;

		Response response;
		Request request;

		MultipartBody.Builder mbodybuilder = new MultipartBody.Builder();
		mbodybuilder.setType(MultipartBody.FORM);

		for (String key : post_data2.keySet()) {
			mbodybuilder.addFormDataPart(key, post_data2.get(key));
		}
		MultipartBody mbody = mbodybuilder.build();
		request = new Request.Builder()
				.url(server_url)
				.post(mbody)
                .tag(TAG)
				.build();

		try {

			response = getUnsafeOkHttpClient().newCall(request).execute();

			jsonResp = response.body().string();

		} catch (IOException e) {
			return null;
		}

		HashMap<String, Object> map = null;
		if(response!=null&&response.isSuccessful()&&jsonResp!=null){
			try {
				map = gson.fromJson(jsonResp, HashMap.class);
			} catch (JsonSyntaxException | IllegalStateException e2) {
				return null;
			}
		}

		return  map;
	}

	/**
	 * submits a station to the backend
	 * 
	 * */

	public String submitStation(HashMap<String, String> post_data) {

		// Returns only the RESP text field of the reply, or null when the request fails, the reply
		// does not parse or the field is missing.
		String server_url = this.mServerUrl + "/globalmedias/addstation";

		String resp = genericRequestJson(server_url, post_data);

		JSONObject j = mParser.parseStringResponse(resp);

		if (j == null)
			return null;

		try {
			return j.getString("RESP");
		} catch (JSONException e) {
			Log.d(TAG, "No RESP field ");
		}

		return null;

	}


	public JSONObject getCountryMedia(HashMap<String, String> post_data) {

		String server_url;

		// Resets the signature that getCountries stored, before the country media request is made.
		mSignature = null;

		server_url = newServerUrl+"/globalmedias/getmedias_af";

		String resp = genericRequestJson(server_url, post_data);

		return mParser.parseStringResponse(resp);


	}


	/**
	 * Returns a hash map of the request for easy Java HTML requests
	 */
	public HashMap<String, String> getHtmlRequestMap(
			HashMap<String, String> post_data) {
		// Builds a new map and leaves the caller's map unchanged; for example {"code":"gh","q":""}
		// becomes {"CODE":"gh","VERSION":...}.
		HashMap<String, String> map = new HashMap<String, String>();

		for (Map.Entry<String, String> entry : post_data.entrySet()) {
			// Null or empty values are dropped, so the server never receives blank fields.
			if (entry == null || entry.getValue() == null
					|| (entry.getValue().compareTo("") == 0)) {
				continue;
			}

			String key = entry.getKey();
			String value = entry.getValue();

			// Keys that differ only in case collapse into one, and whichever the iteration reaches
			// last wins; a null key with a non-empty value throws a NullPointerException here.
			map.put(key.toUpperCase(), value);
		}

		// VERSION is added last, so any VERSION the caller supplied is replaced.
		map.put("VERSION",
				Utils.getReleaseVersion(mContext));

		return map;
	}
	 
	 public void cancelPending(){
		 // Cancels every call on the shared client whose tag equals TAG, which covers requests
		 // from genericRequest and notifyAbuse; calls made with execute(), as every method here
		 // does, are listed among the running calls.
		 for (Call call : getUnsafeOkHttpClient().dispatcher().queuedCalls()) {
		      if (call.request().tag().equals(TAG))  call.cancel();
		    }
		    for (Call call : getUnsafeOkHttpClient().dispatcher().runningCalls()) {
		      if (call.request().tag() != null)if (call.request().tag().equals(TAG)) call.cancel();
		    }
	 }

	/**
	 * Creates the client once, with 60-second connect and read timeouts; it is synchronized so
	 * concurrent first callers cannot build two clients.
	 */
	public static synchronized OkHttpClient getUnsafeOkHttpClient() {

		if (okHttpClient != null) return okHttpClient;

		try {
			okHttpClient = new OkHttpClient.Builder()
					.connectTimeout(60, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.build();

			return okHttpClient;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
