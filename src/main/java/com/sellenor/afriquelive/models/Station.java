/*
 * Mutable model for a station, TV channel or podcast, filled through setters or built by static
 * factories from RADIOS and PODCASTS items. The media-type string mt decides isTv and isPodcast,
 * and fromPodcast always sets it to "podcast". Both factories parse the created string with the
 * pattern yyyy-MM-dd HH:mm:ss and leave created null when parsing fails. toMap and toString each
 * expose a subset of the fields.
 */
package com.sellenor.afriquelive.models;

import com.sellenor.afriquelive.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Station {

	private long id;
	private String name;
	private String country;
	private String description;
	private String image;
	private String mt;
	private String br; // bitrate
	private String genre;
	private String url;
	private String hits;
	private String shoutcast;
	private int position;
	private boolean favorite;
	private int favPosition;
	
	/**
	 * Declared without an access modifier, so classes in the same package can read and write these
	 * dates directly as well as through the accessors.
	 */
	Date created;
	Date listenlast;
	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getMt() {
		return mt;
	}
	public void setMt(String mt) {
		this.mt = mt;
	}
	
	public boolean isTv(){
		// True only for an exact, case-sensitive match of "tv"; a null mt gives false instead of
		// throwing.
		return mt!=null&&(mt.equals("tv"))?true:false;
	}
	
	public boolean isPodcast(){
		// Same exact-match rule as isTv, here for "podcast", which fromPodcast always sets.
		return mt!=null&&(mt.equals("podcast"))?true:false;
	}
	
	public String getBr() {
		return br;
	}
	public void setBr(String br) {
		this.br = br;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getGenre() {
		return genre;
	}
	public void setGenre(String genre) {
		this.genre = genre;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getHits() {
		return hits;
	}
	public void setHits(String hits) {
		this.hits = hits;
	}
	public String getShoutcast() {
		return shoutcast;
	}
	public void setShoutcast(String shoutcast) {
		this.shoutcast = shoutcast;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public boolean isFavorite() {
		return favorite;
	}
	
	public int getFavPosition() {
		return favPosition;
	}
	public void setFavPosition(int favPosition) {
		this.favPosition = favPosition;
	}
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	public Date getListenlast() {
		return listenlast;
	}
	public void setListenlast(Date listenlast) {
		this.listenlast = listenlast;
	}
	
	/**
	 * Returns null for a null item. Otherwise it copies the fields one by one, stores the source's
	 * ShoucastID as shoutcast and takes mt unchanged from the source.
	 */
	public static Station fromRadio(RADIOS item){
		Station station = null;
		if(item!=null){
			station = new Station();
			station.setBr(item.getBr());
			station.setCountry(item.getCountry());
			station.setDescription(item.getDescription());
			station.setName(item.getName());
			station.setImage(item.getImage());
			station.setUrl(item.getUrl());
			station.setMt(item.getMt());
			station.setShoutcast(item.getShoucastID());
			station.setGenre(item.getGenre());
			station.setHits(item.getHits());
			if(item.getCreated()!=null){
				// SimpleDateFormat uses the default time zone and is lenient by default. A string
				// it cannot parse throws ParseException, which is swallowed, so the station is
				// still returned with created left null.
				DateFormat parser = 	 new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        Date d;
				try {
					d = parser.parse(item.getCreated());
					station.setCreated(d);
				} catch (ParseException e) {
				}   // Parse the well-formatted date to Date object.
			}
			
		}
		return station;
	}
	
	/**
	 * Same mapping as fromRadio, except that mt is forced to "podcast", so isPodcast is true
	 * whatever media type the source carries.
	 */
	public static Station fromPodcast(PODCASTS item){
		Station station = null;
		if(item!=null){
			station = new Station();
			station.setBr(item.getBr());
			station.setCountry(item.getCountry());
			station.setDescription(item.getDescription());
			station.setName(item.getName());
			station.setImage(item.getImage());
			station.setUrl(item.getUrl());
			station.setMt("podcast");
			station.setShoutcast(item.getShoucastID());
			station.setGenre(item.getGenre());
			station.setHits(item.getHits());
			if(item.getCreated()!=null){
				DateFormat parser = 	 new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        Date d;
				try {
					d = parser.parse(item.getCreated());
					station.setCreated(d);
				} catch (ParseException e) {
				}   // Parse the well-formatted date to Date object.
			}
			
		}
		return station;
	}


	/**
	 * A null array gives null, not an empty list, and an empty array gives an empty list. A null
	 * element adds a null entry because fromRadio returns null for it.
	 */
	public static List<Station> fromRadios(RADIOS[] items){
		List<Station> stationList = null;
		if(items!=null){
			stationList = new ArrayList<Station>();
			for(RADIOS item:items){
				stationList.add(Station.fromRadio(item));
			}
		}
		return stationList;
	}
	
	
	
	/**
	 * Keeps only items for which Utils.isLanguagesSupported accepts the requested language against
	 * the item's language, so the list can be shorter than the array. A null array gives null.
	 */
	public static List<Station> fromPodcasts(PODCASTS[] items, String language){
		List<Station> stationList = null;
		if(items!=null){
			stationList = new ArrayList<Station>();
			for(PODCASTS item:items){
				if(Utils.isLanguagesSupported(language, item.getLanguage()))
					stationList.add(Station.fromPodcast(item));
			}
		}
		return stationList;
	}

	/**
	 * Returns a map with a few of the station's fields
	 */
	public HashMap<String, String> toMap() {
		// Values may be null, since HashMap accepts null values; id, genre, hits, mt and the dates
		// are not included.
		HashMap<String, String> stationMap = new HashMap<String, String>();
		stationMap.put("name", getName());
		stationMap.put("br", getBr());
		stationMap.put("image", getImage());
		stationMap.put("description", getDescription());
		stationMap.put("url", getUrl());
		stationMap.put("country", getCountry());
		return stationMap;
	}
	
	
	@Override
	public String toString() {
		// Uses the platform line separator, and prints the country under the label "code".
		final String EOL = System.getProperty("line.separator");
	    StringBuilder sb = new StringBuilder();
	    sb.append(" Station {" + EOL);
	    sb.append(" id: ").append(this.id).append(EOL);
	    sb.append(" name: ").append(this.name).append(EOL);
	    sb.append(" code: ").append(this.country).append(EOL);
	    sb.append(" description: ").append(this.description).append(EOL);
	    sb.append(" hits: ").append(this.hits).append(EOL);
	    sb.append(" position: ").append(this.position).append(EOL);
	    sb.append(" url: ").append(this.url).append(EOL);
	    sb.append("}");
	    return sb.toString();
	}
}
