package com.sellenor.afriquelive.models;

import com.turbomanage.storm.api.Entity;

/**
 * A tag found for an article.
 * Stored by Storm in the table that FeedsTagsTable maps.
 */
@Entity
public class FeedsTags {

	private long id;
	private long feed_id;
	private String tag;

	public FeedsTags() {
	}

	public FeedsTags(long feed_id, String tag) {
		this.feed_id = feed_id;
		this.tag = tag;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getFeed_id() {
		return feed_id;
	}

	public void setFeed_id(long feed_id) {
		this.feed_id = feed_id;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
