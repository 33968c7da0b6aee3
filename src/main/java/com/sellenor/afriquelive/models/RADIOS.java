/*
 * Holds one station exactly as Gson reads it: it has getters only, so the values come from the
 * server's JSON alone.
 */
package com.sellenor.afriquelive.models;

/**
 * A radio or TV station of the server's media list (Gson reads it from RADIOS).
 */
public class RADIOS {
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
	 * hits and created stay as the text sent; unlike PODCASTS there is no language field to read.
	 */
	private String hits;
	private String created;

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

	public String getMt() {
		return mt;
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
}
