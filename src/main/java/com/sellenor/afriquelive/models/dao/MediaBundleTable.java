/*
 * Maps MediaBundle objects to and from the MediaBundle table: an autoincrement _id plus nullable
 * CODE, NAME and DATA text columns. One column order, fixed by the Columns enum, is repeated in
 * createSql. It fixes the string-array slots in getRowValues, the 1-based insert positions in
 * bindRowValues, and the cursor positions in newInstance. A freshly constructed MediaBundle
 * supplies defaults for columns a cursor omits, and the baseline that buildFilter compares
 * templates against.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.MediaBundle;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class MediaBundleTable extends TableHelper<MediaBundle>{

	/**
	 * Only four constants here, so every index below runs 0 to 3 (positions 1 to 4 for binding);
	 * adding a column means extending all of them and createSql.
	 */
	public static enum Columns implements Column {
		
				_id,
				CODE,
				NAME,
				DATA;
		public String asc() { return name() + " ASC"; }
		public String desc() { return name() + " DESC"; }
	}
	
	public Column[] getColumns() {
		return Columns.values();
	}

	@Override
	public long getId(MediaBundle t) {
		return t.getId();
	}

	@Override
	public void setId(MediaBundle t, long id) {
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
		
		idx = cursor.getColumnIndex(Columns.CODE.name());
		values[1] = idx < 0 ? dfltValues[1] : StringConverter.GET.toString(getStringOrNull(cursor, idx));
		
		idx = cursor.getColumnIndex(Columns.NAME.name());
		values[2] = idx < 0 ? dfltValues[2] : StringConverter.GET.toString(getStringOrNull(cursor, idx));
		
		idx = cursor.getColumnIndex(Columns.DATA.name());
		values[3] = idx < 0 ? dfltValues[3] : StringConverter.GET.toString(getStringOrNull(cursor, idx));
		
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
	}


	/**
	 * Four default strings, in enum order, from a new MediaBundle's fields.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		MediaBundle t = new MediaBundle();
		
		// _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
		long j = t.getId();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(j));
		
		// CODE TEXT,
		String s = t.getCode();
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(s));
		
		// NAME TEXT,
		String s2 = t.getName();
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(s2));
		
		// DATA TEXT
		String s3 = t.getData();
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(s3));
		
		return values;
	}


	@Override
	public MediaBundle newInstance(Cursor c) {
		MediaBundle t = new MediaBundle();
		
		// _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
		int idx = 0;
		long j = c.getLong(idx);
		t.setId(j);

		// CODE TEXT,
		idx += 1;
		String s = c.getString(idx);
		t.setCode(s);
		
		// NAME TEXT,
		idx += 1;
		String s2 = c.getString(idx);
		t.setName(s2);
		
		// DATA TEXT
		idx += 1;
		String s3 = c.getString(idx);
		t.setData(s3);
		
		return t;
	}


	@Override
	public ContentValues getEditableValues(MediaBundle t) {
		ContentValues cv = new ContentValues();
		cv.put(Columns._id.name(), t.getId());
		cv.put(Columns.CODE.name(), t.getCode());
		cv.put(Columns.NAME.name(), t.getName());
		cv.put(Columns.DATA.name(), t.getData());
		return cv;
	}

	@Override
	public Query buildFilter(Query query, MediaBundle tmpl) {
		MediaBundle dflt = new MediaBundle();
		
		if (tmpl.getId() != dflt.getId()) {
			query = query.eq(Columns._id, LongConverter.GET.toSql(tmpl.getId()));
		}
		
		if (tmpl.getCode() != dflt.getCode()) {
			query = query.eq(Columns.CODE, StringConverter.GET.toSql(tmpl.getCode()));
		}
		
		if (tmpl.getName() != dflt.getName()) {
			query = query.eq(Columns.NAME, StringConverter.GET.toSql(tmpl.getName()));
		}
		
		if (tmpl.getData() != dflt.getData()) {
			query = query.eq(Columns.DATA, StringConverter.GET.toSql(tmpl.getData()));
		}
		
		return query;
	}
	
	@Override
	public String createSql(){
	  return "CREATE TABLE IF NOT EXISTS "
	  + getTableName() 
	  + "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,CODE TEXT,NAME TEXT,DATA TEXT)";
	}

	@Override
	public String dropSql(){
		return "DROP TABLE IF EXISTS "+getTableName();
	}
	
	@Override
	public String getTableName(){
		return "MediaBundle";
	}
	
	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
	  return null;
	}
}
