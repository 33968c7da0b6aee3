/*
 * Maps CountryFeed objects to and from rows of the SQLite CountryFeed table for the Storm ORM. The
 * Columns enum fixes the column order. Its ordinals index the string arrays from getRowValues and
 * getDefaultValues, and ordinal + 1 gives the bind position in bindRowValues. The same order
 * matches the cursor positions newInstance reads, so the enum, createSql and the entity's fields
 * must change together. Values travel in three forms: strings through Storm converters when a row
 * is copied, ContentValues keyed by column name, and Query equality clauses built from whichever
 * fields of a filter object differ from a new CountryFeed.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.CountryFeed;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Holds no state of its own; every method derives its result from the Columns enum, a freshly
 * built CountryFeed or its arguments, so one instance can serve any number of calls.
 */
public class CountryFeedTable extends TableHelper<CountryFeed> {

	/**
	 * Constant order carries meaning: positions 0 (_id) through 22 (DESC) equal the column order
	 * in createSql and the fixed indexes in newInstance, and name() is the exact SQL column name
	 * used for getColumnIndex lookups and ContentValues keys.
	 */
	public static enum Columns implements Column {
		_id, 
		FEED_ID, 
		CODE, 
		NAME, 
		DESCRIPTION, 
		CATEGORY, 
		FEEDS, 
		URL, 
		WEBSITE, 
		LOGO, 
		HASH, 
		POSITION, 
		METAKEY, 
		SEEK, 
		DISABLED, 
		LASTUPDATE, 
		CREATED, 
		COUNTRY, 
		FEEDURL, 
		SUBSCRIBERS, 
		LANGUAGE, 
		FEEDHASH, 
		DESC;
		/**
		 * Builds an ORDER BY fragment from the column name, e.g. NAME.asc() gives "NAME ASC" and
		 * POSITION.desc() gives "POSITION DESC".
		 */
		public String asc() { return name() + " ASC"; }
		public String desc() { return name() + " DESC"; }
	};

	/**
	 * Returns all 23 constants in declaration order; its length sizes the arrays built in
	 * getRowValues and getDefaultValues.
	 */
	public Column[] getColumns() {
		return Columns.values();
	}

	/**
	 * Reads the primary key straight from the entity; together with setId and getIdCol it ties the
	 * entity id to the _id column.
	 */
	public long getId(CountryFeed m) {
		return m.getId();
	}

	/**
	 * Mutates the passed entity in place rather than returning a changed copy.
	 */
	public void setId(CountryFeed m, long newId) {
		m.setId(newId);
	}

	/**
	 * Names _id as the key column, the one declared INTEGER PRIMARY KEY AUTOINCREMENT in
	 * createSql.
	 */
	public Column getIdCol() {
		return Columns._id;
	}

