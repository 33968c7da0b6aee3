package com.sellenor.africanews.models.dao;

import com.sellenor.afriquelive.models.dao.MediaBundleTable;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.models.MediaBundle;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

/**
 * Data access for MediaBundle rows, opened through the database helper AfriqueNewsDbFactory returns
 * for the context.
 */
public class MediaBundleDao extends SQLiteDao<MediaBundle> {

	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueNewsDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new MediaBundleTable();
	}

	public MediaBundleDao(Context ctx) {
		super(ctx);
	}
}
