/*
 * Maps Relatedfeeds objects, whose fields are read as longs and doubles, to and from a
 * seven-column SQLite table for the storm TableHelper base class. The Columns enum fixes the names
 * and order that getRowValues, bindRowValues, getDefaultValues, newInstance and createSql all
 * index by. Adding or moving a column therefore means changing each of them together. Unlike the
 * MyTag table, every column here is declared NOT NULL.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Relatedfeeds;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.DoubleConverter;
import com.turbomanage.storm.types.LongConverter;

public class RelatedfeedsTable extends TableHelper<Relatedfeeds> {

	@Override
	public Column[] getColumns() {
		return Columns.values();
	}
	@Override
	public Column getIdCol() {
		return Columns._id;
	}
	@Override
	public long getId(Relatedfeeds t){
		return t.getId();
	}
	@Override
	public void setId(Relatedfeeds t, long id){
		t.setId(id);
	}
	@Override
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defaults = getDefaultValues();
		int idx = c.getColumnIndex(Columns._id.name());
		values[0] = (idx<0)?defaults[0]:LongConverter.GET.toString(getLongOrNull(c,idx));
		idx = c.getColumnIndex(Columns.FEED_ID.name());
		values[1] = (idx<0)?defaults[1]:LongConverter.GET.toString(getLongOrNull(c,idx));
		idx = c.getColumnIndex(Columns.RELATED_ID.name());
		values[2] = (idx<0)?defaults[2]:LongConverter.GET.toString(getLongOrNull(c,idx));
		idx = c.getColumnIndex(Columns.INDEX1.name());
		values[3] = (idx<0)?defaults[3]:DoubleConverter.GET.toString(getDoubleOrNull(c,idx));
		idx = c.getColumnIndex(Columns.INDEX2.name());
		values[4] = (idx<0)?defaults[4]:DoubleConverter.GET.toString(getDoubleOrNull(c,idx));
		idx = c.getColumnIndex(Columns.INDEX3.name());
		values[5] = (idx<0)?defaults[5]:DoubleConverter.GET.toString(getDoubleOrNull(c,idx));
		idx = c.getColumnIndex(Columns.INDEX4.name());
		values[6] = (idx<0)?defaults[6]:DoubleConverter.GET.toString(getDoubleOrNull(c,idx));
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
			ih.bind(2, LongConverter.GET.fromString(values[1]));
		}
		if (values[2] == null) {
			ih.bindNull(3);
		} else {
			ih.bind(3, LongConverter.GET.fromString(values[2]));
		}
		if (values[3] == null) {
			ih.bindNull(4);
		} else {
			ih.bind(4, DoubleConverter.GET.fromString(values[3]));
		}
		if (values[4] == null) {
			ih.bindNull(5);
		} else {
			ih.bind(5, DoubleConverter.GET.fromString(values[4]));
		}
		if (values[5] == null) {
			ih.bindNull(6);
		} else {
			ih.bind(6, DoubleConverter.GET.fromString(values[5]));
		}
		if (values[6] == null) {
			ih.bindNull(7);
		} else {
			ih.bind(7, DoubleConverter.GET.fromString(values[6]));
		}
	}
	public String[] getDefaultValues() {
		// Built from a fresh Relatedfeeds, so these strings reflect whatever its constructor
		// leaves in each field; getRowValues calls this on every row.
		String[] values = new String[getColumns().length];
		Relatedfeeds t = new Relatedfeeds();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(t.getId()));
		values[1] = LongConverter.GET.toString(LongConverter.GET.toSql(t.getFeed_id()));
		values[2] = LongConverter.GET.toString(LongConverter.GET.toSql(t.getRelated_id()));
		values[3] = DoubleConverter.GET.toString(DoubleConverter.GET.toSql(t.getIndex1()));
		values[4] = DoubleConverter.GET.toString(DoubleConverter.GET.toSql(t.getIndex2()));
		values[5] = DoubleConverter.GET.toString(DoubleConverter.GET.toSql(t.getIndex3()));
		values[6] = DoubleConverter.GET.toString(DoubleConverter.GET.toSql(t.getIndex4()));
		return values;
	}
	@Override
	public Relatedfeeds newInstance(Cursor c) {
		Relatedfeeds t = new Relatedfeeds();
		t.setId(c.getLong(0));
		t.setFeed_id(c.getLong(1));
		t.setRelated_id(c.getLong(2));
		t.setIndex1(c.getDouble(3));
		t.setIndex2(c.getDouble(4));
		t.setIndex3(c.getDouble(5));
		t.setIndex4(c.getDouble(6));
		return t;
	}
	@Override
	public ContentValues getEditableValues(Relatedfeeds t) {
		// Values are put directly, without converters, keyed by Columns names, and _id is written
		// along with the other fields.
		ContentValues values = new ContentValues();
		values.put(Columns._id.name(), t.getId());
		values.put(Columns.FEED_ID.name(), t.getFeed_id());
		values.put(Columns.RELATED_ID.name(), t.getRelated_id());
		values.put(Columns.INDEX1.name(), t.getIndex1());
		values.put(Columns.INDEX2.name(), t.getIndex2());
		values.put(Columns.INDEX3.name(), t.getIndex3());
		values.put(Columns.INDEX4.name(), t.getIndex4());
		return values;
	}
	@Override
	public com.turbomanage.storm.query.Query buildFilter(Query q, Relatedfeeds t) {
		// Only fields that differ from a freshly constructed instance are filtered on
		Relatedfeeds defaults = new Relatedfeeds();
		// Comparing against a fresh instance means an id or index equal to the constructor's value
		// cannot be filtered on. Each field that differs adds one equality condition.
		if (t.getId() != defaults.getId()) {
			q = q.eq(Columns._id, LongConverter.GET.toSql(t.getId()));
		}
		if (t.getFeed_id() != defaults.getFeed_id()) {
			q = q.eq(Columns.FEED_ID, LongConverter.GET.toSql(t.getFeed_id()));
		}
		if (t.getRelated_id() != defaults.getRelated_id()) {
			q = q.eq(Columns.RELATED_ID, LongConverter.GET.toSql(t.getRelated_id()));
		}
		if (t.getIndex1() != defaults.getIndex1()) {
			q = q.eq(Columns.INDEX1, DoubleConverter.GET.toSql(t.getIndex1()));
		}
		if (t.getIndex2() != defaults.getIndex2()) {
			q = q.eq(Columns.INDEX2, DoubleConverter.GET.toSql(t.getIndex2()));
		}
		if (t.getIndex3() != defaults.getIndex3()) {
			q = q.eq(Columns.INDEX3, DoubleConverter.GET.toSql(t.getIndex3()));
		}
		if (t.getIndex4() != defaults.getIndex4()) {
			q = q.eq(Columns.INDEX4, DoubleConverter.GET.toSql(t.getIndex4()));
		}
		return q;
	}
	@Override
	public String createSql() {
		// Column order must match Columns for the positional reads and 1-based binds.
		// AUTOINCREMENT on _id keeps SQLite from reusing the ids of deleted rows.
		StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS Relatedfeeds(");
		ddl.append(Columns._id.name() + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");
		ddl.append(Columns.FEED_ID.name() + " INTEGER NOT NULL,");
		ddl.append(Columns.RELATED_ID.name() + " INTEGER NOT NULL,");
		ddl.append(Columns.INDEX1.name() + " REAL NOT NULL,");
		ddl.append(Columns.INDEX2.name() + " REAL NOT NULL,");
		ddl.append(Columns.INDEX3.name() + " REAL NOT NULL,");
		ddl.append(Columns.INDEX4.name() + " REAL NOT NULL)");
		return ddl.toString();
	}
	@Override
	public String getTableName() {
		return "Relatedfeeds";
	}
	@Override
	public String dropSql() {
		return "DROP TABLE IF EXISTS Relatedfeeds";
	}
	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	/**
	 * Constant names are the SQL column names and ordinals are the array indexes; asc and desc
	 * build clauses like FEED_ID ASC.
	 */
	public enum Columns implements Column {
		_id, FEED_ID, RELATED_ID, INDEX1, INDEX2, INDEX3, INDEX4;
		public String asc() { return name() + " ASC"; }
		public String desc() { return name() + " DESC"; }
	}
}