	/**
	 * Copies one cursor row into a string array indexed by column ordinal, looking each column up
	 * by name so the cursor may hold a subset of the columns or list them in another order; any
	 * column the cursor lacks takes the string form of the default CountryFeed value instead.
	 */
	@Override
	public String[] getRowValues(Cursor c) {
		String[] result = new String[getColumns().length];
		// Built once per call from a new CountryFeed and read only for the columns the cursor does
		// not contain.
		String[] defaultValues = getDefaultValues();
		int idx;
		// getColumnIndex gives -1 when the name is absent, which the ternary tests as idx < 0;
		// e.g. a cursor holding only _id and NAME fills the other 21 slots from defaultValues.
		idx = c.getColumnIndex(Columns._id.toString());
		result[Columns._id.ordinal()] = (idx < 0) ? defaultValues[Columns._id.ordinal()] : LongConverter.GET.toString(getLongOrNull(c, idx));
		idx = c.getColumnIndex(Columns.FEED_ID.toString());
		result[Columns.FEED_ID.ordinal()] = (idx < 0) ? defaultValues[Columns.FEED_ID.ordinal()] : LongConverter.GET.toString(getLongOrNull(c, idx));
		idx = c.getColumnIndex(Columns.CODE.toString());
		result[Columns.CODE.ordinal()] = (idx < 0) ? defaultValues[Columns.CODE.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.NAME.toString());
		result[Columns.NAME.ordinal()] = (idx < 0) ? defaultValues[Columns.NAME.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.DESCRIPTION.toString());
		result[Columns.DESCRIPTION.ordinal()] = (idx < 0) ? defaultValues[Columns.DESCRIPTION.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.CATEGORY.toString());
		result[Columns.CATEGORY.ordinal()] = (idx < 0) ? defaultValues[Columns.CATEGORY.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.FEEDS.toString());
		result[Columns.FEEDS.ordinal()] = (idx < 0) ? defaultValues[Columns.FEEDS.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.URL.toString());
		result[Columns.URL.ordinal()] = (idx < 0) ? defaultValues[Columns.URL.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.WEBSITE.toString());
		result[Columns.WEBSITE.ordinal()] = (idx < 0) ? defaultValues[Columns.WEBSITE.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.LOGO.toString());
		result[Columns.LOGO.ordinal()] = (idx < 0) ? defaultValues[Columns.LOGO.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.HASH.toString());
		result[Columns.HASH.ordinal()] = (idx < 0) ? defaultValues[Columns.HASH.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.POSITION.toString());
		// POSITION, METAKEY and SEEK are read as ints and rendered through IntegerConverter.
		result[Columns.POSITION.ordinal()] = (idx < 0) ? defaultValues[Columns.POSITION.ordinal()] : IntegerConverter.GET.toString(getIntOrNull(c, idx));
		idx = c.getColumnIndex(Columns.METAKEY.toString());
		result[Columns.METAKEY.ordinal()] = (idx < 0) ? defaultValues[Columns.METAKEY.ordinal()] : IntegerConverter.GET.toString(getIntOrNull(c, idx));
		idx = c.getColumnIndex(Columns.SEEK.toString());
		result[Columns.SEEK.ordinal()] = (idx < 0) ? defaultValues[Columns.SEEK.ordinal()] : IntegerConverter.GET.toString(getIntOrNull(c, idx));
		idx = c.getColumnIndex(Columns.DISABLED.toString());
		// DISABLED is stored as an INTEGER, so it is read as an int and turned into its string
		// form by BooleanConverter.
		result[Columns.DISABLED.ordinal()] = (idx < 0) ? defaultValues[Columns.DISABLED.ordinal()] : BooleanConverter.GET.toString(getIntOrNull(c, idx));
		idx = c.getColumnIndex(Columns.LASTUPDATE.toString());
		// LASTUPDATE and CREATED are INTEGER columns, so they are read as longs and rendered by
		// DateConverter.
		result[Columns.LASTUPDATE.ordinal()] = (idx < 0) ? defaultValues[Columns.LASTUPDATE.ordinal()] : DateConverter.GET.toString(getLongOrNull(c, idx));
		idx = c.getColumnIndex(Columns.CREATED.toString());
		result[Columns.CREATED.ordinal()] = (idx < 0) ? defaultValues[Columns.CREATED.ordinal()] : DateConverter.GET.toString(getLongOrNull(c, idx));
		idx = c.getColumnIndex(Columns.COUNTRY.toString());
		result[Columns.COUNTRY.ordinal()] = (idx < 0) ? defaultValues[Columns.COUNTRY.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.FEEDURL.toString());
		result[Columns.FEEDURL.ordinal()] = (idx < 0) ? defaultValues[Columns.FEEDURL.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.SUBSCRIBERS.toString());
		result[Columns.SUBSCRIBERS.ordinal()] = (idx < 0) ? defaultValues[Columns.SUBSCRIBERS.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.LANGUAGE.toString());
		result[Columns.LANGUAGE.ordinal()] = (idx < 0) ? defaultValues[Columns.LANGUAGE.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.FEEDHASH.toString());
		result[Columns.FEEDHASH.ordinal()] = (idx < 0) ? defaultValues[Columns.FEEDHASH.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.DESC.toString());
		result[Columns.DESC.ordinal()] = (idx < 0) ? defaultValues[Columns.DESC.ordinal()] : StringConverter.GET.toString(getStringOrNull(c, idx));
		// Each of the 23 slots has been assigned above, either from the cursor or from the
		// defaults.
		return result;
	}

