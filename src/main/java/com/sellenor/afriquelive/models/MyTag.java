/*
 * Holds one stored topic word as a plain bean; getters and setters are its only methods, and
 * nothing here derives a value.
 */
package com.sellenor.afriquelive.models;

import com.turbomanage.storm.api.Entity;

import java.util.Date;

/**
 * A topic word of a category that the user read about.
 * Stored by Storm in the table that MyTagTable maps.
 */
@Entity
public class MyTag {

	private long id;
	private String code;
	private String cat;
	private String name;
	private String word;
	private Date created;

	public MyTag() {
	}

	/**
	 * The arguments run code, name, cat, not in the field order code, cat, name, so name is passed
	 * second; word and created stay null.
	 */
	public MyTag(String code, String name, String cat) {
		this.code = code;
		this.name = name;
		this.cat = cat;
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

	public String getCat() {
		return cat;
	}

	public void setCat(String cat) {
		this.cat = cat;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
