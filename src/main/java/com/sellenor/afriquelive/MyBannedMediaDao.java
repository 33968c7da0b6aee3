/*
 * Adds name/url pairs to the banned-media table and checks whether a pair is stored; null
 * arguments never reach the database.
 */
package com.sellenor.afriquelive;

import android.content.Context;

import com.sellenor.afriquelive.models.Bannedmedia;
import com.sellenor.afriquelive.models.dao.BannedmediaDao;
import com.turbomanage.storm.exception.TooManyResultsException;

public class MyBannedMediaDao extends BannedmediaDao {

	public MyBannedMediaDao(Context context) {
		super(context);
	}
	
	public long addSong(String name, String url) {
		// Returns -1 for null input, otherwise the result of insert.
		if (name == null || url == null) return -1;
		Bannedmedia b = new Bannedmedia();
		b.name = name;
		b.url = url;
		return insert(b);
	}

	public boolean isBanned(String name, String url) {
		if (name == null || url == null) return false;
		Bannedmedia b = new Bannedmedia();
		b.name = name;
		b.url = url;
		Bannedmedia bb = null;
		try {
			// Lookup by example on both name and url; no match gives null, so false.
			bb = getByExample(b);
		} catch (TooManyResultsException e) {
			// several matches still mean banned
			return true;
		}
		return (bb != null);
	}
}
