/*
 * Maps Badge objects to and from the SQLite table Badge, which has an autoincrement _id and three
 * text columns. The Columns enum fixes the column order that each array slot and bind position in
 * this class follows, so getRowValues, bindRowValues and getDefaultValues all work on a four-slot
 * String array in that order. Rows are read either by column name into Strings, with defaults from
 * a fresh Badge for missing columns, or by position straight into a Badge in newInstance. Objects
 * go out as ContentValues or as equality conditions on a Query.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Badge;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class BadgeTable extends TableHelper<Badge> {

    /**
     * Declaration order is the column order: _id is slot 0 and bind position 1, COLOR is slot 3
     * and bind position 4. Adding or reordering a constant has to be mirrored in every method
     * below and in createSql. asc and desc build order clauses such as "NAME ASC".
     */
    public static enum Columns implements TableHelper.Column {
        _id, NAME, BADGE, COLOR;
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(Badge _o) {
        return _o.getId();
    }

    @Override
    public void setId(Badge _o, long id) {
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
        // Columns are looked up by name. If a cursor lacks one, for example a projection of only
        // _id and NAME, BADGE and COLOR get the default strings instead of an error.
        rowVals[0] = colIdx < 0 ? defaults[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        // NAME
        colIdx = c.getColumnIndex("NAME");
        rowVals[1] = colIdx < 0 ? defaults[1] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // BADGE
        colIdx = c.getColumnIndex("BADGE");
        rowVals[2] = colIdx < 0 ? defaults[2] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // COLOR
        colIdx = c.getColumnIndex("COLOR");
        rowVals[3] = colIdx < 0 ? defaults[3] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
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
            // Bind positions are one-based, so array slot i binds at position i + 1. A null slot
            // is bound as SQL NULL and is not passed to a converter.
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
        // BADGE
        if (rowVals[2] == null) {
            s.bindNull(3);
        } else {
            s.bind(3, StringConverter.GET.fromString(rowVals[2]));
        }
        // COLOR
        if (rowVals[3] == null) {
            s.bindNull(4);
        } else {
            s.bind(4, StringConverter.GET.fromString(rowVals[3]));
        }
    }

    /**
     * Each default is the String form of what a newly constructed Badge holds. getRowValues uses
     * these as the fallback for columns absent from a cursor.
     */
    public String[] getDefaultValues() {
        final Column[] columns = getColumns();
        String[] rowVals = new String[columns.length];
        // default constructor sets values to defaults
        Badge o = new Badge();
        // _id
        rowVals[0] = LongConverter.GET.toString(LongConverter.GET.toSql(o.getId()));
        // NAME
        rowVals[1] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getName()));
        // BADGE
        rowVals[2] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getBadge()));
        // COLOR
        rowVals[3] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getColor()));
        return rowVals;
    }

    @Override
    public Badge newInstance(Cursor c) {
        Badge o = new Badge();
        // Reads by position, not by name, so the cursor must list all four columns in enum order.
        // A narrower or reordered projection would put values into the wrong fields.
        o.setId(c.getLong(0));
        o.setName(c.getString(1));
        o.setBadge(c.getString(2));
        o.setColor(c.getString(3));
        return o;
    }

    @Override
    public ContentValues getEditableValues(Badge o) {
        // _id is included with the other fields, so the id held by the object is written along
        // with them.
        ContentValues cvs = new ContentValues();
        // _id
        cvs.put("_id", o.getId()); // autoboxed
        // NAME
        cvs.put("NAME", o.getName());
        // BADGE
        cvs.put("BADGE", o.getBadge());
        // COLOR
        cvs.put("COLOR", o.getColor());
        return cvs;
    }

    @Override
    public Query buildFilter(Query query, Badge filter) {
        // If the filter has a field value not equal to the
        // default value, use the value to build a query.
        Badge def = new Badge();
        // Each field that differs from a fresh Badge adds one equality condition. For example, a
        // filter with only NAME changed from its default yields a single NAME condition. A field
        // left at its default adds nothing.
        if (filter.getId() != def.getId()) {
            // _id
            query = query.eq(Columns._id, LongConverter.GET.toSql(filter.getId()));
        }
        // name
        if (filter.getName() != def.getName()) {
            query = query.eq(Columns.NAME, StringConverter.GET.toSql(filter.getName()));
        }
        // badge
        if (filter.getBadge() != def.getBadge()) {
            query = query.eq(Columns.BADGE, StringConverter.GET.toSql(filter.getBadge()));
        }
        // color
        if (filter.getColor() != def.getColor()) {
            query = query.eq(Columns.COLOR, StringConverter.GET.toSql(filter.getColor()));
        }
        return query;
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
        return null;
    }

    @Override
    public String createSql() {
        // The table name and column order must match getTableName and the enum. IF NOT EXISTS
        // leaves an existing table and its rows in place when this runs again.
        return "CREATE TABLE IF NOT EXISTS Badge(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "NAME TEXT," +
                "BADGE TEXT," +
                "COLOR TEXT" +
                ")";
    }

    @Override
    public String dropSql() {
        // IF EXISTS lets this statement run without error when the table was never created.
        return "DROP TABLE IF EXISTS Badge";
    }

    @Override
    public String getTableName() {
        return "Badge";
    }

}
