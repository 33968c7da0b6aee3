/*
 * Data access object for Channels rows. It obtains its database helper from AfriqueNewsDbFactory
 * for the given context and maps rows through a new ChannelsTable on each getTableHelper call.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.models.Channels;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class ChannelsDao extends SQLiteDao<Channels> {

	public ChannelsDao(Context c) {
		super(c);
	}

	@Override
	public DatabaseHelper getDbHelper(Context c) {
		return AfriqueNewsDbFactory.getDatabaseHelper(c);
	}

	@Override
	public TableHelper getTableHelper() {
		return new ChannelsTable();
	}

}
