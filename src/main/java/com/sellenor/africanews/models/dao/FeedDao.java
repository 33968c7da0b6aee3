/*
 * Gives Feed rows a Storm SQLiteDao, where getTableHelper supplies a new FeedTable on each call
 * for the column mapping and getDbHelper obtains the database helper from AfricanewsDbFactory for
 * the given context.
 */
package com.sellenor.africanews.models.dao;

import android.content.Context;

import com.sellenor.africanews.models.AfricanewsDbFactory;
import com.sellenor.africanews.models.Feed;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedDao extends SQLiteDao<Feed> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return AfricanewsDbFactory.getDatabaseHelper(ctx);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public TableHelper getTableHelper() {
		return new FeedTable();
	}

	public FeedDao(Context ctx) {
		super(ctx);
	}
}
