/*
 * Holds one podcast exactly as Gson reads it: there are no setters, so the values come only from
 * the server's JSON.
 */
package com.sellenor.afriquelive.models;

/**
 * A podcast of the server's media list (Gson reads it from PODCASTS).
 */
public class PODCASTS {
	private String name;
	private String url;
	private String br;
	private String country;
	private String description;
	private String image;
	private String mt;
	private String shoucastID;
	private String genre;
	/**
	 * hits and created arrive as text like every other field, so a caller needing a number or a
	 * date must parse them.
	 */
	private String hits;
	private String created;
	private String language;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getBr() {
		return br;
	}

	public String getCountry() {
		return country;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getShoucastID() {
		return shoucastID;
	}

	public String getGenre() {
		return genre;
	}

	public String getHits() {
		return hits;
	}

	public String getCreated() {
		return created;
	}

	public String getLanguage() {
		return language;
	}
}
