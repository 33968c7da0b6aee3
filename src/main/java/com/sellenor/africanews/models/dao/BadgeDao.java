package com.sellenor.africanews.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.models.Badge;
import com.sellenor.afriquelive.models.dao.BadgeTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

/**
 * Data access for Badge rows, opened through the database helper AfriqueNewsDbFactory returns for
 * the context.
 */
public class BadgeDao extends SQLiteDao<Badge> {

	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueNewsDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new BadgeTable();
	}

	public BadgeDao(Context ctx) {
		super(ctx);
	}
}
