/*
 * Maps the Feed entity onto a 34-column SQLite table named Feed, as a TableHelper for the storm
 * library. The Columns enum fixes one column order, and every other part follows it: the String[]
 * rows from getDefaultValues and getRowValues, the insert parameter positions in bindRowValues
 * (each one higher), the cursor positions read by newInstance, and the column list in createSql.
 * Bulk copies go from a cursor to a String[] row through getRowValues, then into an InsertHelper
 * through bindRowValues, with type converters turning values to strings and back. Ordinary reads
 * build a Feed from a cursor with newInstance, and writes turn a Feed into ContentValues with
 * getEditableValues. buildFilter turns a partly filled prototype Feed into equality conditions on
 * a Query.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Feed;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Adds no state of its own, so each method depends only on its arguments and on the fixed Columns
 * order.
 */
public class FeedTable extends TableHelper<Feed> {

	/**
	 * Each constant's name() is used as the SQL column name, and its ordinal is the column's index
	 * in row arrays and cursors. Renaming or reordering a constant must be matched in createSql,
	 * in the numbered positions of every method below, and in any table that already exists.
	 */
	public static enum Columns implements Column {
		_id, BASEFEED_ID, CODE, CATEGORY, ADD_CATEGORY, NAME, TYPE, ARTICLES, ENCODING, MAINTITLE, TITLE, SUBTITLE, DESCRIPTION, DESCRIPTION_SHORT, PUBDATE, TIMESTAMP, LINK, TAGS, FAVICON, IMAGE, MEDIA, RIGHT_FEED, READCOUNTER, SPONSORISED, ALERT, HEADLINE, SEEK, SCORE, CREATED, SEEN, READED, SAVED, TAGGED, NOTIFIED;
		/**
		 * Gives an ORDER BY fragment such as "SCORE ASC"; desc below gives "SCORE DESC".
		 */
		public String asc() { return name() + " ASC"; }
		public String desc() { return name() + " DESC"; }
	}

	@Override
	public Column[] getColumns() {
		// values() returns the constants in declaration order, and its length of 34 sizes the row
		// arrays built in getDefaultValues and getRowValues.
		return Columns.values();
	}

	@Override
	public long getId(Feed entity) {
		return entity.getId();
	}

	@Override
	public void setId(Feed entity, long id) {
		entity.setId(id);
	}

	@Override
	public Column getIdCol() {
		// Goes with getId and setId: _id is the INTEGER PRIMARY KEY AUTOINCREMENT column in
		// createSql, and it is read and written through Feed.getId and Feed.setId.
		return Columns._id;
	}

	@Override
	public String getTableName() {
		// Must match the literal table name in createSql and dropSql, which do not call this
		// method.
		return "Feed";
	}

