/*
 * Maps FeedsTags objects to and from the FeedsTags table, which links a non-null integer FEED_ID
 * to a text TAG under an autoincrement _id. The Columns enum order (_id, FEED_ID, TAG) is reused
 * as array slots, 1-based insert positions, cursor positions and the createSql column order, so
 * all must change together. Defaults and query-by-example comparisons both come from a freshly
 * constructed FeedsTags.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.FeedsTags;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class FeedsTagsTable extends TableHelper<FeedsTags>{

	public static enum Columns implements Column {
		
				_id,
				FEED_ID,
				TAG;
		public String asc() { return name() + " ASC"; }
		public String desc() { return name() + " DESC"; }
	}
	
	public Column[] getColumns() {
		return Columns.values();
	}

	@Override
	public long getId(FeedsTags t) {
		return t.getId();
	}

	@Override
	public void setId(FeedsTags t, long id) {
		t.setId(id);
	}
	
	@Override
	public Column getIdCol(){
		return Columns._id;
	}
	
	/**
	 * Name lookup lets partial projections work: a cursor with only FEED_ID and TAG gets the
	 * default id string in slot 0 and real values in slots 1 and 2.
	 */
	@Override
	public String[] getRowValues(Cursor cursor) {
		String[] values = new String[getColumns().length];
		String[] dfltValues = getDefaultValues();
		
		int idx;
		
		idx = cursor.getColumnIndex(Columns._id.name());
		values[0] = idx < 0 ? dfltValues[0] : LongConverter.GET.toString(getLongOrNull(cursor, idx));
		
		idx = cursor.getColumnIndex(Columns.FEED_ID.name());
		values[1] = idx < 0 ? dfltValues[1] : LongConverter.GET.toString(getLongOrNull(cursor, idx));
		
		idx = cursor.getColumnIndex(Columns.TAG.name());
		values[2] = idx < 0 ? dfltValues[2] : StringConverter.GET.toString(getStringOrNull(cursor, idx));
		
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
			mIns.bind(2, LongConverter.GET.fromString(values[1]));
		}
		if (values[2] == null) {
			mIns.bindNull(3);
		} else {
			mIns.bind(3, StringConverter.GET.fromString(values[2]));
		}
	}

	/**
	 * FEED_ID's default comes from a new FeedsTags's id field, so it is a number rather than a
	 * null.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		FeedsTags t = new FeedsTags();
		
		// _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
		long j = t.getId();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(j));
		
		// FEED_ID INTEGER NOT NULL,
		long j2 = t.getFeed_id();
		values[1] = LongConverter.GET.toString(LongConverter.GET.toSql(j2));
		
		// TAG TEXT,
		String s = t.getTag();
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(s));
		
		return values;
	}

	@Override
	public FeedsTags newInstance(Cursor c) {
		FeedsTags t = new FeedsTags();
		
		// _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
		int idx = 0;
		long j = c.getLong(idx);
		t.setId(j);

		// FEED_ID INTEGER NOT NULL,
		idx += 1;
		long j2 = c.getLong(idx);
		t.setFeed_id(j2);
		
		// TAG TEXT,
		idx += 1;
		String s = c.getString(idx);
		t.setTag(s);
		return t;
	}


	@Override
	public ContentValues getEditableValues(FeedsTags t) {
		ContentValues cv = new ContentValues();
		cv.put(Columns._id.name(), t.getId());
		cv.put(Columns.FEED_ID.name(), t.getFeed_id());
		cv.put(Columns.TAG.name(), t.getTag());
		return cv;
	}

	@Override
	public Query buildFilter(Query query, FeedsTags tmpl) {
		FeedsTags dflt = new FeedsTags();
		
		if (tmpl.getId() != dflt.getId()) {
			query = query.eq(Columns._id, LongConverter.GET.toSql(tmpl.getId()));
		}
		
		if (tmpl.getFeed_id() != dflt.getFeed_id()) {
			query = query.eq(Columns.FEED_ID, LongConverter.GET.toSql(tmpl.getFeed_id()));
		}
		
		if (tmpl.getTag() != dflt.getTag()) {
			query = query.eq(Columns.TAG, StringConverter.GET.toSql(tmpl.getTag()));
		}
		
		return query;
	}

	@Override
	public String createSql(){
	  return "CREATE TABLE IF NOT EXISTS "
	  + getTableName() 
	  + "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,FEED_ID INTEGER NOT NULL,TAG TEXT)";
	}

	@Override
	public String dropSql(){
		return "DROP TABLE IF EXISTS "+getTableName();
	}
	
	@Override
	public String getTableName(){
		return "FeedsTags";
	}
	
	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

}
