package com.sellenor.afriquelive.models;

import com.turbomanage.storm.api.Entity;

/**
 * A category badge of a country: its name, badge text and colour.
 * Stored by Storm in the table that BadgeTable maps.
 */
@Entity
public class Badge {

	private long id;
	private String name;
	private String badge;
	private String color;

	public Badge() {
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

	public String getBadge() {
		return badge;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
