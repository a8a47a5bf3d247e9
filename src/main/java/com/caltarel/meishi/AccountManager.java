/*
 * Keeps one process-wide AccountManager whose public user field DishReleaseManager reads to build
 * its Authorization header.
 */
package com.caltarel.meishi;

import com.caltarel.meishi.mode.UserInfo;

/**
 * Holds the signed-in user; user stays null while nobody is signed in.
 */
public class AccountManager {
	private static final AccountManager instance = new AccountManager();
	public UserInfo user;

	public static AccountManager getInstance() {
		return instance;
	}
}
