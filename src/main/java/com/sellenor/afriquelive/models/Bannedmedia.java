package com.sellenor.afriquelive.models;

import com.turbomanage.storm.api.Entity;

/**
 * A song the user banned from the player, by name and stream url.
 * Stored by Storm in the table that BannedmediaTable maps.
 */
@Entity
public class Bannedmedia {

	private long id;
	public String name;
	public String url;

	public Bannedmedia() {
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
