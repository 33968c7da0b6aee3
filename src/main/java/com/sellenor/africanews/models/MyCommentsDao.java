/*
 * Keeps one count per comment title on top of the generated comments DAO, and reads every stored
 * count back as a map from title to count.
 */
package com.sellenor.africanews.models;

import com.sellenor.afriquelive.models.Comments;

import android.content.Context;

import com.sellenor.africanews.models.dao.CommentsDao;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.util.HashMap;
import java.util.List;

public class MyCommentsDao extends CommentsDao{
public MyCommentsDao(Context ctx){
	super(ctx);
}
/**
 * Sets the count rather than adding to it: with title x stored at 3, addComment(x, 5) leaves 5;
 * returns -1 if several rows share the title.
 */
public long addComment(String title,long count){
	long ret = -1;
	Comments c = new Comments();
	c.setTitle(title);
	Comments c_db = null;
	try {
		c_db = getByExample(c);
		if (c_db == null) {
			c.setCount(count);
			ret = this.insert(c);
		} else {
			long c_count = count;
			c_db.setCount(c_count);
			ret = this.update(c_db);
		}
	} catch (TooManyResultsException e) {
	}
	return ret;
}
public HashMap<String,String> getList() {
	List<Comments> news_list = listAll();
	HashMap<String,String> cmap = null;
	// Returns null, not an empty map, when there are no rows.
	if (news_list != null && !news_list.isEmpty()) {
		cmap = new HashMap<String,String>();
		for (Comments c : news_list) {
			cmap.put(c.getTitle(),""+c.getCount());
		}
		return cmap;
	} else {
		return cmap;
	}
}
}
