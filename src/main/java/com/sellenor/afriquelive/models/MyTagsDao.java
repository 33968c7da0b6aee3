/*
 * Stores tag usage as rows in a SQLite table through the storm SQLiteDao base class, and reads the
 * rows back as popularity counts. addTag finds the newest row with the same code, name and, when
 * given, category. It then inserts the tag one or more times depending on how long ago that row
 * was created, so the number of rows per name works as a weighted score. getTags groups rows by
 * name and returns the names seen more than once with their counts, and getTagList returns just
 * those names. The database helper comes from CountryActivity, and the raw queries reuse the
 * context kept by the constructor.
 */
package com.sellenor.afriquelive.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.models.dao.MyTagTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MyTagsDao extends SQLiteDao<MyTag> {
	
	private static final String TAG = "MyTagsDao";
	private static boolean show_log = true;

	// we need to save the context since it is used a lot (for SQLite calls)
	private Context mContext = null;
	
	 public MyTagsDao(Context context) {

	        // call the super() method of the base DAO class
	        // to initialize database
	        super(context);

	        // store the context
	        this.mContext = context;
	    }
	
	
    @Override
    public DatabaseHelper getDbHelper(Context context) {
        return CountryActivity.getDatabaseHelper(context);
    }

    // define the methods required for each DAO
    @Override
    public TableHelper getTableHelper() {
        // call the constructor of the specific table
        return new MyTagTable();
    }
    
    /**
     * Names come from the key set of the HashMap returned by getTags. They follow the map's
     * iteration order rather than the count order of the query, and there are at most eleven.
     */
    public List<String> getTagList(String cat){
    	// return the most popular items
    	Map<String, Integer> tagMap = this.getTags(cat);
    	List<String> list = new ArrayList<String>();
    	Set<String> keys = tagMap.keySet();
    	for(String key: keys){
    		list.add(key);
    	}
    	return list;
    }
    
    // the more recent the last insert of a tag, the more times it is inserted again
    private int getTagCoeficient(MyTag mytag){
    	// Stays 1 when the tag or its created date is null, or when the newest row is 7200 or more
    	// units old.
    	int coeficient = 1;
    	if(mytag!=null){
    		Date now = new Date();
    		Date time1 = mytag.getCreated();
    		if(time1 !=null){
    			long ms_diff = now.getTime() - time1.getTime();
    			long min_diff = 0;
    			// On API levels below 9 the difference is measured in seconds instead of minutes,
    			// and the same thresholds below then apply to that number.
    			if (Build.VERSION.SDK_INT >= new Integer(9)) {
    				min_diff = TimeUnit.MILLISECONDS.toMinutes(ms_diff);
    			}else{
    				min_diff = TimeUnit.MILLISECONDS.toSeconds(ms_diff);
    			}
    			
    			int time_coef = min_diff<10080?-1:min_diff==10080?0:1;
    			
    			// Each later test overwrites the earlier one, so the smallest threshold the age
    			// falls under decides the result. Under 10 gives 2, 10–29 gives 8, 30–59 gives 20,
    			// 60–179 gives 18, 180–359 gives 15, 360–719 gives 12, 720–1439 gives 8, 1440–2879
    			// gives 6 and 2880–7199 gives 3. For example, an age of 45 passes every test down
    			// to <60 and fails <30, so the result is 20.
    			if(min_diff<7200)
    				coeficient = 3; //5 days activity
    			if(min_diff<2880)
    				coeficient = 6; //2 days activity
    			if(min_diff<1440)
    				coeficient = 8; //1 day activity
    			if(min_diff<720)
    				coeficient = 12; //12 hours activity
    			if(min_diff<360)
    				coeficient = 15; //6 hours activity
    			if(min_diff<180)
    				coeficient = 18; //3 hours activity
    			if(min_diff<60)
    				coeficient = 20; // last hour activity
    			if(min_diff<30)
    				coeficient = 8; // last 30 minutes activity
    			if(min_diff<10)
    				coeficient = 2; // last 10 minutes activity
		
    		}
    	}
    	
    	return coeficient;
    }
    
    
    public void addTag(String code, String name, String cat, String item){
    	// check first the lastupdate
    	MyTag mytag = new MyTag(code, name, cat);
    	// A tag that has never been stored is inserted once. Otherwise it is inserted as many
    	// times as the age coefficient of the newest matching row, e.g. 20 rows when that row is
    	// 45 minutes old.
    	MyTag latest = getLastAdded( mytag);
    	if(latest== null){
    		insert(mytag);
    	}else{
    		int times = getTagCoeficient(latest);
    		for(int j=0;j<times;j++){
    			insert(mytag);
    			// A new MyTag object is built for every insert, so each pass writes from its own
    			// instance.
    			mytag = new MyTag(code, name, cat);
    		}
    	}
    }
    
   
    
    /**
     * Matches on code and name, plus category when the tag has one, sorts by created newest first
     * and builds a MyTag from the first row. It returns null when nothing matches.
     */
    public MyTag getLastAdded(MyTag tag){
    	String where = MyTagTable.Columns.CODE + "=?" + " AND  " + MyTagTable.Columns.NAME + "=? ";
		String[] whereArgs = { tag.getCode(), tag.getName() };
		if(tag.getCat()!=null){
			where = MyTagTable.Columns.CODE + "=?" + " AND " + MyTagTable.Columns.NAME + "=?" + " AND " + MyTagTable.Columns.CAT + "=? ";
			whereArgs = new String[] { tag.getCode(), tag.getName(),  tag.getCat() };
		}
		String orderBy = MyTagTable.Columns.CREATED + " DESC ";
		MyTag lastadded = null;
		Cursor cursor = this.query(where, whereArgs, orderBy);
		if (cursor.moveToFirst()) {
			lastadded = th.newInstance(cursor);
		}
		if(cursor!=null)
			cursor.close();
		return lastadded;
    }
    
   
	/*
	 * SELECT *,
	 * COUNT(name) AS count
	FROM mytags
	WHERE cat = 'movies and shows' 
	GROUP BY name
	HAVING count > 1
	ORDER BY count;
	 * */
	public Map<String, Integer> getTags(String cat) {
		int max = getTagsMax();
		TableHelper tableHelper = getTableHelper();
		String queryTags = "SELECT *,  COUNT(" + MyTagTable.Columns.NAME
				+ ") AS count " + " FROM " + tableHelper.getTableName()
				+ " WHERE   ";
		String[] queryArgs = null;
		// A null or empty category selects every row through the always-true condition WHERE 1.
		// queryArgs then stays null because the query has no placeholder.
		if (cat != null && !cat.equals("")) {
			queryTags += MyTagTable.Columns.CAT + " = ? " ;
			queryArgs = new String[] { cat };
		}else{
			queryTags += " 1 ";
		}
		// Names that occur only once are left out, so a tag inserted a single time never appears
		// in the result.
		queryTags +=" GROUP BY " + MyTagTable.Columns.NAME + " HAVING COUNT("+ MyTagTable.Columns.NAME+") > 1 " ;   
		queryTags += " ORDER BY count  DESC ;";

		Map<String, Integer> tags = new HashMap<String, Integer>();

		SQLiteDatabase db = (getDbHelper(mContext)).getReadableDatabase();
		Cursor cursor = db.rawQuery(queryTags, queryArgs);
		try {

			if (cursor.moveToFirst()) {
				do {
					try {
						String name = cursor.getString(cursor.getColumnIndex("NAME"));
						int count =	cursor.getInt(cursor.getColumnIndex("count"));
						// The size is checked after put, so the loop stops once eleven names are
						// stored. A row whose columns cannot be read is skipped by the empty
						// catch.
						tags.put(name, count);
						if(tags.size()>10)
							break;
					} catch (Exception e) {
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		cursor.close();
		return tags;
	}
	

	/**
	 * Returns the row count of the most frequent name across all categories, read from the first
	 * row of the count-descending query, or 0 when the table is empty.
	 */
	public int getTagsMax() {
		TableHelper tableHelper = getTableHelper();
		String queryTags = "SELECT *,  COUNT(" + MyTagTable.Columns.NAME
				+ ") AS count " + " FROM " + tableHelper.getTableName()
				+ " WHERE  ";
		queryTags += " 1 ";
		queryTags += " GROUP BY " + MyTagTable.Columns.NAME ;  
		queryTags += " ORDER BY count  DESC ;";

		int max = 0;
		SQLiteDatabase db = (getDbHelper(mContext)).getReadableDatabase();
		Cursor cursor = db.rawQuery(queryTags, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					try {
						max =	cursor.getInt(cursor.getColumnIndex("count"));
						break;
					} catch (Exception e) {
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		cursor.close();
		return max;
	}
	
	

}
