package com.sellenor.afriquelive.models;

import com.turbomanage.storm.api.Entity;

/**
 * The position of a feed within a category of a country.
 * Stored by Storm in the table that FeedPositionTable maps.
 */
@Entity
public class FeedPosition {

	private long id;
	private String code;
	private String name;
	private String category;
	private int pos;

	public FeedPosition() {
	}

	public FeedPosition(String code, String name, String category, int pos) {
		this.code = code;
		this.name = name;
		this.category = category;
		this.pos = pos;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}
}
