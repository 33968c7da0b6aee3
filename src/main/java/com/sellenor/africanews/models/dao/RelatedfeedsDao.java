package com.sellenor.africanews.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.models.Relatedfeeds;
import com.sellenor.afriquelive.models.dao.RelatedfeedsTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

/**
 * Data access for Relatedfeeds rows, opened through the database helper AfriqueNewsDbFactory returns for
 * the context.
 */
public class RelatedfeedsDao extends SQLiteDao<Relatedfeeds> {

	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueNewsDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new RelatedfeedsTable();
	}

	public RelatedfeedsDao(Context ctx) {
		super(ctx);
	}
}
