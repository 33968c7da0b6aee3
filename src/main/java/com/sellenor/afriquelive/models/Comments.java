package com.sellenor.afriquelive.models;

import com.turbomanage.storm.api.Entity;

/**
 * The comment count of an article title.
 * Stored by Storm in the table that CommentsTable maps.
 */
@Entity
public class Comments {

	private long id;
	private String title;
	private long count;

	public Comments() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
