/*
 * Holds one base feed of a country as a plain bean: getters and setters are the only methods, and
 * nothing here checks or derives a value. A new object holds 0 and false in its number and flag
 * fields and null in every String and Date until Gson, Storm or a caller sets them.
 */
package com.sellenor.afriquelive.models;

import com.turbomanage.storm.api.Entity;

import java.util.Date;

/**
 * A base feed (news source) of a country, as the server lists it and as it is
 * stored; Gson fills it from the server's JSON, so the field names are the JSON keys.
 * Stored by Storm in the table that CountryFeedTable maps.
 */
@Entity
public class CountryFeed {

	/**
	 * id and feed_id are separate numbers; neither is set from the other, so each must be filled
	 * on its own.
	 */
	private long id;
	private long feed_id;
	private String code;
	private String name;
	private String description;
	private String category;
	private String feeds;
	private String url;
	private String website;
	private String logo;
	private String hash;
	private int position;
	private int metakey;
	private int seek;
	/**
	 * disabled starts false, so JSON without that key leaves it false.
	 */
	private boolean disabled;
	/**
	 * lastUpdate is public while every other field is private, so code can write it directly as
	 * well as through setLastUpdate.
	 */
	public Date lastUpdate;
	private Date created;
	private String country;
	/**
	 * feedUrl is held apart from url, and feedhash apart from hash; no method links either pair.
	 */
	private String feedUrl;
	/**
	 * subscribers is held as the text received, not as a number.
	 */
	private String subscribers;
	private String language;
	private String feedhash;
	private String desc;

	/**
	 * Gson uses a no-argument constructor when one exists, so fields missing from the JSON keep
	 * the defaults this leaves.
	 */
	public CountryFeed() {
	}

	/**
	 * Sets only code and category; every other field keeps its default, with id and feed_id at 0.
	 */
	public CountryFeed(String code, String category) {
		this.code = code;
		this.category = category;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getFeeds() {
		return feeds;
	}

	public void setFeeds(String feeds) {
		this.feeds = feeds;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getMetakey() {
		return metakey;
	}

	public void setMetakey(int metakey) {
		this.metakey = metakey;
	}

	public int getSeek() {
		return seek;
	}

	public void setSeek(int seek) {
		this.seek = seek;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getFeedUrl() {
		return feedUrl;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public String getSubscribers() {
		return subscribers;
	}

	public void setSubscribers(String subscribers) {
		this.subscribers = subscribers;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getFeedhash() {
		return feedhash;
	}

	public void setFeedhash(String feedhash) {
		this.feedhash = feedhash;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
