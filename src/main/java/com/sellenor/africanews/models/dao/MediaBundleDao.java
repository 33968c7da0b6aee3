package com.sellenor.africanews.models.dao;

import android.content.Context;

import com.sellenor.africanews.models.AfricanewsDbFactory;
import com.sellenor.africanews.models.MediaBundle;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

/**
 * Data access for MediaBundle rows, opened through the database helper AfricanewsDbFactory returns
 * for the context.
 */
public class MediaBundleDao extends SQLiteDao<MediaBundle> {

	public DatabaseHelper getDbHelper(Context ctx) {
		return AfricanewsDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new MediaBundleTable();
	}

	public MediaBundleDao(Context ctx) {
		super(ctx);
	}
}
