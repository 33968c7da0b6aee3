/*
 * Converts between Station objects and rows of the SQLite table Station for the Storm library:
 * Columns fixes the column order, createSql builds the table, getEditableValues and bindRowValues
 * write rows, and newInstance and getRowValues read them. Between reading and binding, a row
 * travels as an array of strings, one per column, which the type converters turn to and from SQL
 * values. getDefaultValues and buildFilter both use a freshly built Station as the baseline, the
 * first for columns a cursor lacks and the second for filter fields left unset.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Station;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Maps Station objects to the Station table. Every per-column method here depends on the order of
 * Columns, so a new column must go in at the same position in each of them.
 */
public class StationTable extends TableHelper<Station> {

    /**
     * The constant names are the SQL column names, since asc and desc use name() and createSql
     * spells the same names; the ordinal of each constant is the index used by getRowValues,
     * bindRowValues, getDefaultValues and newInstance.
     */
    public static enum Columns implements TableHelper.Column {
        _id, NAME, COUNTRY, DESCRIPTION, IMAGE, MT, BR, GENRE, URL, HITS, SHOUTCAST, POSITION, FAVORITE, FAVPOSITION, CREATED, LISTENLAST;

        /**
         * Builds an ORDER BY term: NAME.asc() gives "NAME ASC" and POSITION.desc() gives "POSITION
         * DESC".
         */
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

    @Override
    public Column[] getColumns() {
        // values() returns the constants in declaration order, so its length, 16, sizes every row
        // array below.
        return Columns.values();
    }

    @Override
    public long getId(Station _o) {
        return _o.getId();
    }

    @Override
    public void setId(Station _o, long id) {
        _o.setId(id);
    }

    @Override
    public Column getIdCol() {
        // _id is the key column, which createSql declares INTEGER PRIMARY KEY AUTOINCREMENT.
        return Columns._id;
    }