	/**
	 * Binds a string array in the getRowValues layout onto an InsertHelper, converting each slot
	 * back to its typed form. SQLite bind positions start at 1, so slot n binds at n + 1: _id (0)
	 * binds at 1 and DESC (22) at 23. This relies on the table's column order matching the enum.
	 */
	@Override
	public void bindRowValues(DatabaseUtils.InsertHelper insertHelper, String[] newValues) {
		// A null slot becomes SQL NULL without going through a converter. A null _id lets SQLite
		// assign the key, as it does for an INTEGER PRIMARY KEY column, but FEED_ID, POSITION,
		// METAKEY, SEEK and DISABLED are NOT NULL in createSql and need non-null strings here.
		if (newValues[Columns._id.ordinal()] == null) {
			insertHelper.bindNull(Columns._id.ordinal() + 1);
		} else {
			// LongConverter parses the string form produced by getRowValues back into a number
			// before it is bound.
			insertHelper.bind(Columns._id.ordinal() + 1, LongConverter.GET.fromString(newValues[Columns._id.ordinal()]));
		}
		if (newValues[Columns.FEED_ID.ordinal()] == null) {
			insertHelper.bindNull(Columns.FEED_ID.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.FEED_ID.ordinal() + 1, LongConverter.GET.fromString(newValues[Columns.FEED_ID.ordinal()]));
		}
		if (newValues[Columns.CODE.ordinal()] == null) {
			insertHelper.bindNull(Columns.CODE.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.CODE.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.CODE.ordinal()]));
		}
		if (newValues[Columns.NAME.ordinal()] == null) {
			insertHelper.bindNull(Columns.NAME.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.NAME.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.NAME.ordinal()]));
		}
		if (newValues[Columns.DESCRIPTION.ordinal()] == null) {
			insertHelper.bindNull(Columns.DESCRIPTION.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.DESCRIPTION.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.DESCRIPTION.ordinal()]));
		}
		if (newValues[Columns.CATEGORY.ordinal()] == null) {
			insertHelper.bindNull(Columns.CATEGORY.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.CATEGORY.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.CATEGORY.ordinal()]));
		}
		if (newValues[Columns.FEEDS.ordinal()] == null) {
			insertHelper.bindNull(Columns.FEEDS.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.FEEDS.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.FEEDS.ordinal()]));
		}
		if (newValues[Columns.URL.ordinal()] == null) {
			insertHelper.bindNull(Columns.URL.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.URL.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.URL.ordinal()]));
		}
		if (newValues[Columns.WEBSITE.ordinal()] == null) {
			insertHelper.bindNull(Columns.WEBSITE.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.WEBSITE.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.WEBSITE.ordinal()]));
		}
		if (newValues[Columns.LOGO.ordinal()] == null) {
			insertHelper.bindNull(Columns.LOGO.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.LOGO.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.LOGO.ordinal()]));
		}
		if (newValues[Columns.HASH.ordinal()] == null) {
			insertHelper.bindNull(Columns.HASH.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.HASH.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.HASH.ordinal()]));
		}
		if (newValues[Columns.POSITION.ordinal()] == null) {
			insertHelper.bindNull(Columns.POSITION.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.POSITION.ordinal() + 1, IntegerConverter.GET.fromString(newValues[Columns.POSITION.ordinal()]));
		}
		if (newValues[Columns.METAKEY.ordinal()] == null) {
			insertHelper.bindNull(Columns.METAKEY.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.METAKEY.ordinal() + 1, IntegerConverter.GET.fromString(newValues[Columns.METAKEY.ordinal()]));
		}
		if (newValues[Columns.SEEK.ordinal()] == null) {
			insertHelper.bindNull(Columns.SEEK.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.SEEK.ordinal() + 1, IntegerConverter.GET.fromString(newValues[Columns.SEEK.ordinal()]));
		}
		if (newValues[Columns.DISABLED.ordinal()] == null) {
			insertHelper.bindNull(Columns.DISABLED.ordinal() + 1);
		} else {
			// BooleanConverter turns the stored string back into the value bound for the INTEGER
			// DISABLED column.
			insertHelper.bind(Columns.DISABLED.ordinal() + 1, BooleanConverter.GET.fromString(newValues[Columns.DISABLED.ordinal()]));
		}
		if (newValues[Columns.LASTUPDATE.ordinal()] == null) {
			insertHelper.bindNull(Columns.LASTUPDATE.ordinal() + 1);
		} else {
			// DateConverter parses the date string back into the value bound for the INTEGER
			// LASTUPDATE column; CREATED below is handled the same way.
			insertHelper.bind(Columns.LASTUPDATE.ordinal() + 1, DateConverter.GET.fromString(newValues[Columns.LASTUPDATE.ordinal()]));
		}
		if (newValues[Columns.CREATED.ordinal()] == null) {
			insertHelper.bindNull(Columns.CREATED.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.CREATED.ordinal() + 1, DateConverter.GET.fromString(newValues[Columns.CREATED.ordinal()]));
		}
		if (newValues[Columns.COUNTRY.ordinal()] == null) {
			insertHelper.bindNull(Columns.COUNTRY.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.COUNTRY.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.COUNTRY.ordinal()]));
		}
		if (newValues[Columns.FEEDURL.ordinal()] == null) {
			insertHelper.bindNull(Columns.FEEDURL.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.FEEDURL.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.FEEDURL.ordinal()]));
		}
		if (newValues[Columns.SUBSCRIBERS.ordinal()] == null) {
			insertHelper.bindNull(Columns.SUBSCRIBERS.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.SUBSCRIBERS.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.SUBSCRIBERS.ordinal()]));
		}
		if (newValues[Columns.LANGUAGE.ordinal()] == null) {
			insertHelper.bindNull(Columns.LANGUAGE.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.LANGUAGE.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.LANGUAGE.ordinal()]));
		}
		if (newValues[Columns.FEEDHASH.ordinal()] == null) {
			insertHelper.bindNull(Columns.FEEDHASH.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.FEEDHASH.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.FEEDHASH.ordinal()]));
		}
		if (newValues[Columns.DESC.ordinal()] == null) {
			insertHelper.bindNull(Columns.DESC.ordinal() + 1);
		} else {
			insertHelper.bind(Columns.DESC.ordinal() + 1, StringConverter.GET.fromString(newValues[Columns.DESC.ordinal()]));
		}
	}

	/**
	 * Produces the string form of every field of a newly constructed CountryFeed, in ordinal
	 * order. Each value passes through its converter's toSql and then toString, so a default is
	 * rendered from its SQL form just as getRowValues renders cursor values, and both kinds of
	 * entry share one format.
	 */
	public String[] getDefaultValues() {
		String[] defaultValues = new String[getColumns().length];
		// A fresh instance on every call, so any change to the entity's field defaults shows up
		// here without edits to this class.
		CountryFeed defaultInstance = new CountryFeed();
		defaultValues[Columns._id.ordinal()] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultInstance.getId()));
		defaultValues[Columns.FEED_ID.ordinal()] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultInstance.getFeed_id()));
		defaultValues[Columns.CODE.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getCode()));
		defaultValues[Columns.NAME.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getName()));
		defaultValues[Columns.DESCRIPTION.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getDescription()));
		defaultValues[Columns.CATEGORY.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getCategory()));
		defaultValues[Columns.FEEDS.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getFeeds()));
		defaultValues[Columns.URL.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getUrl()));
		defaultValues[Columns.WEBSITE.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getWebsite()));
		defaultValues[Columns.LOGO.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getLogo()));
		defaultValues[Columns.HASH.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getHash()));
		defaultValues[Columns.POSITION.ordinal()] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultInstance.getPosition()));
		defaultValues[Columns.METAKEY.ordinal()] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultInstance.getMetakey()));
		defaultValues[Columns.SEEK.ordinal()] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultInstance.getSeek()));
		// The boolean default goes through BooleanConverter.toSql first, matching the integer form
		// DISABLED has in the cursor.
		defaultValues[Columns.DISABLED.ordinal()] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultInstance.isDisabled()));
		defaultValues[Columns.LASTUPDATE.ordinal()] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultInstance.getLastUpdate()));
		defaultValues[Columns.CREATED.ordinal()] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultInstance.getCreated()));
		defaultValues[Columns.COUNTRY.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getCountry()));
		defaultValues[Columns.FEEDURL.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getFeedUrl()));
		defaultValues[Columns.SUBSCRIBERS.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getSubscribers()));
		defaultValues[Columns.LANGUAGE.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getLanguage()));
		defaultValues[Columns.FEEDHASH.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getFeedhash()));
		defaultValues[Columns.DESC.ordinal()] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultInstance.getDesc()));
		return defaultValues;
	}

	/**
	 * Builds an entity by fixed cursor position rather than by name, so the cursor must carry all
	 * 23 columns in table order, e.g. from SELECT * on this table; a projection or a reordered
	 * column list would fill the wrong fields.
	 */
	@Override
	public CountryFeed newInstance(Cursor c) {
		CountryFeed m = new CountryFeed();
		m.setId(c.getLong(0));
		m.setFeed_id(c.getLong(1));
		m.setCode(c.getString(2));
		m.setName(c.getString(3));
		m.setDescription(c.getString(4));
		m.setCategory(c.getString(5));
		m.setFeeds(c.getString(6));
		m.setUrl(c.getString(7));
		m.setWebsite(c.getString(8));
		m.setLogo(c.getString(9));
		m.setHash(c.getString(10));
		m.setPosition(c.getInt(11));
		m.setMetakey(c.getInt(12));
		m.setSeek(c.getInt(13));
		// Only a stored 1 gives true; 0 or any other number gives false.
		m.setDisabled((c.getInt(14) == 1));
		// The two date columns are the only ones here read through getLongOrNull and a converter's
		// fromSql instead of a plain Cursor getter.
		m.setLastUpdate(DateConverter.GET.fromSql(getLongOrNull(c, 15)));
		m.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 16)));
		m.setCountry(c.getString(17));
		m.setFeedUrl(c.getString(18));
		m.setSubscribers(c.getString(19));
		m.setLanguage(c.getString(20));
		m.setFeedhash(c.getString(21));
		m.setDesc(c.getString(22));
		return m;
	}

	/**
	 * Turns an entity into ContentValues keyed by column name, with _id included so the key is
	 * written along with the data columns.
	 */
	@Override
	public ContentValues getEditableValues(CountryFeed m) {
		ContentValues vals = new ContentValues();
		vals.put(Columns._id.toString(), m.getId());
		vals.put(Columns.FEED_ID.toString(), m.getFeed_id());
		vals.put(Columns.CODE.toString(), m.getCode());
		vals.put(Columns.NAME.toString(), m.getName());
		vals.put(Columns.DESCRIPTION.toString(), m.getDescription());
		vals.put(Columns.CATEGORY.toString(), m.getCategory());
		vals.put(Columns.FEEDS.toString(), m.getFeeds());
		vals.put(Columns.URL.toString(), m.getUrl());
		vals.put(Columns.WEBSITE.toString(), m.getWebsite());
		vals.put(Columns.LOGO.toString(), m.getLogo());
		vals.put(Columns.HASH.toString(), m.getHash());
		vals.put(Columns.POSITION.toString(), m.getPosition());
		vals.put(Columns.METAKEY.toString(), m.getMetakey());
		vals.put(Columns.SEEK.toString(), m.getSeek());
		// The INTEGER DISABLED column gets 1 for true and 0 for false, the inverse of the == 1
		// test in newInstance.
		vals.put(Columns.DISABLED.toString(), (m.isDisabled() ? 1 : 0));
		// Dates are written in DateConverter's SQL form to fit the INTEGER LASTUPDATE and CREATED
		// columns.
		vals.put(Columns.LASTUPDATE.toString(), DateConverter.GET.toSql(m.getLastUpdate()));
		vals.put(Columns.CREATED.toString(), DateConverter.GET.toSql(m.getCreated()));
		vals.put(Columns.COUNTRY.toString(), m.getCountry());
		vals.put(Columns.FEEDURL.toString(), m.getFeedUrl());
		vals.put(Columns.SUBSCRIBERS.toString(), m.getSubscribers());
		vals.put(Columns.LANGUAGE.toString(), m.getLanguage());
		vals.put(Columns.FEEDHASH.toString(), m.getFeedhash());
		vals.put(Columns.DESC.toString(), m.getDesc());
		return vals;
	}

	/**
	 * Works as query by example: each field of filter that differs, by !=, from a newly
	 * constructed CountryFeed adds one equality clause on its column, and the clauses accumulate
	 * on the returned Query. For example, a filter whose only changed field is FEED_ID = 7 yields
	 * just FEED_ID = 7. A field left at its default adds nothing, so a field's default value
	 * cannot be searched for this way.
	 */
	@Override
	public Query buildFilter(Query query, CountryFeed filter) {
		CountryFeed defaultInstance = new CountryFeed();
		if (filter.getId() != defaultInstance.getId()) {
			// eq returns the Query to continue from, so each result is assigned back to query
			// before the next test.
			query = query.eq(Columns._id, LongConverter.GET.toSql(filter.getId()));
		}
		if (filter.getFeed_id() != defaultInstance.getFeed_id()) {
			query = query.eq(Columns.FEED_ID, LongConverter.GET.toSql(filter.getFeed_id()));
		}
		if (filter.getCode() != defaultInstance.getCode()) {
			query = query.eq(Columns.CODE, StringConverter.GET.toSql(filter.getCode()));
		}
		if (filter.getName() != defaultInstance.getName()) {
			query = query.eq(Columns.NAME, StringConverter.GET.toSql(filter.getName()));
		}
		if (filter.getDescription() != defaultInstance.getDescription()) {
			query = query.eq(Columns.DESCRIPTION, StringConverter.GET.toSql(filter.getDescription()));
		}
		if (filter.getCategory() != defaultInstance.getCategory()) {
			query = query.eq(Columns.CATEGORY, StringConverter.GET.toSql(filter.getCategory()));
		}
		if (filter.getFeeds() != defaultInstance.getFeeds()) {
			query = query.eq(Columns.FEEDS, StringConverter.GET.toSql(filter.getFeeds()));
		}
		if (filter.getUrl() != defaultInstance.getUrl()) {
			query = query.eq(Columns.URL, StringConverter.GET.toSql(filter.getUrl()));
		}
		if (filter.getWebsite() != defaultInstance.getWebsite()) {
			query = query.eq(Columns.WEBSITE, StringConverter.GET.toSql(filter.getWebsite()));
		}
		if (filter.getLogo() != defaultInstance.getLogo()) {
			query = query.eq(Columns.LOGO, StringConverter.GET.toSql(filter.getLogo()));
		}
		if (filter.getHash() != defaultInstance.getHash()) {
			query = query.eq(Columns.HASH, StringConverter.GET.toSql(filter.getHash()));
		}
		if (filter.getPosition() != defaultInstance.getPosition()) {
			query = query.eq(Columns.POSITION, IntegerConverter.GET.toSql(filter.getPosition()));
		}
		if (filter.getMetakey() != defaultInstance.getMetakey()) {
			query = query.eq(Columns.METAKEY, IntegerConverter.GET.toSql(filter.getMetakey()));
		}
		if (filter.getSeek() != defaultInstance.getSeek()) {
			query = query.eq(Columns.SEEK, IntegerConverter.GET.toSql(filter.getSeek()));
		}
		// The filter's boolean goes through BooleanConverter.toSql so the clause compares against
		// the integer stored in DISABLED.
		if (filter.isDisabled() != defaultInstance.isDisabled()) {
			query = query.eq(Columns.DISABLED, BooleanConverter.GET.toSql(filter.isDisabled()));
		}
		if (filter.getLastUpdate() != defaultInstance.getLastUpdate()) {
			query = query.eq(Columns.LASTUPDATE, DateConverter.GET.toSql(filter.getLastUpdate()));
		}
		if (filter.getCreated() != defaultInstance.getCreated()) {
			query = query.eq(Columns.CREATED, DateConverter.GET.toSql(filter.getCreated()));
		}
		if (filter.getCountry() != defaultInstance.getCountry()) {
			query = query.eq(Columns.COUNTRY, StringConverter.GET.toSql(filter.getCountry()));
		}
		if (filter.getFeedUrl() != defaultInstance.getFeedUrl()) {
			query = query.eq(Columns.FEEDURL, StringConverter.GET.toSql(filter.getFeedUrl()));
		}
		if (filter.getSubscribers() != defaultInstance.getSubscribers()) {
			query = query.eq(Columns.SUBSCRIBERS, StringConverter.GET.toSql(filter.getSubscribers()));
		}
		if (filter.getLanguage() != defaultInstance.getLanguage()) {
			query = query.eq(Columns.LANGUAGE, StringConverter.GET.toSql(filter.getLanguage()));
		}
		if (filter.getFeedhash() != defaultInstance.getFeedhash()) {
			query = query.eq(Columns.FEEDHASH, StringConverter.GET.toSql(filter.getFeedhash()));
		}
		if (filter.getDesc() != defaultInstance.getDesc()) {
			query = query.eq(Columns.DESC, StringConverter.GET.toSql(filter.getDesc()));
		}
		// If no field differs from its default, the query comes back with no clause added.
		return query;
	}

	/**
	 * Declares the columns in the same order as the Columns enum; IF NOT EXISTS makes a repeated
	 * call leave an existing table and its rows as they are.
	 */
	@Override
	public String createSql() {
		return "CREATE TABLE IF NOT EXISTS CountryFeed(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,FEED_ID INTEGER NOT NULL,CODE TEXT,NAME TEXT,DESCRIPTION TEXT,CATEGORY TEXT,FEEDS TEXT,URL TEXT,WEBSITE TEXT,LOGO TEXT,HASH TEXT,POSITION INTEGER NOT NULL,METAKEY INTEGER NOT NULL,SEEK INTEGER NOT NULL,DISABLED INTEGER NOT NULL,LASTUPDATE INTEGER,CREATED INTEGER,COUNTRY TEXT,FEEDURL TEXT,SUBSCRIBERS TEXT,LANGUAGE TEXT,FEEDHASH TEXT,DESC TEXT)";
	}

	/**
	 * IF EXISTS lets this run when the table is absent; when the table exists, running it removes
	 * the table with all its rows.
	 */
	@Override
	public String dropSql() {
		return "DROP TABLE IF EXISTS CountryFeed";
	}

	/**
	 * Returns null for every pair of versions, so no upgrade SQL is supplied for this table.
	 */
	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	/**
	 * Must stay equal to the table name written in createSql and dropSql.
	 */
	@Override
	public String getTableName() {
		return "CountryFeed";
	}

}
