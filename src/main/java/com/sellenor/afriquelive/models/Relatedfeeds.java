/*
 * Holds one stored pairing of two articles as a plain bean; the four indexes are only held here
 * and never computed.
 */
package com.sellenor.afriquelive.models;

import com.turbomanage.storm.api.Entity;

/**
 * A link between two related articles, with their similarity indexes.
 * Stored by Storm in the table that RelatedfeedsTable maps.
 */
@Entity
public class Relatedfeeds {

	private long id;
	/**
	 * feed_id and related_id are separate from the row key id; nothing here checks that they
	 * differ or that the rows exist.
	 */
	private long feed_id;
	private long related_id;
	/**
	 * The indexes start at 0.0 on a new object, so an unset index reads as 0.0 rather than as
	 * missing.
	 */
	private double index1;
	private double index2;
	private double index3;
	private double index4;

	public Relatedfeeds() {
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

	public long getRelated_id() {
		return related_id;
	}

	public void setRelated_id(long related_id) {
		this.related_id = related_id;
	}

	public double getIndex1() {
		return index1;
	}

	public void setIndex1(double index1) {
		this.index1 = index1;
	}

	public double getIndex2() {
		return index2;
	}

	public void setIndex2(double index2) {
		this.index2 = index2;
	}

	public double getIndex3() {
		return index3;
	}

	public void setIndex3(double index3) {
		this.index3 = index3;
	}

	public double getIndex4() {
		return index4;
	}

	public void setIndex4(double index4) {
		this.index4 = index4;
	}
}
