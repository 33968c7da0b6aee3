/*
 * Storm database helper that handles a schema version change by dropping and recreating the
 * tables, so any stored rows do not survive it.
 */
package com.sellenor.africanews.models;

import android.content.Context;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class FeedImagesDatabaseHelper extends DatabaseHelper {

	public static final String DB_NAME = "africanewsDb";
	public static final int DB_VERSION = 12;

	public FeedImagesDatabaseHelper(Context ctx, DatabaseFactory dbFactory) {
		super(ctx, dbFactory);
	}

	@Override
	public UpgradeStrategy getUpgradeStrategy() {
		return UpgradeStrategy.DROP_CREATE;
	}

}
