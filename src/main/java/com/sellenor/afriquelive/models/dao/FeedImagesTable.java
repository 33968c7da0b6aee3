/*
 * Maps FeedImages objects to and from the FeedImages SQLite table for the Storm ORM. The table has
 * an autoincrement _id, HASH, URL and FEED text columns, and a non-null STATUS integer. The
 * Columns enum order is the contract shared by every method: getRowValues fills array slots by
 * ordinal, bindRowValues binds those slots to 1-based positions, newInstance reads cursor
 * positions 0 to 4, and createSql declares the columns in that same order. Defaults come from a
 * freshly constructed FeedImages, so the entity's constructor values act as "unset".
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.FeedImages;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class FeedImagesTable extends TableHelper<FeedImages>{

	/**
	 * Declaration order fixes each column's array slot and cursor position; reordering or
	 * inserting a constant without changing createSql and every index misaligns them.
	 */
	public static enum Columns implements Column {
		
				_id,
				HASH,
				URL,
				FEED,
				STATUS;
		public String asc() { return name() + " ASC"; }
		public String desc() { return name() + " DESC"; }
	}
	
	public Column[] getColumns() {
		return Columns.values();
	}

	@Override
	public long getId(FeedImages t) {
		return t.getId();
	}

	@Override
	public void setId(FeedImages t, long id) {
		t.setId(id);
	}
	
	@Override
	public Column getIdCol(){
		return Columns._id;
	}
	
	@Override
	public String[] getRowValues(Cursor cursor) {
		String[] values = new String[getColumns().length];
		String[] dfltValues = getDefaultValues();
		
		int idx;
		
		idx = cursor.getColumnIndex(Columns._id.name());
		values[0] = idx < 0 ? dfltValues[0] : LongConverter.GET.toString(getLongOrNull(cursor, idx));
		
		idx = cursor.getColumnIndex(Columns.HASH.name());
		values[1] = idx < 0 ? dfltValues[1] : StringConverter.GET.toString(getStringOrNull(cursor, idx));
		
		idx = cursor.getColumnIndex(Columns.URL.name());
		values[2] = idx < 0 ? dfltValues[2] : StringConverter.GET.toString(getStringOrNull(cursor, idx));
		
		idx = cursor.getColumnIndex(Columns.FEED.name());
		values[3] = idx < 0 ? dfltValues[3] : StringConverter.GET.toString(getStringOrNull(cursor, idx));
		
		idx = cursor.getColumnIndex(Columns.STATUS.name());
		values[4] = idx < 0 ? dfltValues[4] : IntegerConverter.GET.toString(getIntOrNull(cursor, idx));
		
		return values;
	}
		
	@Override
	public void bindRowValues(DatabaseUtils.InsertHelper mIns, String[] values) {
		if (values[0] == null) {
			mIns.bindNull(1);
		} else {
			mIns.bind(1, LongConverter.GET.fromString(values[0]));
		}
		if (values[1] == null) {
			mIns.bindNull(2);
		} else {
			mIns.bind(2, StringConverter.GET.fromString(values[1]));
		}
		if (values[2] == null) {
			mIns.bindNull(3);
		} else {
			mIns.bind(3, StringConverter.GET.fromString(values[2]));
		}
		if (values[3] == null) {
			mIns.bindNull(4);
		} else {
			mIns.bind(4, StringConverter.GET.fromString(values[3]));
		}
		if (values[4] == null) {
			mIns.bindNull(5);
		} else {
			mIns.bind(5, IntegerConverter.GET.fromString(values[4]));
		}
	}


	/**
	 * One string per column, in enum order, taken from a new FeedImages; getRowValues uses these
	 * when a column is absent.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		FeedImages t = new FeedImages();
		
		// _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
		long j = t.getId();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(j));
		
		// HASH TEXT,
		String s = t.getHash();
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(s));
		
		// URL TEXT,
		String s2 = t.getUrl();
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(s2));
		
		// FEED TEXT,
		String s3 = t.getFeed();
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(s3));
		
		// STATUS INTEGER NOT NULL
		int a = t.getStatus();
		values[4] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(a));
		
		return values;
	}


	@Override
	public FeedImages newInstance(Cursor c) {
		FeedImages t = new FeedImages();
		
		// _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
		int idx = 0;
		long j = c.getLong(idx);
		t.setId(j);

		// HASH TEXT,
		idx += 1;
		String s = c.getString(idx);
		t.setHash(s);
		
		// URL TEXT,
		idx += 1;
		String s2 = c.getString(idx);
		t.setUrl(s2);
		
		// FEED TEXT,
		idx += 1;
		String s3 = c.getString(idx);
		t.setFeed(s3);
		
		// STATUS INTEGER NOT NULL
		idx += 1;
		int a = c.getInt(idx);
		t.setStatus(a);
		return t;
	}


	@Override
	public ContentValues getEditableValues(FeedImages t) {
		ContentValues cv = new ContentValues();
		cv.put(Columns._id.name(), t.getId());
		cv.put(Columns.HASH.name(), t.getHash());
		cv.put(Columns.URL.name(), t.getUrl());
		cv.put(Columns.FEED.name(), t.getFeed());
		cv.put(Columns.STATUS.name(), t.getStatus());
		return cv;
	}

	@Override
	public Query buildFilter(Query query, FeedImages tmpl) {
		FeedImages dflt = new FeedImages();
		
		if (tmpl.getId() != dflt.getId()) {
			query = query.eq(Columns._id, LongConverter.GET.toSql(tmpl.getId()));
		}
		
		if (tmpl.getHash() != dflt.getHash()) {
			query = query.eq(Columns.HASH, StringConverter.GET.toSql(tmpl.getHash()));
		}
		
		if (tmpl.getUrl() != dflt.getUrl()) {
			query = query.eq(Columns.URL, StringConverter.GET.toSql(tmpl.getUrl()));
		}
		
		if (tmpl.getFeed() != dflt.getFeed()) {
			query = query.eq(Columns.FEED, StringConverter.GET.toSql(tmpl.getFeed()));
		}
		
		if (tmpl.getStatus() != dflt.getStatus()) {
			query = query.eq(Columns.STATUS, IntegerConverter.GET.toSql(tmpl.getStatus()));
		}
		
		return query;
	}
	
	@Override
	public String createSql(){
	  // Column names and order here must match the Columns enum and newInstance's positions.
	  return "CREATE TABLE IF NOT EXISTS "
	  + getTableName() 
	  + "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,HASH TEXT,URL TEXT,FEED TEXT,STATUS INTEGER NOT NULL)";
	}

	@Override
	public String dropSql(){
		return "DROP TABLE IF EXISTS "+getTableName();
	}
	
	@Override
	public String getTableName(){
		return "FeedImages";
	}
	
	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
	  return null;
	}

}
