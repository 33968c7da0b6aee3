package com.sellenor.afriquelive.models;

/**
 * One entry of the server's USERS list, holding the user found.
 */
public class USERS {
	private Feeduser Feeduser;

	public Feeduser getFeeduser() {
		return Feeduser;
	}
}
