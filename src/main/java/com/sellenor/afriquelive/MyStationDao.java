/*
 * Keeps the local Station table in line with station lists from the server, given either as RADIOS
 * arrays or as maps keyed by "name", "url", "position" and similar. It deletes rows no longer
 * listed, marks favourites, stamps last listen times and stores positions. Lookups by example that
 * throw TooManyResultsException either use the first row from listByExample or give up, depending
 * on the method. Several raw SQL queries cap results at 90 rows. StationToMap turns rows back into
 * maps with the keys addIfNew reads.
 */
package com.sellenor.afriquelive;

import android.content.Context;
import android.database.Cursor;

import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.dao.StationDao;
import com.sellenor.afriquelive.models.dao.StationTable;
import com.sellenor.afriquelive.services.UpdateService;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MyStationDao extends StationDao{

	private static final String LOG_TAG = "com.sellenor.afriquelive.MyStationDao";
	
	Context mContext = null;
	
	public MyStationDao(Context context) {
		super(context);
		mContext = context;
	}
	

	/**
	 * Deletes this country's rows with mt "tv" whose name appears under "name" in none of
	 * currList's maps; rows with a null name are kept. A null or empty currList makes
	 * inStationList false for every name, so every named TV row of the country is deleted.
	 */
	public void cleanDeadTVStations(String country, ArrayList<HashMap<String, String>> currList) {
		Station sCriteria = new Station();
		sCriteria.setCountry(country);
		sCriteria.setMt("tv");
		Station s = null;
		List<Station> sList = listByExample(sCriteria);
		
		if(sList != null && !sList.isEmpty()){
			Iterator<Station> iterator = sList.iterator();
			while (iterator.hasNext()) {
				s = iterator.next();
				if(s.getName() != null && (!inStationList(s.getName(), currList))) {
					delete(s.getId());
				}
			}
		}
	}

	/**
	 * Linear scan that needs an exact, case-sensitive match on the "name" value; a null or empty
	 * name is never found.
	 */
	private boolean inStationList(String name,
			ArrayList<HashMap<String, String>> currList) {
		
		if (name == null || name.equals("")) return false;
		if (currList != null && !currList.isEmpty()){
			Iterator<HashMap<String, String>> iterator = currList.iterator();
			HashMap<String, String> map = null;
			String s = "";
			while (iterator.hasNext()) {
				map = iterator.next();
				s = map.get("name");
				if(s != null && s.equals(name)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes every row that matches both the name (passed as song) and the country.
	 */
	public void deleteStation(String code, String song) {
		if(code == null || song == null) return;
		Station sCriteria = new Station();
		sCriteria.setName(song);
		sCriteria.setCountry(code);
		Station s = null;
		List<Station> sList = listByExample(sCriteria);
		
		if(sList != null && !sList.isEmpty()){
			Iterator<Station> iterator = sList.iterator();
			while (iterator.hasNext()) {
				s = iterator.next();
				delete(s.getId());
			}
		}
	}

	/**
	 * Same sweep as cleanDeadTVStations but over non-TV rows; rows with a null mt are checked and
	 * can be deleted.
	 */
	public void cleanDeadRadioStations(String countryCode, ArrayList<HashMap<String, String>> currList) {
		Station sCriteria = new Station();
		sCriteria.setCountry(countryCode);
		Station s = null;
		List<Station> sList = listByExample(sCriteria);
		if(sList != null && !sList.isEmpty()){
			Iterator<Station> iterator = sList.iterator();
			while (iterator.hasNext()) {
				s = iterator.next();
				String mt = s.getMt();
				if(mt != null && mt.equals("tv")){
					continue;
				}
				if(s.getName() != null && (!inStationList(s.getName(), currList))) {
					delete(s.getId());
				}
			}
		}
	}
	
	/**
	 * Nothing is deleted when radios is null or empty, so an empty server reply keeps the
	 * country's rows; the return is the sum of delete results.
	 */
	public long cleanUpFromServer(String country, RADIOS[] radios) {
		int totalDeletion = 0;
		if (radios != null && radios.length != 0) {
			
			List<Station> allStationSList = getAllStationByCountry(country);
			if(allStationSList == null || allStationSList.isEmpty()){
				return totalDeletion;
			}
			
			List<Station> stationSList = Station.fromRadios(radios);
			boolean dead = true;
			
			Iterator<Station> iterator = allStationSList.iterator();
			while (iterator.hasNext()) {
				Station s = iterator.next();
				// Reset for each stored row; it becomes false once any server station has the same
				// name.
				dead = true;
				for (Station ss: stationSList) {
					// A stored row with a null name is never marked dead. For example, stored "A"
					// and "B" against server "A" deletes only "B".
					if (s != null && (s.getName() == null || s.getName().equals(ss.getName()))) {
						dead = false;
					}
				}
				if (dead) {
					totalDeletion += delete(s.getId());
				}
			}
		}
		return totalDeletion;
	}
	
	/**
	 * Upserts each RADIOS entry by name and country and counts the writes that returned a value
	 * above 0; a null array returns -1.
	 */
	public long updateFromServer(String countryCode, RADIOS[] radios) {
		if (radios == null) return -1;

		long nbUpdate = 0;
		
		for (RADIOS r: radios) {
			Station s = Station.fromRadio(r);
			
			Station sCriteria = new Station();
			sCriteria.setName(r.getName());
			sCriteria.setCountry(countryCode);
			Station existingS = null;

			try {
				existingS = getByExample(sCriteria);
			} catch (TooManyResultsException e) {
				List<Station> list = listByExample(sCriteria);
				existingS = list.get(0);
			}
			long reply = 0;
			// The country is set to countryCode, whatever fromRadio produced.
			s.setCountry(countryCode);
			if (existingS != null) {
				s.setId(existingS.getId());
				reply = update(s);
				
			} else {
				reply = insert(s);
			}
			if (reply > 0) nbUpdate++;
		}
		return nbUpdate;
	}
	

	/**
	 * Finds a row by country and url; an empty or null code or url returns null without a query.
	 */
	Station getStationByURL(String code, String url) {
	    if (url == null || url.equals("")) return null;
	    if (code == null || code.equals("")) return null;
	    
	    Station sCriteria = new Station();
		sCriteria.setCountry(code);
		sCriteria.setUrl(url);
		Station existingS = null;

		try {
			existingS = getByExample(sCriteria);
		} catch (TooManyResultsException e) {
			List<Station> list = listByExample(sCriteria);
			existingS = list.get(0);
		}
		return existingS;
	  }
    
	public List<Station> findStation(String criteria){
	    List<Station> result = new LinkedList<Station>();
        // The search text goes in as a bound argument wrapped in wildcards, so "fm" matches any
        // name containing "fm"; results are ordered by position and capped at 90.
        String[] args = {"%" + criteria + "%",};
        
        String sql =
                "SELECT *"
                        + " FROM "
                        + getTableHelper().getTableName()
                        + " WHERE " + StationTable.Columns.NAME + " LIKE ? "
	                    + " ORDER BY " +
	                    StationTable.Columns.POSITION +
	                    " ASC"
	                    + " LIMIT " + 90;

        Cursor cursor = null;
        try {
        	cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sql, args);
        } catch (IllegalStateException e) {
        	return result;
        }
        if (cursor.moveToFirst()) {
            do {
            	Station s = th.newInstance(cursor);
                result.add(s);
            } while (cursor.moveToNext());
        }
        cursor.close();

		return result;
	}
	/**
	 * Writes the first amorce maps through addIfNew and returns them; null or empty input returns
	 * null. If there are more than amorce entries, the rest go to UpdateService with the same
	 * counter. For example, 100 entries with amorce 30 get positions "0" to "29" here, and 70
	 * entries are handed on with count at 30.
	 */
	public List<HashMap<String, String>> updateFromServer(String code, ArrayList<HashMap<String, String>> currList,
														  int amorce){
		List<String> currStationNameList = new ArrayList<String>();

		AtomicInteger count = new AtomicInteger(0);
		boolean truncated = false;
		
		if(currList == null || currList.isEmpty()){
			return null;
		}
		// The loop below locks this wrapper. When no truncation happens, the returned list is this
		// wrapper over the caller's list.
		List<HashMap<String, String>> smList = Collections.synchronizedList(currList);
		int nbUpdate = 0;
		if(smList != null && smList.size() > amorce) {
			LinkedList<HashMap<String, String>> temp = new LinkedList<HashMap<String, String>>();
			// Truncated case: the first amorce entries are copied into a new list, which replaces
			// smList and is returned.
			temp.addAll(Collections.synchronizedList(new ArrayList<HashMap<String, String>>(smList.subList(0, amorce))));
			smList = temp;
			truncated = true;
		}
		
		synchronized (smList) {
			for (HashMap<String, String> s: smList) {
				String name = s.get("name");
			    
			    currStationNameList.add(name);
			    // The position is written into the caller's own map before the upsert, so callers
			    // see the assigned order.
			    s.put("position", "" + count.getAndIncrement());
			    long reply = addIfNew(s);
				if (reply < -1) {
					nbUpdate--;
				} else if (reply == -1) {
					nbUpdate += 0;
				} else {
					nbUpdate++;
				}
			}
		}
		
		// the rest of the list is handed to the update service
		if (truncated) {
			try {
				// The remainder is taken from the original currList; if getInstance returns null,
				// these entries are not written.
				List<HashMap<String, String>> tmp = new ArrayList<HashMap<String, String>>(currList.subList(amorce, currList.size()));				
				if(UpdateService.getInstance() != null) {
					UpdateService.getInstance().updateCountryStation(code, tmp, tmp.size(), count);
				}
			} catch (IllegalArgumentException eeee){}
		}
		return smList;
	}
	
	/**
	 * Upserts one station map by name and the map's "country". It returns -1 for an empty map, a
	 * missing name or url, or a stored row whose url, position and image already match. Otherwise
	 * it returns the update or insert result. A missing position counts as "0" and a missing image
	 * as "".
	 */
	public long addIfNew(HashMap<String, String> s) {
		long reply = 0;
		if (s == null || s.isEmpty()) return -1;
		String name = s.get("name");
		String shoutcast = s.get("shoucastID");
		String url = s.get("url");
		String genre = s.get("genre");
		String country = s.get("country");
		String description = s.get("description");
		String br = s.get("br");
		String mt = s.get("mt");
		String img = s.get("image");
		String hits = s.get("hits");
		String position = s.get("position");
		String sCountry = s.get("country");
		if (img == null) img = "";
		if (position == null || position.equals("")) position = "0";
		if (name == null || name.equals("") || url == null || url.equals("")) return -1;

		Station sCriteria = new Station();
		sCriteria.setName(name);
		sCriteria.setCountry(sCountry);
		Station existingS = null;
		try {
			existingS = getByExample(sCriteria);
		} catch (TooManyResultsException e) {
		}
		if (existingS != null) {
			// Position is compared as text, for example stored 5 against "5".
			if (url.equals(existingS.getUrl()) && 
					position.equals("" + existingS.getPosition()) &&
							img.equals(existingS.getImage())) {
				return -1;
			}
			
			existingS.setUrl(url);
			existingS.setDescription(description);
			existingS.setImage(img);
			existingS.setGenre(genre);
			existingS.setHits(hits);
			existingS.setShoutcast(shoutcast);
			try {
				// A non-numeric position such as "x" is caught here, giving -1 and no update; the
				// setters above have already changed only the in-memory object.
				existingS.setPosition(Integer.parseInt(position));
				reply = update(existingS);
			} catch (Exception e) {
				reply = -1;
			}
		} else {
			Station sn = new Station();
			sn.setName(name);
			sn.setUrl(url);
			sn.setDescription(description);
			sn.setImage(img);
			sn.setGenre(genre);
			sn.setBr(br);
			sn.setHits(hits);
			sn.setMt(mt);
			sn.setCountry(country);
			sn.setShoutcast(shoutcast);
			// This parse is not caught, so a non-numeric position throws NumberFormatException to
			// the caller.
			sn.setPosition(Integer.parseInt(position));
			sn.setCreated(new Date());
			reply = insert(sn);
		}
		return reply;
	}

	
	/**
	 * 
	 * @param code
	 * @param name station url
	 * @return update result, -1 when nothing was updated
	 */
	public long setListenLast(String code, String name) {
		long r = -1;
		if (code == null || code.equals("") || name == null || name.equals("")) return r;

		// The stored row is found by url alone; code is only checked for being non-empty. With
		// several matches, the first is stamped.
		Station sCriteria = new Station();
		sCriteria.setUrl(name);
		Station s = null;
		try {
			s = getByExample(sCriteria);
		} catch (TooManyResultsException e) {
			List<Station> temp = listByExample(sCriteria);
			s = temp.get(0);
		}
		if (s != null) {
			s.setListenlast(new Date());
			r = update(s);
		}
		return r;
	}

	public long markAsFavorite(
			Station s, 
			boolean fav) {
		long r = -1;
		if (s == null || s.equals("")) return r;

		// The passed station is itself the example; after the lookup, s refers to the stored row,
		// which gets the flag.
		Station sCriteria = s;
		try {
			s = getByExample(sCriteria);
		} catch (TooManyResultsException e) {
			List<Station> temp = listByExample(sCriteria);
			s = temp.get(0);
		}
		if (s != null) {
			s.setFavorite(fav);
			r = update(s);
		}
		return r;
	}
	
	/**
	 * Matches by name across every country; no match, or several, returns -1 without writing.
	 */
	public long markAsFavorite(
			String code, 
			boolean fav) {
		long r = -1;
		if (code == null || code.equals("")) return r;

		Station sCriteria = new Station();
		sCriteria.setName(code);
		Station s = null;
		try {
			s = getByExample(sCriteria);
		} catch (TooManyResultsException e) {
		}
		if (s != null) {
			s.setFavorite(fav);
			r = update(s);
		}
		return r;
	}
	
	/**
	 * Matches by name and country; several matches are treated like no match and return -1.
	 */
	public long setPositionFromName(
			String code, 
			String country,
			int position) {
		long r = -1;
		if (code == null || code.equals("")) return r;

		Station sCriteria = new Station();
		sCriteria.setName(code);
		sCriteria.setCountry(country);
		Station s = null;
		try {
			s = getByExample(sCriteria);
		} catch (TooManyResultsException e) {
		}
		if (s != null) {
			s.setPosition(position);
			r = update(s);
		}
		return r;
	}
	
	/**
	 * Delegates to the paged query, which leaves out tv and podcast rows.
	 */
	public List<Station> getStationsByCode(String code, int off) {
	    return this.getStationByCountry(code, off);
	  }
	
	/**
	 * Favourites of every country except TV, by position. In SQL a NULL mt fails "!= 'tv'", so
	 * rows without mt are left out too. The result is null, not an empty list, when nothing
	 * matches.
	 */
	public List<HashMap<String, String>> getFavorites() {
		List<HashMap<String, String>> ul = null;
		Station s = null;
	    List<Station> list = new LinkedList<Station>();
        
        String sql =
                "SELECT *"
                        + " FROM "
                        + getTableHelper().getTableName()
                        + " WHERE " + StationTable.Columns.FAVORITE + " = 1 "
                        + " AND " + StationTable.Columns.MT + " != 'tv' "
                        + " ORDER BY " + StationTable.Columns.POSITION + " ASC";

        Cursor cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
            	s = th.newInstance(cursor);
                list.add(s);
            } while (cursor.moveToNext());
        }
        cursor.close();
		if (list != null && !list.isEmpty()) {
			ul = this.StationToMap(list);
		}
		return ul;
	}
	
	/**
	 * True only when exactly one row has this name and it is a favourite; several matches or any
	 * other exception give false.
	 */
	public boolean isFavorite(String s) {
		Station sCriteria = new Station();
		sCriteria.setName(s);
		try {
			Station sReturn = getByExample(sCriteria);
			return sReturn.isFavorite();
		} catch(TooManyResultsException e) {
			List<Station> list = listByExample(sCriteria);
		} catch(Exception e) {
			return false;
		}
		return false;
	}
	
  /**
   * The WHERE clause filters only on favourite. With off > 0 the query uses "LIMIT off, lng", so
   * off 90 and lng 30 gives rows 91 to 120; otherwise it gives the first lng rows.
   */
  public List<Station> getCountryFavorites(String code, int lng, int off) {
	    String[] args = {code};
	    TableHelper th = getTableHelper();
	    
	    String sql =
	            "SELECT *"
	            + " FROM "
	            + th.getTableName()
	            + " WHERE " + StationTable.Columns.FAVORITE + " = 1 "
	            + " ORDER BY " + StationTable.Columns.POSITION + " ASC"
	            + ((off > 0) 
	            		? (" LIMIT " + off + ", " + lng) 
	            		: ( " LIMIT " + lng));
	    LinkedList<Station> list = new LinkedList<Station>();
	    Cursor cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sql, null);
	    if (cursor.moveToFirst()) {
	      do {
	    	  Station s = (Station) th.newInstance(cursor);
	          list.add(s);
	      } while (cursor.moveToNext());
	    }
	    cursor.close();
	    return list;
	  }

  /**
   * This country's rows by hits, highest first, in pages of 90 from offset off.
   */
  public List<Station> getMostListen(String code, int off) {
	    String[] args = {code};
	    TableHelper th = getTableHelper();
	    
	    String sql =
	            "SELECT *"
	            + " FROM "
	            + th.getTableName()
	            + " WHERE " + StationTable.Columns.COUNTRY + " = ? "
	            + " ORDER BY " 
	            		+ StationTable.Columns.HITS + " DESC" 
	            + ((off > 0) 
	            		? (" LIMIT " + off + ", " + 90) 
	            		: ( " LIMIT " + 90));
	    LinkedList<Station> list = new LinkedList<Station>();
	    Cursor cursor = null;
	    try {
	    	cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sql, args);
	    } catch (IllegalStateException ee) {
	    	return list;
	    } catch (IllegalArgumentException ee) {
	    	return list;
	    }
	    // A failure while reading returns the rows gathered so far; the finally block closes the
	    // cursor on every path.
	    try {
	    	if(cursor != null && cursor.moveToFirst()) {
		      do {
		    	  Station s = (Station) th.newInstance(cursor);
		          list.add(s);
		      } while (cursor.moveToNext());
		    }
	    } catch (Exception eee) {
	    	return list;
	    } finally {
	    	if (cursor != null) cursor.close();
	    }
	    return list;
	  }

  /**
   * StationToMap returns null rather than an empty list when the page has no stations.
   */
  public List<HashMap<String, String>> getByCountry(String code, int off) {
	  return StationToMap(this.getStationByCountry(code, off));
  }
  
  public List<HashMap<String, String>> getByCountry(String code) {
	  return StationToMap(this.getStationByCountry(code, 0));
  }
  /**
   * Unpaged, non-TV rows of the country by position; rows with a NULL mt are also dropped by the
   * SQL comparison.
   */
  public List<Station> getStationByCountry(String code) {
    String[] args = {code};
    TableHelper th = getTableHelper();
    String sql =
            "SELECT *"
                    + " FROM "
                    + th.getTableName()
                    + " WHERE " + StationTable.Columns.COUNTRY + " = ? "
                    + " AND " + StationTable.Columns.MT + " != 'tv' "
                    + " ORDER BY " + StationTable.Columns.POSITION + " ASC";
    LinkedList<Station> list = new LinkedList<Station>();
    Cursor cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sql, args);
    if (cursor.moveToFirst()) {
      do {
    	  Station s = (Station) th.newInstance(cursor);
          list.add(s);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return list;
  }

  /**
   * Every row of the country, TV included, with no limit; cleanUpFromServer compares against this
   * list.
   */
  public List<Station> getAllStationByCountry(String code) {
    String[] args = {code};
    TableHelper th = getTableHelper();
    String sql =
            "SELECT *"
                    + " FROM "
                    + th.getTableName()
                    + " WHERE " + StationTable.Columns.COUNTRY + " = ? "
                    + " ORDER BY " + StationTable.Columns.POSITION + " ASC";
    List<Station> list = Collections.synchronizedList(new LinkedList<Station>());
    Cursor cursor = null;
    try {
    	cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sql, args);
    } catch (IllegalStateException e) {
    	return list;
    } catch (IllegalArgumentException e) {
    	return list;
    }
    if (cursor.moveToFirst()) {
      do {
    	  Station s = (Station) th.newInstance(cursor);
          list.add(s);
      } while (cursor.moveToNext());
    }
    cursor.close();

    return list;
  }

  public List<Station> getStationByCountry(String code, int off) {
    String[] args = {code};
    TableHelper th = null;
    th = getTableHelper();
    String sql =
            "SELECT *"
                    + " FROM "
                    + th.getTableName()
                    + " WHERE " + StationTable.Columns.COUNTRY + " = ? "
                    + " ORDER BY " + StationTable.Columns.POSITION + " ASC"
                    + ((off > 0) ? (" LIMIT " + off + ", " + 90) : ( " LIMIT " + 90));
    List<Station> list = Collections.synchronizedList(new LinkedList<Station>());
    Cursor cursor = null;
    try {
    	cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(sql, args);
    } catch (IllegalStateException e) {
    	return list;
    } catch (IllegalArgumentException e) {
    	return list;
    }
    if (cursor.moveToFirst()) {
      do {
    	  Station s = (Station) th.newInstance(cursor);
    	  // tv and podcast entries are left out
    	  if (s.getMt() != null && (s.getMt().equals("tv") || s.getMt().equals("podcast"))) continue;
          list.add(s);
      } while (cursor.moveToNext());
    }
    cursor.close();

    return list;
  }

  /**
   * Names of the country's non-TV rows, in position order.
   */
  public List<String> getStationNames(String code) {
    List<Station> dbList = getStationByCountry(code);
    List<String> list = null;
    if (dbList != null) {
      list = new ArrayList<String>();
      Iterator<Station> it = dbList.iterator();
      while (it.hasNext()) {
        Station s = it.next();
        list.add(s.getName());
      }
    }
    return list;
  }
  
  /**
   * Builds maps with the keys addIfNew reads, plus "favorite" (for example "true") and
   * "favPosition". Numbers and booleans are stored as strings. A null or empty input returns null,
   * not an empty list.
   */
  public List<HashMap<String, String>> StationToMap(List<Station> dbList) {
    List<HashMap<String, String>> list = Collections.synchronizedList(new LinkedList<HashMap<String, String>>());
    Iterator<Station> it = null;
    Station s = null;
    if (dbList != null && (!dbList.isEmpty())) {
      it = dbList.iterator();
      while (it.hasNext()) {
    	HashMap<String, String> h = new HashMap<String, String>();
        s = it.next();
        h.put("hits", s.getHits());
        h.put("shoucastID", s.getShoutcast());
        h.put("url", s.getUrl());
        h.put("genre", s.getGenre());
        h.put("country", s.getCountry());
        h.put("description", s.getDescription());
        h.put("br", s.getBr());
        h.put("mt", s.getMt());
        h.put("name", s.getName());
        h.put("image", s.getImage());
        h.put("position", "" + s.getPosition());
        h.put("favorite", "" + s.isFavorite());
        h.put("favPosition", "" + s.getFavPosition());
        list.add(h);
      }
      return list;
    }
    return null;
  }
}
