package com.sellenor.afriquelive.models;

import com.turbomanage.storm.api.Entity;

/**
 * A block of media data of a country, stored under a name.
 * Stored by Storm in the table that MediaBundleTable maps.
 */
@Entity
public class MediaBundle {

	private long id;
	private String code;
	private String name;
	private String data;

	public MediaBundle(String code, String data) {
		this.code = code;
		this.data = data;
	}

	public MediaBundle() {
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

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
