package com.sellenor.afriquelive.models;

import com.turbomanage.storm.api.Entity;

/**
 * The download state of an image: its hash (the key), url, the article it belongs to and
 * its status.
 * Stored by Storm in the table that FeedImagesTable maps.
 */
@Entity
public class FeedImages {

	private long id;
	private String hash;
	private String url;
	private String feed;
	private int status;

	public FeedImages() {
	}

	public FeedImages(String hash, String url, int status) {
		this.hash = hash;
		this.url = url;
		this.status = status;
	}

	public FeedImages(String hash, String url, String feed, int status) {
		this.hash = hash;
		this.url = url;
		this.feed = feed;
		this.status = status;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFeed() {
		return feed;
	}

	public void setFeed(String feed) {
		this.feed = feed;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
