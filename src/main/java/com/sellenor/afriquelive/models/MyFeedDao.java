/*
 * Reads and updates article rows in a Storm-managed SQLite table and builds the lists and channel
 * maps a feed screen shows. Most queries are raw SQL assembled from FeedTable column names and run
 * on the readable database from CountryActivity's helper. Each cursor row is turned into a Feed by
 * the table helper, rows whose created date lies in the future are dropped, and the rest are
 * collected with FeedList.addIfLonger. getFeedChannelListFromLastDESC is the main entry: it takes
 * headlines from the headline queries and a paged body from getFeedListFromUnreadLastWithRelated,
 * then wraps both in maps keyed "feeds", "headlines", "name" and "category". Several methods
 * overwrite code, name or category on the Feed passed in, so callers see those fields changed
 * afterwards.
 */
package com.sellenor.afriquelive.models;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.dao.FeedTable;
import com.sellenor.afriquelive.models.dao.FeedsTagsDao;
import com.sellenor.afriquelive.models.dao.FeedsTagsTable;
import com.sellenor.afriquelive.utils.FeedArrayList;
import com.sellenor.afriquelive.utils.FeedList;
import com.google.gson.Gson;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO for Feed rows. Its database and table mapping come from the two overrides below, and the
 * context it keeps is reused for Settings and for the other DAOs it creates.
 */
public class MyFeedDao extends SQLiteDao<Feed> {
	private static final String TAG = MyFeedDao.class.getName();
	private Context mContext = null;
	/**
	 * One Gson instance is reused to serialize the right-hand item of paired rows in
	 * getFeedListFromUnreadLastWithRelated.
	 */
	private final Gson mGson = new Gson();

