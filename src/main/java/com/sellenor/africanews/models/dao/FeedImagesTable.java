/*
 * Maps FeedImages objects to and from the five-column FeedImages table for Storm's TableHelper.
 * The Columns enum order is the array index in getRowValues and getDefaultValues, the 1-based bind
 * position minus one in bindRowValues, and the cursor index in newInstance, so all of these must
 * change together. getEditableValues writes the getters' values by column name, and buildFilter
 * adds an eq condition for each field that differs from a new FeedImages.
 */
package com.sellenor.africanews.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.africanews.models.FeedImages;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.FilterBuilder;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class FeedImagesTable extends TableHelper<FeedImages> {


	/**
	 * Declaration order here is the order every index-based method in this class relies on.
	 */
	public enum Columns implements Column {
		_id, HASH, URL, FEED, STATUS
	}

	@Override
	public String getTableName() {
		return "FeedImages";
	}

	@Override
	public Column[] getColumns() {
		return Columns.values();
	}

	@Override
	public long getId(FeedImages obj) {
		return obj.getId();
	}

	@Override
	public void setId(FeedImages obj, long id) {
		obj.setId(id);
	}

	@Override
	public Column getIdCol() {
		return Columns._id;
	}
	
	@Override
	public String createSql() {
        // STATUS is the only NOT NULL data column, while HASH, URL and FEED are TEXT and may be
        // NULL.
        return "CREATE TABLE IF NOT EXISTS FeedImages" + 
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + 
				"HASH TEXT," + 
				"URL TEXT," + 
				"FEED TEXT," + 
				"STATUS INTEGER NOT NULL)";
				
    }

	@Override
	public String dropSql() {
		return "DROP TABLE IF EXISTS FeedImages";
	}

	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}
	
	@Override
	public String[] getRowValues(Cursor c) {
		// A column that the cursor lacks, for which getColumnIndex returns -1, takes its value
		// from getDefaultValues, so the array always holds five entries in Columns order.
		String[] values = new String[getColumns().length];
		String[] defaultValues = getDefaultValues();
		int colIdx;

		colIdx = c.getColumnIndex("_id");
		values[0] = colIdx < 0 ? defaultValues[0] :
				LongConverter.GET.toString(getLongOrNull(c,colIdx));

		colIdx = c.getColumnIndex("HASH");
		values[1] = colIdx < 0 ? defaultValues[1] :
				StringConverter.GET.toString(getStringOrNull(c,colIdx));

		colIdx = c.getColumnIndex("URL");
		values[2] = colIdx < 0 ? defaultValues[2] :
				StringConverter.GET.toString(getStringOrNull(c,colIdx));

		colIdx = c.getColumnIndex("FEED");
		values[3] = colIdx < 0 ? defaultValues[3] :
				StringConverter.GET.toString(getStringOrNull(c,colIdx));

		colIdx = c.getColumnIndex("STATUS");
		values[4] = colIdx < 0 ? defaultValues[4] :
				IntegerConverter.GET.toString(getIntOrNull(c,colIdx));

		return values;
	}


	@SuppressWarnings({"unused", "unchecked"})
	@Override
	public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
				
		// Array index i binds to 1-based position i+1. A null entry binds SQL NULL, which for _id
		// lets SQLite assign the key.
		if (rowValues[0] == null) {
			insHelper.bindNull(1);
		} else {
			insHelper.bind(1, LongConverter.GET.fromString(rowValues[0]));					
		}
		
		if (rowValues[1] == null) {
			insHelper.bindNull(2);
		} else {
			insHelper.bind(2, StringConverter.GET.fromString(rowValues[1]));					
		}
		
		if (rowValues[2] == null) {
			insHelper.bindNull(3);
		} else {
			insHelper.bind(3, StringConverter.GET.fromString(rowValues[2]));					
		}
		
		if (rowValues[3] == null) {
			insHelper.bindNull(4);
		} else {
			insHelper.bind(4, StringConverter.GET.fromString(rowValues[3]));					
		}
		
		// rowValues[4] must be non-null, because STATUS is NOT NULL in createSql and a bound NULL
		// fails that constraint.
		if (rowValues[4] == null) {
			insHelper.bindNull(5);
		} else {
			insHelper.bind(5, IntegerConverter.GET.fromString(rowValues[4]));					
		}
		
	}
	
	@Override
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		FeedImages defaultObj = new FeedImages();
		
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getHash()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getUrl()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getFeed()));
		values[4] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getStatus()));
		
		return values;
	}

	@Override
	public FeedImages newInstance(Cursor c) {
		// Reads by position, so the cursor must list _id, HASH, URL, FEED and STATUS in that
		// order, as a SELECT * on this table does.
		FeedImages obj = new FeedImages();
		obj.setId(c.getLong(0));
		obj.setHash(c.getString(1));
		obj.setUrl(c.getString(2));
		obj.setFeed(c.getString(3));
		obj.setStatus(c.getInt(4));
		return obj;
	}
	

	
	@Override
	public ContentValues getEditableValues(FeedImages obj) {
        ContentValues cv = new ContentValues();
		// _id is included, so the object's current id is written along with the four data columns.
		cv.put("_id", obj.getId());
		cv.put("HASH", obj.getHash());
		cv.put("URL", obj.getUrl());
		cv.put("FEED", obj.getFeed());
		cv.put("STATUS", obj.getStatus());
        return cv;
	}
	
	@Override
	public FilterBuilder buildFilter(FilterBuilder filter, FeedImages obj) {
        // A field joins the filter only when it != the value on a freshly constructed FeedImages.
        // For example, if a new FeedImages has status 0, an object with status 2 and other fields
        // at their defaults produces just STATUS = 2.
        FeedImages defaultObj = new FeedImages();
		if (obj.getId() != defaultObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
		}
		
		if (obj.getHash() != defaultObj.getHash()) {
			filter = filter.eq(Columns.HASH, StringConverter.GET.toSql(obj.getHash()));
		}
		
		if (obj.getUrl() != defaultObj.getUrl()) {
			filter = filter.eq(Columns.URL, StringConverter.GET.toSql(obj.getUrl()));
		}
		
		if (obj.getFeed() != defaultObj.getFeed()) {
			filter = filter.eq(Columns.FEED, StringConverter.GET.toSql(obj.getFeed()));
		}
		
		if (obj.getStatus() != defaultObj.getStatus()) {
			filter = filter.eq(Columns.STATUS, IntegerConverter.GET.toSql(obj.getStatus()));
		}
		
        return filter;
	}
}
