/*
 * Holds the signed-in user; email and password build the release header.
 */
package com.caltarel.meishi.mode;

public class UserInfo {
	public String user_id;
	public String email;
	public String password;
	public String attributeid;
}
