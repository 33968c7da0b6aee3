/*
 * Data access object for FeedsTags rows, backed by the database helper from AfriqueNewsDbFactory
 * and a new FeedsTagsTable for mapping; query and write methods come from SQLiteDao.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.models.FeedsTags;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedsTagsDao extends SQLiteDao<FeedsTags> {

	public FeedsTagsDao(Context context) {
		super(context);
	}

	@Override
	public DatabaseHelper getDbHelper(Context context) {
		return AfriqueNewsDbFactory.getDatabaseHelper(context);
	}

	@Override
	public TableHelper getTableHelper() {
		return new FeedsTagsTable();
	}
	
}
