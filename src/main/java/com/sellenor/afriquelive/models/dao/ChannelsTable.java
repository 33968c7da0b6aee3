/*
 * Maps Channels objects to and from the SQLite table Channels, whose nine columns mix one long id,
 * five text fields, two integers and a date. The Columns enum fixes the order that every nine-slot
 * String array, bind position and positional cursor read here depends on. getRowValues turns a
 * cursor row into Strings by column name, filling absent columns from a fresh Channels.
 * bindRowValues converts those Strings back to each column's type for an insert. newInstance,
 * getEditableValues and buildFilter move whole objects between cursors, ContentValues and Query
 * conditions. CREATED is the only column that passes through DateConverter in every direction.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Channels;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class ChannelsTable extends TableHelper<Channels> {

    /**
     * Enum order is the column order: _id is slot 0 and bind position 1, and SEEK is slot 8 and
     * bind position 9. Each method below and createSql must follow any change to this list.
     */
    public static enum Columns implements TableHelper.Column {
        _id, NAME, COUNTRY, URL, HASH, CATEGORY, POSITION, CREATED, SEEK;
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(Channels _o) {
        return _o.getId();
    }

    @Override
    public void setId(Channels _o, long id) {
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
        // Each column is found by name, so a cursor that omits some columns still yields a full
        // nine-slot array. For example, a projection of only _id and NAME gives defaults in slots
        // 2 to 8.
        rowVals[0] = colIdx < 0 ? defaults[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        // NAME
        colIdx = c.getColumnIndex("NAME");
        rowVals[1] = colIdx < 0 ? defaults[1] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // COUNTRY
        colIdx = c.getColumnIndex("COUNTRY");
        rowVals[2] = colIdx < 0 ? defaults[2] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // URL
        colIdx = c.getColumnIndex("URL");
        rowVals[3] = colIdx < 0 ? defaults[3] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // HASH
        colIdx = c.getColumnIndex("HASH");
        rowVals[4] = colIdx < 0 ? defaults[4] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // CATEGORY
        colIdx = c.getColumnIndex("CATEGORY");
        rowVals[5] = colIdx < 0 ? defaults[5] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // POSITION
        colIdx = c.getColumnIndex("POSITION");
        // POSITION and SEEK are read as ints and CREATED as a long, matching the INTEGER columns
        // in createSql.
        rowVals[6] = colIdx < 0 ? defaults[6] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
        // CREATED
        colIdx = c.getColumnIndex("CREATED");
        rowVals[7] = colIdx < 0 ? defaults[7] : DateConverter.GET.toString(getLongOrNull(c, colIdx));
        // SEEK
        colIdx = c.getColumnIndex("SEEK");
        rowVals[8] = colIdx < 0 ? defaults[8] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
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
            // Array slot i binds at one-based position i + 1, so POSITION in slot 6 binds at 7.
            // Null slots are bound as SQL NULL before any converter sees them.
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
        // COUNTRY
        if (rowVals[2] == null) {
            s.bindNull(3);
        } else {
            s.bind(3, StringConverter.GET.fromString(rowVals[2]));
        }
        // URL
        if (rowVals[3] == null) {
            s.bindNull(4);
        } else {
            s.bind(4, StringConverter.GET.fromString(rowVals[3]));
        }
        // HASH
        if (rowVals[4] == null) {
            s.bindNull(5);
        } else {
            s.bind(5, StringConverter.GET.fromString(rowVals[4]));
        }
        // CATEGORY
        if (rowVals[5] == null) {
            s.bindNull(6);
        } else {
            s.bind(6, StringConverter.GET.fromString(rowVals[5]));
        }
        // POSITION
        if (rowVals[6] == null) {
            s.bindNull(7);
        } else {
            s.bind(7, IntegerConverter.GET.fromString(rowVals[6]));
        }
        // CREATED
        if (rowVals[7] == null) {
            s.bindNull(8);
        } else {
            // CREATED's string was built in getRowValues from the stored integer, and
            // DateConverter turns it back into that stored form for binding.
            s.bind(8, DateConverter.GET.fromString(rowVals[7]));
        }
        // SEEK
        if (rowVals[8] == null) {
            s.bindNull(9);
        } else {
            s.bind(9, IntegerConverter.GET.fromString(rowVals[8]));
        }
    }

    /**
     * Defaults are the String forms of a newly constructed Channels' fields, with CREATED passed
     * through DateConverter.toSql. getRowValues uses them for columns a cursor does not include.
     */
    public String[] getDefaultValues() {
        final Column[] columns = getColumns();
        String[] rowVals = new String[columns.length];
        // default constructor sets values to defaults
        Channels o = new Channels();
        // _id
        rowVals[0] = LongConverter.GET.toString(LongConverter.GET.toSql(o.getId()));
        // NAME
        rowVals[1] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getName()));
        // COUNTRY
        rowVals[2] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getCountry()));
        // URL
        rowVals[3] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getUrl()));
        // HASH
        rowVals[4] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getHash()));
        // CATEGORY
        rowVals[5] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getCategory()));
        // POSITION
        rowVals[6] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(o.getPosition()));
        // CREATED
        rowVals[7] = DateConverter.GET.toString(DateConverter.GET.toSql(o.getCreated()));
        // SEEK
        rowVals[8] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(o.getSeek()));
        return rowVals;
    }

    @Override
    public Channels newInstance(Cursor c) {
        Channels o = new Channels();
        // Reads are positional, so the cursor must list all nine columns in enum order. POSITION
        // at index 6 and SEEK at index 8 are read with plain getInt, matching their NOT NULL
        // declarations.
        o.setId(c.getLong(0));
        o.setName(c.getString(1));
        o.setCountry(c.getString(2));
        o.setUrl(c.getString(3));
        o.setHash(c.getString(4));
        o.setCategory(c.getString(5));
        o.setPosition(c.getInt(6));
        // CREATED is the nullable integer column, so it is read through getLongOrNull and
        // DateConverter rather than a plain getLong.
        o.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 7)));
        o.setSeek(c.getInt(8));
        return o;
    }

    @Override
    public ContentValues getEditableValues(Channels o) {
        // _id is included, so the object's current id is written along with every other field.
        ContentValues cvs = new ContentValues();
        // _id
        cvs.put("_id", o.getId()); // autoboxed
        // NAME
        cvs.put("NAME", o.getName());
        // COUNTRY
        cvs.put("COUNTRY", o.getCountry());
        // URL
        cvs.put("URL", o.getUrl());
        // HASH
        cvs.put("HASH", o.getHash());
        // CATEGORY
        cvs.put("CATEGORY", o.getCategory());
        // POSITION
        cvs.put("POSITION", o.getPosition()); // autoboxed
        // CREATED
        cvs.put("CREATED", DateConverter.GET.toSql(o.getCreated()));
        // SEEK
        cvs.put("SEEK", o.getSeek()); // autoboxed
        return cvs;
    }

    @Override
    public Query buildFilter(Query query, Channels filter) {
        // If the filter has a field value not equal to the
        // default value, use the value to build a query.
        Channels def = new Channels();
        // Each field that differs from a fresh Channels adds one equality condition, combined on
        // the same query. For example, a filter whose only changed fields are COUNTRY and CATEGORY
        // yields two conditions. A field left at its default never constrains the query, so its
        // default value cannot itself be searched for here.
        if (filter.getId() != def.getId()) {
            // _id
            query = query.eq(Columns._id, LongConverter.GET.toSql(filter.getId()));
        }
        // name
        if (filter.getName() != def.getName()) {
            query = query.eq(Columns.NAME, StringConverter.GET.toSql(filter.getName()));
        }
        // country
        if (filter.getCountry() != def.getCountry()) {
            query = query.eq(Columns.COUNTRY, StringConverter.GET.toSql(filter.getCountry()));
        }
        // url
        if (filter.getUrl() != def.getUrl()) {
            query = query.eq(Columns.URL, StringConverter.GET.toSql(filter.getUrl()));
        }
        // hash
        if (filter.getHash() != def.getHash()) {
            query = query.eq(Columns.HASH, StringConverter.GET.toSql(filter.getHash()));
        }
        // category
        if (filter.getCategory() != def.getCategory()) {
            query = query.eq(Columns.CATEGORY, StringConverter.GET.toSql(filter.getCategory()));
        }
        // position
        if (filter.getPosition() != def.getPosition()) {
            query = query.eq(Columns.POSITION, IntegerConverter.GET.toSql(filter.getPosition()));
        }
        // created
        if (filter.getCreated() != def.getCreated()) {
            // CREATED is compared in its DateConverter SQL form, the same form stored by
            // getEditableValues.
            query = query.eq(Columns.CREATED, DateConverter.GET.toSql(filter.getCreated()));
        }
        // seek
        if (filter.getSeek() != def.getSeek()) {
            query = query.eq(Columns.SEEK, IntegerConverter.GET.toSql(filter.getSeek()));
        }
        return query;
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
        return null;
    }

    @Override
    public String createSql() {
        // Column order and table name must match the enum and getTableName. POSITION and SEEK are
        // NOT NULL, while CREATED may be null. IF NOT EXISTS keeps an existing table and its rows.
        return "CREATE TABLE IF NOT EXISTS Channels(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "NAME TEXT," +
                "COUNTRY TEXT," +
                "URL TEXT," +
                "HASH TEXT," +
                "CATEGORY TEXT," +
                "POSITION INTEGER NOT NULL," +
                "CREATED INTEGER," +
                "SEEK INTEGER NOT NULL" +
                ")";
    }

    @Override
    public String dropSql() {
        // IF EXISTS lets this run even if the table was never created.
        return "DROP TABLE IF EXISTS Channels";
    }

    @Override
    public String getTableName() {
        return "Channels";
    }

}
