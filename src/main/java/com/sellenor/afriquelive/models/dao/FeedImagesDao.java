/*
 * Supplies Storm data access for FeedImages entities: the database helper is obtained from
 * AfriqueNewsDbFactory with the given Context, and each getTableHelper call returns a new
 * FeedImagesTable for row mapping.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import com.sellenor.afriquelive.models.FeedImages;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedImagesDao extends SQLiteDao<FeedImages> {
  public FeedImagesDao(Context context) {
    super(context);
  }

  @Override
  public DatabaseHelper getDbHelper(Context context) {
    return AfriqueNewsDbFactory.getDatabaseHelper(context);
  }

  @Override
  public TableHelper getTableHelper() {
    return new FeedImagesTable();
  }

}
