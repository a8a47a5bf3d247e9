/*
 * Stand-in for the social SDK's service (sharing and sign-in are not rebuilt here).
 */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeConfig;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();

	public SocializeConfig c() {
		return config;
	}
}
