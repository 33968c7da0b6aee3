/*
 * Downloads XML news feeds over HTTP or HTTPS, works out their character encoding, and turns them
 * into a list of string maps through FeedXMLHandler; it also downloads site icons, scales them and
 * caches them as PNG files in app-private storage. A feed read starts with a probe request in
 * detectEncoding, which takes the charset from the Content-Type header or the XML declaration and
 * falls back to detectStreamEncoding. It then opens a fresh connection from getConnection and
 * follows a single redirect. It skips the feed when its Last-Modified value matches the caller's
 * last_update, records the new value in Settings and hands the stream to parseFeed. Outcomes come
 * back through a MutableInt status, where 800 marks a timeout. The user agent and timeout are
 * instance fields shared across calls, and both feed-reading methods lock on the instance, so one
 * reader fetches one feed at a time.
 */
package com.sellenor.afriquelive.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Xml;

import com.sellenor.africanews.netutils.HttpClientFactory;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.utils.FeedXMLHandler;
import com.sellenor.afriquelive.utils.MutableInt;
import com.sellenor.afriquelive.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class FeedReader {
	private static final String TAG = FeedReader.class.getName();
	private static final int HTTP_STATUS_OK = 200;
	/**
	 * Same value as Context.MODE_PRIVATE; openFileOutput uses it so icon files are readable only
	 * by this app.
	 */
	private static final int MODE_PRIVATE = 0;
	private Context mContext;
	private Settings mSettings = null;
	/**
	 * Shared by getConnection and detectStreamEncoding: getConnection picks a random agent only
	 * while this is null, but detectStreamEncoding draws a new one on every call, so the feed
	 * request reuses the agent from the latest stream probe.
	 */
	String mUser_agent;
	/**
	 * Connect and read timeout of the feed request, in milliseconds.
	 */
	private int mTimeout = 20000;
	private File cacheDir;

	
	public FeedReader(Context ctx){
		mContext = ctx;
	    // External storage is used only when its state is exactly MEDIA_MOUNTED; any other state,
	    // such as read-only or removed, falls back to the app's internal cache directory.
	    if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
	        cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),"data/afnews");
	    else
	        cacheDir=ctx.getCacheDir();
	    
	    if(!cacheDir.exists()) cacheDir.mkdirs();

		// Settings comes back as a shared instance and later stores each feed's Last-Modified
		// value keyed by URL.
		mSettings = Settings.getInstance(ctx);
	}
	
	
	/**
	 * Parses the whole string with a non-validating, namespace-aware SAX reader and returns true
	 * only when parsing finishes; any setup, I/O or SAX exception yields false. Warnings and
	 * recoverable errors go to SimpleErrorHandler, which only prints them, so they alone do not
	 * make the result false.
	 */
	public boolean checkWellformness(String xmlString) 
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating(false);
		spf.setNamespaceAware(true);
		SAXParser sp;
		try {
			sp = spf.newSAXParser();
		} catch (ParserConfigurationException e) {
			return false;
		} catch (SAXException e) {
			return false;
		}
		XMLReader xr;
		try {
			xr = sp.getXMLReader();
		} catch (SAXException e) {
			return false;
		}
		xr.setErrorHandler(new SimpleErrorHandler());
		try {
			xr.parse(new InputSource(new StringReader(xmlString)));
		} catch (IOException e) {
			return false;
		} catch (SAXException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Prints each message to standard output and throws nothing itself, leaving the parser to
	 * decide whether to stop.
	 */
	public class SimpleErrorHandler implements ErrorHandler {
		public void warning(SAXParseException e) throws SAXException {
			System.out.println(e.getMessage());
		}

		public void error(SAXParseException e) throws SAXException {
			System.out.println(e.getMessage());
		}

		public void fatalError(SAXParseException e) throws SAXException {
			System.out.println(e.getMessage());
		}
	}

	
	
	/**
	 * Returns null when the stream is null; otherwise it returns the handler's articles, which are
	 * still read after a parse exception has been caught and printed.
	 */
	public List<Map<String,String>> parseFeed(InputStream is, String favicon, String encoding, String url){
		FeedXMLHandler myfeedHandler = null;
		List<Map<String,String>> articles = null;
		try{
			if(is != null){
				
				// A new handler per call means articles never carry over between feeds; it also
				// receives the favicon path and encoding for each feed.
				myfeedHandler = new FeedXMLHandler(favicon, encoding, mContext);
				InputSource feed_source = new InputSource(is);
				// The stream is parsed in the detected encoding. A missing or unknown one keeps UTF-8.
				Reader feed_reader;
				try {
					// A null encoding, as readAllways can pass, throws NullPointerException here
					// and also ends up on UTF-8.
					feed_reader = new InputStreamReader(is, encoding);
				} catch (Exception e) {
					feed_reader = new InputStreamReader(is, "UTF-8");
				}
				// Xml.parse drives the handler's SAX callbacks from the decoded characters, so the
				// encoding chosen above decides how bytes become text.
				Xml.parse(feed_reader, myfeedHandler);
			}
		}
		catch (Exception e) { 
			System.out.println("XML Parsing Exception = " + e); 
		}

		if(myfeedHandler != null)
			articles = myfeedHandler.getArticles();
		return articles;
	}
	

	/**
	 * Passes no last_update, so the unchanged-feed check never applies, and a fresh status
	 * starting at 0 that the probe request overwrites.
	 */
	public List<Map<String,String>> read(String url, String download_key, String favicon){
		return read(url, download_key, favicon, null, new MutableInt(0));
	}
	
	public HttpURLConnection getConnection(String url, MutableInt status) 
			throws MalformedURLException, IOException{
		HttpURLConnection conn;
		URL sourceUrl;
		if(mUser_agent == null){
			int rnd = Utils.randInt(0, Config.WEB_AGENTS_LIST.size() -1);
			mUser_agent = Config.WEB_AGENTS_LIST.get(rnd);
		}
		if(url.contains("https://")){
			conn = (HttpsURLConnection)new URL(url).openConnection();
			try {
				((HttpsURLConnection)conn).setSSLSocketFactory(HttpClientFactory.getSocketFactory());
			} catch (KeyManagementException e) {
			} catch (NoSuchAlgorithmException e) {
			} catch (KeyStoreException e) {
			}
						
		} else {
			sourceUrl = new URL(url);
			conn = (HttpURLConnection) sourceUrl.openConnection();
		}
						
		conn.setConnectTimeout(mTimeout);
		conn.setReadTimeout(mTimeout);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.setRequestProperty("User-Agent", mUser_agent);
		return conn;
	}

	/**
	 * Reads the feed of a base feed with the given timeout (0 keeps 20 s). The hash names the
	 * feed's favicon; a request that times out leaves 800 in status.
	 */
	public List<Map<String, String>> read(String feed_id, String url, String name, String last_update,
			String hash, MutableInt status, int timeout) {
		// The timeout is stored in the field, so it also applies to later calls through the other
		// read overloads until it is set again. The arguments are reordered: feed_id becomes
		// download_key and hash becomes favicon.
		mTimeout = timeout > 0 ? timeout : 20000;
		return read(url, feed_id, hash, last_update, status);
	}

	/**
	 * Probe requests reach the server before the feed itself. Returns null when offline, on a
	 * blank URL, on any non-200 outcome, when the feed is unchanged, or on an exception. Status
	 * keeps the last HTTP code seen, or 800 when the first probe or the feed connection times out.
	 */
	public List<Map<String, String>> read(String url, String download_key, String favicon,
			String last_update, MutableInt status) {
		HttpURLConnection urlConnection;
		
		if(url == null) return null;
		
		if(url.length()  == 0) return null;
		
		if(!Utils.isConnected(mContext)) return null;
		
		synchronized(this){
	
			Thread.currentThread();
			InputStream feed_inputStream;
			try {
				URL sourceUrl = new URL(url);
				String encoding = detectEncoding(sourceUrl, status);
				// detectEncoding can return null when its request succeeds but neither the header
				// nor the first line names a charset; the stream probe then gets a second chance,
				// and UTF-8 is the last resort.
				if(encoding == null)
					encoding = detectStreamEncoding(sourceUrl, status);
				
				if(encoding == null)
					encoding = "UTF-8";
				
				// The probes leave their HTTP code in status; anything but 200 ends the read
				// before the feed request is made.
				if(status.value != HTTP_STATUS_OK) return null;
				
				urlConnection = getConnection(url, status);
				urlConnection.connect();
				int http_status = urlConnection.getResponseCode();
				status.value = http_status;
				
				// Only 200 and 301 pass, so of the redirect codes tested below, only 301 reaches
				// the redirect branch; a 302 or 303 returns null with that code in status.
				if(!(http_status == HTTP_STATUS_OK || http_status ==  HttpURLConnection.HTTP_MOVED_PERM))		
					return null;
				
				boolean redirect = false;
	
			    if (http_status != HttpURLConnection.HTTP_OK) {
			        if (http_status == HttpURLConnection.HTTP_MOVED_TEMP
			            || http_status == HttpURLConnection.HTTP_MOVED_PERM
			                || http_status == HttpURLConnection.HTTP_SEE_OTHER)
			        redirect = true;
			    }
			    
			    if (redirect) {
			    	// get redirect url from "location" header field
			    	url = urlConnection.getHeaderField("Location");
			    	// Cookies set by the redirecting response go on the one follow-up request; a
			    	// second redirect returns null because only 200 is accepted there.
			    	String cookies = urlConnection.getHeaderField("Set-Cookie");
			    	urlConnection = getConnection(url, status);
			    	urlConnection.setRequestProperty("Cookie", cookies);
			    	urlConnection.connect();
					http_status = urlConnection.getResponseCode();
					status.value = http_status;
					if(http_status != HTTP_STATUS_OK)
						return null;
			    }
			    
				// getLastModified gives 0 when the header is absent. Example: last_update "12345"
				// and a header worth 12345 ms make equal strings, so the read returns null with
				// status 200; a value of 0 never counts as unchanged.
				Long last_mod = urlConnection.getLastModified();
				String timestamp  = last_update;
				
				if((timestamp != null) && (last_mod != 0) && timestamp.equals(last_mod.toString()))
					return null;
				
				// Stored under the final URL, which after a redirect is the Location target rather
				// than the requested address; a missing header stores "0".
				mSettings.updateStreamLastUpdate(url, last_mod.toString());

				feed_inputStream = urlConnection.getInputStream();
				if(feed_inputStream == null) return null;

				// The stream is closed and the connection dropped after parseFeed returns, also
				// when parsing failed inside it.
				try {
					return parseFeed(feed_inputStream, favicon, encoding, url);
				} finally {
					try { feed_inputStream.close(); } catch (IOException e) {}
					urlConnection.disconnect();
				}
			}
			catch (SocketTimeoutException e) {
				status.value = 800;
			}
			catch (Exception e) { 
				System.out.println("XML Pasing Excpetion = " + e);
			}
	
			return null;
		}
	}
	
	/**
	 * Works like read, but without the unchanged-feed check, redirect handling or its own stream
	 * probe. It uses a fixed 20 s timeout and a fixed user agent, and opens the connection
	 * directly, so HTTPS URLs get the platform's default socket factory rather than
	 * HttpClientFactory's.
	 */
	public List<Map<String,String>> readAllways(String url, String download_key, String favicon, String last_update, MutableInt status){
		HttpURLConnection urlConnection;
		
		if(url == null) return null;
		
		if(url.length()  == 0) return null;
		
		if(!Utils.isConnected(mContext)) return null;
		
		synchronized(this){
	
			InputStream feed_inputStream;
			try{
				URL sourceUrl = new URL(url);
				// This encoding may be null; parseFeed then falls back to UTF-8.
				String encoding = detectEncoding(sourceUrl, status);
				
				if(status.value != HTTP_STATUS_OK) return null;
				
				urlConnection = (HttpURLConnection) sourceUrl.openConnection();
				urlConnection.setConnectTimeout(20000);
				urlConnection.setReadTimeout(20000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
				urlConnection.connect();
				int http_status = urlConnection.getResponseCode();
				status.value = http_status;
				
				if(http_status != HTTP_STATUS_OK)		
					return null;
				
				Long last_mod = urlConnection.getLastModified();
				// Last-Modified is still recorded, so a later read call can skip the feed if it
				// has not changed.
				mSettings.updateStreamLastUpdate(url, last_mod.toString());
				feed_inputStream = urlConnection.getInputStream();
				if(feed_inputStream == null) return null;

				try {
					return parseFeed(feed_inputStream, favicon, encoding, url);
				} finally {
					try { feed_inputStream.close(); } catch (IOException e) {}
					urlConnection.disconnect();
				}
			}
			catch (Exception e) { 
				System.out.println("XML Pasing Excpetion = " + e);
			}
	
			return null;
		}
	}

	
	/**
	 * The cache file is named from Utils.getFaviconUrlHash of image_url. Returns null when offline
	 * and Config.RSS_ICON when the download or decode fails. Otherwise it returns the APP_DIR path
	 * of the file, also when a later exception was swallowed before the file was written.
	 */
	public String getFavicon(String url_hash, String image_url){
		String favicon_hash, favicon_filename = null, favicon_url;
	
		if(!Utils.isConnected(mContext)) return null;

		try{
			favicon_hash = Utils.getFaviconUrlHash(image_url);
			favicon_url = image_url;
			favicon_filename = favicon_hash + ".png";
			
			File favicon_file = mContext.getFileStreamPath(favicon_filename);
			
			// An existing file is reused without any network access, so a cached icon is never
			// refreshed here.
			if(!favicon_file.exists()){
				InputStream is = fetch(favicon_url, false);
				if(is == null)
					return Config.RSS_ICON;
				Bitmap bmp = BitmapFactory.decodeStream(new BufferedInputStream(is)); 
				is.close();
				// decodeStream returns null for data that is not a supported image, such as an
				// HTML page served with status 200.
				if(bmp == null)
					return Config.RSS_ICON;

				FileOutputStream fav_out_file = mContext.openFileOutput(favicon_filename, MODE_PRIVATE);
				Bitmap favicon_bmp = scaleIcon(bmp);
				// PNG is lossless, so compress ignores the quality value 90.
				favicon_bmp.compress(Bitmap.CompressFormat.PNG, 90, fav_out_file);
				fav_out_file.close();
			}
		} catch (FileNotFoundException e){
	    } catch (Exception e){
	    }
		
		return Config.APP_DIR + "/" + favicon_filename;
	}
	
	public String getFaviconUrl(String url_str){
		return Utils.getFaviconUrl(url_str);
	}
	
	/**
	 * Caches the same way as the two-argument form, but the icon URL is derived from the page URL
	 * by Utils.getFaviconUrl, and no connectivity check runs before the download; fetch still
	 * returns null when offline.
	 */
	public String getFavicon(String url_str){
		String favicon_hash, favicon_filename = null, favicon_url;

		try{
			favicon_hash = Utils.getFaviconUrlHash(url_str);
			favicon_url = Utils.getFaviconUrl(url_str);
			favicon_filename = favicon_hash + ".png";
			
			File favicon_file = mContext.getFileStreamPath(favicon_filename);
			
			if(!favicon_file.exists()){
				InputStream is = fetch(favicon_url, false);
				if(is == null)
					return Config.RSS_ICON;
				Bitmap bmp = BitmapFactory.decodeStream(new BufferedInputStream(is)); 
				is.close();
				if(bmp == null)
					return Config.RSS_ICON;
				FileOutputStream fav_out_file = mContext.openFileOutput(favicon_filename, MODE_PRIVATE);
				Bitmap favicon_bmp = scaleIcon(bmp);
				favicon_bmp.compress(Bitmap.CompressFormat.PNG, 90, fav_out_file);
				fav_out_file.close();
			}
		} catch (FileNotFoundException e){
	    } catch (Exception e){
	    }

		return Config.APP_DIR + "/" + favicon_filename;
	}
	
	/**
	 * Returns the body stream of a 200 response, or null when offline, on any other status, or on
	 * any exception, including a null flag being unboxed. The caller owns the stream and must
	 * close it.
	 */
	public InputStream fetch(String urlString, Boolean use_mobile_header) {
		InputStream stream = null;
		HttpClient client = new DefaultHttpClient();
		if(Utils.isConnected(mContext)){
			try {
				URI uri = new URI(urlString);
				HttpGet method = new HttpGet(uri);
				// Both agents present a WebKit browser; the mobile one adds an Android token.
				if(use_mobile_header)
					method.setHeader("User-Agent",
							"Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
				else 
					method.setHeader("User-Agent",
							"Mozilla/5.0 (Linux; U; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
				HttpResponse res = client.execute(method);
				HttpEntity e = res.getEntity();
				StatusLine status = res.getStatusLine();
				int status_code = status.getStatusCode();
	
				if (status_code == HTTP_STATUS_OK) {
					stream = e.getContent();
				}
			} catch (Exception e) {}
		}

		return stream;
	}
	/**
	 * Always gives a 64x64 result for a non-null bitmap. Icons under 94 px high are squeezed to
	 * 48x48 and drawn on a white 48x48 square inset 8 px in a transparent 64x64 canvas; taller
	 * ones are scaled straight to 64x64. Width is ignored in both cases, so a 32x16 icon is
	 * stretched to 48x48.
	 */
	static Bitmap scaleIcon(Bitmap bitmap) {
		if (bitmap == null) return null;
		
		int ImageHeight = 64;

		if(bitmap.getHeight() < 94){
			Bitmap bitmap_new = Bitmap.createBitmap(ImageHeight, ImageHeight, android.graphics.Bitmap.Config.ARGB_8888);
			
	        Canvas canvas = new Canvas(bitmap_new);
	        Paint sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        sStrokePaint.setAntiAlias(false);
	        sStrokePaint.setColor(0xffffffff);
	        // The white rectangle spans 8 to 56 on both axes, the same area the 48x48 scaled icon
	        // covers at offset 8, so transparent icons show on white.
	        canvas.drawRect(8, 8, ImageHeight-8, ImageHeight-8, sStrokePaint);
	        Bitmap bitmap_scaled = Bitmap.createScaledBitmap(bitmap, ImageHeight-16, ImageHeight-16, true);
	        canvas.drawBitmap(bitmap_scaled,  8, 8, sStrokePaint);
	        sStrokePaint.setAntiAlias(true);

	        return bitmap_new;
		}
		
		if(bitmap.getHeight() > ImageHeight)
			return Bitmap.createScaledBitmap(bitmap, ImageHeight, ImageHeight, true);
		return bitmap;
	}

	
	/**
	 * Opens a plain GET with 20 s timeouts and a newly drawn random user agent, which stays in
	 * mUser_agent for later requests. A non-200 code is left in status and null is returned. I/O
	 * failures return UTF-8 without changing status, and a 200 passes the body to
	 * Utils.detectStreamEncoding.
	 */
	private String detectStreamEncoding(URL urlObj, MutableInt status){
		String encoding = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) urlObj.openConnection();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		
		try {
			connection.setRequestMethod("GET");
		} catch (ProtocolException e) {
			return encoding;
		}
		connection.setDoInput(true);

		int rnd = Utils.randInt(0, Config.WEB_AGENTS_LIST.size() -1);
		mUser_agent = Config.WEB_AGENTS_LIST.get(rnd);

		connection.setRequestProperty("User-Agent", mUser_agent);

		try {
			status.value = connection.getResponseCode();
			if(status.value != HTTP_STATUS_OK) { connection.disconnect(); return encoding; }
		} catch (MalformedURLException ex) {
			return "UTF-8";
		} catch (SocketTimeoutException ex) {
			return "UTF-8";
		} catch (IOException e) {
			return "UTF-8";
		}

		try {
			return Utils.detectStreamEncoding(connection.getInputStream());
		} catch (IOException ex) {
			return "UTF-8";
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * Sends a GET through HttpClient with 15 s timeouts and puts the status code in status. On 200
	 * it uses the charset of the first Content-Type header, then the encoding attribute on the
	 * body's first line, and may still return null. A timeout sets status to 800 and returns
	 * UTF-8. Other failures and statuses fall through to detectStreamEncoding, which overwrites
	 * status.
	 */
	private String detectEncoding(URL urlObj, MutableInt status) {
		String contentTypeVal;
		String encoding = null;
		boolean found = false;
		
		int timeout = 15000;
		HttpClient httpClient = null;
		try {

	        // Both branches use 15000 ms, so the network type does not change the timeout.
	        if(Utils.isNetworkTypeGSM(mContext))
	        	timeout = 15000;

			HttpParams httpParams = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);  // Set connection timeout
	        HttpConnectionParams.setSoTimeout(httpParams, timeout);          // Set socket read timeout
			
			httpClient =  new DefaultHttpClient(httpParams);
			HttpGet httpget = new HttpGet(urlObj.toString());
			httpget.setHeader("User-Agent",
					"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
			HttpResponse response = httpClient.execute(httpget);
			status.value = response.getStatusLine().getStatusCode();

			if (status.value == HTTP_STATUS_OK) {
				final Header[] headers = response.getAllHeaders();
				for (Header header : headers) {
					if (!header.getName().equalsIgnoreCase("Content-Type"))
						continue;
					contentTypeVal = header.getValue();
					// The lookbehind takes everything after charset= up to the next semicolon:
					// "text/xml; charset=ISO-8859-1" gives ISO-8859-1, while an empty value after
					// charset= makes the method return utf-8.
					Pattern pattern = Pattern.compile("(?<=charset=)[^;]*");
					Matcher matcher = pattern.matcher(contentTypeVal);
					if (matcher.find()) {
						try {
							encoding = matcher.group(0);
							found = true;
						} catch (Exception e) {}
						if ( encoding.equals("") )
							return "utf-8";
					}
					// Only the first Content-Type header is examined, whether or not it carries a
					// charset.
					break;
				}
				
				if(found) return encoding;
				
				try {
					final InputStream content = response.getEntity().getContent();
					// The first line normally holds the XML declaration; for example
					// encoding="windows-1252" yields windows-1252 once lowercased.
					String line = getFirstLine(content).toLowerCase();
					Pattern pattern = Pattern.compile("encoding=[\"']([\\w\\-_]+)[\"']");
					Matcher matcher = pattern.matcher(line);

					if (matcher.find()) {
						encoding = matcher.group(1);
					}
					// If reset throws, the catch keeps any encoding already assigned above.
					content.reset();
				} catch (Exception e) {}

				return encoding;
				
			}
		} catch (MalformedURLException ex) {} catch (SocketTimeoutException ex) {
			status.value = 800;
			return "UTF-8";
		} catch (IOException e) {
		} finally {
			// Shutting down the connection manager releases the probe connection, so the feed
			// itself always comes over a separate connection.
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
		}
		
		if (encoding == null) encoding = detectStreamEncoding(urlObj, status);
		
		return encoding;
	}

	/**
	 * Does the same declaration lookup on a local file's first line, starting from utf-8, so a
	 * file with no declaration, or one that cannot be opened, yields utf-8. FileInputStream does
	 * not support reset, so that call throws and is caught after the encoding is set.
	 */
	private static String detectEncodingFile(String filename) {
		String encoding = "utf-8";
		try {
			InputStream is = new FileInputStream(filename);
			String line = getFirstLine(is).toLowerCase();
			Pattern pattern = Pattern.compile("encoding=[\"']([\\w\\-_]+)[\"']");
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				encoding = matcher.group(1);
			}
			is.reset();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return encoding;
	}

	
	/**
	 * Decodes with the platform default charset and buffers up to 8192 chars ahead, so the stream
	 * advances past the first line. Returns "" for a null stream, and null for an empty stream or
	 * a read failure; in the callers, the null makes toLowerCase throw into their catch blocks.
	 */
	private static String getFirstLine(InputStream is) {
		String line;
		if (is != null) {
			line = null;
			try {

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is), 8192);
				line = reader.readLine();
			} catch (IOException e) {
			}
		} else {
			line = "";
		}
		return line;
	}

	/**
	 * Copies the stream into an app-private file in 1024-byte chunks and returns true once the
	 * input ends; returns false for a null stream or context, or on an I/O error.
	 */
	private boolean saveXMLFeed(String filename, InputStream is, String encoding)
	{
		String str = null;
		
		if(is == null) return false;
		if(mContext == null) return false;

	    InputStream in = new BufferedInputStream(is);

	    byte buf[]=new byte[1024];
	    int len;
	    
	    try{
	    	OutputStream outputStream = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
	        while((len=in.read(buf))>0) {
	        	if(str == null)
	        		str = new String(buf,0,len);
	        	outputStream.write(buf,0,len);
	        	str += new String(buf,0,len);
	        }
	        outputStream.close();
	        in.close();
	        return true;
	    } catch (IOException e) { }
	    return false;

	}
}
