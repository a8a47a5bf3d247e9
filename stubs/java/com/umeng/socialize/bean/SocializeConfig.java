/*
 * Stand-in for the social SDK's configuration: no sign-in handler is registered, so none is found.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.e;

public class SocializeConfig {
	public e a(int requestCode) {
		return null;
	}
}
