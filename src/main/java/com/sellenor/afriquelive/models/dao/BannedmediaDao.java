/*
 * Data access object for Bannedmedia rows. It gets its database helper from AfriqueNewsDbFactory
 * for the given context and maps rows through a new BannedmediaTable on each getTableHelper call.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.models.Bannedmedia;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class BannedmediaDao extends SQLiteDao<Bannedmedia> {

	public BannedmediaDao(Context c) {
		super(c);
	}

	@Override
	public DatabaseHelper getDbHelper(Context c) {
		return AfriqueNewsDbFactory.getDatabaseHelper(c);
	}

	@Override
	public TableHelper getTableHelper() {
		return new BannedmediaTable();
	}

}
