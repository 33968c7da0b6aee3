/*
 * A Storm database helper whose upgrade strategy drops and recreates the tables when the schema
 * version changes, so stored rows are lost.
 */
package com.sellenor.afriquelive;

import android.content.Context;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class FeedDatabaseHelper extends DatabaseHelper {

    public FeedDatabaseHelper(Context context, DatabaseFactory factory) {
        super(context, factory);
    }

    @Override
    public UpgradeStrategy getUpgradeStrategy() {
        return UpgradeStrategy.DROP_CREATE;
    }
}
