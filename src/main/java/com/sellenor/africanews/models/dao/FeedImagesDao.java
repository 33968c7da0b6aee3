/*
 * Storm SQLiteDao for FeedImages rows, pairing the FeedImagesTable column mapping, which is
 * created anew on each getTableHelper call, with the database helper that AfricanewsDbFactory
 * returns for the given context.
 */
package com.sellenor.africanews.models.dao;

import android.content.Context;

import com.sellenor.africanews.models.AfricanewsDbFactory;
import com.sellenor.africanews.models.FeedImages;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedImagesDao extends SQLiteDao<FeedImages> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return AfricanewsDbFactory.getDatabaseHelper(ctx);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public TableHelper getTableHelper() {
		return new FeedImagesTable();
	}

	public FeedImagesDao(Context ctx) {
		super(ctx);
	}
}
