/*
 * Stand-in for the obfuscated copy of Gson that the app was built with: hands on to Gson itself.
 */
package com.a.a;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class f {
	private final Gson gson = new Gson();

	public <T> T a(String json, Class<T> type) throws v {
		try {
			return gson.fromJson(json, type);
		} catch (JsonParseException e) {
			throw new v(e);
		}
	}

	public String b(Object src) {
		return gson.toJson(src);
	}
}
