/*
 * Converts FeedPosition objects to and from the FeedPosition table. The table has an autoincrement
 * _id, CODE, NAME and CATEGORY text columns, and a non-null POS integer. Every mapping method
 * depends on one column order, set by the Columns enum and repeated in createSql. Array slots
 * follow enum ordinals, insert bindings use ordinal plus one, and newInstance reads cursor
 * positions 0 to 4. A freshly constructed FeedPosition supplies the default values used when a
 * cursor lacks a column, and the "unset" values ignored when a template is turned into a filter.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.FeedPosition;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class FeedPositionTable extends TableHelper<FeedPosition>{

	/**
	 * Any change to these constants must be matched in createSql and in every hard-coded index
	 * below.
	 */
	public static enum Columns implements Column {
		
				_id,
				CODE,
				NAME,
				CATEGORY,
				POS;
		public String asc() { return name() + " ASC"; }
		public String desc() { return name() + " DESC"; }
	}
	
	public Column[] getColumns() {
		return Columns.values();
	}

	@Override
	public long getId(FeedPosition t) {
		return t.getId();
	}

	@Override
	public void setId(FeedPosition t, long id) {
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
		
		idx = cursor.getColumnIndex(Columns.CATEGORY.name());
		values[3] = idx < 0 ? dfltValues[3] : StringConverter.GET.toString(getStringOrNull(cursor, idx));
		
		idx = cursor.getColumnIndex(Columns.POS.name());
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
	 * Rebuilt from a new FeedPosition on each call, so each getRowValues call constructs one
	 * entity.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		FeedPosition t = new FeedPosition();
		
		// _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
		long j = t.getId();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(j));
		
		// CODE TEXT,
		String s = t.getCode();
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(s));
		
		// NAME TEXT,
		String s2 = t.getName();
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(s2));
		
		// CATEGORY TEXT,
		String s3 = t.getCategory();
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(s3));
		
		// POS INTEGER NOT NULL
		int a = t.getPos();
		values[4] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(a));
		
		return values;
	}

	@Override
	public FeedPosition newInstance(Cursor c) {
		FeedPosition t = new FeedPosition();
		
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
		
		// CATEGORY TEXT,
		idx += 1;
		String s3 = c.getString(idx);
		t.setCategory(s3);
		
		// POS INTEGER NOT NULL
		idx += 1;
		int a = c.getInt(idx);
		t.setPos(a);
		return t;
	}

	@Override
	public ContentValues getEditableValues(FeedPosition t) {
		ContentValues cv = new ContentValues();
		cv.put(Columns._id.name(), t.getId());
		cv.put(Columns.CODE.name(), t.getCode());
		cv.put(Columns.NAME.name(), t.getName());
		cv.put(Columns.CATEGORY.name(), t.getCategory());
		cv.put(Columns.POS.name(), t.getPos());
		return cv;
	}

	@Override
	public Query buildFilter(Query query, FeedPosition tmpl) {
		FeedPosition dflt = new FeedPosition();
		
		if (tmpl.getId() != dflt.getId()) {
			query = query.eq(Columns._id, LongConverter.GET.toSql(tmpl.getId()));
		}
		
		if (tmpl.getCode() != dflt.getCode()) {
			query = query.eq(Columns.CODE, StringConverter.GET.toSql(tmpl.getCode()));
		}
		
		if (tmpl.getName() != dflt.getName()) {
			query = query.eq(Columns.NAME, StringConverter.GET.toSql(tmpl.getName()));
		}
		
		if (tmpl.getCategory() != dflt.getCategory()) {
			query = query.eq(Columns.CATEGORY, StringConverter.GET.toSql(tmpl.getCategory()));
		}
		
		if (tmpl.getPos() != dflt.getPos()) {
			query = query.eq(Columns.POS, IntegerConverter.GET.toSql(tmpl.getPos()));
		}
		
		return query;
	}

	
	@Override
	public String createSql(){
	  // Must stay aligned with Columns order; POS is NOT NULL, so inserts need an integer there.
	  return "CREATE TABLE IF NOT EXISTS "
	  + getTableName() 
	  + "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,CODE TEXT,NAME TEXT,CATEGORY TEXT,POS INTEGER NOT NULL)";
	}

	@Override
	public String dropSql(){
		return "DROP TABLE IF EXISTS "+getTableName();
	}
	
	@Override
	public String getTableName(){
		return "FeedPosition";
	}
	
	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
	  return null;
	}
  
}
