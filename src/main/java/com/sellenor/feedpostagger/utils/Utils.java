/*
 * Static helpers: the installed version name, a network check, a table of typographic characters
 * with plain replacements, a numeric test, reading text assets under json/ into one string, and
 * matching a word against country names. The country check picks an asset by device language,
 * reads it with the asset reader, parses it with Gson and scans the names.
 */
package com.sellenor.feedpostagger.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sellenor.feedpostagger.models.CountriesName;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

public class Utils {

	/**
	 * Looks up this package's own PackageInfo; if the package manager cannot find it, a fixed
	 * fallback string is returned instead of throwing.
	 */
	public static String getReleaseVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "9999999";
		}

	}

	/**
	 * Returns the connection state to then network
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isConnected(Context context) {
		//
		if (context == null) {
			return false;
		}
		//
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A missing active network, or one that is connecting, suspended or disconnected, counts
		// as offline; only the CONNECTED state returns true.
		if (netInfo != null
				&& netInfo.getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Maps curly quotes, dashes, the minus sign and the bullet to ASCII; both single quotes become
	 * a space rather than an apostrophe.
	 */
	public static final HashMap<String, String> utfChars = new HashMap<String, String>() {
		{
			put("\u2019", " "); // right singlequotes
			put("\u2018", " "); // left singlequotes
			put("\u201c", '"' + ""); // left double quotes
			put("\u201d", '"' + ""); // right double quotes
			put("\u2013", "-"); // –
			put("\u2014", "-"); // —
			put("\u2212", "-"); // minus sign
			put("\u2022", "*"); // bullet sign
		}
	};

	/**
	 * Tells whether the String @param input is a numeric of not.
	 * 
	 * @param input
	 * @return
	 */
	public static boolean isNumeric(String input) {
		try {
			// Anything Double.parseDouble accepts counts, so "12", " 3.5 ", "1e3" and "NaN" are
			// numeric while "12a" and "" are not.
			double d = Double.parseDouble(input);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/**
	 * This method is used to parse *.json assets file into
	 * InputStream and returns it as String
	 * 
	 * @param context
	 * @param fileName
	 * @param charset
	 * @return
	 */
	public static String parseJsonileToString(Context context, String fileName,
			String charset) {
		Locale locale = Locale.getDefault();
		String currentLang = locale.getLanguage(); // en
		StringBuilder stringBuilder = new StringBuilder();
		String jsonString = null;
		// default to latin1
		if (charset == null) {
			// A null charset falls back to ISO-8859-1, so each byte of the asset becomes one
			// character.
			charset = "ISO-8859-1";
		}
		try {
			InputStream inputStream = context.getAssets().open(
					"json/" + fileName);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			BufferedReader ReadMe = new BufferedReader(new InputStreamReader(
					inputStream, charset));
			String ReadMeString = "";
			while ((ReadMeString = ReadMe.readLine()) != null) {
				stringBuilder.append(ReadMeString);
			}
			ReadMe.close();
			jsonString = stringBuilder.toString();
			return jsonString;
		} catch (IOException ex) {
		} catch (Exception e) {
		}
		// retry with a freshly opened stream
		try {
			InputStream inputStream = context.getAssets().open(
					"json/" + fileName);
			BufferedReader ReadMe = new BufferedReader(new InputStreamReader(
					inputStream, charset));
			String ReadMeString = "";
			while ((ReadMeString = ReadMe.readLine()) != null) {
				// Lines are joined with no separator, so line breaks are dropped; JSON still
				// parses as long as no string value spans lines.
				stringBuilder.append(ReadMeString);
			}
			ReadMe.close();
			jsonString = stringBuilder.toString();
		} catch (IOException ex) {
		}
		// Stays null if both attempts fail, which isCountryName treats as no match.
		return jsonString;
	}

	public static boolean isCountryName(Context context, String word) {
		String json = null;

		Locale locale = Locale.getDefault();
		String currentLang = locale.getLanguage(); // en
		// Languages other than fr, es, ar and pt, or a null language, read the English list.
		if (currentLang != null) {
			if (currentLang.equals("fr")) {
				json = parseJsonileToString(context, "fr_countries.json", null);
			} else if (currentLang.equals("es")) {
				json = parseJsonileToString(context, "es_countries.json", null);
			} else if (currentLang.equals("ar")) {
				json = parseJsonileToString(context, "ar_countries.json", null);
			} else if (currentLang.equals("pt")) {
				json = parseJsonileToString(context, "pt_countries.json", null);
			} else {
				// default EN
				json = parseJsonileToString(context, "en_countries.json", null);
			}
		} else {
			// default EN
			json = parseJsonileToString(context, "en_countries.json", null);
		}

		Gson gson = new Gson();
		CountriesName[] jsonCountries;
		if (json != null) {
			jsonCountries = gson.fromJson(json, CountriesName[].class);
			if (jsonCountries != null && jsonCountries.length > 0) {
				for (CountriesName jsonCountryName : jsonCountries) {
					// Substring match on lower-cased text: "trip to france" matches the name
					// "France", so a word returns true if any listed name occurs anywhere in it.
					if (word.toLowerCase().toLowerCase()
							.contains(jsonCountryName.getName().toLowerCase())) {
						return true;
					}
				}
			}
		}

		return false;
	}
}
