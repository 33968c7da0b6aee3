package com.sellenor.afriquelive.models;

/**
 * The server's answer to a user search (find_user).
 */
public class UsersRequest {
	private USERS[] USERS;

	public USERS[] getUSERS() {
		return USERS;
	}
}
