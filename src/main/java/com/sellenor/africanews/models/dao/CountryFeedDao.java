package com.sellenor.africanews.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.dao.CountryFeedTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

/**
 * Data access for CountryFeed rows, opened through the database helper AfriqueNewsDbFactory returns for
 * the context.
 */
public class CountryFeedDao extends SQLiteDao<CountryFeed> {

	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueNewsDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new CountryFeedTable();
	}

	public CountryFeedDao(Context ctx) {
		super(ctx);
	}
}