	/**
	 * Builds the row form of a freshly constructed Feed, so whatever the Feed constructor leaves
	 * in each field becomes the default for that column. getRowValues builds a new copy on every
	 * call; nothing is cached.
	 */
	public String[] getDefaultValues() {
		String[] row = new String[getColumns().length];
		Feed entity = new Feed();
			// Each value goes through the converter's toSql and then toString, which is the same
			// path getRowValues uses for cursor values, so a default and a value read from the
			// database have the same string form and bindRowValues can parse either.
			row[0] = LongConverter.GET.toString(LongConverter.GET.toSql(entity.getId()));
			row[1] = LongConverter.GET.toString(LongConverter.GET.toSql(entity.getBasefeed_id()));
			row[2] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getCode()));
			row[3] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getCategory()));
			row[4] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getAdd_category()));
			row[5] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getName()));
			row[6] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getType()));
			row[7] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getArticles()));
			row[8] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getEncoding()));
			row[9] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getMaintitle()));
			row[10] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getTitle()));
			row[11] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getSubtitle()));
			row[12] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getDescription()));
			row[13] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getDescription_short()));
			row[14] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getPubdate()));
			row[15] = LongConverter.GET.toString(LongConverter.GET.toSql(entity.getTimestamp()));
			row[16] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getLink()));
			row[17] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getTags()));
			row[18] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getFavicon()));
			row[19] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getImage()));
			row[20] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getMedia()));
			row[21] = StringConverter.GET.toString(StringConverter.GET.toSql(entity.getRight_feed()));
			row[22] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(entity.getReadcounter()));
			row[23] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(entity.getSponsorised()));
			row[24] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(entity.getAlert()));
			row[25] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(entity.getHeadline()));
			row[26] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(entity.getSeek()));
			row[27] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(entity.getScore()));
			// The two Date fields, CREATED and SEEN, use DateConverter. getRowValues reads these
			// columns as longs, so the default string must also be in DateConverter's string form.
			row[28] = DateConverter.GET.toString(DateConverter.GET.toSql(entity.getCreated()));
			row[29] = DateConverter.GET.toString(DateConverter.GET.toSql(entity.getSeen()));
			// Booleans are converted by BooleanConverter here, while getEditableValues writes them
			// as plain 1 or 0 and newInstance treats only 1 as true.
			row[30] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(entity.isReaded()));
			row[31] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(entity.isSaved()));
			row[32] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(entity.isTagged()));
			row[33] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(entity.isNotified()));
		return row;
	}

	@Override
	public void bindRowValues(DatabaseUtils.InsertHelper ih, String[] row) {
		// InsertHelper numbers parameters from 1, so row index i binds to parameter i + 1. For
		// example, row[15] (TIMESTAMP) binds to parameter 16, and row[33] (NOTIFIED) binds to 34.
		if (row[0] == null) {
			ih.bindNull(1);
		} else {
			// The id is bound like any other column. A non-null _id string is inserted as given,
			// so a copied row keeps its original key.
			ih.bind(1, LongConverter.GET.fromString(row[0]));
		}

		if (row[1] == null) {
			ih.bindNull(2);
		} else {
			ih.bind(2, LongConverter.GET.fromString(row[1]));
		}

		if (row[2] == null) {
			ih.bindNull(3);
		} else {
			ih.bind(3, StringConverter.GET.fromString(row[2]));
		}

		if (row[3] == null) {
			ih.bindNull(4);
		} else {
			ih.bind(4, StringConverter.GET.fromString(row[3]));
		}

		if (row[4] == null) {
			ih.bindNull(5);
		} else {
			ih.bind(5, StringConverter.GET.fromString(row[4]));
		}

		if (row[5] == null) {
			ih.bindNull(6);
		} else {
			ih.bind(6, StringConverter.GET.fromString(row[5]));
		}

		if (row[6] == null) {
			ih.bindNull(7);
		} else {
			ih.bind(7, StringConverter.GET.fromString(row[6]));
		}

		if (row[7] == null) {
			ih.bindNull(8);
		} else {
			ih.bind(8, StringConverter.GET.fromString(row[7]));
		}

		if (row[8] == null) {
			ih.bindNull(9);
		} else {
			ih.bind(9, StringConverter.GET.fromString(row[8]));
		}

		if (row[9] == null) {
			ih.bindNull(10);
		} else {
			ih.bind(10, StringConverter.GET.fromString(row[9]));
		}

		if (row[10] == null) {
			ih.bindNull(11);
		} else {
			ih.bind(11, StringConverter.GET.fromString(row[10]));
		}

		if (row[11] == null) {
			ih.bindNull(12);
		} else {
			ih.bind(12, StringConverter.GET.fromString(row[11]));
		}

		if (row[12] == null) {
			ih.bindNull(13);
		} else {
			ih.bind(13, StringConverter.GET.fromString(row[12]));
		}

		if (row[13] == null) {
			ih.bindNull(14);
		} else {
			ih.bind(14, StringConverter.GET.fromString(row[13]));
		}

		if (row[14] == null) {
			ih.bindNull(15);
		} else {
			ih.bind(15, StringConverter.GET.fromString(row[14]));
		}

		if (row[15] == null) {
			ih.bindNull(16);
		} else {
			// TIMESTAMP is the only long column apart from the two id columns, so it goes through
			// LongConverter like row[0] and row[1].
			ih.bind(16, LongConverter.GET.fromString(row[15]));
		}

		if (row[16] == null) {
			ih.bindNull(17);
		} else {
			ih.bind(17, StringConverter.GET.fromString(row[16]));
		}

		if (row[17] == null) {
			ih.bindNull(18);
		} else {
			ih.bind(18, StringConverter.GET.fromString(row[17]));
		}

		if (row[18] == null) {
			ih.bindNull(19);
		} else {
			ih.bind(19, StringConverter.GET.fromString(row[18]));
		}

		if (row[19] == null) {
			ih.bindNull(20);
		} else {
			ih.bind(20, StringConverter.GET.fromString(row[19]));
		}

		if (row[20] == null) {
			ih.bindNull(21);
		} else {
			ih.bind(21, StringConverter.GET.fromString(row[20]));
		}

		if (row[21] == null) {
			ih.bindNull(22);
		} else {
			ih.bind(22, StringConverter.GET.fromString(row[21]));
		}

		if (row[22] == null) {
			ih.bindNull(23);
		} else {
			// READCOUNTER through SCORE (row[22] to row[27]) are int columns parsed with
			// IntegerConverter; each is NOT NULL in createSql.
			ih.bind(23, IntegerConverter.GET.fromString(row[22]));
		}

		if (row[23] == null) {
			ih.bindNull(24);
		} else {
			ih.bind(24, IntegerConverter.GET.fromString(row[23]));
		}

		if (row[24] == null) {
			ih.bindNull(25);
		} else {
			ih.bind(25, IntegerConverter.GET.fromString(row[24]));
		}

		if (row[25] == null) {
			ih.bindNull(26);
		} else {
			ih.bind(26, IntegerConverter.GET.fromString(row[25]));
		}

		if (row[26] == null) {
			ih.bindNull(27);
		} else {
			ih.bind(27, IntegerConverter.GET.fromString(row[26]));
		}

		if (row[27] == null) {
			ih.bindNull(28);
		} else {
			ih.bind(28, IntegerConverter.GET.fromString(row[27]));
		}

		if (row[28] == null) {
			ih.bindNull(29);
		} else {
			// CREATED and SEEN are parsed with DateConverter.fromString, so their strings must be
			// in the form DateConverter.toString produced in getRowValues or getDefaultValues.
			ih.bind(29, DateConverter.GET.fromString(row[28]));
		}

		if (row[29] == null) {
			ih.bindNull(30);
		} else {
			ih.bind(30, DateConverter.GET.fromString(row[29]));
		}

		if (row[30] == null) {
			ih.bindNull(31);
		} else {
			// The last four parameters, 31 to 34, get the values that BooleanConverter parses from
			// its own string form.
			ih.bind(31, BooleanConverter.GET.fromString(row[30]));
		}

		if (row[31] == null) {
			ih.bindNull(32);
		} else {
			ih.bind(32, BooleanConverter.GET.fromString(row[31]));
		}

		if (row[32] == null) {
			ih.bindNull(33);
		} else {
			ih.bind(33, BooleanConverter.GET.fromString(row[32]));
		}

		if (row[33] == null) {
			ih.bindNull(34);
		} else {
			ih.bind(34, BooleanConverter.GET.fromString(row[33]));
		}
	}

	@Override
	public String[] getRowValues(Cursor c) {
		String[] row = new String[getColumns().length];
		// Computed before any lookup, even if the cursor has every column, so that a column
		// missing from the cursor can fall back to the value a new Feed would have.
		String[] defaultValues = getDefaultValues();

		// getColumnIndex returns -1 for a name the cursor lacks. For example, a cursor holding
		// only _id and TITLE yields those two values and the defaults for the other 32 entries.
		int idxOf_id = c.getColumnIndex(Columns._id.name());
		// getLongOrNull keeps a SQL NULL as null, so the converter gets null and does not get 0.
		row[0] = idxOf_id < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, idxOf_id));

		int idxOfBASEFEED_ID = c.getColumnIndex(Columns.BASEFEED_ID.name());
		row[1] = idxOfBASEFEED_ID < 0 ? defaultValues[1] : LongConverter.GET.toString(getLongOrNull(c, idxOfBASEFEED_ID));

		int idxOfCODE = c.getColumnIndex(Columns.CODE.name());
		row[2] = idxOfCODE < 0 ? defaultValues[2] : StringConverter.GET.toString(getStringOrNull(c, idxOfCODE));

		int idxOfCATEGORY = c.getColumnIndex(Columns.CATEGORY.name());
		row[3] = idxOfCATEGORY < 0 ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, idxOfCATEGORY));

		int idxOfADD_CATEGORY = c.getColumnIndex(Columns.ADD_CATEGORY.name());
		row[4] = idxOfADD_CATEGORY < 0 ? defaultValues[4] : StringConverter.GET.toString(getStringOrNull(c, idxOfADD_CATEGORY));

		int idxOfNAME = c.getColumnIndex(Columns.NAME.name());
		row[5] = idxOfNAME < 0 ? defaultValues[5] : StringConverter.GET.toString(getStringOrNull(c, idxOfNAME));

		int idxOfTYPE = c.getColumnIndex(Columns.TYPE.name());
		row[6] = idxOfTYPE < 0 ? defaultValues[6] : StringConverter.GET.toString(getStringOrNull(c, idxOfTYPE));

		int idxOfARTICLES = c.getColumnIndex(Columns.ARTICLES.name());
		row[7] = idxOfARTICLES < 0 ? defaultValues[7] : StringConverter.GET.toString(getStringOrNull(c, idxOfARTICLES));

		int idxOfENCODING = c.getColumnIndex(Columns.ENCODING.name());
		row[8] = idxOfENCODING < 0 ? defaultValues[8] : StringConverter.GET.toString(getStringOrNull(c, idxOfENCODING));

		int idxOfMAINTITLE = c.getColumnIndex(Columns.MAINTITLE.name());
		row[9] = idxOfMAINTITLE < 0 ? defaultValues[9] : StringConverter.GET.toString(getStringOrNull(c, idxOfMAINTITLE));

		int idxOfTITLE = c.getColumnIndex(Columns.TITLE.name());
		row[10] = idxOfTITLE < 0 ? defaultValues[10] : StringConverter.GET.toString(getStringOrNull(c, idxOfTITLE));

		int idxOfSUBTITLE = c.getColumnIndex(Columns.SUBTITLE.name());
		row[11] = idxOfSUBTITLE < 0 ? defaultValues[11] : StringConverter.GET.toString(getStringOrNull(c, idxOfSUBTITLE));

		int idxOfDESCRIPTION = c.getColumnIndex(Columns.DESCRIPTION.name());
		row[12] = idxOfDESCRIPTION < 0 ? defaultValues[12] : StringConverter.GET.toString(getStringOrNull(c, idxOfDESCRIPTION));

		int idxOfDESCRIPTION_SHORT = c.getColumnIndex(Columns.DESCRIPTION_SHORT.name());
		row[13] = idxOfDESCRIPTION_SHORT < 0 ? defaultValues[13] : StringConverter.GET.toString(getStringOrNull(c, idxOfDESCRIPTION_SHORT));

		int idxOfPUBDATE = c.getColumnIndex(Columns.PUBDATE.name());
		row[14] = idxOfPUBDATE < 0 ? defaultValues[14] : StringConverter.GET.toString(getStringOrNull(c, idxOfPUBDATE));

		int idxOfTIMESTAMP = c.getColumnIndex(Columns.TIMESTAMP.name());
		row[15] = idxOfTIMESTAMP < 0 ? defaultValues[15] : LongConverter.GET.toString(getLongOrNull(c, idxOfTIMESTAMP));

		int idxOfLINK = c.getColumnIndex(Columns.LINK.name());
		row[16] = idxOfLINK < 0 ? defaultValues[16] : StringConverter.GET.toString(getStringOrNull(c, idxOfLINK));

		int idxOfTAGS = c.getColumnIndex(Columns.TAGS.name());
		row[17] = idxOfTAGS < 0 ? defaultValues[17] : StringConverter.GET.toString(getStringOrNull(c, idxOfTAGS));

		int idxOfFAVICON = c.getColumnIndex(Columns.FAVICON.name());
		row[18] = idxOfFAVICON < 0 ? defaultValues[18] : StringConverter.GET.toString(getStringOrNull(c, idxOfFAVICON));

		int idxOfIMAGE = c.getColumnIndex(Columns.IMAGE.name());
		row[19] = idxOfIMAGE < 0 ? defaultValues[19] : StringConverter.GET.toString(getStringOrNull(c, idxOfIMAGE));

		int idxOfMEDIA = c.getColumnIndex(Columns.MEDIA.name());
		row[20] = idxOfMEDIA < 0 ? defaultValues[20] : StringConverter.GET.toString(getStringOrNull(c, idxOfMEDIA));

		int idxOfRIGHT_FEED = c.getColumnIndex(Columns.RIGHT_FEED.name());
		row[21] = idxOfRIGHT_FEED < 0 ? defaultValues[21] : StringConverter.GET.toString(getStringOrNull(c, idxOfRIGHT_FEED));

		int idxOfREADCOUNTER = c.getColumnIndex(Columns.READCOUNTER.name());
		// The int columns are read with getIntOrNull and formatted with IntegerConverter, matching
		// the parsing in bindRowValues.
		row[22] = idxOfREADCOUNTER < 0 ? defaultValues[22] : IntegerConverter.GET.toString(getIntOrNull(c, idxOfREADCOUNTER));

		int idxOfSPONSORISED = c.getColumnIndex(Columns.SPONSORISED.name());
		row[23] = idxOfSPONSORISED < 0 ? defaultValues[23] : IntegerConverter.GET.toString(getIntOrNull(c, idxOfSPONSORISED));

		int idxOfALERT = c.getColumnIndex(Columns.ALERT.name());
		row[24] = idxOfALERT < 0 ? defaultValues[24] : IntegerConverter.GET.toString(getIntOrNull(c, idxOfALERT));

		int idxOfHEADLINE = c.getColumnIndex(Columns.HEADLINE.name());
		row[25] = idxOfHEADLINE < 0 ? defaultValues[25] : IntegerConverter.GET.toString(getIntOrNull(c, idxOfHEADLINE));

		int idxOfSEEK = c.getColumnIndex(Columns.SEEK.name());
		row[26] = idxOfSEEK < 0 ? defaultValues[26] : IntegerConverter.GET.toString(getIntOrNull(c, idxOfSEEK));

		int idxOfSCORE = c.getColumnIndex(Columns.SCORE.name());
		row[27] = idxOfSCORE < 0 ? defaultValues[27] : IntegerConverter.GET.toString(getIntOrNull(c, idxOfSCORE));

		int idxOfCREATED = c.getColumnIndex(Columns.CREATED.name());
		// Dates are stored as INTEGER, so they are read as longs and formatted by DateConverter,
		// which parses them back into parameters 29 and 30.
		row[28] = idxOfCREATED < 0 ? defaultValues[28] : DateConverter.GET.toString(getLongOrNull(c, idxOfCREATED));

		int idxOfSEEN = c.getColumnIndex(Columns.SEEN.name());
		row[29] = idxOfSEEN < 0 ? defaultValues[29] : DateConverter.GET.toString(getLongOrNull(c, idxOfSEEN));

		int idxOfREADED = c.getColumnIndex(Columns.READED.name());
		// Boolean columns are stored as INTEGER and read as ints before BooleanConverter formats
		// them.
		row[30] = idxOfREADED < 0 ? defaultValues[30] : BooleanConverter.GET.toString(getIntOrNull(c, idxOfREADED));

		int idxOfSAVED = c.getColumnIndex(Columns.SAVED.name());
		row[31] = idxOfSAVED < 0 ? defaultValues[31] : BooleanConverter.GET.toString(getIntOrNull(c, idxOfSAVED));

		int idxOfTAGGED = c.getColumnIndex(Columns.TAGGED.name());
		row[32] = idxOfTAGGED < 0 ? defaultValues[32] : BooleanConverter.GET.toString(getIntOrNull(c, idxOfTAGGED));

		int idxOfNOTIFIED = c.getColumnIndex(Columns.NOTIFIED.name());
		row[33] = idxOfNOTIFIED < 0 ? defaultValues[33] : BooleanConverter.GET.toString(getIntOrNull(c, idxOfNOTIFIED));

		return row;
	}

	@Override
	public Feed newInstance(Cursor c) {
		Feed entity = new Feed();
		// The primitive getters used for the id, long and int fields read each value directly.
		// Only the two Date columns below are checked for NULL.
		entity.setId(c.getLong(0));
		entity.setBasefeed_id(c.getLong(1));
		entity.setCode(c.getString(2));
		entity.setCategory(c.getString(3));
		entity.setAdd_category(c.getString(4));
		entity.setName(c.getString(5));
		entity.setType(c.getString(6));
		entity.setArticles(c.getString(7));
		entity.setEncoding(c.getString(8));
		entity.setMaintitle(c.getString(9));
		entity.setTitle(c.getString(10));
		entity.setSubtitle(c.getString(11));
		entity.setDescription(c.getString(12));
		entity.setDescription_short(c.getString(13));
		entity.setPubdate(c.getString(14));
		entity.setTimestamp(c.getLong(15));
		entity.setLink(c.getString(16));
		entity.setTags(c.getString(17));
		entity.setFavicon(c.getString(18));
		entity.setImage(c.getString(19));
		entity.setMedia(c.getString(20));
		entity.setRight_feed(c.getString(21));
		entity.setReadcounter(c.getInt(22));
		entity.setSponsorised(c.getInt(23));
		entity.setAlert(c.getInt(24));
		entity.setHeadline(c.getInt(25));
		entity.setSeek(c.getInt(26));
		entity.setScore(c.getInt(27));
		// CREATED and SEEN are the only nullable INTEGER columns in createSql, so they go through
		// getLongOrNull before DateConverter.fromSql turns the stored long back into a Date.
		entity.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 28)));
		entity.setSeen(DateConverter.GET.fromSql(getLongOrNull(c, 29)));
		// Only a stored 1 gives true. Any other value, such as 0 or 2, gives false, which matches
		// the 1/0 written by getEditableValues.
		entity.setReaded((c.getInt(30) == 1));
		entity.setSaved((c.getInt(31) == 1));
		entity.setTagged((c.getInt(32) == 1));
		entity.setNotified((c.getInt(33) == 1));
		return entity;
	}

	@Override
	public ContentValues getEditableValues(Feed entity) {
		ContentValues cv = new ContentValues();
		// _id is included, so these values also carry the entity's current id into the row being
		// written.
		cv.put(Columns._id.name(), entity.getId());
		cv.put(Columns.BASEFEED_ID.name(), entity.getBasefeed_id());
		cv.put(Columns.CODE.name(), entity.getCode());
		cv.put(Columns.CATEGORY.name(), entity.getCategory());
		cv.put(Columns.ADD_CATEGORY.name(), entity.getAdd_category());
		cv.put(Columns.NAME.name(), entity.getName());
		cv.put(Columns.TYPE.name(), entity.getType());
		cv.put(Columns.ARTICLES.name(), entity.getArticles());
		cv.put(Columns.ENCODING.name(), entity.getEncoding());
		cv.put(Columns.MAINTITLE.name(), entity.getMaintitle());
		cv.put(Columns.TITLE.name(), entity.getTitle());
		cv.put(Columns.SUBTITLE.name(), entity.getSubtitle());
		cv.put(Columns.DESCRIPTION.name(), entity.getDescription());
		cv.put(Columns.DESCRIPTION_SHORT.name(), entity.getDescription_short());
		cv.put(Columns.PUBDATE.name(), entity.getPubdate());
		cv.put(Columns.TIMESTAMP.name(), entity.getTimestamp());
		cv.put(Columns.LINK.name(), entity.getLink());
		cv.put(Columns.TAGS.name(), entity.getTags());
		cv.put(Columns.FAVICON.name(), entity.getFavicon());
		cv.put(Columns.IMAGE.name(), entity.getImage());
		cv.put(Columns.MEDIA.name(), entity.getMedia());
		cv.put(Columns.RIGHT_FEED.name(), entity.getRight_feed());
		cv.put(Columns.READCOUNTER.name(), entity.getReadcounter());
		cv.put(Columns.SPONSORISED.name(), entity.getSponsorised());
		cv.put(Columns.ALERT.name(), entity.getAlert());
		cv.put(Columns.HEADLINE.name(), entity.getHeadline());
		cv.put(Columns.SEEK.name(), entity.getSeek());
		cv.put(Columns.SCORE.name(), entity.getScore());
		// Dates are stored in DateConverter's SQL form, the long that newInstance reads back
		// through fromSql.
		cv.put(Columns.CREATED.name(), DateConverter.GET.toSql(entity.getCreated()));
		cv.put(Columns.SEEN.name(), DateConverter.GET.toSql(entity.getSeen()));
		// Booleans are written as 1 or 0, the only two values that newInstance tells apart.
		cv.put(Columns.READED.name(), entity.isReaded() ? 1 : 0);
		cv.put(Columns.SAVED.name(), entity.isSaved() ? 1 : 0);
		cv.put(Columns.TAGGED.name(), entity.isTagged() ? 1 : 0);
		cv.put(Columns.NOTIFIED.name(), entity.isNotified() ? 1 : 0);
		return cv;
	}

	@Override
	public Query buildFilter(Query q, Feed prototype) {
		// A blank Feed is built on each call to stand for the unset value of every field.
		Feed blank = new Feed();
		// For primitive fields such as id, ints and booleans, != compares values. A prototype
		// can't filter on a column's constructed value, because that value counts as unset.
		if (prototype.getId() != blank.getId()) {
			q = q.eq(Columns._id, LongConverter.GET.toSql(prototype.getId()));
		}
		if (prototype.getBasefeed_id() != blank.getBasefeed_id()) {
			q = q.eq(Columns.BASEFEED_ID, LongConverter.GET.toSql(prototype.getBasefeed_id()));
		}
		// For String fields, != compares object references, not text. If a fresh Feed holds null
		// here, any non-null prototype value adds a CODE condition, even an empty string.
		if (prototype.getCode() != blank.getCode()) {
			q = q.eq(Columns.CODE, StringConverter.GET.toSql(prototype.getCode()));
		}
		if (prototype.getCategory() != blank.getCategory()) {
			q = q.eq(Columns.CATEGORY, StringConverter.GET.toSql(prototype.getCategory()));
		}
		if (prototype.getAdd_category() != blank.getAdd_category()) {
			q = q.eq(Columns.ADD_CATEGORY, StringConverter.GET.toSql(prototype.getAdd_category()));
		}
		if (prototype.getName() != blank.getName()) {
			q = q.eq(Columns.NAME, StringConverter.GET.toSql(prototype.getName()));
		}
		if (prototype.getType() != blank.getType()) {
			q = q.eq(Columns.TYPE, StringConverter.GET.toSql(prototype.getType()));
		}
		if (prototype.getArticles() != blank.getArticles()) {
			q = q.eq(Columns.ARTICLES, StringConverter.GET.toSql(prototype.getArticles()));
		}
		if (prototype.getEncoding() != blank.getEncoding()) {
			q = q.eq(Columns.ENCODING, StringConverter.GET.toSql(prototype.getEncoding()));
		}
		if (prototype.getMaintitle() != blank.getMaintitle()) {
			q = q.eq(Columns.MAINTITLE, StringConverter.GET.toSql(prototype.getMaintitle()));
		}
		if (prototype.getTitle() != blank.getTitle()) {
			q = q.eq(Columns.TITLE, StringConverter.GET.toSql(prototype.getTitle()));
		}
		if (prototype.getSubtitle() != blank.getSubtitle()) {
			q = q.eq(Columns.SUBTITLE, StringConverter.GET.toSql(prototype.getSubtitle()));
		}
		if (prototype.getDescription() != blank.getDescription()) {
			q = q.eq(Columns.DESCRIPTION, StringConverter.GET.toSql(prototype.getDescription()));
		}
		if (prototype.getDescription_short() != blank.getDescription_short()) {
			q = q.eq(Columns.DESCRIPTION_SHORT, StringConverter.GET.toSql(prototype.getDescription_short()));
		}
		if (prototype.getPubdate() != blank.getPubdate()) {
			q = q.eq(Columns.PUBDATE, StringConverter.GET.toSql(prototype.getPubdate()));
		}
		if (prototype.getTimestamp() != blank.getTimestamp()) {
			// Each value is passed through the converter's toSql before it goes into the Query,
			// matching how the column is stored.
			q = q.eq(Columns.TIMESTAMP, LongConverter.GET.toSql(prototype.getTimestamp()));
		}
		if (prototype.getLink() != blank.getLink()) {
			q = q.eq(Columns.LINK, StringConverter.GET.toSql(prototype.getLink()));
		}
		if (prototype.getTags() != blank.getTags()) {
			q = q.eq(Columns.TAGS, StringConverter.GET.toSql(prototype.getTags()));
		}
		if (prototype.getFavicon() != blank.getFavicon()) {
			q = q.eq(Columns.FAVICON, StringConverter.GET.toSql(prototype.getFavicon()));
		}
		if (prototype.getImage() != blank.getImage()) {
			q = q.eq(Columns.IMAGE, StringConverter.GET.toSql(prototype.getImage()));
		}
		if (prototype.getMedia() != blank.getMedia()) {
			q = q.eq(Columns.MEDIA, StringConverter.GET.toSql(prototype.getMedia()));
		}
		if (prototype.getRight_feed() != blank.getRight_feed()) {
			q = q.eq(Columns.RIGHT_FEED, StringConverter.GET.toSql(prototype.getRight_feed()));
		}
		if (prototype.getReadcounter() != blank.getReadcounter()) {
			q = q.eq(Columns.READCOUNTER, IntegerConverter.GET.toSql(prototype.getReadcounter()));
		}
		if (prototype.getSponsorised() != blank.getSponsorised()) {
			q = q.eq(Columns.SPONSORISED, IntegerConverter.GET.toSql(prototype.getSponsorised()));
		}
		if (prototype.getAlert() != blank.getAlert()) {
			q = q.eq(Columns.ALERT, IntegerConverter.GET.toSql(prototype.getAlert()));
		}
		if (prototype.getHeadline() != blank.getHeadline()) {
			q = q.eq(Columns.HEADLINE, IntegerConverter.GET.toSql(prototype.getHeadline()));
		}
		if (prototype.getSeek() != blank.getSeek()) {
			q = q.eq(Columns.SEEK, IntegerConverter.GET.toSql(prototype.getSeek()));
		}
		if (prototype.getScore() != blank.getScore()) {
			q = q.eq(Columns.SCORE, IntegerConverter.GET.toSql(prototype.getScore()));
		}
		// Date fields are also compared by reference, and a match is built from DateConverter's
		// SQL form, so only a Date equal to the stored long matches.
		if (prototype.getCreated() != blank.getCreated()) {
			q = q.eq(Columns.CREATED, DateConverter.GET.toSql(prototype.getCreated()));
		}
		if (prototype.getSeen() != blank.getSeen()) {
			q = q.eq(Columns.SEEN, DateConverter.GET.toSql(prototype.getSeen()));
		}
		if (prototype.isReaded() != blank.isReaded()) {
			// A boolean condition is added only when the prototype's flag differs from the
			// new-Feed value, so a filter can only ask for the opposite of that value.
			q = q.eq(Columns.READED, BooleanConverter.GET.toSql(prototype.isReaded()));
		}
		if (prototype.isSaved() != blank.isSaved()) {
			q = q.eq(Columns.SAVED, BooleanConverter.GET.toSql(prototype.isSaved()));
		}
		if (prototype.isTagged() != blank.isTagged()) {
			q = q.eq(Columns.TAGGED, BooleanConverter.GET.toSql(prototype.isTagged()));
		}
		if (prototype.isNotified() != blank.isNotified()) {
			q = q.eq(Columns.NOTIFIED, BooleanConverter.GET.toSql(prototype.isNotified()));
		}
		return q;
	}

	@Override
	public String createSql() {
		return "CREATE TABLE IF NOT EXISTS Feed(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,BASEFEED_ID INTEGER NOT NULL,CODE TEXT,CATEGORY TEXT,ADD_CATEGORY TEXT,NAME TEXT,TYPE TEXT,ARTICLES TEXT,ENCODING TEXT,MAINTITLE TEXT,TITLE TEXT,SUBTITLE TEXT,DESCRIPTION TEXT,DESCRIPTION_SHORT TEXT,PUBDATE TEXT,TIMESTAMP INTEGER NOT NULL,LINK TEXT,TAGS TEXT,FAVICON TEXT,IMAGE TEXT,MEDIA TEXT,RIGHT_FEED TEXT,READCOUNTER INTEGER NOT NULL,SPONSORISED INTEGER NOT NULL,ALERT INTEGER NOT NULL,HEADLINE INTEGER NOT NULL,SEEK INTEGER NOT NULL,SCORE INTEGER NOT NULL,CREATED INTEGER,SEEN INTEGER,READED INTEGER NOT NULL,SAVED INTEGER NOT NULL,TAGGED INTEGER NOT NULL,NOTIFIED INTEGER NOT NULL)";
	}

	@Override
	public String dropSql() {
		return "DROP TABLE IF EXISTS Feed";
	}

	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

}
