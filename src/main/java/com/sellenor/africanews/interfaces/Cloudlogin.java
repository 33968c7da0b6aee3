/*
 * Contract for logging in with credentials and registering new users by name.
 */
package com.sellenor.africanews.interfaces;

public interface Cloudlogin {
	public abstract void login(String userId, String passwd);

	public abstract void register(String firstName, String lastName,
			String userId, String passwd);
}
