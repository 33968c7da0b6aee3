/*
 * Gives Station objects a storm SQLiteDao that takes its database helper from AfriqueNewsDbFactory
 * and its table mapping from StationTable.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.models.Station;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class StationDao extends SQLiteDao<Station> {

	public StationDao(Context context) {
		super(context);
	}

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueNewsDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		// Returns a new StationTable on every call rather than a shared one.
		return new StationTable();
	}
}
