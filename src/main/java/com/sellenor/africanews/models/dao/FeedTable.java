/*
 * Maps Feed objects to and from a SQLite table named Feed through the TableHelper contract. The
 * schema comes from createSql and dropSql, and the Columns enum fixes a column order that every
 * positional array and cursor read below relies on. Reading uses newInstance for cursors laid out
 * in full table order, while getRowValues turns a cursor row into strings by column name and falls
 * back to getDefaultValues for absent columns. bindRowValues turns those strings back into typed
 * bindings for an InsertHelper. Writes take their values from getEditableValues, and buildFilter
 * turns a partly filled Feed into equality conditions.
 */
package com.sellenor.africanews.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.africanews.models.Feed;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.FilterBuilder;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Holds no fields of its own; each method builds fresh arrays, ContentValues or Feed instances, so
 * nothing is carried from one call to the next.
 */
public class FeedTable extends TableHelper<Feed> {

	/**
	 * The same name is written literally into createSql and dropSql, so renaming the table means
	 * changing all three together.
	 */
	public String getTableName() {
		return "Feed";
	}

	public Column[] getColumns() {
		return Columns.values();
	}

	public long getId(Feed o) {
		return o.getId();
	}
	public void setId(Feed o, long id) {
		o.setId(id);
	}
	/**
	 * createSql declares _id as INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns a new key on
	 * insert when the _id value is NULL.
	 */
	public Column getIdCol() { return Columns._id; }

	/**
	 * The constant order must match the column order in createSql: ordinal 0 is _id and ordinal 20
	 * is SAVED. getRowValues, bindRowValues, getDefaultValues and newInstance all index by that
	 * position, so a new column has to be added at the same place in each of them.
	 */
	public enum Columns implements Column {
		_id, CODE, CATEGORY, NAME, ARTICLES, ENCODING, MAINTITLE, TITLE, SUBTITLE, DESCRIPTION, DESCRIPTION_SHORT, PUBDATE, TIMESTAMP, LINK, FAVICON, IMAGE, MEDIA, CREATED, SEEN, READED, SAVED
	}

	/**
	 * CREATED and SEEN are stored as INTEGER values produced by DateConverter, and READED and
	 * SAVED as INTEGER flags. Only the two flags are NOT NULL; getEditableValues always supplies
	 * them as 1 or 0. IF NOT EXISTS leaves an existing table and its rows untouched.
	 */
	public String createSql() {
		return "CREATE TABLE IF NOT EXISTS Feed(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,CODE TEXT,CATEGORY TEXT,NAME TEXT,ARTICLES TEXT,ENCODING TEXT,MAINTITLE TEXT,TITLE TEXT,SUBTITLE TEXT,DESCRIPTION TEXT,DESCRIPTION_SHORT TEXT,PUBDATE TEXT,TIMESTAMP TEXT,LINK TEXT,FAVICON TEXT,IMAGE TEXT,MEDIA TEXT,CREATED INTEGER,SEEN INTEGER,READED INTEGER NOT NULL,SAVED INTEGER NOT NULL)";
	}

