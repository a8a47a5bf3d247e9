/*
 * Supplies listener objects that do nothing: each static factory returns a new anonymous
 * implementation of one listener interface, and every callback ignores its arguments and returns
 * at once, so a caller can pass a listener where one is required without reacting to any event.
 */
package com.umeng.socialize.utils;

import android.os.Bundle;

import com.umeng.socialize.a.a_2;
import com.umeng.socialize.bean.h;
import com.umeng.socialize.bean.n;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.Map;

public class c_2 {
	
	/**
	 * Each call builds a new instance; none is cached or shared between calls.
	 */
	public static SocializeListeners.SnsPostListener a(){
		return new SocializeListeners.SnsPostListener() {
					
					@Override
					public void a(h platform, int actionType, n result) {
					}

					@Override
					public void a() {
					}
				};
	}
	
	public static SocializeListeners.UMAuthListener b(){
		return new SocializeListeners.UMAuthListener() {
			@Override
			public void a(a_2 authResult, h platform) {
			}

			@Override
			public void b(h platform) {
			}

			@Override
			public void a(h platform) {
			}

			@Override
			public void a(Bundle value, h platform) {
			}
		};
	}
	
	public static SocializeListeners.UMDataListener c(){
		return  new SocializeListeners.UMDataListener() {

		        @Override
		        public void a() {
		        }

		        @Override
		        public void a(int status, Map<String, Object> info) {
		        }
		    };
	}

}
