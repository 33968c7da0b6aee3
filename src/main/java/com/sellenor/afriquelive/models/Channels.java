/*
 * Holds one followed channel as a plain bean: every field has only a getter and a setter, no
 * method checks or derives a value, so each one is exactly what a caller last set.
 */
package com.sellenor.afriquelive.models;

import com.turbomanage.storm.api.Entity;

import java.util.Date;

/**
 * A channel (feed) followed by the user, with its country, url and category.
 * Stored by Storm in the table that ChannelsTable maps.
 */
@Entity
public class Channels {

	/**
	 * id stays 0 on a new object until setId gives it a row key.
	 */
	private long id;
	private String name;
	private String country;
	private String url;
	private String hash;
	private String category;
	private int position;
	/**
	 * created and the String fields stay null, and position and seek stay 0, until set.
	 */
	private Date created;
	private int seek;

	/**
	 * The no-argument constructor builds an empty channel, in the same way StationTable builds an
	 * empty Station.
	 */
	public Channels() {
	}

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

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public int getSeek() {
		return seek;
	}

	public void setSeek(int seek) {
		this.seek = seek;
	}
}