	public MyFeedDao(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public DatabaseHelper getDbHelper(Context context) {
		// The database comes from CountryActivity.getDatabaseHelper rather than from a helper
		// owned by this DAO.
		return CountryActivity.getDatabaseHelper(context);
	}

	@Override
	public TableHelper getTableHelper() {
		// A new FeedTable is returned on each call. Its table name is spliced into every raw SQL
		// string below.
		return new FeedTable();
	}

	/**
	 * Finds the row whose link equals feedUrl by example and stores ogimage as its image. A null
	 * or empty URL returns without touching the database.
	 */
	public void updateArticleImageFromUrl(String feedUrl, String ogimage) {
		if (feedUrl == null)
			return;
		else if (feedUrl.equals(""))
			return;
		// A missing image is stored as "NONE" rather than left empty. getArticlesWithNoImage
		// selects only image = '', so the row is not offered again, and the headline queries
		// exclude both '' and 'NONE'.
		if (ogimage == null || ogimage.equals(""))
			ogimage = "NONE";
		Feed feed = null;
		Feed query = new Feed();
		query.setLink(feedUrl);
		// Any exception from the lookup or the update is swallowed, leaving the row unchanged.
		try {
			feed = getByExample(query);
			if(feed!=null){
				feed.setImage(ogimage);
				update(feed);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes the articles created (or last read) more than the given number of days ago, except
	 * saved ones. Returns the number deleted.
	 */
	public int deleteOld(long days) {
		// Cutoff in epoch milliseconds. For example, days = 7 gives now minus 604,800,000 ms.
		long before = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
		// The SAVED = 0 condition keeps saved articles whatever their age. The returned count is
		// the number of rows SQLiteDatabase.delete removed.
		return getWritableDb().delete(getTableHelper().getTableName(),
				FeedTable.Columns.SAVED + " = 0 AND " + FeedTable.Columns.CREATED + " <= ?",
				new String[]{String.valueOf(before)});
	}

	// mark feed as read(isReaded==1)
	public long markAsRead(long id) {
		// The article is looked up by id, its read counter is incremented, it is flagged as read
		// and its created date is reset to now. Because of that reset, the body queries, which
		// sort by CREATED DESC, move a just-read article to the top.
		Feed feedQuery = new Feed();
		feedQuery.setId(id);
		Feed feed = null;
		try {
			feed = getByExample(feedQuery);
			if(feed!=null){
				feed.setReadcounter((feed.getReadcounter()+1));
				feed.setReaded(true);
				feed.setCreated(new Date());
			}
			// An id with no row (the article was deleted meanwhile) updates nothing.
			return feed == null ? 0 : update(feed);
		} catch (TooManyResultsException e) {
			// -1 distinguishes an id matching several rows from the 0 returned when no row
			// matches.
			return (long) -1;
		}
	}

	// mark feed as read(isReaded==1)
	public long markAsRead(Feed feed) {
		// Unlike the id overload, this one leaves the created date as it is and updates the object
		// it is given directly.
		try {
			if(feed!=null){
				feed.setReadcounter((feed.getReadcounter()+1));
				feed.setReaded(true);
			}
			return update(feed);
		} catch (TooManyResultsException e) {
			return (long) -1;
		}
	}

	/**
	 * Collects unread articles that have a title and a name but an image column that is exactly
	 * empty, newest TIMESTAMP first and then highest SCORE.
	 */
	public List<Feed> getArticlesWithNoImage() {
		List<Feed> feedList = new ArrayList<>();
		String query = " SELECT * " + " FROM " + this.getTableHelper().getTableName() + " WHERE " + FeedTable.Columns.TITLE + " IS NOT NULL  " + " AND " + FeedTable.Columns.NAME
				+ " IS NOT NULL  " + " AND " + FeedTable.Columns.IMAGE + " =  ''  " + " AND " + FeedTable.Columns.READED + " = 0 " + " ORDER BY " + FeedTable.Columns.TIMESTAMP + " DESC" + ", "
				+ FeedTable.Columns.SCORE + " DESC ";
		Date now = new Date();
		Feed feed;
		// The SQL has no placeholders, so no arguments are bound.
		Cursor cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(query, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					// A row that fails to map is skipped, and the scan continues with the next
					// row.
					try {
						feed = this.th.newInstance(cursor);
						Date feedDate = feed.getCreated();
						// Rows dated in the future are left out, and so are rows with no created
						// date kept.
						if (feedDate == null || feedDate.compareTo(now) <= 0)
							feedList.add(feed);
					} catch (Exception e) {
						// do nothing
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// do nothing
		}
		if (cursor != null)
			cursor.close();
		return feedList;
	}

	/**
	 * Builds one channel per active category of the feed's country, each holding that category's
	 * read articles. The "headlines" entry is always null here.
	 */
	public ArrayList<HashMap<String, Object>> getFeedChannelListFromReadDESC(Feed feed, int readMAX) {
		ArrayList<HashMap<String, Object>> feedChannelList = new ArrayList<>();
		// When Settings has no active categories for the code, an empty list is returned.
		ArrayList<String> active_category = Settings.getInstance(mContext).getCountryActiveCategories(feed.getCode());
		if (active_category == null)
			return feedChannelList;
		FeedList<Feed> readedFeedList;
		HashMap<String, Object> mFeedsChannelMap = null;
		for (String category : active_category) {
			// This overwrites the caller's feed category. After the loop, the feed holds the last
			// active category.
			feed.setCategory(category);
			readedFeedList = getFeedListFromReadedLastWithRelated(feed, readMAX);
			if (readedFeedList == null)
				continue;
			mFeedsChannelMap = new HashMap<>();
			mFeedsChannelMap.put("feeds", readedFeedList);
			mFeedsChannelMap.put("headlines", null);
			mFeedsChannelMap.put("category", category);
			feedChannelList.add(mFeedsChannelMap);
		}

		return feedChannelList;
	}

	/**
	 * Returns a single channel holding the headline strip and a paged body for the feed's code,
	 * category and name. The headline source depends on whether there is a search, whether the
	 * category is "news", or whether it is some other category.
	 */
	public ArrayList<HashMap<String, Object>> getFeedChannelListFromLastDESC(Feed feed, int indexStart, String searchQueryStr) {
		FeedList<Feed> headlineFeedList;
		FeedList<Feed> feedList = null;
		String category = feed.getCategory();
		String feedName = feed.getName();
		Settings settings = Settings.getInstance(mContext);
		// The top-up branches below run when fewer than headlineMAX - 1 headlines were found,
		// which is fewer than 5 with headlineMAX at 6.
		int headlineMAX = 6;
		ArrayList<HashMap<String, Object>> channelList = new ArrayList<>();
		ArrayList<String> active_category = settings.getCountryActiveCategories(feed.getCode());
		// A search shows an empty headline strip rather than no strip.
		if (searchQueryStr != null && !searchQueryStr.equals("")) {
			headlineFeedList = new FeedList<>();
		} else if (category != null && category.equals("news") && active_category != null && active_category.size() > 0) {
			if (category != null && category.equals("news")) {
				// For "news", the first pass takes image articles of this code and category
				// without requiring the HEADLINE flag. A short result is topped up with up to 2
				// image articles from each active category.
				headlineFeedList = getFeedHeadlineListFromUnreadLast(feed, headlineMAX, false, null);
				if (headlineFeedList != null && !headlineFeedList.isEmpty()) {
					if (headlineFeedList.size() < (headlineMAX - 1)) {
						for (Feed oneHeadline : getFeedHeadlineListFromAllCat(feed.getCode(), active_category, 2, false, null))
							headlineFeedList.addIfLonger(oneHeadline);
						for (Feed oneHeadline : getFeedHeadlineListFromAllCat(feed.getCode(), active_category, 2, false))
							headlineFeedList.addIfLonger(oneHeadline);
					}
				} else
					headlineFeedList = getFeedHeadlineListFromUnreadLast(feed, headlineMAX, false);
			} else {
				headlineFeedList = null;
			}
		} else if (category != null && !category.equals("news")) {
			// For other categories, articles flagged HEADLINE = 1 are tried first. If fewer than 5
			// are found, unflagged image articles of the same category fill the gap, and if none
			// are found the strip holds unflagged ones only.
			headlineFeedList = getFeedHeadlineListFromUnreadLast(feed, headlineMAX, true, null);
			if (headlineFeedList == null || headlineFeedList.isEmpty())
				headlineFeedList = getFeedHeadlineListFromUnreadLast(feed, headlineMAX, true);
			if (headlineFeedList != null && !headlineFeedList.isEmpty()) {
				if (headlineFeedList.size() < (headlineMAX - 1))
					for (Feed oneHeadline : getFeedHeadlineListFromUnreadLast(feed, headlineMAX, false))
						headlineFeedList.addIfLonger(oneHeadline);
			} else {
				headlineFeedList = getFeedHeadlineListFromUnreadLast(feed, headlineMAX, false);
			}
		} else {
			// A null category leaves the channel without a headline list.
			headlineFeedList = null;
		}

		// The body starts at row indexStart, and the page size comes from Settings.getFeedMAX.
		feedList = getFeedListFromUnreadLastWithRelated(feed, indexStart, searchQueryStr, null);
		if (feedList == null || feedList.isEmpty())
			feedList = getFeedListFromUnreadLastWithRelated(feed, indexStart, searchQueryStr, null);
		if (headlineFeedList != null)
			feedList.remove(headlineFeedList);
		if (feedList != null) {
			// The channel map carries the body, the headlines, a null name and the requested
			// category.
			HashMap<String, Object> channelListElement = new HashMap<>();
			channelListElement.put("feeds", feedList);
			channelListElement.put("headlines", headlineFeedList);
			channelListElement.put("name", null);
			channelListElement.put("category", category);
			channelList.add(channelListElement);
		} else {
			active_category = new MyCountryFeedDao(mContext).getStreamNameSorted(new CountryFeed(feed.getCode(), feed.getCategory()));

			if (active_category == null)
				return null;

			for (String name : active_category) {
				if (feedName != null && !name.equals(feedName))
					continue;
				if (name != null)
					feed.setName(name);
				else
					feed.setName(null);
				feedList = getFeedListFromUnreadLastWithRelated(feed, indexStart, searchQueryStr, null);
				if (feedList != null) {
					HashMap<String, Object> feedsChannelMap = new HashMap<>();
					feedsChannelMap.put("feeds", feedList);
					feedsChannelMap.put("name", name);
					feedsChannelMap.put("category", category);
					channelList.add(feedsChannelMap);
				}
			}
		}

		return channelList;
	}

	/**
	 * Returns each distinct category present in rows of the given country code. The column is read
	 * by the literal name "CATEGORY".
	 */
	public List<String> getActiveCategory(String code) {
		String[] feedKeys = new String[1];
		feedKeys[0] = code;
		Cursor c = null;
		List<String> categories = new ArrayList<>();

		TableHelper t = getTableHelper();
		String q = " SELECT DISTINCT " + FeedTable.Columns.CATEGORY + " FROM " + t.getTableName() + " WHERE " + FeedTable.Columns.CODE + " = ? ";
		try {
			c = getDbHelper(mContext).getReadableDatabase().rawQuery(q, feedKeys);
		} catch (Exception e) {
			Log.d(TAG, "getActiveCategory error: " + e);
		}
		if (c.moveToFirst())
			do {
				categories.add(c.getString(c.getColumnIndex("CATEGORY")));
			} while (c.moveToNext());
		if (c != null)
			c.close();

		return categories;
	}

	/**
	 * Same as the five-argument form with no search text.
	 */
	public FeedList<Feed> getFeedHeadlineListFromAllCat(String code, ArrayList<String> categories, int headLineMAX, boolean headlineOnly) {
		return getFeedHeadlineListFromAllCat(code, categories, headLineMAX, headlineOnly, null);
	}

	/**
	 * Runs one query per category, each limited to headLineMAX rows, so the result can hold up to
	 * categories.size() × headLineMAX articles. For example, 4 categories with a limit of 2 give
	 * at most 8.
	 */
	public FeedList<Feed> getFeedHeadlineListFromAllCat(String code, ArrayList<String> categories, int headLineMAX, boolean headlineOnly, String searchQueryStr) {
		FeedList<Feed> headlineFeedListAll = new FeedList<>();
		String[] feedKeys = new String[2];
		String headlines_q = null;
		Feed feed;
		Cursor c = null;

		// feedKeys is reused across iterations, so a null category keeps the previous code and
		// category. A leading null leaves both keys null, and the query then matches any non-empty
		// code.
		for (String category : categories) {
			if (category != null) {
				feedKeys[0] = code;
				feedKeys[1] = category;
			}
			TableHelper t = getTableHelper();
			// The three arguments bind the code, the exact category and a substring pattern
			// matched against ADD_CATEGORY, so an article filed under another category still
			// matches through its extra categories.
			String[] queryArgs = feedKeys[1] != null ? new String[] { feedKeys[0], feedKeys[1], "%" + feedKeys[1] + "%" } : feedKeys;
			headlines_q = " SELECT * " + " FROM " + t.getTableName() + " WHERE " + (feedKeys[0] != null ? FeedTable.Columns.CODE + " = ? " : FeedTable.Columns.CODE + " != '' ")
					+ (feedKeys[1] != null ? " AND ( " + FeedTable.Columns.CATEGORY + " = ? OR " + FeedTable.Columns.ADD_CATEGORY + " LIKE ? )" : "") + " AND "
					+ FeedTable.Columns.IMAGE + " != '' " + " AND " + FeedTable.Columns.IMAGE + " != 'NONE' " + (headlineOnly ? " AND " + FeedTable.Columns.HEADLINE + " = 1 " : "") + " ORDER BY "
					+ FeedTable.Columns.TIMESTAMP + " DESC " + " , " + FeedTable.Columns.SCORE + " DESC " + " LIMIT " + headLineMAX;

			try {
				c = getDbHelper(mContext).getReadableDatabase().rawQuery(headlines_q, queryArgs);
			} catch (Exception e) {
				Log.d(TAG, "getFeedHeadlineListFromUnreadLast error: " + e);
			}
			Date now = new Date();
			// A query that throws only logs, and that category adds nothing.
			if (c != null && c.moveToFirst())
				do {
					feed = this.th.newInstance(c);
					Date created = feed.getCreated();
					if (created == null || created.compareTo(now) <= 0)
						headlineFeedListAll.addIfLonger(feed);
				} while (c.moveToNext());
			if (c != null)
				c.close();
		}

		return headlineFeedListAll;
	}

	/**
	 * Selects untagged rows (TAGS null and TAGGED = 0) across all codes, newest TIMESTAMP first,
	 * skipping future-dated ones.
	 */
	public FeedList<Feed> getWithNoTag(Feed dao_query) {
		String[] feedKeys = new String[1];
		feedKeys[0] = dao_query.getCode();
		if (dao_query.getCategory() != null) {
			feedKeys = new String[2];
			feedKeys[0] = dao_query.getCode();
			feedKeys[1] = dao_query.getCategory();
		}
		TableHelper t = getTableHelper();
		String headlines_q = " SELECT * " + " FROM " + t.getTableName() + " WHERE " + "TAGS IS NULL " + " AND " + FeedTable.Columns.TAGGED + " = 0 " + " ORDER BY " + FeedTable.Columns.TIMESTAMP + " DESC";

		FeedList<Feed> headlinesFeedList = new FeedList<>();

		Cursor c = null;

		try {
			c = getDbHelper(mContext).getReadableDatabase().rawQuery(headlines_q, null);
		} catch (Exception e) {
			Log.d(TAG, "getFeedHeadlineListFromUnreadLast error: " + e);
		}
		Feed feed;
		Date now = new Date();
		if (c != null && c.moveToFirst()) {
			do {
				feed = this.th.newInstance(c);
				Date created = feed.getCreated();
				if (created == null || created.compareTo(now) <= 0)
					headlinesFeedList.add(feed);
			} while (c.moveToNext());
			if (c != null)
				c.close();
		}

		return headlinesFeedList;

	}

	/**
	 * Returns up to headlineMAX image articles, newest created date first. The match on code and
	 * category ignores case, and newsOnly restricts the result to rows flagged HEADLINE = 1.
	 */
	public FeedList<Feed> getFeedHeadlineListFromUnreadLast(Feed dao_query, int headlineMAX, boolean newsOnly, String searchQueryStr) {
		String[] feedKeys = new String[2];
		// With a category, the keys are the code, the category and "%category%", in placeholder
		// order.
		if (dao_query.getCategory() != null) {
			feedKeys = new String[3];
			feedKeys[0] = dao_query.getCode();
			feedKeys[1] = dao_query.getCategory();
			feedKeys[2] = "%" + dao_query.getCategory() + "%";
		}
		TableHelper t = getTableHelper();
		// GROUP BY TITLE collapses articles with the same title to one row, so a story carried by
		// several sources appears once.
		String headlines_q = " SELECT * " + " FROM " + t.getTableName() + " WHERE "
				+ (dao_query.getCode() != null ? FeedTable.Columns.CODE + " = ? COLLATE NOCASE " : FeedTable.Columns.CODE + " != '' ")
				+ (dao_query.getCategory() != null ? " AND (" + FeedTable.Columns.CATEGORY + " = ? COLLATE NOCASE OR " + FeedTable.Columns.ADD_CATEGORY + " LIKE ? )" : "") + " AND " + FeedTable.Columns.IMAGE + " != '' " + " AND " + FeedTable.Columns.IMAGE + " != 'NONE' " + (newsOnly ? " AND " + FeedTable.Columns.HEADLINE + " = 1 " : "")
				+ " GROUP BY " + FeedTable.Columns.TITLE + " ORDER BY " + FeedTable.Columns.CREATED + " DESC" + " LIMIT " + headlineMAX + 10;
		FeedList<Feed> headlinesFeedList = new FeedList<>();

		Cursor c = null;

		try {
			c = getDbHelper(mContext).getReadableDatabase().rawQuery(headlines_q, feedKeys);
		} catch (Exception e) {
			Log.d(TAG, "getFeedHeadlineListFromUnreadLast error: " + e);
		}
		Feed feed;
		Date now = new Date();
		if (c != null && c.moveToFirst()) {
			do {
				feed = this.th.newInstance(c);
				Date created = feed.getCreated();
				if (created == null || created.compareTo(now) <= 0) {
					// The loop stops at the first past-dated row beyond headlineMAX, so the SQL
					// limit only bounds how many rows are scanned.
					if (headlinesFeedList.size() < headlineMAX)
						headlinesFeedList.addIfLonger(feed);
					else
						break;
				}
			} while (c.moveToNext());
			if (c != null)
				c.close();
		}

		return headlinesFeedList;
	}

	public FeedList<Feed> getFeedHeadlineListFromUnreadLast(Feed dao_query, int headlineMAX, boolean newsOnly) {
		return getFeedHeadlineListFromUnreadLast(dao_query, headlineMAX, newsOnly, null);
	}

	/**
	 * Builds one page of body rows for a code, category and optional source name, or for a
	 * free-text or "#tag#" search. Rows with an image are paired two to a line where the rules
	 * below allow.
	 */
	public FeedList<Feed> getFeedListFromUnreadLastWithRelated(Feed dao_query, int indexStart, String searchQueryStr, String reqFilter) {
		FeedList<Feed> feedList;
		Settings settings = Settings.getInstance(mContext);
		int FEED_ITEM_MAX = settings.getFeedMAX();
		TableHelper t = getTableHelper();
		FeedsTagsDao ft = new FeedsTagsDao(mContext);
		String[] feedKeys = new String[1];
		// A search clears code and category on dao_query, which is also the caller's object, so
		// results span every country and category.
		if (searchQueryStr != null && !searchQueryStr.equals("")) {
			dao_query.setCategory(null);
			dao_query.setCode(null);
			feedKeys = null;
		} else
			feedKeys[0] = dao_query.getCode();

		// Key order always follows the placeholder order in head_q: code, then category, then
		// name.
		if (dao_query.getCategory() != null) {
			feedKeys = new String[2];
			feedKeys[0] = dao_query.getCode();
			feedKeys[1] = dao_query.getCategory();
		}
		if (dao_query.getName() != null) {
			if (dao_query.getCategory() != null) {
				feedKeys = new String[3];
				feedKeys[0] = dao_query.getCode();
				feedKeys[1] = dao_query.getCategory();
				feedKeys[2] = dao_query.getName();
			} else {
				feedKeys = new String[2];
				feedKeys[0] = dao_query.getCode();
				feedKeys[1] = dao_query.getName();
			}
		}
		// quotes doubled so the search text stays inside its SQL literal
		String escapedQueryStr = searchQueryStr != null ? searchQueryStr.replace("'", "''") : null;
		String freeQueryStr = " AND (" + FeedTable.Columns.TITLE + " LIKE '%" + escapedQueryStr + "%' OR " + FeedTable.Columns.DESCRIPTION + " LIKE '%" + escapedQueryStr + "%' )";
		// Tag pattern for "#tag#" searches. For example, "#tag#Sport " becomes "%sport%".
		String tagPattern = "%" + (searchQueryStr != null ? searchQueryStr.replace("#tag#", "").toLowerCase().trim() : "") + "%";
		// Tag search joins each article to its tag rows and matches the tag against tagPattern,
		// optionally restricted to one category.
		String q = " SELECT * " + " FROM " + t.getTableName() + " INNER JOIN " + ft.getTableHelper().getTableName() + " ON "
				+ (dao_query.getCategory() != null ? t.getTableName() + "." + FeedTable.Columns.CATEGORY + " = ? AND " : "")
				+ t.getTableName() + "." + FeedTable.Columns._id + " = " + ft.getTableHelper().getTableName() + "." + FeedsTagsTable.Columns.FEED_ID + " AND ( " + ft.getTableHelper().getTableName() + "." + FeedsTagsTable.Columns.TAG
				+ " LIKE ?  )" + " GROUP BY " + FeedTable.Columns.TITLE + " ORDER BY "
				+ FeedTable.Columns.CREATED + " DESC " + (indexStart > 0 ? " LIMIT " + indexStart + ", " + FEED_ITEM_MAX : " LIMIT " + FEED_ITEM_MAX);

		// The code filter also admits rows whose code is 'a00'. Paging uses LIMIT offset, count;
		// for example, indexStart 20 and FEED_ITEM_MAX 15 give "LIMIT 20, 15", which is rows 21 to
		// 35.
		String head_q = " SELECT * " + " FROM " + t.getTableName() + " WHERE " + (dao_query.getCode() != null ? "(" + FeedTable.Columns.CODE + " = ?  COLLATE NOCASE OR " + FeedTable.Columns.CODE
				+ " = 'a00' COLLATE NOCASE )" : FeedTable.Columns.CODE + " != '' ") + (dao_query.getCategory() != null ? " AND " + FeedTable.Columns.CATEGORY + " = ? COLLATE NOCASE " : "")
				+ (dao_query.getName() != null ? " AND " + FeedTable.Columns.NAME + " = ? " : "") + ((searchQueryStr == null || searchQueryStr.equals("")) ? "" : freeQueryStr) + " GROUP BY "
				+ FeedTable.Columns.TITLE + " ORDER BY " + FeedTable.Columns.CREATED + " DESC" + (indexStart > 0 ? " LIMIT " + indexStart + ", " + FEED_ITEM_MAX : " LIMIT " + FEED_ITEM_MAX);

		// A "#tag#" search replaces the plain query with the tag join and rebinds its arguments.
		if (searchQueryStr != null && !searchQueryStr.equals("") && searchQueryStr.startsWith("#tag#")) {
			head_q = q;
			feedKeys = dao_query.getCategory() != null ? new String[] { dao_query.getCategory() + " COLLATE NOCASE ", tagPattern } : new String[] { tagPattern };
		}

		feedList = new FeedList<>();

		Cursor c = null;

		try {
			c = getDbHelper(mContext).getReadableDatabase().rawQuery(head_q, feedKeys);
		} catch (Exception e) {
			Log.d(TAG, "getListFromUnreadLastWithRelated error: " + e);
		}
		int feedsListSize = 0;
		Feed feed;
		boolean hideRead = settings.shouldHideReadFeed();
		Date now = new Date();
		if (c != null && c.moveToFirst()) {
			do {
				feed = this.th.newInstance(c);
				Date created = feed.getCreated();

				// Future-dated rows are dropped. With hide-read on, unsponsored rows read 3 or
				// more times and sponsored rows read 5 or more times are dropped as well.
				if (created != null && created.compareTo(now) > 0)
					continue;
				// skip feeds read too often when read feeds are hidden
				if ((feed.getSponsorised() == 0 && feed.getReadcounter() > 2 && hideRead) || (feed.getSponsorised() == 1 && feed.getReadcounter() > 4 && hideRead))
					continue;

				// Each row is relabeled with the query's code, name and category. These are null
				// after a search.
				feed.setCode(dao_query.getCode());
				feed.setName(dao_query.getName());
				feed.setCategory(dao_query.getCategory());
				// A row can start a pair only if it has a real image, no alert, and feedsListSize
				// is a multiple of 5 (0, 5, 10, …). Any other row is appended on its own.
				if (feed.getImage() == null || feed.getImage().equals("") || feed.getImage().equals("NONE") || feed.getAlert() != 0 || feedsListSize % 5 != 0) {
					feedList.addIfLonger(feed);
					feedsListSize++;
					continue;
				} else {
					// Consuming the next row here means the outer loop does not revisit it, and it
					// does not go through the future-date and read-count checks above.
					if (c.moveToNext()) {
						// pair this feed with the next one as its right feed
						Feed left_feed = feed;
						Feed right_feed = this.th.newInstance(c);
						right_feed.setCode(dao_query.getCode());
						right_feed.setName(dao_query.getName());
						right_feed.setCategory(dao_query.getCategory());
						// A right row with the same title or link as the left is dropped, and the
						// left row is added alone.
						if (right_feed.getTitle().equals(left_feed.getTitle())) {
							feedList.addIfLonger(left_feed);
							feedsListSize++;
							continue;
						}
						if (right_feed.getLink().equals(left_feed.getLink())) {
							feedList.addIfLonger(left_feed);
							feedsListSize++;
							continue;
						}
						// right feed already read at least twice: keep the left one alone
						if ((right_feed.getSponsorised() == 0 && right_feed.getReadcounter() >= 2 && hideRead)) {
							feedList.addIfLonger(left_feed);
							feedsListSize++;
							continue;
						}
						// sponsored right feed already read at least twice: keep the left one alone
						if ((right_feed.getSponsorised() == 1 && right_feed.getReadcounter() >= 2 && hideRead)) {
							feedList.addIfLonger(left_feed);
							feedsListSize++;
							continue;
						}
						// the rest is okay display the two feed in a row
						HashMap<String, String> map = getMapFromFeed(right_feed);
						// right feed without image: show both on separate lines
						if (right_feed.getImage() == null || right_feed.getImage().equals("") || right_feed.getImage().equals("NONE")) {
							feedList.addIfLonger(left_feed);
							feedList.addIfLonger(right_feed);
							feedsListSize++;
							continue;
						}

						try {
							// On success the right row travels as JSON inside the left feed.
							// feedsListSize then grows by 2 (here and below), so a pair formed at
							// size 0 leaves it at 2.
							feed.setRight_feed(mGson.toJson(map));
							feedsListSize++;
						} catch (Exception e) { // if not working just show line by line
							feedList.addIfLonger(left_feed);
							feedList.addIfLonger(right_feed);
							feedsListSize++;
							continue;
						}
						feedList.addIfLonger(feed);
						feedsListSize++;
					} else {
						// The last row, with nothing after it to pair with, is appended alone.
						feedList.addIfLonger(feed);
						feedsListSize++;
						continue;
					}
				}
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return feedList;
	}

	/**
	 * Finds up to 5 other articles sharing a tag with the given one, either in its category or,
	 * when otherCat is set, in any other category.
	 */
	public FeedList<Feed> getFeedListFromTags(Feed feed, boolean otherCat) {
		Settings settings = Settings.getInstance(mContext);
		settings.getReadFeedMAX();
		TableHelper t = getTableHelper();
		String tags = feed.getTags();
		String[] feedKeys = { tags };
		String category = feed.getCategory();
		Feed feeds_q = new Feed();
		feeds_q.setCode(feed.getCode());
		getWithNoTag(feeds_q);

		FeedsTagsDao ft = new FeedsTagsDao(mContext);
		List<String> queryArgs = new ArrayList<>();
		// The first bound argument is the category. A null category is bound as the text "null".
		queryArgs.add(String.valueOf(category));
		// Several comma-separated tags produce the fragment "LIKE ? OR table.TAG LIKE ?…", one
		// pattern per tag. For example, "Politics, Economy" gives the arguments [category,
		// "%politics%", "%economy%"].
		if (tags.split(",").length > 1) {
			StringBuilder sb = new StringBuilder();
			for (String tag : tags.split(",")) {
				if (sb.length() == 0) {
					sb.append(" LIKE ? ");
				} else {
					sb.append(" OR " + ft.getTableHelper().getTableName() + "." + FeedsTagsTable.Columns.TAG + " LIKE ?");
				}
				queryArgs.add("%" + tag.toLowerCase().trim() + "%");
			}
			feedKeys[0] = sb.toString();
		} else {
			// A single tag is used as given, without lower-casing or trimming.
			queryArgs.add("%" + tags + "%");
		}
		String q = " SELECT * " + " FROM " + t.getTableName() + " INNER JOIN " + ft.getTableHelper().getTableName() + " ON " + t.getTableName() + "." + FeedTable.Columns.CATEGORY
				+ (!otherCat ? " = ?" : " != ?") + " AND " + t.getTableName() + "." + FeedTable.Columns._id + " = " + ft.getTableHelper().getTableName() + "." + FeedsTagsTable.Columns.FEED_ID + " AND ( "
				+ ft.getTableHelper().getTableName() + "." + FeedsTagsTable.Columns.TAG + feedKeys[0] + " )  ORDER BY " + FeedTable.Columns.TIMESTAMP + " DESC " + " LIMIT " + "5";
		// For a single tag, the query is rebuilt with a plain "like ?" on the tag column.
		if (tags.split(",").length == 1)
			q = " SELECT * " + " FROM " + t.getTableName() + " INNER JOIN " + ft.getTableHelper().getTableName() + " ON " + t.getTableName() + "." + FeedTable.Columns.CATEGORY + (!otherCat ? " = ?" : " != ?")
					+ " AND " + t.getTableName() + "." + FeedTable.Columns._id + " = " + ft.getTableHelper().getTableName() + "." + FeedsTagsTable.Columns.FEED_ID + " AND ( " + ft.getTableHelper().getTableName() + "."
					+ FeedsTagsTable.Columns.TAG + " like ? )  ORDER BY " + FeedTable.Columns.TIMESTAMP + " DESC LIMIT " + "5";
		Cursor c = null;
		Feed feed_dao;
		Date now = new Date();
		FeedList<Feed> feedList = new FeedList<>();
		// Any failure is printed, and whatever was collected so far is returned.
		try {
			c = getDbHelper(mContext).getReadableDatabase().rawQuery(q, queryArgs.toArray(new String[0]));

			if (c.moveToFirst()) {
				do {
					feed_dao = this.th.newInstance(c);
					// Skipped rows are those dated in the future, the source article itself and
					// any article read at least once.
					Date created = feed_dao.getCreated();

					// if not read - get this feed
					if ((created != null && created.compareTo(now) > 0) || feed_dao.getId() == feed.getId() || feed_dao.getReadcounter() > 0)
						continue;

					feed_dao.setCode(feed.getCode());
					feed_dao.setName(feed.getName());
					feed_dao.setCategory(feed.getCategory());

					feedList.addIfLonger(feed_dao);
				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return feedList;
	}

	/**
	 * Returns read articles (READED = 1) for the code and optional category, newest TIMESTAMP
	 * first and then highest SCORE.
	 */
	public FeedList<Feed> getFeedListFromReadedLastWithRelated(Feed dao_query, int lastMAX) {
		Settings settings = Settings.getInstance(mContext);
		settings.getReadFeedMAX();
		String[] feedKeys = { dao_query.getCode(), "1" };
		String selection = FeedTable.Columns.CODE + "=? AND " + FeedTable.Columns.READED + "=?";
		if (dao_query.getCategory() != null) {
			selection = FeedTable.Columns.CODE + "=? AND " + FeedTable.Columns.CATEGORY + "=? AND " + FeedTable.Columns.READED + "=?";
			feedKeys = new String[3];
			feedKeys[0] = dao_query.getCode();
			feedKeys[1] = dao_query.getCategory();
			feedKeys[2] = "1";
		}

		Feed feed;
		FeedList<Feed> feedList = new FeedList<>();
		Date now = new Date();
		// Uses the DAO's own query with the selection and arguments built above, rather than raw
		// SQL.
		Cursor cs = query(selection, feedKeys, FeedTable.Columns.TIMESTAMP + " DESC" + ", " + FeedTable.Columns.SCORE + " DESC");

		if (cs.moveToFirst()) {
			do {
				feed = this.th.newInstance(cs);
				Date created = feed.getCreated();
				if (created != null && created.compareTo(now) > 0)
					continue;
				feed.setCode(dao_query.getCode());
				feed.setName(dao_query.getName());
				feed.setCategory(dao_query.getCategory());
				feedList.addIfLonger(feed);
			} while (cs.moveToNext());
		}
		if (cs != null && !cs.isClosed()) {
			cs.close();
		}
		return feedList;
	}

	/**
	 * Pages through all articles of a code as string maps. A category of "all" or null drops the
	 * category filter.
	 */
	public FeedArrayList<Map<String, String>> getListFromAllLast(Feed dao_query, int indexStart) {
		Settings settings = Settings.getInstance(mContext);
		int FEED_ITEM_MAX = settings.getFeedMAX();
		TableHelper t = getTableHelper();
		String[] feedKeys = { dao_query.getCode() };
		// The number and order of keys must match the placeholders added to q: code, then
		// category, then name.
		if (dao_query.getCategory() != null && !dao_query.getCategory().equals("all")) {
			feedKeys = new String[2];
			feedKeys[0] = dao_query.getCode();
			feedKeys[1] = dao_query.getCategory();
		}
		if (dao_query.getName() != null) {
			if (dao_query.getCategory() != null && !dao_query.getCategory().equals("all")) {
				feedKeys = new String[3];
				feedKeys[0] = dao_query.getCode();
				feedKeys[1] = dao_query.getCategory();
				feedKeys[2] = dao_query.getName();
			} else {
				feedKeys = new String[2];
				feedKeys[0] = dao_query.getCode();
				feedKeys[1] = dao_query.getName();
			}
		}

		// GROUP BY TITLE keeps one row per title, and the LIMIT uses the same offset and count
		// paging as the body query.
		String q = " SELECT * " + " FROM " + t.getTableName() + " WHERE " + FeedTable.Columns.CODE + " = ? " + (dao_query.getCategory() != null && !dao_query.getCategory().equals("all") ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "")
				+ (dao_query.getName() != null ? " AND " + FeedTable.Columns.NAME + " = ? " : "") + " GROUP BY " + FeedTable.Columns.TITLE + " ORDER BY " + FeedTable.Columns.TIMESTAMP + " DESC" + (
				indexStart > 0 ? " LIMIT " + indexStart + ", " + FEED_ITEM_MAX : " LIMIT " + FEED_ITEM_MAX);

		FeedArrayList<Map<String, String>> feedList = new FeedArrayList<>();
		Cursor c = getDbHelper(mContext).getReadableDatabase().rawQuery(q, feedKeys);

		Feed left_feed;
		settings.shouldHideReadFeed();
		Date now = new Date();
		if (c.moveToFirst()) {
			do {
				left_feed = this.th.newInstance(c);
				Date created = left_feed.getCreated();
				if (created != null && created.compareTo(now) > 0)
					continue;
				left_feed.setCode(dao_query.getCode());
				left_feed.setName(dao_query.getName());
				left_feed.setCategory(dao_query.getCategory());
				// Each row is stored as its flattened map rather than as a Feed.
				feedList.addIfLonger(getMapFromFeed(left_feed));
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return feedList;
	}

	/**
	 * Flattens a Feed into string pairs. Numbers become decimal text, booleans become "yes" or
	 * "no", and a null feed yields a null map.
	 */
	public static HashMap<String, String> getMapFromFeed(Feed feed) {
		String key = null;
		String value = null;

		HashMap<String, String> map = null;

		if (feed != null) {
			map = new HashMap<>();
			key = "id";
			value = "" + feed.getId();
			map.put(key, value);

			key = "code";
			value = feed.getCode();
			map.put(key, value);

			key = "category";
			value = feed.getCategory();
			map.put(key, value);

			key = "name";
			value = feed.getName();
			map.put(key, value);

			key = "tags";
			value = feed.getTags();
			map.put(key, value);

			key = "title";
			value = feed.getTitle();
			map.put(key, value);

			key = "encoding";
			value = feed.getEncoding();
			map.put(key, value);

			key = "maintitle";
			value = feed.getMaintitle();
			map.put(key, value);

			key = "subtitle";
			value = feed.getSubtitle();
			map.put(key, value);

			key = "link";
			value = feed.getLink();
			map.put(key, value);

			key = "favicon";
			value = feed.getFavicon();
			map.put(key, value);

			key = "description";
			value = feed.getDescription();
			map.put(key, value);

			key = "description_short";
			value = feed.getDescription_short();
			map.put(key, value);

			key = "pubdate";
			value = feed.getPubdate();
			map.put(key, value);

			key = "timestamp";
			value = "" + feed.getTimestamp();
			map.put(key, value);

			key = "image";
			value = feed.getImage();
			map.put(key, value);

			key = "media";
			value = feed.getMedia();
			map.put(key, value);

			key = "type";
			value = feed.getType();
			map.put(key, value);

			key = "seek";
			value = "" + feed.getSeek();
			map.put(key, value);

			key = "sponsorised";
			value = "" + feed.getSponsorised();
			map.put(key, value);

			key = "alert";
			value = "" + feed.getAlert();
			map.put(key, value);

			key = "readed";
			value = feed.isReaded() ? "yes" : "no";
			map.put(key, value);

			key = "saved";
			value = feed.isSaved() ? "yes" : "no";
			map.put(key, value);

			key = "created";
			// A missing created date is replaced by the current time, in Date.toString form.
			value = feed.getCreated() != null ? feed.getCreated().toString() : new Date().toString();
			map.put(key, value);

		}

		return map;

	}

}
