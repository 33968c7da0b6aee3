/*
 * Reads and maintains the stored CountryFeed rows of the CountryFeedTable through the Storm
 * SQLiteDao base, with the database helper taken from CountryActivity and the context kept for
 * every query. Lookups build raw SQL keyed by country code, often also by category and name,
 * usually keep only rows with DISABLED = 0, and sort by POSITION ascending. updateFromServer
 * drives the write path: it calls addIfNew for each incoming feed, which normalises the category,
 * inserts, updates or leaves the row and prunes duplicates, then deletes stored rows whose names
 * were not sent. The wrappers near the end reuse getCountryFeed or the private query helper.
 */
package com.sellenor.afriquelive.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.models.dao.CountryFeedTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public  class MyCountryFeedDao extends SQLiteDao<CountryFeed> {
    /**
     * Tag for the Log.d calls in updateFromServer, deleteIfavailable and addIfNew.
     */
    private static final String TAG = MyCountryFeedDao.class.getName();
    /**
     * Kept from the constructor because every query passes it to getDbHelper to reach the
     * database.
     */
    Context mContext = null;



    public MyCountryFeedDao(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public DatabaseHelper getDbHelper(Context context) {
        // Each query below asks this helper for a readable database.
        return CountryActivity.getDatabaseHelper(context);
    }

    /**
     * Determines which table this DAO uses.
     */
    @Override
    public TableHelper getTableHelper() {
        return new CountryFeedTable();
    }

    /**
     * Returns the distinct categories that have at least one enabled channel for the country, in
     * the order SQLite yields them, since there is no ORDER BY; an empty list when rawQuery throws
     * SQLiteException.
     */
    public ArrayList<String> getActiveCategories(String country_code) {
        // The country code is bound through the placeholder, while DISABLED = 0 is written
        // straight into the SQL.
        String whereClause = CountryFeedTable.Columns.CODE + " = ? " + " AND " + CountryFeedTable.Columns.DISABLED + " = " + 0 + " ";
        String[] whereArgs = {country_code};
        ArrayList<String> categories = new ArrayList<String>();
        TableHelper helper = getTableHelper();
        String sqlString = "SELECT DISTINCT " + CountryFeedTable.Columns.CATEGORY + " FROM " + helper.getTableName() + " WHERE " + whereClause;

        Cursor mCountryCursor;
        try {
            mCountryCursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sqlString, whereArgs);
        } catch (SQLiteException e) {
            return categories;
        }
        if (mCountryCursor.moveToFirst()) {
            do {
                // The column is looked up by the literal name "CATEGORY", so the selected column
                // must carry exactly that name; the contains check keeps the list free of repeats
                // on top of DISTINCT.
                String category = mCountryCursor.getString(mCountryCursor.getColumnIndex("CATEGORY"));
                if(!categories.contains(category)) categories.add(category);
            } while (mCountryCursor.moveToNext());
        }
        mCountryCursor.close();
        return categories;
    }

    /**
     * Gives the feed ids of the country's enabled channels in the given category and in the A0 and
     * A00 categories, by POSITION. Example: category "sport" yields the ids of enabled rows whose
     * category is sport, A0 or A00. There is no GROUP BY, so a feed id stored on several matching
     * rows appears once per row.
     */
    public List<Long> getCountryFeedIds(String country_code, String category) {
        String whereClause = CountryFeedTable.Columns.CODE + " = ? " + " AND " + CountryFeedTable.Columns.CATEGORY + " IN ( ?, 'A0', 'A00' ) AND " + CountryFeedTable.Columns.DISABLED + " = " + 0 + " ";
        String[] whereArgs = {country_code, category};
        String sqlString = "SELECT * FROM " + getTableHelper().getTableName() + " WHERE " + whereClause + " ORDER BY " + CountryFeedTable.Columns.POSITION + " ASC";
        Cursor mCountryCursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sqlString, whereArgs);
        // The finally block closes the cursor even when reading a row throws.
        try {
            List<Long> feedIds = new LinkedList<>();
            for (boolean hasRow = mCountryCursor.moveToFirst(); hasRow; hasRow = mCountryCursor.moveToNext()) {
                CountryFeed feed = th.newInstance(mCountryCursor);
                feedIds.add(Long.valueOf(feed.getFeed_id()));
            }
            return feedIds;
        } finally {
            mCountryCursor.close();
        }
    }

    /**
     * Builds the WHERE clause from key_feed: the code always, plus category and name when each is
     * non-null, giving four shapes whose args follow placeholder order. Example: code "sn",
     * category null, name "X" gives CODE = ? AND NAME = ? with args {"sn", "X"}.
     */
    public List<CountryFeed> getCountryFeed(CountryFeed key_feed, int limit) {
        String[] whereArgs;
        String whereClause;
        boolean hasCategory = key_feed.getCategory() != null;
        boolean hasName = key_feed.getName() != null;

        if (!hasCategory) {
            whereClause = CountryFeedTable.Columns.CODE + " = ? ";
            whereArgs = new String[]{key_feed.getCode()};
        } else {
            whereClause = CountryFeedTable.Columns.CODE + " = ?  AND " + CountryFeedTable.Columns.CATEGORY + " = ? ";
            whereArgs = new String[]{key_feed.getCode(), key_feed.getCategory()};
        }
        // When a name is given, this block replaces the clause chosen above, so the category
        // choice is made again here.
        if (hasName) {
            if (!hasCategory) {
                whereClause = CountryFeedTable.Columns.CODE + " = ?  AND " + CountryFeedTable.Columns.NAME + " = ? ";
                whereArgs = new String[]{key_feed.getCode(), key_feed.getName()};
            } else {
                whereClause = CountryFeedTable.Columns.CODE + " = ?  AND " + CountryFeedTable.Columns.CATEGORY + " = ? " + " AND " + CountryFeedTable.Columns.NAME + " = ? ";
                whereArgs = new String[]{key_feed.getCode(), key_feed.getCategory(), key_feed.getName()};
            }
        }

        whereClause += " AND " + CountryFeedTable.Columns.DISABLED + " = " + 0 + " ";
        TableHelper helper = getTableHelper();
        // GROUP BY FEED_ID leaves one row per feed id; LIMIT is appended only for limit > 0, so 0
        // or a negative value returns every match. Example: limit 5 appends " LIMIT 5".
        String sqlString = "SELECT * FROM " + helper.getTableName() + " WHERE " + whereClause + " GROUP By " + CountryFeedTable.Columns.FEED_ID + " ORDER BY " + CountryFeedTable.Columns.POSITION + " ASC" + ((limit > 0) ? " LIMIT " + limit : "");

        Cursor mCountryCursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sqlString, whereArgs);

        try {
            List<CountryFeed> countryFeeds = new ArrayList<>();
            for (boolean hasRow = mCountryCursor.moveToFirst(); hasRow; hasRow = mCountryCursor.moveToNext()) {
                CountryFeed countryFeed = th.newInstance(mCountryCursor);
                countryFeeds.add(countryFeed);
            }
            return countryFeeds;
        } finally {
            mCountryCursor.close();
        }

    }

    /**
     * Uses the same four-way WHERE clause as getCountryFeed but returns channel names, sorted by
     * POSITION and then newest CREATED first. DISTINCT covers name, disabled, position and created
     * together, so one name stored with different positions or creation times appears more than
     * once.
     */
    public ArrayList<String> getStreamNameSorted(CountryFeed key_feed) {
        String[] whereArgs;
        String whereClause;
        boolean hasCategory = key_feed.getCategory() != null;
        boolean hasName = key_feed.getName() != null;

        if (!hasCategory) {
            whereClause = CountryFeedTable.Columns.CODE + " = ? ";
            whereArgs = new String[]{key_feed.getCode()};
        } else {
            whereClause = CountryFeedTable.Columns.CODE + " = ?  AND " + CountryFeedTable.Columns.CATEGORY + " = ? ";
            whereArgs = new String[]{key_feed.getCode(), key_feed.getCategory()};
        }
        if (hasName) {
            if (!hasCategory) {
                whereClause = CountryFeedTable.Columns.CODE + " = ?  AND " + CountryFeedTable.Columns.NAME + " = ? ";
                whereArgs = new String[]{key_feed.getCode(), key_feed.getName()};
            } else {
                whereClause = CountryFeedTable.Columns.CODE + " = ?  AND " + CountryFeedTable.Columns.CATEGORY + " = ? " + " AND " + CountryFeedTable.Columns.NAME + " = ? ";
                whereArgs = new String[]{key_feed.getCode(), key_feed.getCategory(), key_feed.getName()};
            }
        }

        whereClause += " AND " + CountryFeedTable.Columns.DISABLED + " = " + 0 + " ";
        TableHelper helper = getTableHelper();
        String sqlString = "SELECT DISTINCT " + CountryFeedTable.Columns.NAME + " ,"+ CountryFeedTable.Columns.DISABLED + " ," + CountryFeedTable.Columns.POSITION + " ," + CountryFeedTable.Columns.CREATED + " FROM " + helper.getTableName() + " WHERE " + whereClause + " ORDER BY " + CountryFeedTable.Columns.POSITION + " ASC, " + CountryFeedTable.Columns.CREATED + " DESC ";

        ArrayList<String> countryFeeds = new ArrayList();
        Cursor mCountryCursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sqlString, whereArgs);
        if (mCountryCursor.moveToFirst()) {
            do {
                // Only NAME goes into the result list.
                String name = mCountryCursor.getString(mCountryCursor.getColumnIndex("NAME"));
                int position = mCountryCursor.getInt(mCountryCursor.getColumnIndex("POSITION"));
                long created = mCountryCursor.getInt(mCountryCursor.getColumnIndex("CREATED"));
                Date updated = new Date(created);
                int disabled = mCountryCursor.getInt(mCountryCursor.getColumnIndex("DISABLED"));
                countryFeeds.add(name);
            } while (mCountryCursor.moveToNext());
        }
        mCountryCursor.close();
        return countryFeeds;
    }

    /**
     * Syncs a country's stored channels with a fetched list. Returns null for a null or empty
     * list, otherwise the distinct positive results of addIfNew, which come only from inserts and
     * updates, because addIfNew returns -1 for an unchanged or rejected feed.
     */
    public List<Long> updateFromServer(String country_code, List<CountryFeed> feeds) {
        List<Long> countries = new ArrayList<>();
        List<String> stream_names = new ArrayList<>();
        if (feeds == null || feeds.isEmpty()) return null;
        int feedsAdded = 0;
        // Every incoming name is recorded, even for feeds that addIfNew rejects, so those names
        // still keep stored rows from the prune below.
        for (CountryFeed feed : feeds) {
            stream_names.add(feed.getName());
            long id = addIfNew(feed);
            if (id > 0 && !countries.contains(id)) {
                countries.add(id);
                feedsAdded++;
            }
        }
        // Stored rows found by this example are deleted when their name is missing from the
        // incoming list. Example: incoming names A and B against stored A, B and C deletes C.
        CountryFeed key = new CountryFeed();
        key.setCountry(country_code);
        List<CountryFeed> dbfeeds = listByExample(key);
        if (dbfeeds != null && !dbfeeds.isEmpty() && !stream_names.isEmpty()) {
            for (CountryFeed dbfeed : dbfeeds) {
                if (!stream_names.contains(dbfeed.getName())) delete(dbfeed.getId());
            }
        }
        // The count includes updates as well as new rows.
        Log.d(TAG, feedsAdded + " channels added!");
        return countries;
    }

    /**
     * Returns the first row with the same name and country code by POSITION, or null when none
     * matches or any exception is thrown.
     */
    public CountryFeed find(CountryFeed SelectedFeed) {
        try {
            String whereClause = CountryFeedTable.Columns.NAME + " = ? AND " + CountryFeedTable.Columns.CODE + " = ? ";
            String[] whereArgs = new String[]{
                    SelectedFeed.getName(),
                    SelectedFeed.getCode()
            };

            String sqlString = "SELECT * FROM " + getTableHelper().getTableName() + " WHERE " + whereClause + "  " + " ORDER BY " + CountryFeedTable.Columns.POSITION + " ASC";
            List<CountryFeed> countryFeeds = new ArrayList<>();
            Cursor mCountryCursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sqlString, whereArgs);
            try {
                if (mCountryCursor.moveToFirst()) {
                    countryFeeds.add(th.newInstance(mCountryCursor));
                }
            } finally {
                mCountryCursor.close();
            }
            return (!countryFeeds.isEmpty()) ? countryFeeds.get(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes every stored row with the feed's name and country code. Returns the result of the
     * final delete, or -1 when feed is null, its name or feed url is null or empty, or no row
     * matches.
     */
    public long deleteIfavailable(CountryFeed feed) {
        long affectedChannels = -1;
        if (feed == null) return affectedChannels;

        String name = feed.getName();
        String stream_link = feed.getFeedUrl();

        // Normalises the passed feed's category in place, lower-casing it and then mapping it
        // through Config.CATEGORY_SYNONIMES; this happens even when the method then returns -1.
        // Example: "Sport" becomes "sport", then its synonym when that key exists.
        if (feed.getCategory() != null) feed.setCategory(feed.getCategory().toLowerCase());
        if (feed.getCategory() != null && Config.CATEGORY_SYNONIMES.containsKey(feed.getCategory())) {
            feed.setCategory(Config.CATEGORY_SYNONIMES.get(feed.getCategory()));
        }
        if (name == null || name.equals("") || stream_link == null  || stream_link.equals("")) return affectedChannels;
        CountryFeed example = new CountryFeed();
        example.setName(name);
        example.setCode(feed.getCode());


        CountryFeed found = null;
        try {
            // When several rows match, getByExample throws TooManyResultsException. The first
            // listed row is kept as found, the rest are deleted with failures ignored, and found
            // itself is deleted below.
            found = getByExample(example);
        } catch (TooManyResultsException e) {
            Log.d(TAG, " TooManyResultsException " + e.toString());
            List<CountryFeed> countries = listByExample(example);
            for (CountryFeed val : countries) {
                if (found == null) {
                    found = val;
                    continue;
                }
                try {
                    delete(val.getId());
                } catch (Exception ex) {
                }
            }
        }
        if (found == null) return affectedChannels;
        affectedChannels = delete(found.getId());

        return affectedChannels;
    }

    /**
     * Inserts a feed or refreshes the matching stored row, matched on name, country code,
     * normalised category and feed id. Returns the insert result, or the update result when stored
     * fields differ, and -1 when feed is null, the name or feed url is blank, the row is
     * unchanged, or the insert throws.
     */
    public long addIfNew(CountryFeed feed) {
        long added = -1;
        if (feed == null) return added;

        String name = feed.getName();
        String stream_link = feed.getFeedUrl();

        // Uses the same normalisation as deleteIfavailable, done before the example is built so
        // the match uses the mapped category.
        if (feed.getCategory() != null) feed.setCategory(feed.getCategory().toLowerCase());
        if (feed.getCategory() != null && Config.CATEGORY_SYNONIMES.containsKey(feed.getCategory())) {
            feed.setCategory(Config.CATEGORY_SYNONIMES.get(feed.getCategory()));
        }
        if (name == null || name.equals("") || stream_link == null  || stream_link.equals("")) return added;
        CountryFeed example = new CountryFeed();
        example.setName(name);
        example.setCode(feed.getCode());
        example.setCategory(feed.getCategory());
        example.setFeed_id(feed.getFeed_id());

        CountryFeed found = null;
        try {
            // Duplicates are reduced to one row: the first listed match is kept and the others are
            // deleted, with delete failures ignored.
            found = getByExample(example);
        } catch (TooManyResultsException e) {
            Log.d(TAG, " TooManyResultsException " + e.toString());
            List<CountryFeed> countries = listByExample(example);
            for (CountryFeed val : countries) {
                if (found == null) {
                    found = val;
                    continue;
                }
                try {
                    delete(val.getId());
                } catch (Exception ex) {
                }
            }
        }
        if (found != null) {
            try {
                // An equal row is left untouched and falls through to the cleanup below, as does
                // any exception from the comparison or the update.
                if (isEqual(found, feed)) {
                } else {
                    // Copies the incoming values onto the stored row so that update keeps its id.
                    found.setFeed_id(feed.getFeed_id());
                    found.setUrl(feed.getUrl());
                    found.setFeedUrl(feed.getFeedUrl());
                    found.setHash(feed.getFeedhash());
                    found.setDescription(feed.getDescription());
                    found.setSeek(feed.getSeek());
                    found.setCategory(feed.getCategory());
                    found.setPosition(feed.getPosition());
                    found.setDisabled(feed.isDisabled());

                    added = update(found);
                    return added;
                }
            } catch (Exception e) {
            }

            // Reached only when a match existed but no update was made. Rows with the same country
            // and url whose name is null or empty are deleted, and -1 is returned.
            CountryFeed params = new CountryFeed();
            params.setCode(feed.getCode());
            params.setUrl(feed.getUrl());
            try {
                CountryFeed stream = getByExample(params);
                if (stream != null && (stream.getName() == null || stream.getName().equals(""))) {
                    delete(stream.getId());
                }
            } catch (TooManyResultsException e) {
                List<CountryFeed> streams = listByExample(params);
                for (CountryFeed val : streams) {
                    if (val.getName() == null || val.getName().equals("")) {
                        delete(val.getId());
                    }
                }
            }
            return added;
        }
        try {
            // Reached only when nothing matched; an insert failure is swallowed and -1 is
            // returned.
            added = insert(feed);
        } catch (Exception e) {
        }
        return added;
    }

    /**
     * Reports whether url, feed id, feed url, hash, description and category agree. A string field
     * counts as different only when both sides are non-null and unequal, and a null argument makes
     * the result true. Example: url "a" against a null url still counts as equal. Position, seek
     * and disabled are not compared, so a change only in them leaves the stored row as it was in
     * addIfNew.
     */
    boolean isEqual(CountryFeed me, CountryFeed other) {
        boolean equal = true;
        if (me == null || other == null) return equal;
        if (me.getUrl() != null && other.getUrl() != null && !me.getUrl().equals(other.getUrl()))
            equal = false;
        if (me.getFeed_id() != other.getFeed_id())
            equal = false;
        if (me.getFeedUrl() != null && other.getFeedUrl() != null && !me.getFeedUrl().equals(other.getFeedUrl()))
            equal = false;
        if (me.getFeedhash() != null && other.getFeedhash() != null && !me.getFeedhash().equals(other.getFeedhash()))
            equal = false;
        if (me.getDescription() != null && other.getDescription() != null && !me.getDescription().equals(other.getDescription()))
            equal = false;
        if (me.getCategory() != null && other.getCategory() != null && !me.getCategory().equals(other.getCategory()))
            equal = false;
        return equal;
    }

    /** The enabled channels of a country's category, by position (the older screens' name). */
    public List<CountryFeed> getCountryFeedGroupByCategory(CountryFeed key_feed, int limit) {
        return getCountryFeed(key_feed, limit);
    }

    /** The channels of a country's category, disabled ones too, by position. */
    public List<CountryFeed> getAllCountryFeedGroupByCategory(CountryFeed key_feed, int limit) {
        // Binds code and category directly, with no GROUP BY, so a feed id stored on several rows
        // appears once per row.
        return query(CountryFeedTable.Columns.CODE + " = ? AND " + CountryFeedTable.Columns.CATEGORY + " = ?",
                new String[]{key_feed.getCode(), key_feed.getCategory()}, limit);
    }

    /** The enabled channels of a country's category and of its shared sections (A0, A00). */
    public List<CountryFeed> getCountryFeedGroupByCategoryWithSection(CountryFeed key_feed, int limit) {
        // Unlike getCountryFeed there is no GROUP BY here; the limit follows query's rule, where 0
        // or less means no LIMIT.
        return query(CountryFeedTable.Columns.CODE + " = ? AND " + CountryFeedTable.Columns.CATEGORY
                        + " IN ( ?, 'A0', 'A00' ) AND " + CountryFeedTable.Columns.DISABLED + " = 0",
                new String[]{key_feed.getCode(), key_feed.getCategory()}, limit);
    }

    /** The names of the enabled channels of a country's category, by position. */
    public ArrayList<String> getCountryFeedNameByPosition(CountryFeed key_feed, int limit) {
        ArrayList<String> names = new ArrayList<>();
        // Because this goes through getCountryFeed's GROUP BY FEED_ID, the list holds one name per
        // feed id.
        for (CountryFeed feed : getCountryFeed(key_feed, limit)) names.add(feed.getName());
        return names;
    }

    public ArrayList<String> getStreamNames(CountryFeed key_feed) {
        // Same result as getStreamNameSorted.
        return getStreamNameSorted(key_feed);
    }

    /** The feed urls of a country's enabled channels. */
    public ArrayList<String> getStreamUrl(CountryFeed key_feed) {
        ArrayList<String> urls = new ArrayList<>();
        // A limit of 0 means no LIMIT, so the url of every matching enabled channel is returned,
        // taken from getUrl.
        for (CountryFeed feed : getCountryFeed(new CountryFeed(key_feed.getCode(), null), 0)) urls.add(feed.getUrl());
        return urls;
    }

    /** Every category of a country's channels, disabled ones too. */
    public ArrayList<String> getCategories(String country_code) {
        ArrayList<String> categories = new ArrayList<>();
        // There is no DISABLED filter here; each category is kept once, in order of first
        // appearance by POSITION, and a null category may appear once.
        for (CountryFeed feed : query(CountryFeedTable.Columns.CODE + " = ?", new String[]{country_code}, 0)) {
            if (!categories.contains(feed.getCategory())) categories.add(feed.getCategory());
        }
        return categories;
    }

    /** Deletes a stored channel; -1 when there is none. */
    public int deleteFrom(CountryFeed feed) {
        // Otherwise returns delete's result for the feed's id.
        return feed == null ? -1 : delete(feed.getId());
    }

    /**
     * Shared SELECT * helper: it sorts by POSITION ascending, appends LIMIT only when limit > 0,
     * and closes the cursor in finally even if reading a row throws. whereArgs must match the
     * placeholders in whereClause in count and order.
     */
    private List<CountryFeed> query(String whereClause, String[] whereArgs, int limit) {
        String sqlString = "SELECT * FROM " + getTableHelper().getTableName() + " WHERE " + whereClause
                + " ORDER BY " + CountryFeedTable.Columns.POSITION + " ASC" + ((limit > 0) ? " LIMIT " + limit : "");
        Cursor cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sqlString, whereArgs);
        try {
            List<CountryFeed> countryFeeds = new ArrayList<>();
            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                countryFeeds.add(th.newInstance(cursor));
            }
            return countryFeeds;
        } finally {
            cursor.close();
        }
    }
}
