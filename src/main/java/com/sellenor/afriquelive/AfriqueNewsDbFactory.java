/*
 * Supplies the Storm database definition (a name, a version and thirteen table helpers) and gives
 * out one shared DatabaseHelper built from it. getDatabaseHelper creates that helper on its first
 * call, using double-checked locking on the class. Later calls return the same helper, whatever
 * context they pass. The factory is only ever created there, through the private constructor.
 */
package com.sellenor.afriquelive;

import android.content.Context;

import com.sellenor.afriquelive.models.dao.BadgeTable;
import com.sellenor.afriquelive.models.dao.BannedmediaTable;
import com.sellenor.afriquelive.models.dao.ChannelsTable;
import com.sellenor.afriquelive.models.dao.CommentsTable;
import com.sellenor.afriquelive.models.dao.CountryFeedTable;
import com.sellenor.afriquelive.models.dao.FeedImagesTable;
import com.sellenor.afriquelive.models.dao.FeedPositionTable;
import com.sellenor.afriquelive.models.dao.FeedTable;
import com.sellenor.afriquelive.models.dao.FeedsTagsTable;
import com.sellenor.afriquelive.models.dao.MediaBundleTable;
import com.sellenor.afriquelive.models.dao.MyTagTable;
import com.sellenor.afriquelive.models.dao.RelatedfeedsTable;
import com.sellenor.afriquelive.models.dao.StationTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.api.DatabaseFactory;

/**
 * The app's database: every table of models/dao, opened once through FeedDatabaseHelper.
 */
public class AfriqueNewsDbFactory implements DatabaseFactory {

	private static final String DB_NAME = "afriquenewsDb";

	private static final int DB_VERSION = 1;

	/**
	 * Null until the first getDatabaseHelper call, then set once and never replaced.
	 */
	private static DatabaseHelper mInstance;

	private static final TableHelper[] TABLE_HELPERS = { new BadgeTable(), new BannedmediaTable(),
			new ChannelsTable(), new CommentsTable(), new CountryFeedTable(), new FeedImagesTable(),
			new FeedPositionTable(), new FeedTable(), new FeedsTagsTable(), new MediaBundleTable(),
			new MyTagTable(), new RelatedfeedsTable(), new StationTable() };

	public static DatabaseHelper getDatabaseHelper(Context ctx) {
		if (mInstance == null) {
			synchronized (AfriqueNewsDbFactory.class) {
				if (mInstance == null) {
					// Passing the application context keeps the shared helper from holding on to
					// whichever activity called first.
					mInstance = new FeedDatabaseHelper(ctx.getApplicationContext(),
							new AfriqueNewsDbFactory());
				}
			}
		}
		return mInstance;
	}

	private AfriqueNewsDbFactory() {
	}

	@Override
	public String getName() {
		return DB_NAME;
	}

	@Override
	public int getVersion() {
		return DB_VERSION;
	}

	@Override
	public TableHelper[] getTableHelpers() {
		// Returns the shared array itself, so a caller that changes it changes the table list for
		// every later call.
		return TABLE_HELPERS;
	}
}
