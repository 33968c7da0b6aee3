/*
 * Maps Comments objects to and from a SQLite table named Comments with columns _id, TITLE and
 * COUNT, filling in the hooks of the storm TableHelper base class. The order of the Columns enum
 * sets the positions 0, 1 and 2 used by getRowValues, getDefaultValues, bindRowValues and
 * newInstance, and the column order in createSql follows it too. getRowValues carries a row out as
 * strings, and bindRowValues turns those strings back into insert bindings. buildFilter turns the
 * fields of a sample object into equality conditions.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Comments;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class CommentsTable extends TableHelper<Comments> {

    /**
     * Reordering these constants shifts every positional index used below, so the array slots and
     * cursor positions would no longer match.
     */
    public enum Columns implements Column {
        _id, // always include _id column
        TITLE, COUNT;
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

    public Column[] getColumns() {
        return Columns.values();
    }

    public long getId(Comments object) {
        return object.getId();
    }

    public void setId(Comments object, long id) {
        object.setId(id);
    }

    public Column getIdCol() {
        return Columns._id;
    }

    public String getTableName() {
        return "Comments";
    }

    public String[] getRowValues(Cursor c) {
        // The array is sized from the column count, so it holds three slots, one per column in
        // enum order.
        String[] values = new String[getColumns().length];
        String[] defaultValues = this.getDefaultValues();
        int index;
        index = c.getColumnIndex("_id");
        // getColumnIndex gives a negative index when the cursor lacks that column, and then the
        // value from a freshly built Comments is used in its place.
        values[0] = index < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, index));
        index = c.getColumnIndex("TITLE");
        values[1] = index < 0 ? defaultValues[1] : StringConverter.GET.toString(getStringOrNull(c, index));
        index = c.getColumnIndex("COUNT");
        values[2] = index < 0 ? defaultValues[2] : LongConverter.GET.toString(getLongOrNull(c, index));
        return values;
    }

    public void bindRowValues(DatabaseUtils.InsertHelper ih, String[] rowValues) {
        // InsertHelper bind positions start at 1, so array slot 0 binds to position 1, slot 1 to 2
        // and slot 2 to 3.
        if (rowValues[0] == null) {
            ih.bindNull(1);
        } else {
            ih.bind(1, LongConverter.GET.fromString(rowValues[0]));
        }
        if (rowValues[1] == null) {
            ih.bindNull(2);
        } else {
            ih.bind(2, StringConverter.GET.fromString(rowValues[1]));
        }
        if (rowValues[2] == null) {
            ih.bindNull(3);
        } else {
            ih.bind(3, LongConverter.GET.fromString(rowValues[2]));
        }
    }
    public String[] getDefaultValues() {
        String[] values = new String[getColumns().length];
        Comments defaultObject = new Comments();
        // Default values pass through toSql and then toString, so they come out as strings in the
        // same form getRowValues produces.
        values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObject.getId()));
        values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObject.getTitle()));
        values[2] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObject.getCount()));
        return values;
    }

    public Comments newInstance(Cursor c) {
        Comments object = new Comments();
        // Reads by position rather than by name, so the cursor must list _id, TITLE and COUNT
        // first and in that order.
        object.setId(c.getLong(0));
        object.setTitle(c.getString(1));
        object.setCount(c.getLong(2));
        return object;
    }

    public ContentValues getEditableValues(Comments object) {
        ContentValues values = new ContentValues();
        values.put("_id", object.getId());
        values.put("TITLE", object.getTitle());
        values.put("COUNT", object.getCount());
        return values;
    }

    public Query buildFilter(Query q, Comments filter) {
        Comments blank = new Comments();
        // A field left equal to a new Comments adds no condition, so a filter cannot match rows on
        // that default value itself.
        if (filter.getId() != blank.getId()) {
            q = q.eq(Columns._id, LongConverter.GET.toSql(filter.getId()));
        }
        if (filter.getTitle() != blank.getTitle()) {
            q = q.eq(Columns.TITLE, StringConverter.GET.toSql(filter.getTitle()));
        }
        if (filter.getCount() != blank.getCount()) {
            q = q.eq(Columns.COUNT, LongConverter.GET.toSql(filter.getCount()));
        }
        return q; 
    }

    public String createSql() {
        // _id is generated by AUTOINCREMENT, and COUNT rejects null values.
        return "CREATE TABLE IF NOT EXISTS Comments" + "(" 
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + "," 
            + "TITLE TEXT" + "," 
            + "COUNT INTEGER NOT NULL" + ")"; 
    } 

    public String dropSql() {
        return "DROP TABLE IF EXISTS Comments";
    }

    public String upgradeSql(int oldVersion, int newVersion) {
        return null;
    }
}
