package com.sellenor.africanews.models;

import android.content.Context;
import android.database.Cursor;

import com.sellenor.africanews.models.dao.RelatedfeedsDao;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.dao.RelatedfeedsTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The stories found related to an article (FeedProcessingService stores the pairs).
 */
public class MyRelatedfeedDao extends RelatedfeedsDao {

	public MyRelatedfeedDao(Context ctx) {
		super(ctx);
	}

	/**
	 * The ids of the articles related to this one, whichever side of the pair it was stored on.
	 */
	public List<Long> getRelatedIds(Feed feed) {
		List<Long> ids = new ArrayList<>();
		String id = String.valueOf(feed.getId());
		Cursor c = getReadableDb().rawQuery("SELECT " + RelatedfeedsTable.Columns.FEED_ID + ", "
				+ RelatedfeedsTable.Columns.RELATED_ID + " FROM " + getTableHelper().getTableName() + " WHERE "
				+ RelatedfeedsTable.Columns.FEED_ID + " = ? OR " + RelatedfeedsTable.Columns.RELATED_ID + " = ?",
				new String[] {id, id});
		try {
			while (c.moveToNext()) {
				long other = c.getLong(0) == feed.getId() ? c.getLong(1) : c.getLong(0);
				if (!ids.contains(other)) ids.add(other);
			}
		} finally {
			c.close();
		}
		return ids;
	}

	public int getTotalCount() {
		Cursor c = getReadableDb().rawQuery("SELECT COUNT(*) FROM " + getTableHelper().getTableName(), null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}
}