    /**
     * Returns one string per column, in Columns order. A column missing from the cursor takes the
     * value a new Station holds.
     */
    @Override
    public String[] getRowValues(Cursor c) {
        // One slot per column; rowVals[i] belongs to the column whose ordinal is i.
        String[] rowVals = new String[getColumns().length];
        // Built once per call from a new Station, so the fallback for a missing column is that
        // object's value in string form.
        String[] defaults = getDefaultValues();
        int colIdx;
        // _id
        colIdx = c.getColumnIndex("_id");
        // getColumnIndex returns -1 when the cursor lacks the column, which picks the default;
        // otherwise the value read by getLongOrNull is turned into text by LongConverter.
        rowVals[0] = colIdx < 0 ? defaults[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        // NAME
        colIdx = c.getColumnIndex("NAME");
        rowVals[1] = colIdx < 0 ? defaults[1] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // COUNTRY
        colIdx = c.getColumnIndex("COUNTRY");
        rowVals[2] = colIdx < 0 ? defaults[2] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // DESCRIPTION
        colIdx = c.getColumnIndex("DESCRIPTION");
        rowVals[3] = colIdx < 0 ? defaults[3] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // IMAGE
        colIdx = c.getColumnIndex("IMAGE");
        rowVals[4] = colIdx < 0 ? defaults[4] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // MT
        colIdx = c.getColumnIndex("MT");
        rowVals[5] = colIdx < 0 ? defaults[5] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // BR
        colIdx = c.getColumnIndex("BR");
        rowVals[6] = colIdx < 0 ? defaults[6] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // GENRE
        colIdx = c.getColumnIndex("GENRE");
        rowVals[7] = colIdx < 0 ? defaults[7] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // URL
        colIdx = c.getColumnIndex("URL");
        rowVals[8] = colIdx < 0 ? defaults[8] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // HITS
        colIdx = c.getColumnIndex("HITS");
        rowVals[9] = colIdx < 0 ? defaults[9] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // SHOUTCAST
        colIdx = c.getColumnIndex("SHOUTCAST");
        rowVals[10] = colIdx < 0 ? defaults[10] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        // POSITION
        colIdx = c.getColumnIndex("POSITION");
        rowVals[11] = colIdx < 0 ? defaults[11] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
        // FAVORITE
        colIdx = c.getColumnIndex("FAVORITE");
        // FAVORITE is read as the integer it is stored as, and BooleanConverter gives its text
        // form.
        rowVals[12] = colIdx < 0 ? defaults[12] : BooleanConverter.GET.toString(getIntOrNull(c, colIdx));
        // FAVPOSITION
        colIdx = c.getColumnIndex("FAVPOSITION");
        rowVals[13] = colIdx < 0 ? defaults[13] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
        // CREATED
        colIdx = c.getColumnIndex("CREATED");
        // Dates are stored as integers, so CREATED and LISTENLAST are read as longs and
        // DateConverter gives their text form.
        rowVals[14] = colIdx < 0 ? defaults[14] : DateConverter.GET.toString(getLongOrNull(c, colIdx));
        // LISTENLAST
        colIdx = c.getColumnIndex("LISTENLAST");
        rowVals[15] = colIdx < 0 ? defaults[15] : DateConverter.GET.toString(getLongOrNull(c, colIdx));
        // All 16 slots are filled, each one either from the cursor or from the defaults.
        return rowVals;
    }

    /**
     * InsertHelper binds by 1-based position, so rowVals[0] goes to index 1 and rowVals[15] to
     * index 16.
     */
    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper s, String[] rowVals) {
        // _id
        if (rowVals[0] == null) {
            // A null slot binds SQL NULL instead of being converted, so a null column stays null
            // through the copy.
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
        // DESCRIPTION
        if (rowVals[3] == null) {
            s.bindNull(4);
        } else {
            s.bind(4, StringConverter.GET.fromString(rowVals[3]));
        }
        // IMAGE
        if (rowVals[4] == null) {
            s.bindNull(5);
        } else {
            s.bind(5, StringConverter.GET.fromString(rowVals[4]));
        }
        // MT
        if (rowVals[5] == null) {
            s.bindNull(6);
        } else {
            s.bind(6, StringConverter.GET.fromString(rowVals[5]));
        }
        // BR
        if (rowVals[6] == null) {
            s.bindNull(7);
        } else {
            s.bind(7, StringConverter.GET.fromString(rowVals[6]));
        }
        // GENRE
        if (rowVals[7] == null) {
            s.bindNull(8);
        } else {
            s.bind(8, StringConverter.GET.fromString(rowVals[7]));
        }
        // URL
        if (rowVals[8] == null) {
            s.bindNull(9);
        } else {
            s.bind(9, StringConverter.GET.fromString(rowVals[8]));
        }
        // HITS
        if (rowVals[9] == null) {
            s.bindNull(10);
        } else {
            s.bind(10, StringConverter.GET.fromString(rowVals[9]));
        }
        // SHOUTCAST
        if (rowVals[10] == null) {
            s.bindNull(11);
        } else {
            s.bind(11, StringConverter.GET.fromString(rowVals[10]));
        }
        // POSITION
        if (rowVals[11] == null) {
            s.bindNull(12);
        } else {
            s.bind(12, IntegerConverter.GET.fromString(rowVals[11]));
        }
        // FAVORITE
        if (rowVals[12] == null) {
            s.bindNull(13);
        } else {
            // The FAVORITE text goes back through BooleanConverter before binding, the reverse of
            // what getRowValues does.
            s.bind(13, BooleanConverter.GET.fromString(rowVals[12]));
        }
        // FAVPOSITION
        if (rowVals[13] == null) {
            s.bindNull(14);
        } else {
            s.bind(14, IntegerConverter.GET.fromString(rowVals[13]));
        }
        // CREATED
        if (rowVals[14] == null) {
            s.bindNull(15);
        } else {
            // Date text goes back to its SQL form through DateConverter, matching the INTEGER
            // column.
            s.bind(15, DateConverter.GET.fromString(rowVals[14]));
        }
        // LISTENLAST
        if (rowVals[15] == null) {
            s.bindNull(16);
        } else {
            s.bind(16, DateConverter.GET.fromString(rowVals[15]));
        }
    }

    /**
     * Gives the text a new Station would store in each column, made by toSql and then toString,
     * the same form getRowValues produces, so defaults and cursor values can share one array.
     */
    public String[] getDefaultValues() {
        String[] rowVals = new String[getColumns().length];
        // default constructor sets values to defaults
        Station o = new Station();
        rowVals[0] = LongConverter.GET.toString(LongConverter.GET.toSql(o.getId()));
        rowVals[1] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getName()));
        rowVals[2] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getCountry()));
        rowVals[3] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getDescription()));
        rowVals[4] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getImage()));
        rowVals[5] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getMt()));
        rowVals[6] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getBr()));
        rowVals[7] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getGenre()));
        rowVals[8] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getUrl()));
        rowVals[9] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getHits()));
        rowVals[10] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getShoutcast()));
        rowVals[11] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(o.getPosition()));
        rowVals[12] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(o.isFavorite()));
        rowVals[13] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(o.getFavPosition()));
        rowVals[14] = DateConverter.GET.toString(DateConverter.GET.toSql(o.getCreated()));
        rowVals[15] = DateConverter.GET.toString(DateConverter.GET.toSql(o.getListenlast()));
        return rowVals;
    }

    /**
     * Reads by fixed position, so the cursor must hold every column in Columns order.
     */
    @Override
    public Station newInstance(Cursor c) {
        // Reads by ordinal: c.getLong(0) is _id, c.getString(8) is URL, and so on through index
        // 15.
        Station o = new Station();
        o.setId(c.getLong(0));
        o.setName(c.getString(1));
        o.setCountry(c.getString(2));
        o.setDescription(c.getString(3));
        o.setImage(c.getString(4));
        o.setMt(c.getString(5));
        o.setBr(c.getString(6));
        o.setGenre(c.getString(7));
        o.setUrl(c.getString(8));
        o.setHits(c.getString(9));
        o.setShoutcast(c.getString(10));
        o.setPosition(c.getInt(11));
        // Only a stored 1 counts as favorite; 0 or any other number gives false.
        o.setFavorite(c.getInt(12) == 1);
        o.setFavPosition(c.getInt(13));
        // Dates are read with getLongOrNull, the same reader getRowValues uses for them, and
        // DateConverter turns the long into a Date.
        o.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 14)));
        o.setListenlast(DateConverter.GET.fromSql(getLongOrNull(c, 15)));
        return o;
    }

    @Override
    public ContentValues getEditableValues(Station o) {
        ContentValues cvs = new ContentValues();
        // _id is included, so the key column is written from the object's id like any other field.
        cvs.put("_id", o.getId());
        cvs.put("NAME", o.getName());
        cvs.put("COUNTRY", o.getCountry());
        cvs.put("DESCRIPTION", o.getDescription());
        cvs.put("IMAGE", o.getImage());
        cvs.put("MT", o.getMt());
        cvs.put("BR", o.getBr());
        cvs.put("GENRE", o.getGenre());
        cvs.put("URL", o.getUrl());
        cvs.put("HITS", o.getHits());
        cvs.put("SHOUTCAST", o.getShoutcast());
        cvs.put("POSITION", o.getPosition());
        // FAVORITE and the two dates go through their converters to their SQL forms; the other
        // fields are put as they are, since ContentValues takes strings and ints directly.
        cvs.put("FAVORITE", BooleanConverter.GET.toSql(o.isFavorite()));
        cvs.put("FAVPOSITION", o.getFavPosition());
        cvs.put("CREATED", DateConverter.GET.toSql(o.getCreated()));
        cvs.put("LISTENLAST", DateConverter.GET.toSql(o.getListenlast()));
        return cvs;
    }

    /**
     * Only fields that differ from a fresh Station become equality conditions.
     */
    @Override
    public Query buildFilter(Query query, Station filter) {
        // A fresh Station is the baseline: a field still equal to it adds no condition. If a new
        // Station is not a favorite, a filter that only had setFavorite(true) called on it yields
        // one condition, FAVORITE equal to BooleanConverter.toSql(true); a field set back to its
        // default value can't be filtered on.
        Station def = new Station();
        if (filter.getId() != def.getId()) {
            // Each condition is added with query.eq and the returned Query is kept, so conditions
            // build up in Columns order.
            query = query.eq(Columns._id, LongConverter.GET.toSql(filter.getId()));
        }
        if (filter.getName() != def.getName()) {
            query = query.eq(Columns.NAME, StringConverter.GET.toSql(filter.getName()));
        }
        if (filter.getCountry() != def.getCountry()) {
            query = query.eq(Columns.COUNTRY, StringConverter.GET.toSql(filter.getCountry()));
        }
        if (filter.getDescription() != def.getDescription()) {
            query = query.eq(Columns.DESCRIPTION, StringConverter.GET.toSql(filter.getDescription()));
        }
        if (filter.getImage() != def.getImage()) {
            query = query.eq(Columns.IMAGE, StringConverter.GET.toSql(filter.getImage()));
        }
        if (filter.getMt() != def.getMt()) {
            query = query.eq(Columns.MT, StringConverter.GET.toSql(filter.getMt()));
        }
        if (filter.getBr() != def.getBr()) {
            query = query.eq(Columns.BR, StringConverter.GET.toSql(filter.getBr()));
        }
        if (filter.getGenre() != def.getGenre()) {
            query = query.eq(Columns.GENRE, StringConverter.GET.toSql(filter.getGenre()));
        }
        if (filter.getUrl() != def.getUrl()) {
            query = query.eq(Columns.URL, StringConverter.GET.toSql(filter.getUrl()));
        }
        if (filter.getHits() != def.getHits()) {
            query = query.eq(Columns.HITS, StringConverter.GET.toSql(filter.getHits()));
        }
        if (filter.getShoutcast() != def.getShoutcast()) {
            query = query.eq(Columns.SHOUTCAST, StringConverter.GET.toSql(filter.getShoutcast()));
        }
        if (filter.getPosition() != def.getPosition()) {
            query = query.eq(Columns.POSITION, IntegerConverter.GET.toSql(filter.getPosition()));
        }
        if (filter.isFavorite() != def.isFavorite()) {
            query = query.eq(Columns.FAVORITE, BooleanConverter.GET.toSql(filter.isFavorite()));
        }
        if (filter.getFavPosition() != def.getFavPosition()) {
            query = query.eq(Columns.FAVPOSITION, IntegerConverter.GET.toSql(filter.getFavPosition()));
        }
        if (filter.getCreated() != def.getCreated()) {
            query = query.eq(Columns.CREATED, DateConverter.GET.toSql(filter.getCreated()));
        }
        if (filter.getListenlast() != def.getListenlast()) {
            query = query.eq(Columns.LISTENLAST, DateConverter.GET.toSql(filter.getListenlast()));
        }
        // Returned as it came in when no field differs from a new Station.
        return query;
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
        // No upgrade statement is given for any pair of versions.
        return null;
    }

    @Override
    public String createSql() {
        // Column names and order match Columns; FAVORITE and the two dates are INTEGER columns
        // that hold the converters' SQL forms, and IF NOT EXISTS leaves an existing table and its
        // rows in place on a repeated call.
        return "CREATE TABLE IF NOT EXISTS Station(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "NAME TEXT," +
                "COUNTRY TEXT," +
                "DESCRIPTION TEXT," +
                "IMAGE TEXT," +
                "MT TEXT," +
                "BR TEXT," +
                "GENRE TEXT," +
                "URL TEXT," +
                "HITS TEXT," +
                "SHOUTCAST TEXT," +
                "POSITION INTEGER," +
                "FAVORITE INTEGER," +
                "FAVPOSITION INTEGER," +
                "CREATED INTEGER," +
                "LISTENLAST INTEGER" +
                ")";
    }

    @Override
    public String dropSql() {
        // IF EXISTS lets this run even when the table was never created.
        return "DROP TABLE IF EXISTS Station";
    }

    @Override
    public String getTableName() {
        // The same table name that createSql and dropSql use.
        return "Station";
    }
}
