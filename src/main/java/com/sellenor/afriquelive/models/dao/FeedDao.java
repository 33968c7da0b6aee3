/*
 * Gives Storm a data access object for Feed entities: the database helper comes from
 * AfriqueNewsDbFactory for the given Context, and row mapping comes from a new FeedTable built on
 * each getTableHelper call.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.models.Feed;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedDao extends SQLiteDao<Feed> {
  public FeedDao(Context context) {
    super(context);
  }

  @Override
  public DatabaseHelper getDbHelper(Context context) {
    return AfriqueNewsDbFactory.getDatabaseHelper(context);
  }

  @Override
  public TableHelper getTableHelper() {
    return new FeedTable();
  }

}
