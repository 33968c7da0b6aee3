/*
 * Data access object for FeedPosition rows: it takes its database helper from AfriqueNewsDbFactory
 * for the context and uses a new FeedPositionTable for column mapping; its other operations are
 * inherited from SQLiteDao.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.models.FeedPosition;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedPositionDao extends SQLiteDao<FeedPosition> {

	public FeedPositionDao(Context context) {
		super(context);
	}

	@Override
	public DatabaseHelper getDbHelper(Context context) {
		return AfriqueNewsDbFactory.getDatabaseHelper(context);
	}

	@Override
	public TableHelper getTableHelper() {
		return new FeedPositionTable();
	}
	
}
