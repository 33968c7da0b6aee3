/*
 * Wraps the feed table in a data access object built on the Storm SQLiteDao base class. Most
 * methods take a Feed as a filter and turn its code, optional category and optional name into
 * positional parameters, which must line up with the placeholders in a hand-built SQL string.
 * Writes go through executeWrite. Reads run raw queries and flatten each row into a string map for
 * the list views, and some of them attach up to five related feeds as JSON. The channel-level
 * methods get stream names from MyCountryFeedDao or active categories from Settings, then call a
 * per-list query once per name or category, overwriting that field on the Feed they were given.
 * Settings supplies the page sizes and whether read items are hidden.
 */
package com.sellenor.africanews.models;

import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;

import android.content.Context;
import com.sellenor.afriquelive.AfriqueNewsDbFactory;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.models.dao.FeedTable;
import com.sellenor.africanews.utlis.FeedArrayList;
import com.google.gson.Gson;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyFeedDao   extends SQLiteDao<Feed> {
	/**
	 * Used only as the log tag for the per-row debug output in getUnreadFeed.
	 */
	private static final String TAG = MyFeedDao.class.getName();

	/**
	 * Passed to the super constructor and kept for every database helper lookup and Settings
	 * instance created by the methods below.
	 */
	Context mContext = null;
	/**
	 * One Gson instance is reused by both related-feed methods to turn the list of related maps
	 * into the JSON string stored under "related".
	 */
	Gson mGson = new Gson();

	public MyFeedDao(Context ctx){
		super(ctx);
		this.mContext = ctx;
	}

	/**
	 * Every raw query and write in this class opens its database through this helper, so all of
	 * them share the database returned by AfriqueNewsDbFactory for the given context.
	 */
	public DatabaseHelper getDbHelper(Context context) {
		return AfriqueNewsDbFactory.getDatabaseHelper(context);
	}

	/**
	 * A new FeedTable is created on each call. The methods here use only its table name, because
	 * column names come from the static FeedTable.Columns constants.
	 */
	public TableHelper getTableHelper(){
		return new FeedTable();
	}

	/**
	 * Compiles the statement on the writable database, binds each array element as text in order,
	 * and returns the number of rows changed. The finally block closes the statement even when
	 * binding or execution throws.
	 */
	private int executeWrite(String query, String[] paramList){
		SQLiteStatement statement = this.getDbHelper(mContext).getWritableDatabase().compileStatement(query);
		try {
			statement.bindAllArgsAsStrings(paramList);
			return statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}

	/***
	 * Deletes the feeds matching the code, category and name of the given feed.
	 * @param fromfeed
	 * @return
	 */
	public int deleteFrom(Feed fromfeed){
		String code = fromfeed.getCode();
		String category = fromfeed.getCategory();
		String name = fromfeed.getName();
        // The parameter array is rebuilt so that its length and order match the placeholders the
        // query adds below: code always, then category, then name, each only when non-null. For
        // example, category null and name "A" gives {code, "A"} against "CODE = ? AND NAME = ?".
        String[] paramList = new String[] {code};
        if(category != null){
        	paramList = new String[] {code, category};
        }
        if(name != null){
        	if(category != null){
        		paramList = new String[] {code, category, name};
        	}else{
        		paramList = new String[] {code, name};
        	}
        }
        TableHelper fpt = this.getTableHelper();
        
        // Only code is always a filter. A null category or name widens the delete to every value
        // of that column, so a Feed carrying just a code removes every row with that code.
        String query = "DELETE FROM " + fpt.getTableName() + " WHERE " + FeedTable.Columns.CODE +" = ? "+
        		((category != null) ? " AND "+ FeedTable.Columns.CATEGORY +" = ? " : "")+
        		((name != null) ? " AND "+ FeedTable.Columns.NAME +" = ? " : "");
        
        // Returns how many rows were deleted, which is 0 when nothing matched.
        return executeWrite(query, paramList);
        
    }
	
	/**
	 * Looks the row up by id through getByExample. It returns -1 when no row is found, when the
	 * row is already read, or when the lookup throws TooManyResultsException; otherwise it returns
	 * what update returns.
	 */
	public long markAsRead(long id){
		Feed fromfeed = new Feed(); 
		fromfeed.setId(id);
		
		long result = -1L;
        try {
        	fromfeed = this.getByExample(fromfeed);
        	if(fromfeed != null){
        		// An already read row is left untouched, so a second call for the same id does not
        		// move its created date again.
        		if(fromfeed.isReaded()){
        			return result;
        		}
        		fromfeed.setReaded(true);
        		// Resetting created to now moves the item in the lists ordered by CREATED. It also
        		// restarts the item's age as measured by deleteOld.
        		fromfeed.setCreated(new Date());
        	}
        	
        	// Guards update so that it only runs when the lookup matched a row.
        	if(fromfeed != null){
        		result = this.update(fromfeed);
        	}
            
        } catch (TooManyResultsException e) {
        }
        return result;
    }
	
	/**
	 * Uses the same code, category and name filter as deleteFrom, but sets READED to 1 on every
	 * matching row and returns how many rows changed.
	 */
	public int markAllAsRead(Feed fromfeed){
		String code = fromfeed.getCode();
		String category = fromfeed.getCategory();
		String name = fromfeed.getName();
        String[] paramList = new String[] {code};
        if(category != null){
        	paramList = new String[] {code, category};
        }
        if(name != null){
        	if(category != null){
        		paramList = new String[] {code, category, name};
        	}else{
        		paramList = new String[] {code, name};
        	}
        }
        TableHelper fpt = this.getTableHelper();
        
        // The literal 1 is concatenated into the SQL; only the filter values are bound as
        // parameters.
        String query = "UPDATE " + fpt.getTableName() + " SET " + FeedTable.Columns.READED + " = " + 1 + " WHERE " + FeedTable.Columns.CODE +" = ? "+
        		((category != null) ? " AND "+ FeedTable.Columns.CATEGORY +" = ? " : "")+
        		((name != null) ? " AND "+ FeedTable.Columns.NAME +" = ? " : "");
        
        return executeWrite(query, paramList);
    }
	
	/**
	 * Mirrors markAllAsRead but writes 0. Calling it with the same Feed returns every matching row
	 * to unread, whatever each row's earlier state was.
	 */
	public int markAllAsUnRead(Feed fromfeed){
		String code = fromfeed.getCode();
		String category = fromfeed.getCategory();
		String name = fromfeed.getName();
        String[] paramList = new String[] {code};
        if(category != null){
        	paramList = new String[] {code, category};
        }
        if(name != null){
        	if(category != null){
        		paramList = new String[] {code, category, name};
        	}else{
        		paramList = new String[] {code, name};
        	}
        }
        TableHelper fpt = this.getTableHelper();
        
        String query = "UPDATE " + fpt.getTableName() + " SET " + FeedTable.Columns.READED + " = " + 0 + " WHERE " + FeedTable.Columns.CODE +" = ? "+
        		((category != null) ? " AND "+ FeedTable.Columns.CATEGORY +" = ? " : "")+
        		((name != null) ? " AND "+ FeedTable.Columns.NAME +" = ? " : "");
        
        return executeWrite(query, paramList);
    }

	 /**
	  * Returns whole Feed objects rather than maps, ordered newest TIMESTAMP first, for the code,
	  * category and name filter.
	  */
	 public List<Feed> getListDESC(Feed fromfeed,  int limit){
		   Settings mSettings = new Settings(mContext);
		
		   String code = fromfeed.getCode();
		   String category = fromfeed.getCategory();
		   String name = fromfeed.getName();
		   
		   String[] paramList = new String[] {code};
		   if(category != null){
			   paramList = new String[] {code, category};
		   }
			if(name != null){
				if(category != null){
					paramList = new String[] {code, category, name};
				}else{
					paramList = new String[] {code, name};
				}
					
			}
			
			TableHelper fpt = this.getTableHelper();
			
			// A limit of 0 or less drops the LIMIT clause, so every matching row is read.
			String query = "SELECT * FROM " +fpt.getTableName()
					+ " WHERE " + FeedTable.Columns.CODE +" = ? " 
							+ ((category != null) ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "") 
							+ ((name != null) ? " AND " + FeedTable.Columns.NAME + " = ? " : "") 
							+ " ORDER BY " + FeedTable.Columns.TIMESTAMP +" DESC"
					+ ((limit > 0) ? " LIMIT " + limit : "");
	        
			List<Feed> feedList = new ArrayList<Feed>();
		
			// The cursor comes from the readable database with paramList bound in order. An empty
			// result makes moveToFirst false, so an empty list is returned.
			Cursor cursor = this.getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
			// The hide setting is read once before the loop, not per row.
			boolean hide_readfeed =  mSettings.shouldHideReadFeed();
			
			if (cursor.moveToFirst()) {
		        do {
		            Feed f = th.newInstance(cursor);
		            // Unlike the map-building lists, this filter drops read rows even when they
		            // are saved. It runs after LIMIT, so with limit 10 and three read rows among
		            // the first ten, only seven feeds come back.
		            if(f.isReaded() && hide_readfeed){
		            	continue;
		            }
		            feedList.add(f);
		        } while (cursor.moveToNext());
		    }	
		
			cursor.close();
	
			return feedList;
	   }
	
	 /**
	  * Lists rows with READED = 0 for the filter, ordered by CATEGORY ascending, with no limit.
	  * Each row is flattened into a string map built from the row's own values.
	  */
	 public ArrayList<HashMap<String, String>> getUnreadFeed(Feed fromfeed){
		   
		   String code = fromfeed.getCode();
		   String category = fromfeed.getCategory();
		   String name = fromfeed.getName();
		   
		   String[] paramList = new String[] {code};
		   if(category != null){
			   paramList = new String[] {code, category};
		   }
			if(name != null){
				if(category != null){
					paramList = new String[] {code, category, name};
				}else{
					paramList = new String[] {code, name};
				}
					
			}
			
			TableHelper fpt = this.getTableHelper();
			
			String query = "SELECT * FROM " +fpt.getTableName()
					+ " WHERE " + FeedTable.Columns.CODE +" = ? " 
							+ ((category != null) ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "") 
							+ " AND "+ FeedTable.Columns.READED +" = 0 "
							+ ((name != null) ? " AND " + FeedTable.Columns.NAME + " = ? " : "") 
							+ " ORDER BY " + FeedTable.Columns.CATEGORY +" ASC"
					;
	        
			// Built as FeedArrayList and returned through the ArrayList return type.
			FeedArrayList<HashMap<String, String>> feedList = new FeedArrayList<HashMap<String, String>>();
		
			Cursor cursor = this.getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
			
			if (cursor.moveToFirst()) {
		        do {
		        	Feed f = th.newInstance(cursor);
		        	
		        	HashMap<String, String> entry = new HashMap<String, String>();
		        	entry.put("code", f.getCode());
		    		entry.put("category", f.getCategory());
		    		entry.put("id",  ""+f.getId());
		    		entry.put("name", f.getName());
		    		entry.put("title", f.getTitle());
		    		entry.put("encoding", f.getEncoding());
		    		entry.put("maintitle", f.getMaintitle());
		    		entry.put("subtitle", f.getSubtitle());
		    		entry.put("link", f.getLink());
		    		entry.put("favicon", f.getFavicon());
		    		entry.put("description", f.getDescription());
		    		entry.put("description_short", f.getDescription_short());
		    		entry.put("pubdate", f.getPubdate());
		    		entry.put("timestamp", f.getTimestamp()+"");
		    		entry.put("image", f.getImage());
		    		entry.put("media", f.getMedia());
		    		// Booleans reach callers as "yes" or "no" strings, while id and timestamp are
		    		// turned into text by string concatenation.
		    		entry.put("readed", f.isReaded()?"yes":"no");
		    		entry.put("saved", f.isSaved()?"yes":"no");
		    		
		    		// A null created date is replaced with the current time's Date.toString(), so
		    		// every entry carries a created value.
		    		if(f.getCreated() != null){
		    			entry.put("created", f.getCreated().toString());
		    		}
		    		else{
		    			Date d = new Date();
		    			entry.put("created", d.toString());
		    		}
        			        
		            feedList.add(entry);
		            // Logs each unread row at debug level as it is added.
		            Log.d(TAG, "Feed: "+f);
		            
		        } while (cursor.moveToNext());
		    }	
		
			cursor.close();
	
			return feedList;
	   }
	   
	 
	 /**
	  * Lists rows with SAVED = 1 for the filter, newest CREATED first, with no limit. Read state
	  * is not checked, so saved items appear whether read or not.
	  */
	 public ArrayList<HashMap<String, String>> getSavedFeed(Feed fromfeed){
		   
		   String code = fromfeed.getCode();
		   String category = fromfeed.getCategory();
		   String name = fromfeed.getName();
		   
		   String[] paramList = new String[] {code};
		   if(category != null){
			   paramList = new String[] {code, category};
		   }
			if(name != null){
				if(category != null){
					paramList = new String[] {code, category, name};
				}else{
					paramList = new String[] {code, name};
				}
					
			}
			
			TableHelper fpt = this.getTableHelper();
			
			String query = "SELECT * FROM " +fpt.getTableName()
					+ " WHERE " + FeedTable.Columns.CODE +" = ? " 
							+ ((category != null) ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "") 
							+ " AND "+ FeedTable.Columns.SAVED +" = 1 "
							+ ((name != null) ? " AND " + FeedTable.Columns.NAME + " = ? " : "") 
							+ " ORDER BY " + FeedTable.Columns.CREATED +" DESC"
					;
	        
			FeedArrayList<HashMap<String, String>> feedList = new FeedArrayList<HashMap<String, String>>();
		
			Cursor cursor = this.getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
			
			if (cursor.moveToFirst()) {
		        do {
		        	Feed f = th.newInstance(cursor);
		        	
		        	HashMap<String, String> entry = new HashMap<String, String>();
		        	entry.put("code", f.getCode());
		    		entry.put("category", f.getCategory());
		    		entry.put("id",  ""+f.getId());
		    		entry.put("name", f.getName());
		    		entry.put("title", f.getTitle());
		    		entry.put("encoding", f.getEncoding());
		    		entry.put("maintitle", f.getMaintitle());
		    		entry.put("subtitle", f.getSubtitle());
		    		entry.put("link", f.getLink());
		    		entry.put("favicon", f.getFavicon());
		    		entry.put("description", f.getDescription());
		    		entry.put("description_short", f.getDescription_short());
		    		entry.put("pubdate", f.getPubdate());
		    		entry.put("timestamp", f.getTimestamp()+"");
		    		entry.put("image", f.getImage());
		    		entry.put("media", f.getMedia());
		    		entry.put("readed", f.isReaded()?"yes":"no");
		    		entry.put("saved", f.isSaved()?"yes":"no");
		    		
		    		if(f.getCreated() != null){
		    			entry.put("created", f.getCreated().toString());
		    		}
		    		else{
		    			Date d = new Date();
		    			entry.put("created", d.toString());
		    		}
        			        
		            feedList.add(entry);
		        } while (cursor.moveToNext());
		    }	
		
			cursor.close();
	
			return feedList;
	   }
	 
	 /**
	  * Returns the distinct NAME values for the filter, sorted ascending. When the filter has a
	  * name, the result holds at most that one name.
	  */
	 public ArrayList<String> getStreamNames(Feed fromfeed){
		 String code = fromfeed.getCode();
		   String category = fromfeed.getCategory();
		   String name = fromfeed.getName();
		   
		   String[] paramList = new String[] {code};
		   if(category != null){
			   paramList = new String[] {code, category};
		   }
			if(name != null){
				if(category != null){
					paramList = new String[] {code, category, name};
				}else{
					paramList = new String[] {code, name};
				}
					
			}
			
			TableHelper fpt = this.getTableHelper();
			
			String query = "SELECT DISTINCT " + FeedTable.Columns.NAME
					+ " FROM " +fpt.getTableName()
					+ " WHERE " + FeedTable.Columns.CODE +" = ? " 
							+ ((category != null) ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "") 
							+ ((name != null) ? " AND " + FeedTable.Columns.NAME + " = ? " : "") 
							+ " ORDER BY " + FeedTable.Columns.NAME +" ASC"
					;
			
			ArrayList<String> streamList = new ArrayList<String>();
		
			Cursor cursor = this.getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
			
			if (cursor.moveToFirst()) {
		        do {
		        	String name_str = "";
	        		int id = 0;
		        	
		        	// The column is found by the literal label "NAME" on each row, and its text is
		        	// added to the list as is.
		        	id = cursor.getColumnIndex("NAME");
	        		name_str = cursor.getString(id);
	        		
	        		streamList.add(name_str);
	        		
		        } while (cursor.moveToNext());
		    }
			cursor.close();
			return streamList;
	   }

	 /**
	  * Asks MyCountryFeedDao for the stream names of the code and category, then runs
	  * getListFromUnreadLast once per name. Each result is wrapped as a single-key map from the
	  * name to its entries. The method returns null when the name list is null and an empty list
	  * when the name list is empty.
	  */
	 public ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>> getListFromLastDESC(Feed fromfeed, int offset){
		   String code = fromfeed.getCode();
			
			String[] paramList = new String[] {code};
			
			MyCountryFeedDao countryDao =  new MyCountryFeedDao(mContext);
			ArrayList<String> stream_name = countryDao.getStreamNames(new CountryFeed(fromfeed.getCode(), fromfeed.getCategory()));
			ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>> feedList = (stream_name == null)? null : new ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>>();
			
			if(stream_name == null ){
				return feedList;
			}
		
			for(String name : stream_name){
				// search is the caller's Feed itself, so each setName changes fromfeed, and after
				// the call it holds the last stream name.
				Feed search = fromfeed;
				search.setName(name);
				
				FeedArrayList<HashMap<String, String>> feed_for_name =  getListFromUnreadLast(search, offset);
				// getListFromUnreadLast always returns a list here, so a stream with no rows still
				// adds a map to an empty list.
				if(feed_for_name != null){
					HashMap<String, ArrayList<HashMap<String, String>>> stream = new HashMap<String, ArrayList<HashMap<String, String>>>();
					stream.put(name, feed_for_name);
					
					feedList.add(stream);
				}
					
			}
			
			return feedList;
	   }
	 
	 /**
	  * Builds one group per active category that Settings reports for the Feed's code. Each group
	  * holds the read items from getListFromReadedLastWithRelated under "feeds" and the category
	  * under "category". No active categories gives an empty list, not null.
	  */
	 public ArrayList<HashMap<String, Object>> getChannelListFromReadDESC(Feed fromfeed, int offset){
		   ArrayList<HashMap<String, Object>> feedList = new ArrayList<HashMap<String, Object>>();
			   
			   Feed search = fromfeed;
			   
			   Settings settings = Settings.getInstance(mContext);
			   ArrayList<String> active_categorry =  settings.getCountryActiveCategories(search.getCode());
			   
			   if(active_categorry == null){
					return feedList;
			  }
			  
			   for(String cat : active_categorry){
				   	// Overwrites the caller's Feed category on each pass, so after the call it
				   	// holds the last active category.
				   	search.setCategory(cat);
					
					FeedArrayList<HashMap<String, String>> feed_for_name =  getListFromReadedLastWithRelated(search, offset);
					if(feed_for_name != null){
						HashMap<String, Object> stream = new HashMap<String, Object>();
						stream.put("feeds" ,(Object)feed_for_name);
						stream.put("category", cat);
						
						feedList.add(stream);
					}
				   		
				   
			   }
			
			return feedList;
	   }
	 
	 /**
	  * Delegates with no search text, so the per-stream queries add no LIKE clause.
	  */
	 public ArrayList<HashMap<String, Object>> getChannelListFromLastDESC(Feed fromfeed, int offset){
		   return getChannelListFromLastDESC( fromfeed, offset, null);
	   }
	 
	 /**
	  * Runs getListFromUnreadLastWithRelated for each name from getStreamNameSorted, keeping that
	  * order. The optional query is passed on as search text. The method returns null when the
	  * name list is null.
	  */
	 public ArrayList<HashMap<String, Object>> getChannelListFromLastDESC(Feed fromfeed, int offset, String query){
		   // category is read once before the loop, so every group carries the caller's category,
		   // including null.
		   String category = fromfeed.getCategory();
		   
		   String code = fromfeed.getCode();
			String name = fromfeed.getName();
			
			
			MyCountryFeedDao countryDao =  new MyCountryFeedDao(mContext);
			ArrayList<String> stream_name = countryDao.getStreamNameSorted(new CountryFeed(fromfeed.getCode(), fromfeed.getCategory()));
			ArrayList<HashMap<String, Object>> feedList = (stream_name == null)? null : new ArrayList<HashMap<String, Object>>();
			
			if(stream_name == null ){
				return feedList;
			}
		
			for(String name_in_list : stream_name){
				// A null name means every stream is queried. For example, names {A, B, C} with
				// name "B" queries only B, while name null queries all three.
				if(name == null || name_in_list .equals(name)){
					Feed search = fromfeed;
					// As in getListFromLastDESC, this overwrites the caller's Feed name, which
					// ends as the last stream queried.
					search.setName(name_in_list);
					
					FeedArrayList<HashMap<String, String>> feed_for_name =  getListFromUnreadLastWithRelated(search, offset, query);
					
					if(feed_for_name != null){
						HashMap<String, Object> stream = new HashMap<String, Object>();
						stream.put("feeds" ,(Object)feed_for_name);
						stream.put("name", name_in_list);
						// The group's category is the value captured before the loop, not one read
						// from the rows.
						stream.put("category", category);
						
						feedList.add(stream);
					}
						
				}
			}
			
			return feedList;
	   }
	 
	 /**
	  * Reads one page of rows for the filter, newest TIMESTAMP first. The page size comes from
	  * getFeedMAX, and the SQL has no READED condition.
	  */
	 public FeedArrayList<HashMap<String, String>> getListFromUnreadLast(Feed fromfeed, int offset){
		   Settings mSettings = new Settings(mContext);
		   int feed_limit = mSettings.getFeedMAX();
		   
		   String code = fromfeed.getCode();
		   String category = fromfeed.getCategory();
		   String name = fromfeed.getName();
		   
		   String[] paramList = new String[] {code};
		   if(category != null){
			   paramList = new String[] {code, category};
		   }
			if(name != null){
				if(category != null){
					paramList = new String[] {code, category, name};
				}else{
					paramList = new String[] {code, name};
				}
					
			}
			
			TableHelper fpt = this.getTableHelper();
			
			// SQLite reads "LIMIT a, b" as skip a rows then take b, so offset 20 with feed_limit
			// 10 returns rows 21 to 30. An offset of 0 or less gives the first feed_limit rows.
			String query = " SELECT * FROM " +fpt.getTableName()
					+ " WHERE " + FeedTable.Columns.CODE +" = ? " 
							+ ((category != null) ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "") 
							+ ((name != null) ? " AND " + FeedTable.Columns.NAME + " = ? " : "") 
							
							+ " ORDER BY " + FeedTable.Columns.TIMESTAMP +" DESC"
							+ ((offset > 0) ? " LIMIT " + offset + ", " + feed_limit : " LIMIT "+ feed_limit);
	        
			FeedArrayList<HashMap<String, String>> feedList = new FeedArrayList<HashMap<String, String>>();
		
			Cursor cursor = this.getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
			boolean hide_readfeed =  mSettings.shouldHideReadFeed();
			
			if (cursor.moveToFirst()) {
		        do {
		        	Feed f = th.newInstance(cursor);
		        	
		        	// Read rows are skipped only when the setting is on and the row is not saved.
		        	// The skip happens after LIMIT, so a page can hold fewer than feed_limit
		        	// entries, and the next offset must still count the skipped rows.
		        	if(f.isReaded() && hide_readfeed && !f.isSaved()){
		            	continue;
		            }
		        	
		        	HashMap<String, String> entry = new HashMap<String, String>();
		        	// code, category and name are copied from the filter Feed, not from the row,
		        	// so a null category in the filter gives a null "category" value in every
		        	// entry.
		        	entry.put("code", fromfeed.getCode());
		    		entry.put("category", fromfeed.getCategory());
		    		entry.put("name", fromfeed.getName());
		    		
		    		entry.put("id",  ""+f.getId());
		    		entry.put("title", f.getTitle());
		    		entry.put("encoding", f.getEncoding());
		    		entry.put("maintitle", f.getMaintitle());
		    		entry.put("subtitle", f.getSubtitle());
		    		entry.put("link", f.getLink());
		    		entry.put("favicon", f.getFavicon());
		    		entry.put("description", f.getDescription());
		    		entry.put("description_short", f.getDescription_short());
		    		entry.put("pubdate", f.getPubdate());
		    		entry.put("timestamp", f.getTimestamp()+"");
		    		entry.put("image", f.getImage());
		    		entry.put("media", f.getMedia());
		    		entry.put("readed", f.isReaded()?"yes":"no");
		    		entry.put("saved", f.isSaved()?"yes":"no");
		    		
		    		if(f.getCreated() != null){
		    			entry.put("created", f.getCreated().toString());
		    		}
		    		else{
		    			Date d = new Date();
		    			entry.put("created", d.toString());
		    		}
        			
		    		
		            feedList.add(entry);
		        } while (cursor.moveToNext());
		    }	
		
			cursor.close();
	
			return feedList;
	   }
	 
	 
	 /**
	  * Delegates with no search text, giving the same rows as the three-argument form without a
	  * LIKE clause.
	  */
	 public FeedArrayList<HashMap<String, String>> getListFromUnreadLastWithRelated(Feed fromfeed, int offset){
		 return  getListFromUnreadLastWithRelated(fromfeed, offset, null);
	 }
	 	
	 /**
	  * Uses the same paging and hide rule as getListFromUnreadLast. It adds an optional text
	  * search on TITLE or DESCRIPTION and attaches up to five related feeds per entry as JSON.
	  */
	 public FeedArrayList<HashMap<String, String>> getListFromUnreadLastWithRelated(Feed fromfeed, int offset, String query){
		   Settings mSettings = new Settings(mContext);
		   int feed_limit = mSettings.getFeedMAX();
		   MyRelatedfeedDao relatedFeedDao = new MyRelatedfeedDao(mContext);
		   
		   String code = fromfeed.getCode();
		   String category = fromfeed.getCategory();
		   String name = fromfeed.getName();
		   
		   
		   String[] paramList = new String[] {code};
		   if(category != null){
			   paramList = new String[] {code, category};
		   }
			if(name != null){
				if(category != null){
					paramList = new String[] {code, category, name};
				}else{
					paramList = new String[] {code, name};
				}
					
			}
			
			// A null or empty query adds no clause. Otherwise the clause goes after the name
			// clause, so its two placeholders come after code, category and name in the bound
			// array.
			String search_query = (query == null || query.equals(""))?"" : " AND ("+FeedTable.Columns.TITLE+" LIKE ? OR " +
					FeedTable.Columns.DESCRIPTION+" LIKE ? " +
					")";
			
			// the search text is bound as two extra LIKE arguments after code, category and name
			if(query != null && !query.equals("")){
				// For example, query "oil" binds "%oil%" twice, once for TITLE and once for
				// DESCRIPTION. Percent and underscore typed by the user keep their LIKE wildcard
				// meaning.
				String like = "%" + query + "%";
				String[] withSearch = new String[paramList.length + 2];
				System.arraycopy(paramList, 0, withSearch, 0, paramList.length);
				withSearch[paramList.length] = like;
				withSearch[paramList.length + 1] = like;
				paramList = withSearch;
			}
			
			TableHelper fpt = this.getTableHelper();
			
			String q = " SELECT * FROM " +fpt.getTableName()
					+ " WHERE " + FeedTable.Columns.CODE +" = ? " 
							+ ((category != null) ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "") 
							+ ((name != null) ? " AND " + FeedTable.Columns.NAME + " = ? " : "") 
							+ search_query
							+ " ORDER BY " + FeedTable.Columns.TIMESTAMP +" DESC"
							+ ((offset > 0) ? " LIMIT " + offset + ", " + feed_limit : " LIMIT "+ feed_limit);
	        
			FeedArrayList<HashMap<String, String>> feedList = new FeedArrayList<HashMap<String, String>>();
			Cursor cursor = this.getDbHelper(mContext).getReadableDatabase().rawQuery(q, paramList);
			boolean hide_readfeed =  mSettings.shouldHideReadFeed();
			
			if (cursor.moveToFirst()) {
		        do {
		        	Feed f = th.newInstance(cursor);
		        	if(f.isReaded() && hide_readfeed && !f.isSaved()){
		            	continue;
		            }
		        	
		        	HashMap<String, String> entry = new HashMap<String, String>();
		        	entry.put("code", fromfeed.getCode());
		    		entry.put("category", fromfeed.getCategory());
		    		entry.put("name", fromfeed.getName());
		    		
		    		entry.put("id",  ""+f.getId());
		    		entry.put("title", f.getTitle());
		    		entry.put("encoding", f.getEncoding());
		    		entry.put("maintitle", f.getMaintitle());
		    		entry.put("subtitle", f.getSubtitle());
		    		entry.put("link", f.getLink());
		    		entry.put("favicon", f.getFavicon());
		    		entry.put("description", f.getDescription());
		    		entry.put("description_short", f.getDescription_short());
		    		entry.put("pubdate", f.getPubdate());
		    		entry.put("timestamp", f.getTimestamp()+"");
		    		entry.put("image", f.getImage());
		    		entry.put("media", f.getMedia());
		    		entry.put("readed", f.isReaded()?"yes":"no");
		    		entry.put("saved", f.isSaved()?"yes":"no");
		    		
		    		if(f.getCreated() != null){
		    			entry.put("created", f.getCreated().toString());
		    		}
		    		else{
		    			Date d = new Date();
		    			entry.put("created", d.toString());
		    		}
        			
		    		// Related ids come from MyRelatedfeedDao for this row. Each id is loaded with
		    		// get, and an id with no row is skipped without counting toward the cap.
		    		List<Long> RelatedFeed = relatedFeedDao.getRelatedIds(f);
					if(RelatedFeed != null && !RelatedFeed.isEmpty()){
							List<HashMap<String, String>> relatedFeedList = new ArrayList<HashMap<String, String>>();
							
							for (Long rel_id : RelatedFeed) {
								Feed rf = this.get(rel_id);
								
								if(rf == null){
									continue;
								}
								
								HashMap<String, String> related_feed = new HashMap<String, String>();
								related_feed.put("code", rf.getCode());
								related_feed.put("category", rf.getCategory());
								related_feed.put("name", rf.getName());
								related_feed.put("id",  ""+rf.getId());
								related_feed.put("title", rf.getTitle());
								related_feed.put("encoding", rf.getEncoding());
								related_feed.put("maintitle", rf.getMaintitle());
								related_feed.put("subtitle", rf.getSubtitle());
								related_feed.put("description", rf.getDescription());
								related_feed.put("description_short", rf.getDescription_short());
								related_feed.put("link", rf.getLink());
								related_feed.put("favicon", rf.getFavicon());
								related_feed.put("pubdate", rf.getPubdate());
								related_feed.put("timestamp", rf.getTimestamp()+"");
								related_feed.put("image", rf.getImage());
								related_feed.put("media", rf.getMedia());
								related_feed.put("readed", rf.isReaded()?"yes":"no");
								related_feed.put("saved", rf.isSaved()?"yes":"no");
		    					
								relatedFeedList.add(related_feed);

								// The check runs after each add, so the loop stops once the list
								// holds five entries. For example, seven ids with the second
								// missing yields ids one and three to six.
								if(relatedFeedList.size() > 4){
									break;
								}
							}
							
							// No "related" key is added when the id list is null or empty, or when
							// no id could be loaded, so readers must treat the key as optional.
							if(!relatedFeedList.isEmpty()){
								String json_related = mGson.toJson(relatedFeedList);
								
								if(json_related != null){
									entry.put("related", json_related);
								}
							}
							
					 }
		    		
		            feedList.add(entry);
		        } while (cursor.moveToNext());
		    }	
		
			cursor.close();
	
			return feedList;
	   }
	 
	 /**
	  * Pages through rows with READED = 1, ordered by SEEN newest first, with the page size from
	  * getReadFeedMAX. It filters only by code and category, yet copies the Feed's name into every
	  * entry.
	  */
	 public FeedArrayList<HashMap<String, String>> getListFromReadedLastWithRelated(Feed fromfeed, int offset){
		   Settings mSettings = new Settings(mContext);
		   int feed_limit = mSettings.getReadFeedMAX();
		   MyRelatedfeedDao relatedFeedDao = new MyRelatedfeedDao(mContext);
		   
		   String code = fromfeed.getCode();
		   String category = fromfeed.getCategory();
		   
		   
		   // Only code and category are bound, matching the two possible placeholders in this
		   // query.
		   String[] paramList = new String[] {code};
		   if(category != null){
			   paramList = new String[] {code, category};
		   }
			
			TableHelper fpt = this.getTableHelper();
			
			String query = " SELECT * FROM " +fpt.getTableName()
					+ " WHERE " + FeedTable.Columns.CODE +" = ? " 
							+ ((category != null) ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "") 
							+ " AND "+ FeedTable.Columns.READED +" = 1 "
							+ " ORDER BY " + FeedTable.Columns.SEEN +" DESC "
							+ ((offset > 0) ? " LIMIT " + offset + ", " + feed_limit : " LIMIT "+ feed_limit);
	        
			FeedArrayList<HashMap<String, String>> feedList = new FeedArrayList<HashMap<String, String>>();
		
			Cursor cursor = this.getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
			if (cursor.moveToFirst()) {
		        do {
		        	Feed f = th.newInstance(cursor);
		        	
		        	HashMap<String, String> entry = new HashMap<String, String>();
		        	entry.put("id",  ""+f.getId());
		        	entry.put("code", fromfeed.getCode());
		    		entry.put("category", fromfeed.getCategory());
		    		entry.put("name", fromfeed.getName());

		    		entry.put("title", f.getTitle());
		    		entry.put("encoding", f.getEncoding());
		    		entry.put("maintitle", f.getMaintitle());
		    		entry.put("subtitle", f.getSubtitle());
		    		entry.put("link", f.getLink());
		    		entry.put("favicon", f.getFavicon());
		    		entry.put("description", f.getDescription());
		    		entry.put("description_short", f.getDescription_short());
		    		entry.put("pubdate", f.getPubdate());
		    		entry.put("timestamp", f.getTimestamp()+"");
		    		entry.put("image", f.getImage());
		    		entry.put("media", f.getMedia());
		    		entry.put("readed", f.isReaded()?"yes":"no");
		    		entry.put("saved", f.isSaved()?"yes":"no");
		    		
		    		if(f.getCreated() != null){
		    			entry.put("created", f.getCreated().toString());
		    		}
		    		else{
		    			Date d = new Date();
		    			entry.put("created", d.toString());
		    		}
        			
		    		
		    		// Related feeds are gathered and capped exactly as in
		    		// getListFromUnreadLastWithRelated, with the same optional "related" JSON key.
		    		List<Long> RelatedFeed = relatedFeedDao.getRelatedIds(f);
					if(RelatedFeed != null && !RelatedFeed.isEmpty()){
							List<HashMap<String, String>> relatedFeedList = new ArrayList<HashMap<String, String>>();
							
							for (Long rel_id : RelatedFeed) {
								Feed rf = this.get(rel_id);
								
								if(rf == null){
									continue;
								}
								
								HashMap<String, String> related_feed = new HashMap<String, String>();
								related_feed.put("id",  ""+rf.getId());
								related_feed.put("code", rf.getCode());
								related_feed.put("category", rf.getCategory());
								related_feed.put("name", rf.getName());
								related_feed.put("title", rf.getTitle());
								related_feed.put("encoding", rf.getEncoding());
								related_feed.put("maintitle", rf.getMaintitle());
								related_feed.put("subtitle", rf.getSubtitle());
								related_feed.put("description", rf.getDescription());
								related_feed.put("description_short", rf.getDescription_short());
								related_feed.put("link", rf.getLink());
								related_feed.put("favicon", rf.getFavicon());
								related_feed.put("pubdate", rf.getPubdate());
								related_feed.put("timestamp", rf.getTimestamp()+"");
								related_feed.put("image", rf.getImage());
								related_feed.put("media", rf.getMedia());
								related_feed.put("readed", rf.isReaded()?"yes":"no");
								related_feed.put("saved", rf.isSaved()?"yes":"no");
		    					
								relatedFeedList.add(related_feed);

								if(relatedFeedList.size() > 4){
									break;
								}
							}
							
							if(!relatedFeedList.isEmpty()){
								String json_related = mGson.toJson(relatedFeedList);
								
								if(json_related != null){
									entry.put("related", json_related);
								}
							}
							
					 }
		    		
		            feedList.add(entry);
		        } while (cursor.moveToNext());
		    }	
		
			cursor.close();
	
			return feedList;
	   }
	 
	 /**
	  * Returns null when limit is 0 or less. Otherwise it returns one page ordered by CREATED
	  * newest first, with the caller's limit as the page size.
	  */
	 public FeedArrayList<HashMap<String, String>> getListFromLast(Feed fromfeed, int offset, int limit){
		   Settings mSettings = new Settings(mContext);
		   int feed_limit = limit;
		   if(feed_limit <=0){
			   return null;
		   }
		   
		   String code = fromfeed.getCode();
			String category = fromfeed.getCategory();
			String name = fromfeed.getName();
			   
			   
			   String[] paramList = new String[] {code};
			   if(category != null){
				   paramList = new String[] {code, category};
			   }
				if(name != null){
					if(category != null){
						paramList = new String[] {code, category, name};
					}else{
						paramList = new String[] {code, name};
					}
						
				}
				
				TableHelper fpt = this.getTableHelper();
				
				String query = " SELECT * FROM " +fpt.getTableName()
						+ " WHERE " + FeedTable.Columns.CODE +" = ? " 
								+ ((category != null) ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "") 
								+ ((name != null) ? " AND " + FeedTable.Columns.NAME + " = ? " : "") 
								
								+ " ORDER BY " + FeedTable.Columns.CREATED+" DESC"
								+ ((offset > 0) ? " LIMIT " + offset + ", " + feed_limit : " LIMIT "+ feed_limit);
		        
				FeedArrayList<HashMap<String, String>> feedList = new FeedArrayList<HashMap<String, String>>();
				
			
				Cursor cursor = this.getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
				
				boolean hide_readfeed =  mSettings.shouldHideReadFeed();
				
				if (cursor.moveToFirst()) {
			        do {
			        	Feed f = th.newInstance(cursor);
			        	// Read rows that are not saved are dropped when the hide setting is on. As
			        	// elsewhere, this runs after LIMIT and can shorten the page.
			        	if(f.isReaded() && hide_readfeed && !f.isSaved()){
			            	continue;
			            }
			        	
			        	HashMap<String, String> entry = new HashMap<String, String>();
			        	entry.put("id",  ""+f.getId());
			        	// Unlike the other paged lists, code, category and name come from each
			        	// row, so a filter with a null category still yields real category values.
			        	entry.put("code", f.getCode());
			    		entry.put("category", f.getCategory());
			    		entry.put("name", f.getName());
			    		entry.put("title", f.getTitle());
			    		entry.put("encoding", f.getEncoding());
			    		entry.put("maintitle", f.getMaintitle());
			    		entry.put("subtitle", f.getSubtitle());
			    		entry.put("link", f.getLink());
			    		entry.put("favicon", f.getFavicon());
			    		entry.put("description", f.getDescription());
			    		entry.put("description_short", f.getDescription_short());
			    		entry.put("pubdate", f.getPubdate());
			    		entry.put("timestamp", f.getTimestamp()+"");
			    		entry.put("image", f.getImage());
			    		entry.put("media", f.getMedia());
			    		entry.put("readed", f.isReaded()?"yes":"no");
			    		entry.put("saved", f.isSaved()?"yes":"no");
			    		
			    		if(f.getCreated() != null){
			    			entry.put("created", f.getCreated().toString());
			    		}
			    		else{
			    			Date d = new Date();
			    			entry.put("created", d.toString());
			    		}
	        			
			    		
			            feedList.add(entry);
		        } while (cursor.moveToNext());
			}
			cursor.close();
	
			return feedList;
	   }
	 
	 
	 /**
	  * Returns null for a non-positive limit. The SQL itself requires READED = 0, so only unread
	  * rows come back, newest CREATED first, whatever the hide setting is.
	  */
	 public FeedArrayList<HashMap<String, String>> getListFromLastForWidget(Feed fromfeed, int offset, int limit){
		   Settings mSettings = new Settings(mContext);
		   int feed_limit = limit;
		   if(feed_limit <=0){
			   return null;
		   }
		   
		   String code = fromfeed.getCode();
			String category = fromfeed.getCategory();
			String name = fromfeed.getName();
			   
			   
			   String[] paramList = new String[] {code};
			   if(category != null){
				   paramList = new String[] {code, category};
			   }
				if(name != null){
					if(category != null){
						paramList = new String[] {code, category, name};
					}else{
						paramList = new String[] {code, name};
					}
						
				}
				
				TableHelper fpt = this.getTableHelper();
				
				String query = " SELECT * FROM " +fpt.getTableName()
						+ " WHERE " + FeedTable.Columns.CODE +" = ? " 
								+ ((category != null) ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "") 
								+ ((name != null) ? " AND " + FeedTable.Columns.NAME + " = ? " : "") 
								+ " AND " + FeedTable.Columns.READED +" = 0 "
								+ " ORDER BY " + FeedTable.Columns.CREATED+" DESC"
								+ ((offset > 0) ? " LIMIT " + offset + ", " + feed_limit : " LIMIT "+ feed_limit);
		        
				FeedArrayList<HashMap<String, String>> feedList = new FeedArrayList<HashMap<String, String>>();
				
			
				Cursor cursor = this.getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
				
				boolean hide_readfeed =  mSettings.shouldHideReadFeed();
				
				if (cursor.moveToFirst()) {
			        do {
			        	Feed f = th.newInstance(cursor);
			        	
			        	HashMap<String, String> entry = new HashMap<String, String>();
			        	entry.put("code", f.getCode());
			    		entry.put("category", f.getCategory());
			    		entry.put("name", f.getName());
			    		entry.put("id",  ""+f.getId());
			    		entry.put("title", f.getTitle());
			    		entry.put("encoding", f.getEncoding());
			    		entry.put("maintitle", f.getMaintitle());
			    		entry.put("subtitle", f.getSubtitle());
			    		entry.put("link", f.getLink());
			    		entry.put("favicon", f.getFavicon());
			    		entry.put("description", f.getDescription());
			    		entry.put("description_short", f.getDescription_short());
			    		entry.put("pubdate", f.getPubdate());
			    		entry.put("timestamp", f.getTimestamp()+"");
			    		entry.put("image", f.getImage());
			    		entry.put("media", f.getMedia());
			    		entry.put("readed", f.isReaded()?"yes":"no");
			    		entry.put("saved", f.isSaved()?"yes":"no");
		        			
			    		if(f.getCreated() != null){
			    			entry.put("created", f.getCreated().toString());
			    		}
			    		else{
			    			Date d = new Date();
			    			entry.put("created", d.toString());
			    		}
			    		
			            feedList.add(entry);
		        } while (cursor.moveToNext());
			}
			cursor.close();
	
			return feedList;
	   }
	 
	 
	 /**
	  * Takes its page size from getFeedMAX but applies LIMIT only when offset is positive. Offset
	  * 0 returns every matching row, while offset 30 with a feed max of 10 returns rows 31 to 40.
	  */
	 public FeedArrayList<HashMap<String, String>> getListFromAllLast(Feed fromfeed, int offset){
		   Settings mSettings = new Settings(mContext);
		   int feed_limit = mSettings.getFeedMAX();
		   
		   String code = fromfeed.getCode();
			String category = fromfeed.getCategory();
			String name = fromfeed.getName();
			   
			   
			   String[] paramList = new String[] {code};
			   if(category != null){
				   paramList = new String[] {code, category};
			   }
				if(name != null){
					if(category != null){
						paramList = new String[] {code, category, name};
					}else{
						paramList = new String[] {code, name};
					}
						
				}
				
				TableHelper fpt = this.getTableHelper();
				
				String query = " SELECT * FROM " +fpt.getTableName()
						+ " WHERE " + FeedTable.Columns.CODE +" = ? " 
								+ ((category != null) ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "") 
								+ ((name != null) ? " AND " + FeedTable.Columns.NAME + " = ? " : "") 
								+ " ORDER BY " + FeedTable.Columns.CREATED +" DESC"
								+ ((offset > 0) ? " LIMIT " + offset + ", " + feed_limit : "");
		        
				FeedArrayList<HashMap<String, String>> feedList = new FeedArrayList<HashMap<String, String>>();
				
			
				Cursor cursor = this.getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
				
				boolean hide_readfeed =  mSettings.shouldHideReadFeed();
				
				// No row is skipped for read state here. Each entry takes code, category and name
				// from the filter Feed rather than the row.
				if (cursor.moveToFirst()) {
			        do {
			        	Feed f = th.newInstance(cursor);
			        	
			        	HashMap<String, String> entry = new HashMap<String, String>();
			        	entry.put("code", fromfeed.getCode());
			    		entry.put("category", fromfeed.getCategory());
			    		entry.put("name", fromfeed.getName());
			    		entry.put("id",  ""+f.getId());
			    		entry.put("title", f.getTitle());
			    		entry.put("encoding", f.getEncoding());
			    		entry.put("maintitle", f.getMaintitle());
			    		entry.put("subtitle", f.getSubtitle());
			    		entry.put("link", f.getLink());
			    		entry.put("favicon", f.getFavicon());
			    		entry.put("description", f.getDescription());
			    		entry.put("description_short", f.getDescription_short());
			    		entry.put("pubdate", f.getPubdate());
			    		entry.put("timestamp", f.getTimestamp()+"");
			    		entry.put("image", f.getImage());
			    		entry.put("media", f.getMedia());
			    		entry.put("readed", f.isReaded()?"yes":"no");
			    		entry.put("saved", f.isSaved()?"yes":"no");
			    		
			    		if(f.getCreated() != null){
			    			entry.put("created", f.getCreated().toString());
			    		}
			    		else{
			    			Date d = new Date();
			    			entry.put("created", d.toString());
			    		}
        			
			    		
			            feedList.add(entry);
		        } while (cursor.moveToNext());
			}
			cursor.close();
	
			return feedList;
	   }
	
	//delete old unmarked
	
	public void deleteOld(long days){
		TableHelper fpt = this.getTableHelper();
		
		// Removes unsaved rows whose CREATED is on or before SQLite's date('now', '-N day'). days
		// is a long placed straight into the modifier, so 30 gives date('now','-30 day'). Saved
		// rows are never removed by this statement.
		String sql = "DELETE FROM " + fpt.getTableName()+ " WHERE  " + FeedTable.Columns.SAVED +" = 0 AND "
				+ FeedTable.Columns.CREATED +" <= date('now','-"+days+" day')";
		
		// execSQL returns nothing, so callers do not learn how many rows were deleted.
		getDbHelper(mContext).getWritableDatabase().execSQL(sql);
	}

}
