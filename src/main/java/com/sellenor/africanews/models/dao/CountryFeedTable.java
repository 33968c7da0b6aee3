/*
 * Maps CountryFeed objects to and from the CountryFeed SQLite table for Storm's TableHelper base
 * class. The Columns enum fixes one column order, and every part of the class depends on it: the
 * CREATE TABLE text, the string arrays built by getRowValues and getDefaultValues, the 1-based
 * bind positions in bindRowValues and the fixed cursor indices read by newInstance. A column
 * change therefore has to be made in all of them together. getEditableValues turns an object into
 * name-keyed ContentValues, and buildFilter adds an equality condition for each field that differs
 * from a new CountryFeed.
 */
package com.sellenor.africanews.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.africanews.models.CountryFeed;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.FilterBuilder;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class CountryFeedTable extends TableHelper<CountryFeed> {


	/**
	 * Declaration order is the column order. Position i here is index i in the row-value arrays,
	 * bind position i+1 and cursor index i in newInstance, so reordering these constants requires
	 * changing those methods as well.
	 */
	public enum Columns implements Column {
		_id, CODE, NAME, DESCRIPTION, CATEGORY, FEEDS, URL, WEBSITE, LOGO, HASH, POSITION, METAKEY, DISABLED, LASTUPDATE, CREATED
	}

	@Override
	public String getTableName() {
		return "CountryFeed";
	}

	@Override
	public Column[] getColumns() {
		return Columns.values();
	}

	@Override
	public long getId(CountryFeed obj) {
		return obj.getId();
	}

	@Override
	public void setId(CountryFeed obj, long id) {
		obj.setId(id);
	}

	@Override
	public Column getIdCol() {
		// _id is declared INTEGER PRIMARY KEY AUTOINCREMENT in createSql, so SQLite assigns it
		// when a row is inserted with a NULL id.
		return Columns._id;
	}
	
	@Override
	public String createSql() {
        // Apart from _id, only POSITION, METAKEY and DISABLED are NOT NULL, while the text and
        // date columns accept NULL. DISABLED holds the flag as an INTEGER and the dates are
        // INTEGER columns. IF NOT EXISTS lets this run without error against a database that
        // already has the table.
        return "CREATE TABLE IF NOT EXISTS CountryFeed" + 
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + 
				"CODE TEXT," + 
				"NAME TEXT," + 
				"DESCRIPTION TEXT," + 
				"CATEGORY TEXT," + 
				"FEEDS TEXT," + 
				"URL TEXT," + 
				"WEBSITE TEXT," + 
				"LOGO TEXT," + 
				"HASH TEXT," + 
				"POSITION INTEGER NOT NULL," + 
				"METAKEY INTEGER NOT NULL," + 
				"DISABLED INTEGER NOT NULL," + 
				"LASTUPDATE INTEGER," + 
				"CREATED INTEGER)";
				
    }

	@Override
	public String dropSql() {
		// IF EXISTS keeps this from failing when the table was never created.
		return "DROP TABLE IF EXISTS CountryFeed";
	}

	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
		// No upgrade statement is supplied for any pair of versions.
		return null;
	}
	
	@Override
	public String[] getRowValues(Cursor c) {
		// Builds the string form of the current cursor row, with one entry per column in Columns
		// order, in the shape bindRowValues reads.
		String[] values = new String[getColumns().length];
		// Defaults are computed once per call and are used only for columns the cursor lacks.
		String[] defaultValues = getDefaultValues();
		int colIdx;

		// getColumnIndex returns -1 for a column that is absent from the cursor, so a narrower
		// projection still fills all 15 slots, taking the missing ones from the defaults.
		colIdx = c.getColumnIndex("_id");
		values[0] = colIdx < 0 ? defaultValues[0] :
				LongConverter.GET.toString(getLongOrNull(c,colIdx));

		colIdx = c.getColumnIndex("CODE");
		values[1] = colIdx < 0 ? defaultValues[1] :
				StringConverter.GET.toString(getStringOrNull(c,colIdx));

		colIdx = c.getColumnIndex("NAME");
		values[2] = colIdx < 0 ? defaultValues[2] :
				StringConverter.GET.toString(getStringOrNull(c,colIdx));

		colIdx = c.getColumnIndex("DESCRIPTION");
		values[3] = colIdx < 0 ? defaultValues[3] :
				StringConverter.GET.toString(getStringOrNull(c,colIdx));

		colIdx = c.getColumnIndex("CATEGORY");
		values[4] = colIdx < 0 ? defaultValues[4] :
				StringConverter.GET.toString(getStringOrNull(c,colIdx));

		colIdx = c.getColumnIndex("FEEDS");
		values[5] = colIdx < 0 ? defaultValues[5] :
				StringConverter.GET.toString(getStringOrNull(c,colIdx));

		colIdx = c.getColumnIndex("URL");
		values[6] = colIdx < 0 ? defaultValues[6] :
				StringConverter.GET.toString(getStringOrNull(c,colIdx));

		colIdx = c.getColumnIndex("WEBSITE");
		values[7] = colIdx < 0 ? defaultValues[7] :
				StringConverter.GET.toString(getStringOrNull(c,colIdx));

		colIdx = c.getColumnIndex("LOGO");
		values[8] = colIdx < 0 ? defaultValues[8] :
				StringConverter.GET.toString(getStringOrNull(c,colIdx));

		colIdx = c.getColumnIndex("HASH");
		values[9] = colIdx < 0 ? defaultValues[9] :
				StringConverter.GET.toString(getStringOrNull(c,colIdx));

		colIdx = c.getColumnIndex("POSITION");
		values[10] = colIdx < 0 ? defaultValues[10] :
				IntegerConverter.GET.toString(getIntOrNull(c,colIdx));

		colIdx = c.getColumnIndex("METAKEY");
		values[11] = colIdx < 0 ? defaultValues[11] :
				IntegerConverter.GET.toString(getIntOrNull(c,colIdx));

		colIdx = c.getColumnIndex("DISABLED");
		// The flag is read as an int because the column stores it as INTEGER.
		values[12] = colIdx < 0 ? defaultValues[12] :
				BooleanConverter.GET.toString(getIntOrNull(c,colIdx));

		colIdx = c.getColumnIndex("LASTUPDATE");
		// Both date columns are read as longs and turned into DateConverter's string form.
		values[13] = colIdx < 0 ? defaultValues[13] :
				DateConverter.GET.toString(getLongOrNull(c,colIdx));

		colIdx = c.getColumnIndex("CREATED");
		values[14] = colIdx < 0 ? defaultValues[14] :
				DateConverter.GET.toString(getLongOrNull(c,colIdx));

		return values;
	}


	@SuppressWarnings({"unused", "unchecked"})
	@Override
	public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
				
		// Array index i binds to InsertHelper position i+1 because bind positions are 1-based. A
		// null entry binds SQL NULL; for example, a null rowValues[0] lets SQLite assign _id.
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
		
		if (rowValues[4] == null) {
			insHelper.bindNull(5);
		} else {
			insHelper.bind(5, StringConverter.GET.fromString(rowValues[4]));					
		}
		
		if (rowValues[5] == null) {
			insHelper.bindNull(6);
		} else {
			insHelper.bind(6, StringConverter.GET.fromString(rowValues[5]));					
		}
		
		if (rowValues[6] == null) {
			insHelper.bindNull(7);
		} else {
			insHelper.bind(7, StringConverter.GET.fromString(rowValues[6]));					
		}
		
		if (rowValues[7] == null) {
			insHelper.bindNull(8);
		} else {
			insHelper.bind(8, StringConverter.GET.fromString(rowValues[7]));					
		}
		
		if (rowValues[8] == null) {
			insHelper.bindNull(9);
		} else {
			insHelper.bind(9, StringConverter.GET.fromString(rowValues[8]));					
		}
		
		if (rowValues[9] == null) {
			insHelper.bindNull(10);
		} else {
			insHelper.bind(10, StringConverter.GET.fromString(rowValues[9]));					
		}
		
		// Entries 10 to 12 must be non-null, because POSITION, METAKEY and DISABLED are NOT NULL
		// in createSql and a bound NULL fails that constraint.
		if (rowValues[10] == null) {
			insHelper.bindNull(11);
		} else {
			insHelper.bind(11, IntegerConverter.GET.fromString(rowValues[10]));					
		}
		
		if (rowValues[11] == null) {
			insHelper.bindNull(12);
		} else {
			insHelper.bind(12, IntegerConverter.GET.fromString(rowValues[11]));					
		}
		
		if (rowValues[12] == null) {
			insHelper.bindNull(13);
		} else {
			// The DISABLED string is converted back through BooleanConverter before it is bound.
			insHelper.bind(13, BooleanConverter.GET.fromString(rowValues[12]));					
		}
		
		if (rowValues[13] == null) {
			insHelper.bindNull(14);
		} else {
			insHelper.bind(14, DateConverter.GET.fromString(rowValues[13]));
		}
		
		if (rowValues[14] == null) {
			insHelper.bindNull(15);
		} else {
			insHelper.bind(15, DateConverter.GET.fromString(rowValues[14]));					
		}
		
	}
	
	@Override
	public String[] getDefaultValues() {
		// Produces the same string forms as getRowValues by passing each field of a freshly
		// constructed CountryFeed through its converter's toSql and then toString. Whatever the
		// CountryFeed constructor sets is the value a missing column receives.
		String[] values = new String[getColumns().length];
		CountryFeed defaultObj = new CountryFeed();
		
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCode()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getName()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getDescription()));
		values[4] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCategory()));
		values[5] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getFeeds()));
		values[6] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getUrl()));
		values[7] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getWebsite()));
		values[8] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getLogo()));
		values[9] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getHash()));
		values[10] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getPosition()));
		values[11] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getMetakey()));
		values[12] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isDisabled()));
		values[13] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultObj.getLastUpdate()));
		values[14] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultObj.getCreated()));
		
		return values;
	}

	@Override
	public CountryFeed newInstance(Cursor c) {
		// Reads by position, not by name, so the cursor must return all 15 columns in Columns
		// order, as a SELECT * on this table does.
		CountryFeed obj = new CountryFeed();
		obj.setId(c.getLong(0));
		obj.setCode(c.getString(1));
		obj.setName(c.getString(2));
		obj.setDescription(c.getString(3));
		obj.setCategory(c.getString(4));
		obj.setFeeds(c.getString(5));
		obj.setUrl(c.getString(6));
		obj.setWebsite(c.getString(7));
		obj.setLogo(c.getString(8));
		obj.setHash(c.getString(9));
		obj.setPosition(c.getInt(10));
		obj.setMetakey(c.getInt(11));
		// Only a stored 1 counts as disabled, and 0 or any other value gives false. This matches
		// the 1/0 encoding written by getEditableValues.
		obj.setDisabled(c.getInt(12) == 1);
		// Unlike the other numeric columns, the dates are nullable in createSql and are read
		// through getLongOrNull and DateConverter.fromSql.
		obj.setLastUpdate(DateConverter.GET.fromSql(getLongOrNull(c,13)));
		obj.setCreated(DateConverter.GET.fromSql(getLongOrNull(c,14)));
		return obj;
	}
	

	
	@Override
	public ContentValues getEditableValues(CountryFeed obj) {
        // Keys are the column names from createSql. _id is included, so the object's own id goes
        // into the values.
        ContentValues cv = new ContentValues();
		cv.put("_id", obj.getId());
		cv.put("CODE", obj.getCode());
		cv.put("NAME", obj.getName());
		cv.put("DESCRIPTION", obj.getDescription());
		cv.put("CATEGORY", obj.getCategory());
		cv.put("FEEDS", obj.getFeeds());
		cv.put("URL", obj.getUrl());
		cv.put("WEBSITE", obj.getWebsite());
		cv.put("LOGO", obj.getLogo());
		cv.put("HASH", obj.getHash());
		cv.put("POSITION", obj.getPosition());
		cv.put("METAKEY", obj.getMetakey());
		// The flag is stored as 1 or 0, the encoding that newInstance reads back.
		cv.put("DISABLED", obj.isDisabled() ? 1 : 0);
		// Dates are stored in DateConverter's SQL form, the long value that newInstance reads back
		// through fromSql.
		cv.put("LASTUPDATE", DateConverter.GET.toSql(obj.getLastUpdate()));
		cv.put("CREATED", DateConverter.GET.toSql(obj.getCreated()));
        return cv;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public FilterBuilder buildFilter(FilterBuilder filter, CountryFeed obj) {
        // Builds a query-by-example filter in which each field whose value != the value on a
        // freshly constructed CountryFeed adds an eq condition. For example, if a new CountryFeed
        // has position 0, an object with position 5 and every other field left at its default
        // produces only POSITION = 5.
        CountryFeed defaultObj = new CountryFeed();
		if (obj.getId() != defaultObj.getId()) {
			// eq returns the builder to continue from, so each result is reassigned to filter and
			// the conditions accumulate.
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
		}
		
		if (obj.getCode() != defaultObj.getCode()) {
			filter = filter.eq(Columns.CODE, StringConverter.GET.toSql(obj.getCode()));
		}
		
		if (obj.getName() != defaultObj.getName()) {
			filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(obj.getName()));
		}
		
		if (obj.getDescription() != defaultObj.getDescription()) {
			filter = filter.eq(Columns.DESCRIPTION, StringConverter.GET.toSql(obj.getDescription()));
		}
		
		if (obj.getCategory() != defaultObj.getCategory()) {
			filter = filter.eq(Columns.CATEGORY, StringConverter.GET.toSql(obj.getCategory()));
		}
		
		if (obj.getFeeds() != defaultObj.getFeeds()) {
			filter = filter.eq(Columns.FEEDS, StringConverter.GET.toSql(obj.getFeeds()));
		}
		
		if (obj.getUrl() != defaultObj.getUrl()) {
			filter = filter.eq(Columns.URL, StringConverter.GET.toSql(obj.getUrl()));
		}
		
		if (obj.getWebsite() != defaultObj.getWebsite()) {
			filter = filter.eq(Columns.WEBSITE, StringConverter.GET.toSql(obj.getWebsite()));
		}
		
		if (obj.getLogo() != defaultObj.getLogo()) {
			filter = filter.eq(Columns.LOGO, StringConverter.GET.toSql(obj.getLogo()));
		}
		
		if (obj.getHash() != defaultObj.getHash()) {
			filter = filter.eq(Columns.HASH, StringConverter.GET.toSql(obj.getHash()));
		}
		
		if (obj.getPosition() != defaultObj.getPosition()) {
			filter = filter.eq(Columns.POSITION, IntegerConverter.GET.toSql(obj.getPosition()));
		}
		
		if (obj.getMetakey() != defaultObj.getMetakey()) {
			filter = filter.eq(Columns.METAKEY, IntegerConverter.GET.toSql(obj.getMetakey()));
		}
		
		// DISABLED is matched in its BooleanConverter SQL form rather than as a raw boolean.
		if (obj.isDisabled() != defaultObj.isDisabled()) {
			filter = filter.eq(Columns.DISABLED, BooleanConverter.GET.toSql(obj.isDisabled()));
		}
		
		if (obj.getLastUpdate() != defaultObj.getLastUpdate()) {
			filter = filter.eq(Columns.LASTUPDATE, DateConverter.GET.toSql(obj.getLastUpdate()));
		}
		
		if (obj.getCreated() != defaultObj.getCreated()) {
			filter = filter.eq(Columns.CREATED, DateConverter.GET.toSql(obj.getCreated()));
		}
		
        return filter;
	}
}
