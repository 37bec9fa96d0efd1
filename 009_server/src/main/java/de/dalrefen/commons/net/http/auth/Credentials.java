package de.dalrefen.commons.net.http.auth;

/**
 * User name and password for an HTTP proxy.
 */
public class Credentials {

	private final String uname;
	private final String password;

	public Credentials(String uname, String password) {
		this.uname = uname;
		this.password = password;
	}

	public String getUname() {
		return uname;
	}

	public String getPassword() {
		return password;
	}
}
