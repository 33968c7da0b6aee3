/*
 * Static helpers for an Android news-feed app: text and URL parsing, hashing, connectivity checks,
 * toasts and progress dialogs, storage and font lookup, status-bar notifications, and the alarms
 * and job that drive periodic feed updates and purges. Four static fields carry state across
 * calls: a lazily parsed country/language list, the single progress dialog that hideProgessDialog
 * dismisses, a growing index of blacklisted image names, and a typeface cache keyed by file name.
 * Scheduling methods rebuild a PendingIntent with the same receiver and request code to cancel or
 * replace an earlier alarm. That is how stopPurgeService undoes startPurgeService and CancelAlarm
 * undoes startUpdateTimer. Many helpers return null, an empty string or a default value on null or
 * malformed input rather than throwing.
 */
package com.sellenor.afriquelive.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FeedAlarmReceiver;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Languages;
import com.sellenor.afriquelive.receivers.PurgeAlarmReceiver;
import com.sellenor.afriquelive.services.FeedUpdateJobService;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.mozilla.universalchardet.UniversalDetector;
import org.ocpsoft.prettytime.PrettyTime;

public class Utils {

	private final static String LOG_TAG = Utils.class.getCanonicalName();
	/**
	 * Log tag used by shouldUpdateChannel and findFont.
	 */
	private static final String TAG = Utils.class.getCanonicalName();

	/**
	 * Null until the first isLanguagesSupported call parses Config.COUNTRIES_LANG into it; later
	 * calls reuse the parsed array.
	 */
	public static Languages[] Languages_list = null;

	/**
	 * Holds only the most recently shown dialog: each showProgessDialog call overwrites it, so
	 * hideProgessDialog can dismiss only that latest one.
	 */
	static ProgressDialog ringProgressDialog;

	/**
	 * Image file names, or whole URLs when no file name could be taken, recorded by
	 * inImageBlackList on a match. In the shown code entries are only added, never removed, so the
	 * list lasts for the life of the process.
	 */
	static ArrayList<String> BlackListIndex = new ArrayList<String>();

	/**
	 * Keyed by font file name rather than full path, and also stores Typeface.DEFAULT for fonts
	 * that could not be found, so a missing font is searched for only once.
	 */
	private static Map<String, Typeface> cachedFontMap = new HashMap<String, Typeface>();

