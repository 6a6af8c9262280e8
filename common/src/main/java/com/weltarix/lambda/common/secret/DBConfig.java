/*
 * Plain bean of the three database connection settings; each field stays null until its setter
 * runs.
 */
package com.weltarix.lambda.common.secret;

/**
 * The DB secret that DBSECRETNAME names: { "ipaddress" : ..., "userId" : ..., "password" : ... }.
 */
public class DBConfig {

	private String ipaddress;
	private String userId;
	private String password;

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
