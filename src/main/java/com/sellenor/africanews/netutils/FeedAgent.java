/*
 * Sends the app's server requests as form-encoded HTTP POSTs and turns the replies into JSON
 * objects, Gson maps or strings. Each endpoint method builds name/value pairs from the caller's
 * map with getHtmlRequest and appends VERSION=1.6. It posts through sendSecure to a primary
 * address and, when that returns null, retries an alternate address once, in most methods only on
 * Wi-Fi. A null entity from the send helpers stands for a thrown exception or a status other than
 * 200, so most failures reach callers as a null result. Replies go to RemoteParser.parseResponse,
 * or are read in full by retrieveInputString and decoded by a shared Gson instance; only
 * getCountries keeps state across calls, through its two fields and Settings.
 */
package com.sellenor.africanews.netutils;

import android.content.Context;
import android.util.Log;

import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAgent 
{
	/**
	 * send, sendSecure and sendForString accept only this exact status; any other code, including
	 * other 2xx codes, is treated as a failed request.
	 */
	final static private int HTTP_STATUS_OK = 200;
	
	private static final String TAG = FeedAgent.class.getName();
	/**
	 * One Gson instance is shared by every FeedAgent to decode the comment and user replies into
	 * untyped maps, in which Gson represents JSON numbers as Double.
	 */
	private static final Gson gson = new Gson();
	
	/**
	 * Base address used by the comment and user endpoints and by getCountries. Paths are appended
	 * directly, so a trailing slash here would produce a double slash.
	 */
	private String mServerUrl = "https://feeds.example:10443";
	private String mServerUrlAlt = "http://mirror.example";
	
	RemoteParser mParser;	
	private Context mContext;
		
	/**
	 * mSignature is cleared at the start of each getCountries call and set from the SIG field of a
	 * readable reply. mCountries is overwritten only when a reply yields a COUNTRIES array, so it
	 * can still hold an older list.
	 */
	private String mSignature;
	private JSONArray mCountries;
	
	private Settings mSettings;
	
	/**
	 * The parser and the settings store are built from the same context, which is also kept for
	 * the connectivity checks made before most requests.
	 */
	public FeedAgent(Context context) 
	{	
		mParser = new RemoteParser(context);
		mContext = context;
		mSettings = new Settings(mContext);
	}
	
	public String getServerUrl()
	{
		return mServerUrl;
	}
	
	public String getServerUrlAlt()
	{
		return mServerUrlAlt;
	}
	public void setServerUrl(String url)
	{
		mServerUrl = url;
	}
	
	public void setServerUrlAlt(String url)
	{
		mServerUrlAlt = url;
	}
	
	/**
	 * Delegates to the parser's media header map; it does not read mSignature, which only
	 * getCountries fills.
	 */
	public HashMap<String, String> getSignature()
	{
		return mParser.getMediaHeader();
	}
	
	/**
	 * Unlike the other endpoints, its retry after a failed first post goes to a fixed address and
	 * does not require Wi-Fi, and neither address follows setServerUrl. Returns null when offline
	 * or when both posts fail.
	 */
	public JSONObject notifyReading(HashMap<String, String> data) 
	{
		JSONObject json_resp = null;
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		// Appended after the caller's pairs. A caller key named version in any case is uppercased
		// by getHtmlRequest, so the request would then carry two VERSION pairs.
		nvps.add(new BasicNameValuePair("VERSION","1.6"));
		
		if (Utils.isConnected(mContext))
		{	
			String url = "https://notify.example"+"/feeds/notify_reading";
			
			HttpEntity resp_enty = sendSecure(url, nvps);
			if (resp_enty == null) {
				url = "https://feeds.example:10443" + "/feeds" + "/notify_reading";
				
				resp_enty = sendSecure(url, nvps);					
			}
			if (resp_enty != null) 
			{
				json_resp = mParser.parseResponse(resp_enty);
			}
		}
		return json_resp;
	}
	
	/**
	 * Posts without the connectivity check the other endpoints make. Returns the country array
	 * only when the reply's SIG differs from the stored signature, and returns null both when
	 * nothing changed and on any failure, so null alone does not mean an error.
	 */
	public JSONArray getCountries(HashMap<String, String> data)
	{
		JSONArray result = null;
		
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION","1.6"));
		
		String url = getServerUrl() + "/globalmedias" + "/getcountries";
		HttpEntity resp_enty = sendSecure(url, nvps);
		mSignature = null;		
		// The fallback uses plain send, which builds a new client for the call, and it runs only
		// on Wi-Fi.
		if (resp_enty == null && Utils.isNetworkTypeWifi(mContext))
		{
			url = getServerUrlAlt() + "/globalmedias" + "/getcountries";
			resp_enty = send(url, nvps);
		}
		
		if (resp_enty != null)
		{
			JSONObject json_resp = mParser.parseResponse(resp_enty);
			
			if (json_resp != null) 
			{
	        	try 
	        	{
					// A reply missing SIG or COUNTRIES throws JSONException, which is caught
					// below, and the method returns null. If SIG was present but COUNTRIES was
					// missing, mSignature keeps the new value while nothing is saved.
					mSignature = json_resp.getString("SIG");
					
					mCountries = json_resp.getJSONArray("COUNTRIES");
					
					// only hand back the list when the server signature changed
					if (!mSignature.equalsIgnoreCase(mSettings.getCountriesSignature()))
					{
						// The signature is saved before the full reply JSON, which includes SIG
						// and not just the array. If the stored signature is null,
						// equalsIgnoreCase returns false, so that reply is saved and returned.
						mSettings.saveCountriesSignature(mSignature);
						mSettings.saveCountries(json_resp.toString());
						
						result = mCountries;
					}
				}
				catch (JSONException e) {}
			}
		}
		
		return result;
	}
	
	/**
	 * The primary address is fixed in the method, so setServerUrl does not change it; only the
	 * Wi-Fi fallback uses the alternate base. Returns null when offline or when both posts fail,
	 * otherwise whatever parseResponse returns.
	 */
	public JSONObject getLocalFeeds(HashMap<String, String> data) 
	{
		JSONObject json_resp = null;
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION","1.6"));
		
		if (Utils.isConnected(mContext))
		{	
			String url = "https://feeds.example:10443" +"/basefeeds/getcountryfeeds";
			HttpEntity resp_enty = sendSecure(url, nvps);
			if (resp_enty == null && Utils.isNetworkTypeWifi(mContext)) {
				url = getServerUrlAlt() + "/basefeeds"+"/getcountryfeeds";
				resp_enty = sendSecure(url, nvps);					
			}
			if (resp_enty != null) 
			{
				json_resp = mParser.parseResponse(resp_enty);
			}
		}
		return json_resp;
	}
	
	/**
	 * Reads the whole body as text and lets Gson build a LinkedTreeMap, which keeps the reply's
	 * key order. An IOException while reading or an IllegalStateException yields null, as does
	 * being offline or both posts failing.
	 */
	public LinkedTreeMap<?, ?> pullComments(HashMap<String, String> data) 
	{
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION","1.6"));
		
		if (Utils.isConnected(mContext))
		{	
			String url = mServerUrl + "/feedcomments" +"/pull";
			HttpEntity resp_enty = sendSecure(url, nvps);
			if (resp_enty == null && Utils.isNetworkTypeWifi(mContext)) 
			{
				url = mServerUrlAlt + "/feedcomments" + "/pull";
				resp_enty = sendSecure(url, nvps);					
			}
			if (resp_enty != null)
			{
				try
				{
					String sResp = retrieveInputString(resp_enty);
					
					return gson.fromJson(sResp, LinkedTreeMap.class);
					
				}
				catch (IOException | IllegalStateException e)
				{
					
				}
			}	
		}
		return null;
	}
	
	/**
	 * Same flow as pullComments, against the pullall path.
	 */
	public LinkedTreeMap<?, ?> pullAllComments(HashMap<String, String> data) 
	{
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION","1.6"));
		
		if (Utils.isConnected(mContext))
		{	
			String url = mServerUrl + "/feedcomments" +"/pullall";
			HttpEntity resp_enty = sendSecure(url, nvps);
			if (resp_enty == null && Utils.isNetworkTypeWifi(mContext)) 
			{
				url = mServerUrlAlt + "/feedcomments" + "/pullall";
				resp_enty = sendSecure(url, nvps);					
			}
			if (resp_enty != null)
			{
				try
				{
					String sResp = retrieveInputString(resp_enty);
					
					return gson.fromJson(sResp, LinkedTreeMap.class);
					
				}
				catch (IOException | IllegalStateException e)
				{
					
				}
			}	
		}
		return null;
	}
	
	/**
	 * Decodes the reply into a plain HashMap, so key order is lost and numbers arrive as Double. A
	 * read or state failure leaves map null.
	 */
	public HashMap<String, Object> postComment(HashMap<String, String> data) 
	{
		HashMap<String, Object> map = null;
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION","1.6"));

		if (Utils.isConnected(mContext))
		{	
			String url = mServerUrl + "/feedcomments" +"/push";
			HttpEntity responseEntity = sendSecure(url, nvps);
			if (responseEntity == null && Utils.isNetworkTypeWifi(mContext)) {
				url = mServerUrlAlt + "/feedcomments" + "/push";
				responseEntity = sendSecure(url, nvps);					
			}
			if (responseEntity != null) 
			{
				try
				{
					String sResp = retrieveInputString(responseEntity);					
					map = gson.fromJson(sResp, HashMap.class);
				}
				catch (IOException | IllegalStateException e)
				{
					
				}
			}		
		}
		return map;
	}
	
	/**
	 * Same flow as postComment, on the user push path.
	 */
	public HashMap<String, Object> pushFeedUserData(HashMap<String, String> data) 
	{
		HashMap<String, Object> map = null;
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION","1.6"));

		if (Utils.isConnected(mContext))
		{	
			String url = mServerUrl + "/feedusers" +"/push";
			HttpEntity responseEntity = sendSecure(url, nvps);
			if (responseEntity == null && Utils.isNetworkTypeWifi(mContext)) {
				url = mServerUrlAlt + "/feedusers" + "/push";
				responseEntity = sendSecure(url, nvps);					
			}
			if (responseEntity != null) 
			{
				try
				{
					String sResp = retrieveInputString(responseEntity);					
					map = gson.fromJson(sResp, HashMap.class);
				}
				catch (IOException | IllegalStateException e)
				{
					
				}
			}		
		}
		return map;
	}
	
	public HashMap<String, Object> pushFeedUserDataWithPassword(HashMap<String, String> data) 
	{
		HashMap<String, Object> map = null;
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION","1.6"));

		if (Utils.isConnected(mContext))
		{	
			String url = mServerUrl + "/feedusers"+"/push_wp";
			HttpEntity responseEntity = sendSecure(url, nvps);
			if (responseEntity == null && Utils.isNetworkTypeWifi(mContext)
					&& mServerUrlAlt.regionMatches(true, 0, "https://", 0, 8)) {
				url = mServerUrlAlt + "/feedusers" + "/push_wp";
				responseEntity = sendSecure(url, nvps);					
			}
			if (responseEntity != null) 
			{
				try
				{
					String sResp = retrieveInputString(responseEntity);	
					map = gson.fromJson(sResp, HashMap.class);
				}
				catch (IOException | IllegalStateException e)
				{
					
				}
			}		
		}
		return map;
	}
	
	/**
	 * Here only an IOException while reading the body is turned into a null result.
	 */
	public HashMap<String, Object> pullFeedUserData(HashMap<String, String> data) 
	{
		HashMap<String, Object> map = null;
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION","1.6"));

		if (Utils.isConnected(mContext))
		{	
			String url = mServerUrl + "/feedusers" +"/pull";
			HttpEntity responseEntity = sendSecure(url, nvps);
			if (responseEntity == null && Utils.isNetworkTypeWifi(mContext)) {
				url = mServerUrlAlt + "/feedusers" + "/pull";
				responseEntity = sendSecure(url, nvps);					
			}
			if (responseEntity != null) 
			{
				try
				{
					String sResp = retrieveInputString(responseEntity);					
					map = gson.fromJson(sResp, HashMap.class);
				}
				catch (IOException e)
				{
					
				}
			}		
		}
		return map;
	}
	
	/**
	 * Password variant of pullFeedUserData; unlike pushFeedUserDataWithPassword, its fallback does
	 * not check the alternate scheme.
	 */
	public HashMap<String, Object> pullFeedUserDataWithPassword(HashMap<String, String> data) 
	{
		HashMap<String, Object> map = null;
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION","1.6"));

		if (Utils.isConnected(mContext))
		{	
			String url = mServerUrl + "/feedusers"+"/pull_wp";
			HttpEntity responseEntity = sendSecure(url, nvps);
			if (responseEntity == null && Utils.isNetworkTypeWifi(mContext)) {
				url = mServerUrlAlt + "/feedusers" + "/pull_wp";
				responseEntity = sendSecure(url, nvps);					
			}
			if (responseEntity != null) 
			{
				try
				{
					String sResp = retrieveInputString(responseEntity);
					map = gson.fromJson(sResp, HashMap.class);
				}
				catch (IOException e)
				{
					
				}
			}		
		}
		return map;
	}

	/**
	 * Same request pattern as getLocalFeeds, against the global groups path.
	 */
	public JSONObject getFeedsCategories(HashMap<String, String> data) 
	{
		JSONObject json_resp = null;
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION","1.6"));
		
		if (Utils.isConnected(mContext))
		{	
			String url = "https://feeds.example:10443" +"/basefeeds/getglobalgroups";
			HttpEntity resp_enty = sendSecure(url, nvps);
			if (resp_enty == null && Utils.isNetworkTypeWifi(mContext)) {
				url = getServerUrlAlt() + "/basefeeds"+"/getglobalgroups";
				
				resp_enty = sendSecure(url, nvps);					
			}
			if (resp_enty != null) 
			{
				json_resp = mParser.parseResponse(resp_enty);
			}
		}
		return json_resp;
	}
	
	/**
	 * Same request pattern as getLocalFeeds, against the global feeds path.
	 */
	public JSONObject getGlobalFeeds(HashMap<String, String> data) 
	{
		JSONObject json_resp = null;
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION","1.6"));
		
		if (Utils.isConnected(mContext))
		{	
			String url = "https://feeds.example:10443" +"/basefeeds/getglobalfeeds";
			HttpEntity resp_enty = sendSecure(url, nvps);
			if (resp_enty == null && Utils.isNetworkTypeWifi(mContext)) {
				url = getServerUrlAlt() + "/basefeeds"+"/getglobalfeeds";				
				resp_enty = sendSecure(url, nvps);					
			}
			if (resp_enty != null) 
			{
				json_resp = mParser.parseResponse(resp_enty);
			}
		}
		return json_resp;
	}
	
	/**
	 * Same request pattern as getLocalFeeds, against the channel search path.
	 */
	public JSONObject findChannel(HashMap<String, String> data) 
	{
		JSONObject json_resp = null;
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION","1.6"));
		
		if (Utils.isConnected(mContext))
		{	
			String url = "https://feeds.example:10443" +"/basefeeds/findchannel";
			HttpEntity resp_enty = sendSecure(url, nvps);
			if (resp_enty == null && Utils.isNetworkTypeWifi(mContext)) {
				url = getServerUrlAlt() + "/basefeeds"+"/findchannel";
				
				resp_enty = sendSecure(url, nvps);					
			}
			if (resp_enty != null) 
			{
				json_resp = mParser.parseResponse(resp_enty);
			}
		}
		return json_resp;
	}
	
	/**
	 * Drops entries whose value is null or empty and uppercases each key, in the map's iteration
	 * order. For example, {lang=fr, page=, country=sn} yields LANG=fr and COUNTRY=sn. The list is
	 * new and mutable, which the endpoint methods rely on when they append VERSION.
	 */
	public List<BasicNameValuePair> getHtmlRequest(HashMap<String, String> data) 
	{
		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		
		for (Map.Entry<String, String> entry : data.entrySet())
		{
			if (entry.getValue() != null && entry.getValue().compareTo("") != 0)
			{
				nvps.add(new BasicNameValuePair(entry.getKey().toUpperCase(), entry.getValue()));	
			}			
		}
		return nvps;
	}
	
	/**
	 * Builds a new DefaultHttpClient for each call, with 10,000 ms connect and read timeouts, and
	 * posts the pairs form-encoded as UTF-8, or with no body when nvps is null. Returns the entity
	 * only for status 200; any exception yields null without a log entry.
	 */
	public HttpEntity send(String url, List<BasicNameValuePair> nvps) 
	{
		HttpEntity entity = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);
        
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		
        HttpPost httppost = new HttpPost(url);
        
		try 
		{
			if (nvps != null) 
			{
				UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
				httppost.setEntity(p_entity);
			}
			
			HttpResponse response = httpclient.execute(httppost);
	
			entity = response.getEntity();
			
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() != HTTP_STATUS_OK) 
			{
				entity = null;
			}
		} 
		catch (Exception e) 
		{
		}
		
		return entity;
	}
	
	/**
	 * Uses the client from HttpClientFactory.getThreadSafeClient instead of a new one and replaces
	 * its parameters with the same 10-second timeouts on every call. Exceptions are logged under
	 * TAG and return null; a non-200 status returns null without logging. The entity's content is
	 * still unread when returned, so the caller must consume it.
	 */
	public HttpEntity sendSecure(String url, List<BasicNameValuePair> nvps) 
	{
		HttpEntity entity = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);
		
		HttpPost httppost = new HttpPost(url);
		
		DefaultHttpClient httpclient = HttpClientFactory.getThreadSafeClient();
		httpclient.setParams(httpParameters);
		
		try 
		{
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
	
			entity = response.getEntity();
			
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() != HTTP_STATUS_OK) 
			{
				entity = null;
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Request Failed: " + e.getMessage());
			entity = null;
		}
		
		return entity;
	}

	/**
	 * Same request as send, but reads the body into a String. A non-200 status returns null at
	 * once, an exception during the request leaves entity null so the result is null, and a read
	 * failure also gives null.
	 */
	public String sendForString(String url, List<BasicNameValuePair> nvps) 
	{
		HttpEntity entity = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);
        
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		
        HttpPost httppost = new HttpPost(url);        
		try 
		{
			if (nvps != null) 
			{
				UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
				httppost.setEntity(p_entity);
			}
			
			HttpResponse response = httpclient.execute(httppost);
	
			entity = response.getEntity();
			
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() != HTTP_STATUS_OK) 
			{
				return null;
			}
		} 
		catch (Exception e) 
		{
		}
		
		String result = null;
		
		try
		{
			result = (entity != null) ? retrieveInputString(entity) : null;
		}
		catch (IOException e)
		{
			
		}
		
		return result;
	}
	
	/**
	 * Joins the pairs as name=value with & between them, URL-encoding both parts as UTF-8. For
	 * example, [(Q, a b), (N, 1)] gives Q=a+b&N=1, and an empty list gives an empty string.
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (NameValuePair pair : params)
	    {
	        if (first)
	        {
	            first = false;
	        }
	        else
	        {
	        	result.append("&");
	        }

	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }

	    return result.toString();
	}
	
	/**
	 * Copies the entity's stream into memory 512 bytes at a time until read returns -1, then
	 * decodes the bytes with the platform default charset. An IOException is replaced by a new one
	 * carrying a fixed message.
	 */
	protected String retrieveInputString(final HttpEntity httpEntity) throws IOException 
	{
	    String inputString;
	    
	    try 
	    {
	        final InputStream inputStream = httpEntity.getContent();
	        final byte[] sBuffer = new byte[512];
	        final ByteArrayOutputStream content = new ByteArrayOutputStream();

	        while (true) 
	        {
	            final int readBytes = inputStream.read(sBuffer);
	            if (readBytes == -1) // end of stream reached
	            {
	               break;
	            }
	            content.write(sBuffer, 0, readBytes);
	        }
	        
	        // convert content stream to a String
	        inputString = new String(content.toByteArray());
	    } 
	    catch (IOException e) 
	    {
	        throw new IOException("Problem communicating with the server");
	        
	    }
	    
	    return inputString;
	}
}
