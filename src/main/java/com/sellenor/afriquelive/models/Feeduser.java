package com.sellenor.afriquelive.models;

/**
 * A user found by a user search: their key, name and place.
 */
public class Feeduser {
	private String feeduser;
	private String name;
	private String user_city;
	private String user_country;

	public String getFeeduser() {
		return feeduser;
	}

	public String getName() {
		return name;
	}

	public String getUser_city() {
		return user_city;
	}

	public String getUser_country() {
		return user_country;
	}
}
