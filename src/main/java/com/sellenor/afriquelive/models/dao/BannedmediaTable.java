/*
 * Maps Bannedmedia objects to and from the SQLite table Bannedmedia, which has an autoincrement
 * _id plus NAME and URL text columns. The Columns enum sets the order behind every three-slot
 * String array and bind position here. getRowValues reads by column name and falls back to
 * defaults from a fresh Bannedmedia, while newInstance reads by position. getEditableValues and
 * buildFilter turn an object into ContentValues or Query conditions.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Bannedmedia;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class BannedmediaTable extends TableHelper<Bannedmedia> {

    /**
     * Enum order is the column order: _id, NAME and URL are slots 0 to 2 and bind positions 1 to
     * 3. Any change here must be matched in the methods below and in createSql.
     */
    public static enum Columns implements TableHelper.Column {
        _id, NAME, URL;
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(Bannedmedia _o) {
        return _o.getId();
    }

    @Override
    public void setId(Bannedmedia _o, long id) {
        _o.setId(id);
    }

    @Override
    public Column getIdCol() {
        return Columns._id;
    }

    @Override
    public String[] getRowValues(Cursor c) {
        final Column[] columns = getColumns();
        String[] rowVals = new String[columns.length];
        String[] defaults = getDefaultValues();
        // _id
        int colIdx = c.getColumnIndex("_id");
        // A column missing from the cursor, such as URL in a query that only selects _id and NAME,
        // takes its default string instead of failing.
        rowVals[0] = colIdx < 0 ? defaults[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        // NAME
        colIdx = c.getColumnIndex("NAME");
        rowVals[1] = colIdx < 0 ? defaults[1] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // URL
        colIdx = c.getColumnIndex("URL");
        rowVals[2] = colIdx < 0 ? defaults[2] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        return rowVals;
    }

    /*
     * Binds the String row values to the insert helper, one bind call
     * per column, converted to each column's native type or null.
     */
    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper s, String[] rowVals) {
        // _id
        if (rowVals[0] == null) {
            // Slot i binds at one-based position i + 1. Null slots become SQL NULL without
            // conversion.
            s.bindNull(1);
        } else {
            s.bind(1, LongConverter.GET.fromString(rowVals[0]));
        }
        // NAME
        if (rowVals[1] == null) {
            s.bindNull(2);
        } else {
            s.bind(2, StringConverter.GET.fromString(rowVals[1]));
        }
        // URL
        if (rowVals[2] == null) {
            s.bindNull(3);
        } else {
            s.bind(3, StringConverter.GET.fromString(rowVals[2]));
        }
    }

    /**
     * Defaults are the String forms of a newly constructed Bannedmedia's fields. They serve as
     * getRowValues' fallback for absent columns.
     */
    public String[] getDefaultValues() {
        final Column[] columns = getColumns();
        String[] rowVals = new String[columns.length];
        // default constructor sets values to defaults
        Bannedmedia o = new Bannedmedia();
        // _id
        rowVals[0] = LongConverter.GET.toString(LongConverter.GET.toSql(o.getId()));
        // NAME
        rowVals[1] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getName()));
        // URL
        rowVals[2] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getUrl()));
        return rowVals;
    }

    @Override
    public Bannedmedia newInstance(Cursor c) {
        Bannedmedia o = new Bannedmedia();
        // Positional reads require the cursor to hold _id, NAME and URL in exactly that order.
        o.setId(c.getLong(0));
        o.setName(c.getString(1));
        o.setUrl(c.getString(2));
        return o;
    }

    @Override
    public ContentValues getEditableValues(Bannedmedia o) {
        // The object's _id travels with NAME and URL in the values.
        ContentValues cvs = new ContentValues();
        // _id
        cvs.put("_id", o.getId()); // autoboxed
        // NAME
        cvs.put("NAME", o.getName());
        // URL
        cvs.put("URL", o.getUrl());
        return cvs;
    }

    @Override
    public Query buildFilter(Query query, Bannedmedia filter) {
        // If the filter has a field value not equal to the
        // default value, use the value to build a query.
        Bannedmedia def = new Bannedmedia();
        // Only fields that differ from a fresh Bannedmedia add an equality condition. A filter
        // with just URL changed from its default produces one URL condition and leaves the other
        // columns unconstrained.
        if (filter.getId() != def.getId()) {
            // _id
            query = query.eq(Columns._id, LongConverter.GET.toSql(filter.getId()));
        }
        // name
        if (filter.getName() != def.getName()) {
            query = query.eq(Columns.NAME, StringConverter.GET.toSql(filter.getName()));
        }
        // url
        if (filter.getUrl() != def.getUrl()) {
            query = query.eq(Columns.URL, StringConverter.GET.toSql(filter.getUrl()));
        }
        return query;
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
        return null;
    }

    @Override
    public String createSql() {
        // Column order and table name must agree with the enum and getTableName. IF NOT EXISTS
        // keeps an existing table untouched.
        return "CREATE TABLE IF NOT EXISTS Bannedmedia(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "NAME TEXT," +
                "URL TEXT" +
                ")";
    }

    @Override
    public String dropSql() {
        return "DROP TABLE IF EXISTS Bannedmedia";
    }

    @Override
    public String getTableName() {
        return "Bannedmedia";
    }

}