	public String dropSql() {
		return "DROP TABLE IF EXISTS Feed";
	}

	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	/**
	 * Builds the 21-slot string row by looking each column up by name rather than by position, so
	 * the cursor may hold only some columns or hold them in any order. A name the cursor lacks
	 * gives index -1, and that slot takes the value a new Feed would have. Each present column is
	 * read with the getter for its SQL type and turned into text by that column's converter.
	 */
	public String[] getRowValues(Cursor c) {
		String[] defaultVals = getDefaultValues();
		String[] rowVals = new String[getColumns().length];
		// Reused for every column: the assignment inside each condition stores the found index,
		// which the read on the following line then uses.
		int columnPos = -1;
		rowVals[0] = ((columnPos = c.getColumnIndex("_id")) < 0 ? // use default value if column doesn't exist
				defaultVals[0] : LongConverter.GET.toString(getLongOrNull(c, columnPos)));
		rowVals[1] = ((columnPos = c.getColumnIndex("CODE")) < 0 ? // use default value if column doesn't exist
				defaultVals[1] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[2] = ((columnPos = c.getColumnIndex("CATEGORY")) < 0 ? // use default value if column doesn't exist
				defaultVals[2] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[3] = ((columnPos = c.getColumnIndex("NAME")) < 0 ? // use default value if column doesn't exist
				defaultVals[3] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[4] = ((columnPos = c.getColumnIndex("ARTICLES")) < 0 ? // use default value if column doesn't exist
				defaultVals[4] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[5] = ((columnPos = c.getColumnIndex("ENCODING")) < 0 ? // use default value if column doesn't exist
				defaultVals[5] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[6] = ((columnPos = c.getColumnIndex("MAINTITLE")) < 0 ? // use default value if column doesn't exist
				defaultVals[6] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[7] = ((columnPos = c.getColumnIndex("TITLE")) < 0 ? // use default value if column doesn't exist
				defaultVals[7] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[8] = ((columnPos = c.getColumnIndex("SUBTITLE")) < 0 ? // use default value if column doesn't exist
				defaultVals[8] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[9] = ((columnPos = c.getColumnIndex("DESCRIPTION")) < 0 ? // use default value if column doesn't exist
				defaultVals[9] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[10] = ((columnPos = c.getColumnIndex("DESCRIPTION_SHORT")) < 0 ? // use default value if column doesn't exist
				defaultVals[10] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[11] = ((columnPos = c.getColumnIndex("PUBDATE")) < 0 ? // use default value if column doesn't exist
				defaultVals[11] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[12] = ((columnPos = c.getColumnIndex("TIMESTAMP")) < 0 ? // use default value if column doesn't exist
				defaultVals[12] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[13] = ((columnPos = c.getColumnIndex("LINK")) < 0 ? // use default value if column doesn't exist
				defaultVals[13] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[14] = ((columnPos = c.getColumnIndex("FAVICON")) < 0 ? // use default value if column doesn't exist
				defaultVals[14] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[15] = ((columnPos = c.getColumnIndex("IMAGE")) < 0 ? // use default value if column doesn't exist
				defaultVals[15] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		rowVals[16] = ((columnPos = c.getColumnIndex("MEDIA")) < 0 ? // use default value if column doesn't exist
				defaultVals[16] : StringConverter.GET.toString(getStringOrNull(c, columnPos)));
		// CREATED and SEEN are read as longs and formatted by DateConverter, which matches their
		// INTEGER storage and the parsing in bindRowValues.
		rowVals[17] = ((columnPos = c.getColumnIndex("CREATED")) < 0 ? // use default value if column doesn't exist
				defaultVals[17] : DateConverter.GET.toString(getLongOrNull(c, columnPos)));
		rowVals[18] = ((columnPos = c.getColumnIndex("SEEN")) < 0 ? // use default value if column doesn't exist
				defaultVals[18] : DateConverter.GET.toString(getLongOrNull(c, columnPos)));
		// The flags are read as ints and formatted by BooleanConverter; bindRowValues parses them
		// back with the same converter.
		rowVals[19] = ((columnPos = c.getColumnIndex("READED")) < 0 ? // use default value if column doesn't exist
				defaultVals[19] : BooleanConverter.GET.toString(getIntOrNull(c, columnPos)));
		rowVals[20] = ((columnPos = c.getColumnIndex("SAVED")) < 0 ? // use default value if column doesn't exist
				defaultVals[20] : BooleanConverter.GET.toString(getIntOrNull(c, columnPos)));
		return rowVals;
	}

	/**
	 * Takes an array shaped like the output of getRowValues and binds slot i to parameter i+1; for
	 * example rowVals[19], READED, lands on parameter 20. A null slot binds SQL NULL. Each
	 * non-null string is parsed back by the same converter that produced it, so slots must stay in
	 * Columns order.
	 */
	public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowVals) {
// Bind fields with ascending number (1-based) according to the order in the table.
		if (rowVals[0] == null) {  insHelper.bindNull(1); } else { insHelper.bind(1, LongConverter.GET.fromString(rowVals[0])); }
		if (rowVals[1] == null) {  insHelper.bindNull(2); } else { insHelper.bind(2, StringConverter.GET.fromString(rowVals[1])); }
		if (rowVals[2] == null) {  insHelper.bindNull(3); } else { insHelper.bind(3, StringConverter.GET.fromString(rowVals[2])); }
		if (rowVals[3] == null) {  insHelper.bindNull(4); } else { insHelper.bind(4, StringConverter.GET.fromString(rowVals[3])); }
		if (rowVals[4] == null) {  insHelper.bindNull(5); } else { insHelper.bind(5, StringConverter.GET.fromString(rowVals[4])); }
		if (rowVals[5] == null) {  insHelper.bindNull(6); } else { insHelper.bind(6, StringConverter.GET.fromString(rowVals[5])); }
		if (rowVals[6] == null) {  insHelper.bindNull(7); } else { insHelper.bind(7, StringConverter.GET.fromString(rowVals[6])); }
		if (rowVals[7] == null) {  insHelper.bindNull(8); } else { insHelper.bind(8, StringConverter.GET.fromString(rowVals[7])); }
		if (rowVals[8] == null) {  insHelper.bindNull(9); } else { insHelper.bind(9, StringConverter.GET.fromString(rowVals[8])); }
		if (rowVals[9] == null) {  insHelper.bindNull(10); } else { insHelper.bind(10, StringConverter.GET.fromString(rowVals[9])); }
		if (rowVals[10] == null) {  insHelper.bindNull(11); } else { insHelper.bind(11, StringConverter.GET.fromString(rowVals[10])); }
		if (rowVals[11] == null) {  insHelper.bindNull(12); } else { insHelper.bind(12, StringConverter.GET.fromString(rowVals[11])); }
		if (rowVals[12] == null) {  insHelper.bindNull(13); } else { insHelper.bind(13, StringConverter.GET.fromString(rowVals[12])); }
		if (rowVals[13] == null) {  insHelper.bindNull(14); } else { insHelper.bind(14, StringConverter.GET.fromString(rowVals[13])); }
		if (rowVals[14] == null) {  insHelper.bindNull(15); } else { insHelper.bind(15, StringConverter.GET.fromString(rowVals[14])); }
		if (rowVals[15] == null) {  insHelper.bindNull(16); } else { insHelper.bind(16, StringConverter.GET.fromString(rowVals[15])); }
		if (rowVals[16] == null) {  insHelper.bindNull(17); } else { insHelper.bind(17, StringConverter.GET.fromString(rowVals[16])); }
		// Dates and flags parse back through DateConverter and BooleanConverter, so these strings
		// must be in the form those converters' toString produced.
		if (rowVals[17] == null) {  insHelper.bindNull(18); } else { insHelper.bind(18, DateConverter.GET.fromString(rowVals[17])); }
		if (rowVals[18] == null) {  insHelper.bindNull(19); } else { insHelper.bind(19, DateConverter.GET.fromString(rowVals[18])); }
		if (rowVals[19] == null) {  insHelper.bindNull(20); } else { insHelper.bind(20, BooleanConverter.GET.fromString(rowVals[19])); }
		if (rowVals[20] == null) {  insHelper.bindNull(21); } else { insHelper.bind(21, BooleanConverter.GET.fromString(rowVals[20])); }
	}
	/**
	 * Describes a freshly constructed Feed in the same string form that getRowValues produces,
	 * passing each field through its converter's toSql and then toString. getRowValues uses the
	 * result for columns the cursor lacks, so changing the initial field values of Feed changes
	 * these fallbacks.
	 */
	public String[] getDefaultValues() {
		String[] rowVals = new String[getColumns().length];
		Feed o = new Feed();
		rowVals[0] = LongConverter.GET.toString(LongConverter.GET.toSql(o.getId()));
		rowVals[1] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getCode()));
		rowVals[2] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getCategory()));
		rowVals[3] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getName()));
		rowVals[4] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getArticles()));
		rowVals[5] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getEncoding()));
		rowVals[6] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getMaintitle()));
		rowVals[7] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getTitle()));
		rowVals[8] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getSubtitle()));
		rowVals[9] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getDescription()));
		rowVals[10] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getDescription_short()));
		rowVals[11] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getPubdate()));
		rowVals[12] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getTimestamp()));
		rowVals[13] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getLink()));
		rowVals[14] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getFavicon()));
		rowVals[15] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getImage()));
		rowVals[16] = StringConverter.GET.toString(StringConverter.GET.toSql(o.getMedia()));
		rowVals[17] = DateConverter.GET.toString(DateConverter.GET.toSql(o.getCreated()));
		rowVals[18] = DateConverter.GET.toString(DateConverter.GET.toSql(o.getSeen()));
		rowVals[19] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(o.isReaded()));
		rowVals[20] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(o.isSaved()));
		return rowVals;
	}

	/**
	 * Reads strictly by position, unlike getRowValues, so the cursor must hold all 21 columns in
	 * table order, as a SELECT * on this table does. Dates go through getLongOrNull and
	 * DateConverter.fromSql. READED and SAVED become true only when the stored int is exactly 1,
	 * so any other value, such as 2, reads as false.
	 */
	public Feed newInstance(Cursor c) {
		Feed o = new Feed();
		o.setId(c.getLong(0));
		o.setCode(c.getString(1));
		o.setCategory(c.getString(2));
		o.setName(c.getString(3));
		o.setArticles(c.getString(4));
		o.setEncoding(c.getString(5));
		o.setMaintitle(c.getString(6));
		o.setTitle(c.getString(7));
		o.setSubtitle(c.getString(8));
		o.setDescription(c.getString(9));
		o.setDescription_short(c.getString(10));
		o.setPubdate(c.getString(11));
		o.setTimestamp(c.getString(12));
		o.setLink(c.getString(13));
		o.setFavicon(c.getString(14));
		o.setImage(c.getString(15));
		o.setMedia(c.getString(16));
		o.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 17)));
		o.setSeen(DateConverter.GET.fromSql(getLongOrNull(c, 18)));
		o.setReaded(c.getInt(19) == 1);
		o.setSaved(c.getInt(20) == 1);
		return o;
	}

	/**
	 * Puts every column, _id included, into ContentValues. Dates are stored in their SQL form
	 * through DateConverter, and the flags as 1 or 0, which newInstance reads back as true or
	 * false.
	 */
	public ContentValues getEditableValues(Feed o) {
		ContentValues cv = new ContentValues();
		cv.put("_id", o.getId());
		cv.put("CODE", o.getCode());
		cv.put("CATEGORY", o.getCategory());
		cv.put("NAME", o.getName());
		cv.put("ARTICLES", o.getArticles());
		cv.put("ENCODING", o.getEncoding());
		cv.put("MAINTITLE", o.getMaintitle());
		cv.put("TITLE", o.getTitle());
		cv.put("SUBTITLE", o.getSubtitle());
		cv.put("DESCRIPTION", o.getDescription());
		cv.put("DESCRIPTION_SHORT", o.getDescription_short());
		cv.put("PUBDATE", o.getPubdate());
		cv.put("TIMESTAMP", o.getTimestamp());
		cv.put("LINK", o.getLink());
		cv.put("FAVICON", o.getFavicon());
		cv.put("IMAGE", o.getImage());
		cv.put("MEDIA", o.getMedia());
		cv.put("CREATED", DateConverter.GET.toSql(o.getCreated()));
		cv.put("SEEN", DateConverter.GET.toSql(o.getSeen()));
		cv.put("READED", o.isReaded() ? 1 : 0);
		cv.put("SAVED", o.isSaved() ? 1 : 0);

		return cv;
	}

	// Only fields whose value differs from the default value of a new Feed are added to the filter.
	// If field value is a primitive equal to its default value, it is not filtered on, so matches may be broader than expected.
	public FilterBuilder buildFilter(FilterBuilder filter, Feed o) {
		// The baseline is built once per call. If o is itself a new, untouched Feed, every
		// comparison below finds the fields equal and the filter comes back unchanged.
		Feed myDefault = new Feed();

		// Each added condition is chained onto the builder that the previous step returned, so the
		// conditions accumulate. A Feed with only its id changed yields a single _id condition.
		if (o.getId() != myDefault.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(o.getId()));
		}
		if (o.getCode() != myDefault.getCode()) {
			filter = filter.eq(Columns.CODE, StringConverter.GET.toSql(o.getCode()));
		}
		if (o.getCategory() != myDefault.getCategory()) {
			filter = filter.eq(Columns.CATEGORY, StringConverter.GET.toSql(o.getCategory()));
		}
		if (o.getName() != myDefault.getName()) {
			filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(o.getName()));
		}
		if (o.getArticles() != myDefault.getArticles()) {
			filter = filter.eq(Columns.ARTICLES, StringConverter.GET.toSql(o.getArticles()));
		}
		if (o.getEncoding() != myDefault.getEncoding()) {
			filter = filter.eq(Columns.ENCODING, StringConverter.GET.toSql(o.getEncoding()));
		}
		if (o.getMaintitle() != myDefault.getMaintitle()) {
			filter = filter.eq(Columns.MAINTITLE, StringConverter.GET.toSql(o.getMaintitle()));
		}
		if (o.getTitle() != myDefault.getTitle()) {
			filter = filter.eq(Columns.TITLE, StringConverter.GET.toSql(o.getTitle()));
		}
		if (o.getSubtitle() != myDefault.getSubtitle()) {
			filter = filter.eq(Columns.SUBTITLE, StringConverter.GET.toSql(o.getSubtitle()));
		}
		if (o.getDescription() != myDefault.getDescription()) {
			filter = filter.eq(Columns.DESCRIPTION, StringConverter.GET.toSql(o.getDescription()));
		}
		if (o.getDescription_short() != myDefault.getDescription_short()) {
			filter = filter.eq(Columns.DESCRIPTION_SHORT, StringConverter.GET.toSql(o.getDescription_short()));
		}
		if (o.getPubdate() != myDefault.getPubdate()) {
			filter = filter.eq(Columns.PUBDATE, StringConverter.GET.toSql(o.getPubdate()));
		}
		if (o.getTimestamp() != myDefault.getTimestamp()) {
			filter = filter.eq(Columns.TIMESTAMP, StringConverter.GET.toSql(o.getTimestamp()));
		}
		if (o.getLink() != myDefault.getLink()) {
			filter = filter.eq(Columns.LINK, StringConverter.GET.toSql(o.getLink()));
		}
		if (o.getFavicon() != myDefault.getFavicon()) {
			filter = filter.eq(Columns.FAVICON, StringConverter.GET.toSql(o.getFavicon()));
		}
		if (o.getImage() != myDefault.getImage()) {
			filter = filter.eq(Columns.IMAGE, StringConverter.GET.toSql(o.getImage()));
		}
		if (o.getMedia() != myDefault.getMedia()) {
			filter = filter.eq(Columns.MEDIA, StringConverter.GET.toSql(o.getMedia()));
		}
		// Dates are compared as the Feed field values and are converted with DateConverter.toSql
		// only when a condition is actually added.
		if (o.getCreated() != myDefault.getCreated()) {
			filter = filter.eq(Columns.CREATED, DateConverter.GET.toSql(o.getCreated()));
		}
		if (o.getSeen() != myDefault.getSeen()) {
			filter = filter.eq(Columns.SEEN, DateConverter.GET.toSql(o.getSeen()));
		}
		// Flags go through BooleanConverter.toSql, the same conversion getDefaultValues applies to
		// them.
		if (o.isReaded() != myDefault.isReaded()) {
			filter = filter.eq(Columns.READED, BooleanConverter.GET.toSql(o.isReaded()));
		}
		if (o.isSaved() != myDefault.isSaved()) {
			filter = filter.eq(Columns.SAVED, BooleanConverter.GET.toSql(o.isSaved()));
		}
		// Returns the last builder in the chain; when no field differs from the baseline, this is
		// the same filter that was passed in.
		return filter;
	}

}
