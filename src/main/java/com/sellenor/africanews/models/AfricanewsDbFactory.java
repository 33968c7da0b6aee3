/*
 * Supplies the database name, version and table list to the storm library and hands out one shared
 * helper for the whole app. Callers go through getDatabaseHelper, which wraps a private factory
 * instance in a BadgeDatabaseHelper, so every table listed in TABLE_HELPERS lives in that one
 * database.
 */
package com.sellenor.africanews.models;

import android.content.Context;

import com.sellenor.afriquelive.models.dao.BadgeTable;
import com.sellenor.afriquelive.models.dao.CommentsTable;
import com.sellenor.afriquelive.models.dao.CountryFeedTable;
import com.sellenor.afriquelive.models.dao.FeedImagesTable;
import com.sellenor.afriquelive.models.dao.FeedPositionTable;
import com.sellenor.afriquelive.models.dao.FeedTable;
import com.sellenor.afriquelive.models.dao.MediaBundleTable;
import com.sellenor.afriquelive.models.dao.RelatedfeedsTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class AfricanewsDbFactory implements DatabaseFactory {

	private static final String DB_NAME = "africanewsDb";

	/**
	 * Raising this makes the shared helper drop and recreate every table, since
	 * BadgeDatabaseHelper returns DROP_CREATE.
	 */
	private static final int DB_VERSION = 12;

	/**
	 * Volatile so the double-checked null test never sees a half-built helper.
	 */
	private static volatile DatabaseHelper mInstance;

	private static final TableHelper[] TABLE_HELPERS = { new BadgeTable(),
			 new CountryFeedTable(),new CommentsTable(),new FeedPositionTable(),
				new FeedImagesTable(),new RelatedfeedsTable(),new FeedTable(),new MediaBundleTable()};

	public static DatabaseHelper getDatabaseHelper(Context ctx) {
		// Double-checked locking for the lazily created shared helper
		if (mInstance == null) {
			synchronized (AfricanewsDbFactory.class) {
				if (mInstance == null) {
					// The application context keeps this long-lived helper from holding on to an
					// activity.
					mInstance = new BadgeDatabaseHelper(ctx.getApplicationContext(),
							new AfricanewsDbFactory());
				}
			}
		}
		return mInstance;
	}

	private AfricanewsDbFactory() {

	}

	@Override
	public String getName() {
		return DB_NAME;
	}

	@Override
	public int getVersion() {
		return DB_VERSION;
	}

	@Override
	public TableHelper[] getTableHelpers() {
		return TABLE_HELPERS;
	}
}
