/*
 * Stand-in for the social SDK's listener types (sharing and sign-in are not rebuilt here).
 */
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.a.a_2;
import com.umeng.socialize.bean.h;
import com.umeng.socialize.bean.n;

import java.util.Map;

public class SocializeListeners {

	public interface SnsPostListener {
		void a(h platform, int actionType, n result);

		void a();
	}

	public interface UMAuthListener {
		void a(a_2 authResult, h platform);

		void b(h platform);

		void a(h platform);

		void a(Bundle value, h platform);
	}

	public interface UMDataListener {
		void a();

		void a(int status, Map<String, Object> info);
	}
}
