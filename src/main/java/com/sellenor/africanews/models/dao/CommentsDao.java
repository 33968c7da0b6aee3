package com.sellenor.africanews.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.models.Comments;
import com.sellenor.afriquelive.models.dao.CommentsTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

/**
 * Data access for Comments rows, opened through the database helper AfriqueNewsDbFactory returns for
 * the context.
 */
public class CommentsDao extends SQLiteDao<Comments> {

	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueNewsDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new CommentsTable();
	}

	public CommentsDao(Context ctx) {
		super(ctx);
	}
}
