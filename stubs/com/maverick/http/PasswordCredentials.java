/* Stand-in for Maverick's com.maverick.http.PasswordCredentials, written for this project's callers; not the real library. */
package com.maverick.http;

/**
 * A user name and its password.
 */
public class PasswordCredentials {

	private final String username;

	private final String password;

	public PasswordCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