	/**
	 * True only when the exact country and language pair appears in the parsed list, compared
	 * case-sensitively with equals. A null argument or an empty language gives false without
	 * touching the list.
	 */
	public static boolean isLanguagesSupported(String icountry, String ilang) {
		if ((icountry == null) || (ilang == null)) {
			return false;
		}
		if (ilang.equals("")) {
			return false;
		}
		if (Languages_list == null) {
			Languages_list = new Gson().fromJson(Config.COUNTRIES_LANG, Languages[].class);
		}
		Languages[] listAll = Languages_list;
		// Guards the loop in case Gson produced null, which it does for null or empty JSON input.
		if (listAll != null) {
			for (Languages lang : listAll) {
				if (lang.getCountry().equals(icountry) && lang.getLanguage().equals(ilang)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uppercases only the first character, for example "news" becomes "News". Null becomes ""
	 * here, whereas capitalizeFirst hands null back unchanged.
	 */
	public static String capitalizeFirstLetter(String input) {
		if (input == null) {
			return "";
		}
		if (input.length() == 0) {
			return input;
		}
		return input.substring(0, 1).toUpperCase() + input.substring(1);
	}

	/**
	 * Reads the "_data" column of the cursor's first row. When the resolver returns no cursor, the
	 * URI's own path is returned instead.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
		if (cursor == null) {
			return contentUri.getPath();
		}
		// On an empty cursor, or when the column is missing (getColumnIndex gives -1), getString
		// throws. The catch chain then closes the cursor and returns an empty string.
		cursor.moveToFirst();
		String path = null;
		int idx = cursor.getColumnIndex("_data");
		try {
			path = cursor.getString(idx);
		} catch (Exception e) {
			try {
				path = cursor.getString(cursor.getColumnIndex("_data"));
			} catch (Exception e1) {
				try {
					path = cursor.getString(cursor.getColumnIndex("_data"));
				} catch (Exception e2) {
					cursor.getString(cursor.getColumnIndex("_display_name"));
					contentUri.getPath();
					cursor.close();
					return "";
				}
			}
		}
		cursor.close();
		return path;
	}

	/**
	 * Writes into <external storage>/<data_dir>/tmp/filename, creating the folders first. The
	 * absolute path is returned even when bmp is null and nothing was written.
	 */
	public static String saveBitmap(Bitmap bmp, String filename, Context context) {
		File dir_temp = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.data_dir) + "/tmp");
		if (!dir_temp.exists()) {
			dir_temp.mkdirs();
		}
		File file = new File(dir_temp + "/" + filename);
		if (bmp != null) {
			AndroidBmpUtil bitmapUtil = new AndroidBmpUtil();
			bitmapUtil.save(bmp, file.getAbsolutePath());
		}
		return file.getAbsolutePath();
	}

	/**
	 * No digest is computed: a non-empty input comes back unchanged, and null or "" gives null.
	 * getRealSHA1 is the method that actually hashes.
	 */
	public static String getSHA1(String URL) {
		if ((URL != null) && !URL.equals("")) {
			return URL;
		}
		return null;
	}

	/**
	 * Hashes the string's bytes in the platform default charset and renders the 20-byte digest as
	 * 40 lowercase hex characters through bytesToHex. Null, an empty string or a missing SHA-1
	 * provider all give null.
	 */
	public static String getRealSHA1(String URL) {
		if ((URL == null) || URL.equals("")) {
			return null;
		}
		byte[] data = URL.getBytes();
		try {
			final MessageDigest msgDigest = MessageDigest.getInstance("SHA-1");
			msgDigest.reset();
			msgDigest.update(data);
			return bytesToHex(msgDigest.digest());
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	public static boolean isURL(String url) {
		if ((url == null) || url.equals("")) {
			return false;
		} else if (url.startsWith("http") || url.startsWith("https")) {
			try {
				new URL(url);
				return true;
			} catch (MalformedURLException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Shows an indeterminate dialog with a title and keeps it in ringProgressDialog for
	 * hideProgessDialog to dismiss.
	 */
	public static void showProgessDialog(Context context, String title, String message, boolean cancelable) {
		ringProgressDialog = ProgressDialog.show(context, title, message, true);
		ringProgressDialog.setCancelable(cancelable);
	}

	/**
	 * Same as the four-argument form, but the dialog cannot be cancelled with the back key.
	 */
	public static void showProgessDialog(Context context, String title, String message) {
		showProgessDialog(context, title, message, false);
	}

	/**
	 * Builds the dialog with the transparent style and no title. A touch outside the dialog is set
	 * to cancel it.
	 */
	public static void showProgessDialog(Context context, String message, boolean cancelable) {
		ringProgressDialog = new ProgressDialog(context, R.style.TransparentProgressDialog);
		ringProgressDialog.setCancelable(cancelable);
		ringProgressDialog.setCanceledOnTouchOutside(true);
		ringProgressDialog.setMessage(message);
		ringProgressDialog.show();
	}

	/**
	 * Does nothing before any dialog has been shown. The field keeps its reference after
	 * dismissal.
	 */
	public static void hideProgessDialog() {
		if (ringProgressDialog != null) {
			ringProgressDialog.dismiss();
		}
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first. Masking with 0x0f after the
	 * shift drops sign extension: byte -1 gives index 15 twice, so it is written as "ff".
	 */
	public static String bytesToHex(byte[] b) {
		char hexDigit[] = {
				'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
		};
		StringBuffer buf = new StringBuffer();
		for (int j = 0; j < b.length; j++) {
			buf.append(hexDigit[(b[j] >> 4) & 0x0f]);
			buf.append(hexDigit[b[j] & 0x0f]);
		}
		return buf.toString();
	}

	/**
	 * Shows the message with a fixed opaque background colour; the duration is passed straight to
	 * Crouton.
	 */
	public static void showCrouton(Activity activity, String text, int duration) {
		Style CROUTON_STYLE = new Style.Builder()
				.setBackgroundColorValue(0xffcb070c)
				.build();
		Crouton.makeText(activity, text, CROUTON_STYLE, duration).show();
	}

	/**
	 * For an Activity, the toast is posted to its UI thread, so the method can be called from
	 * worker threads. For any other context, the toast is shown on the calling thread. A null
	 * context is ignored.
	 */
	public static void showInfo(final Context context, final String msg) {
		if (context == null) {
			return;
		}
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unlike the String overload, this one shows the toast on the calling thread, with no hop to
	 * the UI thread.
	 */
	public static void showInfo(Context context, int id) {
		if (context != null) {
			Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * No active network counts as not Wi-Fi.
	 */
	public static boolean isNetworkTypeWifi(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context
				.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if (activeInfo == null) {
			return false;
		}
		return activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getFaviconUrlHash(String url) {
		try {
			URL javaUrl = new URL(url);
			String protocol = javaUrl.getProtocol();
			String authority = javaUrl.getAuthority();
			String faviconUrl = protocol + "://" + authority + "/favicon.ico";
			return Utils.getSHA1(faviconUrl);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public static String getFaviconUrl(String url) {
		try {
			URL javaUrl = new URL(url);
			String protocol = javaUrl.getProtocol();
			String authority = javaUrl.getAuthority();
			return protocol + "://" + authority + "/favicon.ico";
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Prefers the URL ImageLoader reports for a cached copy of the site's favicon, and otherwise
	 * falls back to the remote favicon URL.
	 */
	public static String getCachedFaviconUrl(String url) {
		try {
			String faviconUrl = null;
			URL javaUrl = new URL(url);
			String protocol = javaUrl.getProtocol();
			String authority = javaUrl.getAuthority();
			faviconUrl = protocol + "://" + authority + "/favicon.ico";
			String cachedUrl = ImageLoader.getFavIconUrlFromCache(faviconUrl);
			if (cachedUrl != null) {
				return cachedUrl;
			} else {
				return faviconUrl;
			}
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Deletes every entry in the folder, without going into subfolders, whose last-modified time
	 * is older than the given number of days. For days = 7, expireTime = now - 604800000 ms.
	 * Because days is a long, the product is computed in long arithmetic.
	 */
	public static void deleteOldImages(final long days, final File imageLoaderDir) {
		if (imageLoaderDir == null) {
			return;
		}
		if (imageLoaderDir.exists()) {
			File[] files = imageLoaderDir.listFiles();
			long expireTime = System.currentTimeMillis() - days * 24 * 60 * 60 * 1000;
			for (File file : files) {
				// File.lastModified gives 0 when the time cannot be read, so such entries count as
				// expired and are deleted.
				if (file.lastModified() < expireTime) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Shrinks to 0.8 size and recolours the text from the first " - " to the end, leaving the
	 * prefix untouched. The spans are set on the object passed in, which must be a Spannable.
	 * Null, a length of 3 or less, or no " - " after position 0 all give null. For example, in
	 * "Headline - Source" the separator is at index 8, so the spans cover 8 to 17.
	 */
	public static Spannable formatTitle(CharSequence title) {
		if (title == null) {
			return null;
		}
		int titleLength = title.length();
		if (titleLength > 3) {
			int indexOfColumn = title.toString().indexOf(" - ");
			if (indexOfColumn <= 0) {
				return null;
			}
			Spannable st = (Spannable) title;
			int start = indexOfColumn;
			int end = titleLength;
			StyleSpan boldSpan1 = new StyleSpan(Typeface.NORMAL);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(108, 92, 90));
			int flags = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
			st.setSpan(colorSpan, start, end, flags);
			st.setSpan(new RelativeSizeSpan(0.8f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			st.setSpan(boldSpan1, start, end, flags);
			return st;
		}
		return null;
	}

	/**
	 * compareTo == 0 on the enum means the state equals CONNECTED. Connecting or suspended states
	 * count as not connected.
	 */
	public static boolean isConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return (networkInfo != null) && (networkInfo.getState().compareTo(NetworkInfo.State.CONNECTED) == 0);
	}

	public static String removeBMIShit(String url) {
		if (url == null) {
			return null;
		}
		int start = url.lastIndexOf("/bmi/");
		if (start != -1) {
			if ((url.contains("1.1.")) || (url.contains("1.2."))) {
				int end = start + "/bmi/".length();
				url = "http://" + url.substring(end);
			}
		}
		return url;
	}

	/**
	 * Takes a duration in seconds and joins hours, minutes and seconds with " : ", leaving out
	 * hours when there are none. For example, 3725 gives "01 : 02 : 05" and 125 gives "02 : 05".
	 */
	public static String getTotalDuration(int duration) {
		int hours = duration / 3600;
		int minutes = (duration % 3600) / 60;
		int sec = duration % 60;
		String totalDuration;
		if (hours > 0) {
			totalDuration = twoDigitString(hours) + " : " + twoDigitString(minutes) + " : "
					+ twoDigitString(sec);
		} else {
			totalDuration = twoDigitString(minutes) + " : " + twoDigitString(sec);
		}
		return totalDuration;
	}

	/**
	 * Zero-pads values 0 to 9 to two digits; values of 10 and above are returned as they are.
	 */
	private static String twoDigitString(int number) {
		if (number == 0) {
			return "00";
		}
		if (number / 10 == 0) {
			return "0" + number;
		}
		return String.valueOf(number);
	}

	/**
	 * A null date means the channel was never updated, so it gives true. On API level 9 and above,
	 * the elapsed time is converted to minutes, so the result is true once 60 or more minutes have
	 * passed; on older levels the conversion is to seconds. For example, 90 minutes ago is 5400000
	 * ms, which converts to 90 and gives true. A date in the future gives a negative value and
	 * false.
	 */
	@SuppressLint("NewApi")
	public static boolean shouldUpdateChannel(Date date) {
		if (date == null) {
			return true;
		}
		Date nowDate = new Date();
		long timesptamp = nowDate.getTime() - date.getTime();
		long seconds = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? TimeUnit.MILLISECONDS.toMinutes(timesptamp) : TimeUnit.MILLISECONDS
				.toSeconds(timesptamp);
		if (seconds >= 60) {
			Log.d(TAG, "shouldUpdateChannel TRUE");
			return true;
		}
		Log.d(TAG, "shouldUpdateChannel FALSE");
		return false;
	}

	/**
	 * Checks the recorded index first, then tests whether each set entry occurs as a substring of
	 * baseurl. On the first match it records the URL's file name, or baseurl when none can be
	 * taken, and returns true.
	 */
	public static boolean inImageBlackList(Set<String> settings, String baseurl) {
		if ((baseurl == null) || baseurl.equals("")) {
			return false;
		}
		if (Utils.BlackListIndex.contains(baseurl)) {
			return true;
		}
		// A null set means there is no blacklist to test against.
		if ((settings == null) || settings.equals("")) {
			return false;
		}
		Iterator<String> it = settings.iterator();
		while (it.hasNext()) {
			String imgurl = it.next();
			if (baseurl.contains(imgurl)) {
				String url = getFileFromImgUrl(baseurl);
				if (url == null) {
					url = baseurl;
				}
				Utils.BlackListIndex.add(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the text after the last dot, with dots removed, so "photo.tar.gz" gives "gz". With
	 * no dot, lastIndexOf gives -1, substring(-1) throws, and the result is "".
	 */
	public static String getExtension(String uri) {
		if (uri == null || uri.equals("")) {
			return null;
		}
		try {
			return uri.substring(uri.lastIndexOf(".")).replace(".", "");
		} catch (Exception e) {
			return "";
		}
	}

	public static String getFileFromImgUrl(String str) {
		String file = null;
		try {
			URL url = new URL(str);
			file = url.getFile();
			file = URLDecoder.decode(file, "UTF-8");
			String ref = url.getRef();
			if (ref != null) {
				file += ref;
			}
		} catch (UnsupportedEncodingException e) {

		} catch (MalformedURLException e) {

		}
		if (file == null) {
			return null;
		}
		// String.split drops trailing empty pieces, so "/dir/" gives "dir", and a bare "/" gives
		// an empty array, which returns "/".
		String[] parts = file.split("/");
		return parts.length > 0 ? parts[parts.length - 1] : file;

	}

	/**
	 * On Android M and later, schedules job id 0 to run no sooner than one hour (3600000 ms) and
	 * no later than getFeedUpdateRate hours, on an unmetered network. With a rate of 6, the
	 * deadline is 21600000 ms. Scheduling the same id replaces the earlier job. Below M, nothing
	 * is scheduled.
	 */
	public static void scheduleFeedUpdateJob(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ComponentName serviceName = new ComponentName(context, FeedUpdateJobService.class);
			JobInfo.Builder builderJob = new JobInfo.Builder(0, serviceName);
			builderJob.setMinimumLatency(3600000);
			builderJob.setOverrideDeadline(3600000 * Settings.getInstance(context).getFeedUpdateRate());
			builderJob.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
			// Only Errors are caught here, so exceptions from the scheduler reach the caller;
			// startFeedTaggingService catches those.
			try {
				JobScheduler tm = context.getSystemService(JobScheduler.class);
				tm.schedule(builderJob.build());
			} catch (Error e) {
			}
		}
	}

	/**
	 * Schedules the job, then sets a repeating RTC alarm for FeedAlarmReceiver with alarm_event
	 * 3002 and request code 10003. The first trigger is about three minutes from now, and it
	 * repeats every interval minutes. RTC alarms do not wake a sleeping device.
	 */
	public static void startFeedTaggingService(Context context, long interval) {
		try {
			scheduleFeedUpdateJob(context);
		} catch (Exception e) {

		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, FeedAlarmReceiver.class);
		intent.putExtra("code", Settings.getInstance(context).getLastSelectedCode());
		intent.putExtra("alarm_event", 3002);
		// FLAG_CANCEL_CURRENT discards any earlier intent with this request code, so the alarm
		// carries the current "code" extra.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10003, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent); // the previous alarm, before it is set again
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
		// Calendar is lenient, so minutes past 59 roll into the next hour, and seconds keep their
		// current value. For example, 10:58:40 becomes 11:01:40.000.
		calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + 3);
		calendar.set(Calendar.MILLISECOND, 0);
		// Converts minutes to milliseconds: an interval of 15 gives 900000 ms.
		alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 1000 * 60 * interval,
				pendingIntent);
	}

	/**
	 * Runs one update straight away for the last selected code, ignoring any exception it throws.
	 */
	public static void startIdleFeedUpdateService(Context context) {
		try {
			FeedUpdateService.doUpdate(context, Settings.getInstance(context).getLastSelectedCode(), "all", true);
		} catch (Exception e) {
		}
	}

	/**
	 * Same pattern as startFeedTaggingService, but with alarm_event 3000 and request code 10001.
	 * The first trigger is about two seconds from now, and it repeats every interval_in_hour
	 * hours: 3 gives 10800000 ms. The different request codes keep the two alarms apart.
	 */
	public static void startFeedUpdateService(Context context, long interval_in_hour) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, FeedAlarmReceiver.class);
		intent.putExtra("code", Settings.getInstance(context).getLastSelectedCode());
		intent.putExtra("alarm_event", 3000);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent); // the previous alarm, before it is set again
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) + 2);
		calendar.set(Calendar.MILLISECOND, 0);
		alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
				1000 * 60 * 60 * interval_in_hour, pendingIntent);
	}

	/**
	 * Sets a repeating alarm for PurgeAlarmReceiver every 12 hours (43200000 ms), using request
	 * code 0, which stopPurgeService relies on.
	 */
	public static void startPurgeService(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PurgeAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent); // the previous alarm, before it is set again
		Calendar calendar = (Calendar) Calendar.getInstance().clone();
		// Setting minute 720 rolls forward twelve hours from the start of the current hour. For
		// example, 09:35:20 becomes 21:00:00.000 once seconds and milliseconds are cleared.
		calendar.set(Calendar.MINUTE, 60 * 12);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 1000 * 3600 * 12,
				pendingIntent);
	}

	/**
	 * Rebuilds a PendingIntent with the same receiver and request code 0 as startPurgeService.
	 * Intent matching ignores extras, so cancel removes that alarm.
	 */
	public static void stopPurgeService(Context context) {
		Intent intent = new Intent(context, PurgeAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Expects Settings to hold JSON of the form {"COUNTRIES":[{"code":...,"country":...}]} and
	 * matches codes regardless of case. Malformed JSON falls back to the device-language display
	 * name of the code taken as a region. A code that is not in the list comes back unchanged.
	 */
	public static String getCountryNameFromCode(Context context, String Code) {
		Gson gson = new Gson();
		TreeMap countries = null;
		try {
			countries = gson.fromJson(Settings.getInstance(context).getCountries(), TreeMap.class);
		} catch (JsonSyntaxException e) {
			Locale loc = new Locale("", Code.toUpperCase());
			return loc.getDisplayCountry();
		}
		if (countries != null && countries.containsKey("COUNTRIES")) {
			ArrayList<Map<String, String>> ccodes = (ArrayList<Map<String, String>>) countries.get("COUNTRIES");
			for (Map<String, String> map : ccodes) {
				if (map.get("code").toLowerCase().equalsIgnoreCase(Code)) {
					return map.get("country");
				}
			}
		}
		return Code;
	}

	/**
	 * nextInt(max - min + 1) gives 0 to max - min, and adding min shifts that into the range min
	 * to max inclusive. For example, (3, 5) gives nextInt(3) + 3, so 3, 4 or 5. If max is below
	 * min, the bound is not positive and nextInt throws IllegalArgumentException.
	 */
	public static int randInt(int min, int max) {
		Random rand = new Random();
		return rand.nextInt((max - min) + 1) + min;
	}

	/**
	 * Returns "9999999" when this package's info cannot be looked up.
	 */
	public static String getReleaseVersion(Context context) {
		String res = "9999999";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			res = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return res;
	}

	/**
	 * Unlike getReleaseVersion, a failed lookup is rethrown as an unchecked exception instead of
	 * being replaced by a default.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * True only when the active network is the mobile type; no active network gives false.
	 */
	public static boolean isNetworkTypeGSM(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context
				.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if (activeInfo == null) {
			return false;
		}
		return activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Feeds the stream to UniversalDetector in chunks of up to 2048 bytes until the stream ends or
	 * the detector is done. If nothing is detected, it returns "UTF-8". The finally block rewinds
	 * the stream so the caller can read it again. InputStream.reset needs mark support and a mark
	 * set before this call, otherwise it throws IOException.
	 */
	public static String detectStreamEncoding(InputStream ins) throws IOException {
		try {
			UniversalDetector detector = new UniversalDetector(null);
			byte[] buf = new byte[2048];
			int nread;
			// The read happens before isDone is checked, so one chunk may be read after detection
			// finishes. The reset restores it as long as the mark's read limit covers it.
			while ((nread = ins.read(buf)) > 0 && !detector.isDone()) {
				detector.handleData(buf, 0, nread);
			}
			detector.dataEnd();
			String encoding = detector.getDetectedCharset();
			if (encoding == null) {
				encoding = "UTF-8";
			}
			return encoding;
		} finally {
			if (ins != null) {
				ins.reset();
			}
		}
	}

	/**
	 * Null and "" are returned unchanged; otherwise only the first character is uppercased with
	 * Character.toUpperCase.
	 */
	public static String capitalizeFirst(String str) {
		if ((str == null) || str.equals("")) {
			return str;
		}
		str = Character.toUpperCase(str.charAt(0)) + str.substring(1);
		return str;
	}

	/**
	 * On Android O and later, builds a low-importance channel with no vibration, sound or lights,
	 * and registers it. Below O it returns null. If registration fails, the inner catch still
	 * returns the built channel; the outer catch returns null.
	 */
	private static NotificationChannel getNotificationChannel(Context ctx, String notificationChannelId, String notificationChannelDisplayName) {
		try {
			NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				return null;
			}
			@SuppressLint("WrongConstant") NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelDisplayName, NotificationManager.IMPORTANCE_LOW);
			try {
				channel.enableVibration(false);
				channel.setSound(null, null);
				channel.enableLights(false);
				manager.createNotificationChannel(channel);
			} catch (Exception | NoSuchMethodError e) {
			}
			return channel;
		} catch (Exception | NoSuchMethodError e) {
			return null;
		}
	}

	/**
	 * Builds the tap intent for FeedViewActivity, copies the feed map's fields into it as extras,
	 * registers a channel whose id is the title argument, and posts the notification with id 0.
	 * That id replaces any earlier notification posted here. The caller's feed map is modified:
	 * code, country, category, name and position are written into it.
	 */
	@SuppressLint("NewApi")
	public static void sendStatusBarNotification(Context context, String code, String country, String category, String title, int position, Map<String, String> feed, Bitmap bmp) {
		if (context == null) {
			return;
		}
		Map<String, String> globalVariable = new HashMap<String, String>();
		Intent notificationIntent = new Intent(context, FeedViewActivity.class);
		notificationIntent.putExtra("code", code);
		notificationIntent.putExtra("country", country);
		notificationIntent.putExtra("onFeedNotification", true);
		notificationIntent.putExtra("category", category);
		notificationIntent.putExtra("name", title);
		notificationIntent.putExtra("position", position);
		// The map is cast to Serializable, so it must be a serializable type such as HashMap, or
		// the cast throws.
		notificationIntent.putExtra("feed", (Serializable) feed);
		// CLEAR_TOP with SINGLE_TOP reuses a FeedViewActivity already on top and delivers the
		// intent through onNewIntent instead of starting a new instance.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("fromNotification", true);
		String beep = "0";
		if (feed != null) {
			// Because these keys were just written, the later containsKey checks for code,
			// category and name pass and copy back the argument values.
			feed.put("code", code);
			feed.put("country", country);
			feed.put("category", category);
			feed.put("name", title);
			feed.put("position", String.valueOf(position));
			if (feed.containsKey("title")) {
				notificationIntent.putExtra("title", feed.get("title"));
			}
			if (feed.containsKey("category")) {
				notificationIntent.putExtra("category", feed.get("category"));
			}
			if (feed.containsKey("maintitle")) {
				notificationIntent.putExtra("maintitle", feed.get("maintitle"));
			}
			if (feed.containsKey("pubdate")) {
				notificationIntent.putExtra("pubdate", feed.get("pubdate"));
			}
			if (feed.containsKey("code")) {
				notificationIntent.putExtra("code", feed.get("code"));
			}
			if (feed.containsKey("media")) {
				notificationIntent.putExtra("media", feed.get("media"));
			}
			if (feed.containsKey("image")) {
				notificationIntent.putExtra("image", feed.get("image"));
			}
			if (feed.containsKey("name")) {
				notificationIntent.putExtra("name", feed.get("name"));
			}
			notificationIntent.putExtra("type", feed.get("type"));
			if (feed.containsKey("link")) {
				notificationIntent.putExtra("link", feed.get("link"));
			}
			if (feed.containsKey("logo")) {
				notificationIntent.putExtra("logo", feed.get("logo"));
			}
			if (feed.containsKey("description")) {
				notificationIntent.putExtra("description", feed.get("description"));
			}
			if (feed.containsKey("subtitle")) {
				notificationIntent.putExtra("subtitle", feed.get("subtitle"));
			}
			if (feed.containsKey("encoding")) {
				notificationIntent.putExtra("encoding", feed.get("encoding"));
			}
			// beep defaults to "0", which turns off the vibration pattern further down.
			if (feed.containsKey("beep")) {
				beep = feed.get("beep");
			}
			// The same map also goes into the intent as a one-element list under "feed_list".
			ArrayList<Map<String, String>> feed_list = new ArrayList<Map<String, String>>();
			feed_list.add(feed);
			notificationIntent.putExtra("feed_list", feed_list);
		}
		// Uses the title argument as the channel id and the category as its display name; the
		// builders below pass the same id on Android O and later.
		getNotificationChannel(context, title, category);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous content intent, which
		// matches the single notification id used below.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From here the feed's "title" entry is read unchecked, so it must be non-null.
		if (feed == null) {
			return;
		}
		String tickerText = feed.get("title");
		String text = "";
		if (feed.containsKey("description")) {
			text = feed.get("description");
			// Descriptions over 100 characters keep their first 99, so 150 characters become 99,
			// while exactly 100 stays whole.
			if (text.length() > 100) {
				text = text.substring(0, 99);
			}
		}
		Notification notification = null;
		// For example, "A &; B" becomes "A & B", and every "amp;;" is removed.
		tickerText = tickerText.replace("&;", "&").replace("amp;;", "");
		// The vibration pattern is read as delay, on, off, on in milliseconds: start at once,
		// vibrate 100, pause 200, vibrate 300.
		long[] rien = {0L, 100L, 200L, 300L};
		if (beep != null && beep.equals("0")) {
			rien = null;
		}
		// Android 4.1 and earlier use the old Notification constructor; later versions use a
		// builder.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			notification = new Notification(R.mipmap.ic_notification_af, tickerText, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_ALL;
			notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;
			notification.defaults |= ~Notification.DEFAULT_VIBRATE;
			// Whatever default bits are combined above, this assignment leaves defaults at 0: no
			// default sound, vibration or lights. Auto-cancel stays set.
			notification.defaults = 0;
			notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;
		} else {
			// With a bitmap, NotificationCompat's big-picture style shows the image, the title and
			// the shortened description as its summary. The collapsed text repeats the title.
			// Html.fromHtml renders entities and tags in the titles.
			if (bmp != null) {
				NotificationCompat.Builder b = new NotificationCompat.Builder(context)
						.setAutoCancel(true)
						.setContentTitle(Html.fromHtml(tickerText))
						.setSmallIcon(R.mipmap.ic_notification_af)
						.setContentText(Html.fromHtml(tickerText));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					b.setChannelId(title);
				}
				NotificationCompat.BigPictureStyle bigpicture = new NotificationCompat.BigPictureStyle();
				bigpicture.bigPicture(bmp);
				bigpicture.setBigContentTitle(Html.fromHtml(tickerText));
				bigpicture.setSummaryText(Html.fromHtml(text));
				b.setStyle(bigpicture);
				b.setVibrate(rien);
				b.setSound(null);
				b.setContentIntent(contentIntent);
				b.setAutoCancel(true).build();
				notification = b.build();
			} else {
				// Without a bitmap, the platform builder uses the shortened description as the
				// content text.
				Notification.Builder bp = new Notification.Builder(context);
				bp.setContentTitle(Html.fromHtml(tickerText))
						.setContentText(Html.fromHtml(text))
						.setSmallIcon(R.mipmap.ic_notification_af)
						.setVibrate(rien)
						.setSound(null)
						.setContentIntent(contentIntent)
						.setAutoCancel(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					bp.setChannelId(title);
				}
				notification = bp.build();
			}
		}
		// Any exception or error while posting is swallowed.
		try {
			nm.notify(0, notification);
		} catch (Exception | Error e) {
		}
	}

	/**
	 * Returns the default display's height in pixels. getSize is used only when the API level is
	 * exactly 13; every other level uses Display.getHeight.
	 */
	@SuppressLint("NewApi")
	public static int getScreenHeight(Context context) {
		Point size = new Point();
		int screenHeight = 0;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			wm.getDefaultDisplay().getSize(size);
			int screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display display = wm.getDefaultDisplay();
			int screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		return screenHeight;
	}

	/**
	 * On success, returns MemoryInfo.totalMem in megabytes: 4294967296 bytes gives 4096. If the
	 * field is missing at runtime (NoSuchFieldError), the preset 780*1024*1024 = 817889280 is
	 * returned. That product fits in an int, so it does not overflow.
	 */
	@SuppressLint("NewApi")
	public static long getAvailableMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		long size = 780 * 1024 * 1024;
		try {
			size = mi.totalMem / (1024 * 1024);
		} catch (NoSuchFieldError n) {
		}
		return size;
	}

	public static String getNameFromUrl(String feed_url) {
		if (feed_url == null) {
			return "";
		}
		String URL = "";
		if (feed_url.startsWith("http://") || feed_url.startsWith("https://")) {
			URL = feed_url;
		} else {
			URL = "http://" + feed_url;
		}
		try {
			URL u = new URL(URL);
			return u.getAuthority();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Opens the system chooser with the given title over a plain-text send. No new-task flag is
	 * added, so callers pass an Activity context.
	 */
	public static void share(Context context, String subject, String body, String title) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(Intent.createChooser(sendIntent, title));
	}

	/**
	 * A date that parses becomes a PrettyTime phrase in the default locale, which is then
	 * shortened: "2 minutes ago" becomes "2 min ago". A string that does not parse keeps its text
	 * but still goes through the replacements. Null and "" come back unchanged.
	 */
	public static String formatDate(String pubdate) {
		PrettyTime p = new PrettyTime();
		if ((pubdate == null) || pubdate.equals("")) {
			return pubdate;
		}
		Date date = DateParser.parseDate(pubdate);
		SimpleDateFormat s = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
		if (date != null) {
			pubdate = s.format(date);
		}
		if (date != null) {
			pubdate = p.format(date);
		}
		// Longer words are replaced before their prefixes. Otherwise "minutes" would become
		// "mins", and "Sekunden" would become "sn".
		pubdate = pubdate.replace("minutes", "min")
				.replace("minute", "min")
				.replace("Minuten", "min")
				.replace("seconds", "sec")
				.replace("second", "sec")
				.replace("Sekunden", "s")
				.replace("Sekunde", "s");
		return pubdate;
	}

	/**
	 * Same as the four-argument share, but the chooser title comes from the shared_using string.
	 */
	public static void share(Context context, String title, String body) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.shared_using)));
	}

	/**
	 * Starts with "/", then adds one primary path from the environment, then each
	 * SECONDARY_STORAGE entry split on the path separator, and finally a USB folder if one is
	 * found. Only the USB path is checked against entries already listed.
	 */
	public static List<String> getStorageDirectories() {
		List<String> rv = new ArrayList<String>();
		rv.add("/");
		String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			if (TextUtils.isEmpty(rawExternalStorage)) {
				rv.add("/storage/sdcard0");
			} else {
				rv.add(rawExternalStorage);
			}
		} else {
			// On API level 17 and later, a numeric last path segment of the external storage
			// folder is taken as the user id. For example, /storage/emulated/0 gives "0", so
			// EMULATED_STORAGE_TARGET plus "/0" is added.
			String rawUserId = "";
			if (Build.VERSION.SDK_INT >= 17) {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				String[] folders = path.split("/");
				String lastSegment = folders[folders.length - 1];
				boolean isDigit = false;
				try {
					Integer.valueOf(lastSegment);
					isDigit = true;
				} catch (NumberFormatException ignored) {
				}
				rawUserId = isDigit ? lastSegment : "";
			}
			if (TextUtils.isEmpty(rawUserId)) {
				rv.add(rawEmulatedStorageTarget);
			} else {
				rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
			}
		}
		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
			Collections.addAll(rv, rawSecondaryStorages);
		}
		File f = getUsbDrive();
		if (f != null && !rv.contains(f.getPath())) {
			rv.add(f.getPath());
		}
		return rv;
	}

	/**
	 * Returns the first child of /storage whose name contains "usb" in any case and which can be
	 * executed (entered, for a folder), and otherwise tries the two fixed mount points. With no
	 * match it returns null. listFiles order is not fixed, so which match wins among several is
	 * not fixed either.
	 */
	public static File getUsbDrive() {
		File parent = new File("/storage");
		try {
			for (File f : parent.listFiles()) {
				if (f.exists() && f.getName().toLowerCase().contains("usb") && f.canExecute()) {
					return f;
				}
			}
		} catch (Exception e) {
		}
		File f = new File("/mnt/sdcard/usbStorage");
		if (f.exists() && f.canExecute()) {
			return f;
		}
		f = new File("/mnt/sdcard/usb_storage");
		if (f.exists() && f.canExecute()) {
			return f;
		}
		return null;
	}

	/**
	 * Picks the first listed folder other than "/" and appends data_dir. getStorageDirectories
	 * puts a primary path second, so that entry is used unless it is "/" itself. The folder is not
	 * created here.
	 */
	public static File getStorageDir(final Context context) {
		File externalStorageDir = null;
		List<String> storages = Utils.getStorageDirectories();
		for (String s : storages) {
			if (!s.equals("/")) {
				externalStorageDir = new File(s + "/" + context.getString(R.string.data_dir));
				break;
			}
		}
		return externalStorageDir;
	}

	/**
	 * A null context gives 0; otherwise the dimension resource is converted to whole pixels.
	 */
	public static int dim2Px(Context context, int dimen) {
		if (context == null) {
			return 0;
		}
		return context.getResources().getDimensionPixelSize(dimen);
	}

	/**
	 * scaledDensity includes the user's font scale. With a value of 2.0, 30 px gives 15 sp, and
	 * spToPx turns 15 back into 30.
	 */
	public static int pxToSp(Context context, float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return Math.round(px / scaledDensity);
	}

	public static int spToPx(Context context, float sp) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return Math.round(sp * scaledDensity);
	}

	/**
	 * Looks in this order: the asset root for the full font string, then fonts/ and iconfonts/ by
	 * file name, then the asset root for secondFont. A secondFont hit is cached under its own
	 * name, so later calls with the same first font search again. If nothing is found, it logs and
	 * caches DEFAULT under fontName.
	 */
	public static Typeface findFont(Context context, String font, String secondFont) {
		if (font == null) {
			return Typeface.DEFAULT;
		}
		File file = new File(font);
		String fontName = file.getName();
		String secondFontName = "";
		if (!TextUtils.isEmpty(secondFont)) {
			File secondFile = new File(secondFont);
			secondFontName = secondFile.getName();
		}
		if (cachedFontMap.containsKey(fontName)) {
			return cachedFontMap.get(fontName);
		}
		try {
			AssetManager assetManager = context.getResources().getAssets();
			List assets = Arrays.asList(assetManager.list(""));
			if (assets.contains(font)) {
				Typeface rv = Typeface.createFromAsset(context.getAssets(), fontName);
				cachedFontMap.put(fontName, rv);
				return rv;
			}
			List innerAssets = Arrays.asList(assetManager.list("fonts"));
			if (innerAssets.contains(fontName)) {
				String finalFontPath = String.format("fonts/%s", fontName);
				Typeface rv = Typeface.createFromAsset(context.getAssets(), finalFontPath);
				cachedFontMap.put(fontName, rv);
				return rv;
			}
			innerAssets = Arrays.asList(assetManager.list("iconfonts"));
			if (innerAssets.contains(fontName)) {
				String finalFontPath = String.format("iconfonts/%s", fontName);
				Typeface rv = Typeface.createFromAsset(context.getAssets(), finalFontPath);
				cachedFontMap.put(fontName, rv);
				return rv;
			}
			if (!TextUtils.isEmpty(secondFont)) {
				assets = Arrays.asList(assetManager.list(""));
				if (assets.contains(secondFont)) {
					Typeface rv = Typeface.createFromAsset(context.getAssets(), secondFont);
					cachedFontMap.put(secondFontName, rv);
					return rv;
				}
			}
			throw new Exception("Font not Found");
		} catch (Exception e) {
			Log.e(TAG, String.format("Unable to find %s font. Using Typeface.DEFAULT instead.", fontName));
			cachedFontMap.put(fontName, Typeface.DEFAULT);
			return Typeface.DEFAULT;
		}
	}

	/** The CRC-32 of a text, which the older boards use as a view id. */
	public static long getCRC(String text) {
		// getBytes uses the platform default charset, and the CRC value lies between 0 and
		// 4294967295. A null text throws.
		CRC32 crc = new CRC32();
		crc.update(text.getBytes());
		return crc.getValue();
	}

	/** The tag of a channel's favicon view. */
	public static String getFaviconTagFromName(String name) {
		return "favicon_" + name;
	}

	/** The id of a channel's favicon view. */
	public static int getFaviconIdFromName(String name) {
		// The int cast keeps the low 32 bits, so CRCs of 2^31 or more become negative ids:
		// 4294967295 becomes -1.
		return (int) getCRC(name);
	}

	/** The site (scheme and host) of a url, or the url itself when it isn't one. */
	public static String getWebsite(String url) {
		try {
			URL javaUrl = new URL(url);
			return javaUrl.getProtocol() + "://" + javaUrl.getAuthority();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	/** The country's name in the older screens' country list, or the code when it isn't there. */
	public static String getCountryFromCode(Context context, String code) {
		// Uses the same list shape as getCountryNameFromCode, but reads it through
		// com.sellenor.africanews.config.Settings and has no fallback for malformed JSON. Codes
		// are compared regardless of case.
		Map countries = new Gson().fromJson(com.sellenor.africanews.config.Settings.getInstance(context)
				.getCountries(), TreeMap.class);
		for (Map<String, String> map : (List<Map<String, String>>) countries.get("COUNTRIES")) {
			if (map.get("code").equalsIgnoreCase(code)) {
				return map.get("country");
			}
		}
		return code;
	}

	public static int GetPixelFromDips(Context context, float dips) {
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel. At density
		// 1.5, 11 dp gives 16.5 + 0.5 = 17 px.
		return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The width of an article cell on the older boards: half the screen. */
	public static int getFeedCellWidth(Context context) {
		// Integer division: a width of 1081 px gives 540.
		return context.getResources().getDisplayMetrics().widthPixels / 2;
	}

	/** The height of an article cell on the older boards: three quarters of its width. */
	public static int getFeedCellHeight(Context context) {
		// Multiplying before dividing keeps precision: 540 * 3 / 4 = 405.
		return getFeedCellWidth(context) * 3 / 4;
	}

	/** The e-mail of the device's first Google account, or null. */
	public static String getEmailAdress(Context context) {
		// Returns inside the first iteration, so only the first account of that type is used.
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			return account.name;
		}
		return null;
	}

	/**
	 * Runs the older screens' update (MyAlarmReceiver, alarm_event 3000) every given number of
	 * minutes, the first time at once when now is set.
	 */
	public static void startUpdateTimer(Context context, long minutes, boolean now) {
		// Converts minutes to milliseconds: 30 gives 1800000. The first trigger is now when now is
		// true, and one interval later otherwise.
		long interval = minutes * 60 * 1000;
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
				System.currentTimeMillis() + (now ? 0 : interval), interval, updateTimerIntent(context));
	}

	/**
	 * Builds a matching PendingIntent through updateTimerIntent, so the alarm set by
	 * startUpdateTimer is the one removed.
	 */
	public static void CancelAlarm(Context context) {
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(updateTimerIntent(context));
	}

	/**
	 * FLAG_UPDATE_CURRENT keeps one PendingIntent per request code but refreshes its "code" extra
	 * with the current last-selected country. FLAG_IMMUTABLE stops receivers from altering the
	 * intent.
	 */
	private static PendingIntent updateTimerIntent(Context context) {
		Intent intent = new Intent(context, com.sellenor.africanews.receivers.MyAlarmReceiver.class);
		intent.putExtra("code", com.sellenor.africanews.config.Settings.getInstance(context).getLastSelectedCountry());
		intent.putExtra("alarm_event", 3000);
		return PendingIntent.getBroadcast(context, com.sellenor.africanews.receivers.MyAlarmReceiver.REQUEST_CODE_UPDATE,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
