/*
 * Maps MyTag objects to and from rows of a six-column SQLite table for the storm TableHelper base
 * class. The Columns enum fixes the column names and their order. getRowValues and
 * getDefaultValues produce string arrays indexed by that order. bindRowValues binds those strings
 * to 1-based insert parameters, and newInstance reads a cursor by position, so every one of them
 * assumes the layout createSql declares.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.MyTag;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class MyTagTable extends TableHelper<MyTag> {

	@Override
	public Column[] getColumns() {
		return Columns.values();
	}
	@Override
	public Column getIdCol() {
		return Columns._id;
	}
	@Override
	public long getId(MyTag t){
		return t.getId();
	}
	@Override
	public void setId(MyTag t, long id){
		t.setId(id);
	}
	@Override
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defaults = getDefaultValues();
		int idx = c.getColumnIndex(Columns._id.name());
		values[0] = (idx<0)?defaults[0]:LongConverter.GET.toString(getLongOrNull(c,idx));
		idx = c.getColumnIndex(Columns.CODE.name());
		values[1] = (idx<0)?defaults[1]:StringConverter.GET.toString(getStringOrNull(c,idx));
		idx = c.getColumnIndex(Columns.CAT.name());
		values[2] = (idx<0)?defaults[2]:StringConverter.GET.toString(getStringOrNull(c,idx));
		idx = c.getColumnIndex(Columns.NAME.name());
		values[3] = (idx<0)?defaults[3]:StringConverter.GET.toString(getStringOrNull(c,idx));
		idx = c.getColumnIndex(Columns.WORD.name());
		values[4] = (idx<0)?defaults[4]:StringConverter.GET.toString(getStringOrNull(c,idx));
		idx = c.getColumnIndex(Columns.CREATED.name());
		values[5] = (idx<0)?defaults[5]:DateConverter.GET.toString(getLongOrNull(c,idx));
		return values;
	}
	@Override
	public void bindRowValues(DatabaseUtils.InsertHelper ih, String[] values) {
		if (values[0] == null) {
			ih.bindNull(1);
		} else {
			ih.bind(1, LongConverter.GET.fromString(values[0]));
		}
		if (values[1] == null) {
			ih.bindNull(2);
		} else {
			ih.bind(2, StringConverter.GET.fromString(values[1]));
		}
		if (values[2] == null) {
			ih.bindNull(3);
		} else {
			ih.bind(3, StringConverter.GET.fromString(values[2]));
		}
		if (values[3] == null) {
			ih.bindNull(4);
		} else {
			ih.bind(4, StringConverter.GET.fromString(values[3]));
		}
		if (values[4] == null) {
			ih.bindNull(5);
		} else {
			ih.bind(5, StringConverter.GET.fromString(values[4]));
		}
		if (values[5] == null) {
			ih.bindNull(6);
		} else {
			ih.bind(6, DateConverter.GET.fromString(values[5]));
		}
	}
	/**
	 * Encodes a new MyTag with the same converters used for rows, so these strings stand for
	 * whatever the constructor leaves in each field.
	 */
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		MyTag t = new MyTag();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(t.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(t.getCode()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(t.getCat()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(t.getName()));
		values[4] = StringConverter.GET.toString(StringConverter.GET.toSql(t.getWord()));
		values[5] = DateConverter.GET.toString(DateConverter.GET.toSql(t.getCreated()));
		return values;
	}
	@Override
	public MyTag newInstance(Cursor c) {
		MyTag t = new MyTag();
		t.setId(c.getLong(0));
		t.setCode(c.getString(1));
		t.setCat(c.getString(2));
		t.setName(c.getString(3));
		t.setWord(c.getString(4));
		t.setCreated(DateConverter.GET.fromSql(getLongOrNull(c,5)));
		return t;
	}
	@Override
	public ContentValues getEditableValues(MyTag t) {
		// Keys are the Columns names and _id is included; CREATED is converted by
		// DateConverter.toSql before it is stored.
		ContentValues values = new ContentValues();
		values.put(Columns._id.name(), t.getId());
		values.put(Columns.CODE.name(), t.getCode());
		values.put(Columns.CAT.name(), t.getCat());
		values.put(Columns.NAME.name(), t.getName());
		values.put(Columns.WORD.name(), t.getWord());
		values.put(Columns.CREATED.name(), DateConverter.GET.toSql(t.getCreated()));
		return values;
	}
	@Override
	public com.turbomanage.storm.query.Query buildFilter(Query q, MyTag t) {
		// Only fields that differ from a freshly constructed instance are filtered on
		MyTag defaults = new MyTag();
		// Each field that passes its test adds one equality condition, so a field left at its
		// constructor value puts no condition on the query.
		if (t.getId() != defaults.getId()) {
			q = q.eq(Columns._id, LongConverter.GET.toSql(t.getId()));
		}
		if (t.getCode() != defaults.getCode()) {
			q = q.eq(Columns.CODE, StringConverter.GET.toSql(t.getCode()));
		}
		if (t.getCat() != defaults.getCat()) {
			q = q.eq(Columns.CAT, StringConverter.GET.toSql(t.getCat()));
		}
		if (t.getName() != defaults.getName()) {
			q = q.eq(Columns.NAME, StringConverter.GET.toSql(t.getName()));
		}
		if (t.getWord() != defaults.getWord()) {
			q = q.eq(Columns.WORD, StringConverter.GET.toSql(t.getWord()));
		}
		if (t.getCreated() != defaults.getCreated()) {
			q = q.eq(Columns.CREATED, DateConverter.GET.toSql(t.getCreated()));
		}
		return q;
	}
	@Override
	public String createSql() {
		// Column order here must match Columns, since the positional reads and binds above depend
		// on it. IF NOT EXISTS lets the statement run again against an existing table.
		StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS MyTag(");
		ddl.append(Columns._id.name() + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");
		ddl.append(Columns.CODE.name() + " TEXT,");
		ddl.append(Columns.CAT.name() + " TEXT,");
		ddl.append(Columns.NAME.name() + " TEXT,");
		ddl.append(Columns.WORD.name() + " TEXT,");
		ddl.append(Columns.CREATED.name() + " INTEGER)");
		return ddl.toString();
	}
	@Override
	public String getTableName() {
		return "MyTag";
	}
	@Override
	public String dropSql() {
		return "DROP TABLE IF EXISTS MyTag";
	}
	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	/**
	 * Each constant's name() is the SQL column name and its ordinal is the array index used above;
	 * asc and desc give clauses such as NAME DESC.
	 */
	public enum Columns implements Column {
		_id, CODE, CAT, NAME, WORD, CREATED;
		public String asc() { return name() + " ASC"; }
		public String desc() { return name() + " DESC"; }
	}
}
