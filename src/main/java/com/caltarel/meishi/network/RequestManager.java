/*
 * Owns one Volley queue and turns each call into an uncached POST. The params become the form
 * body, and the given headers plus User-Agent become the request headers. The answer body is
 * decoded with its charset and parsed by Gson into resultClass. A parse failure or a null result
 * reaches the error listener as a ParseError, and a success is delivered to listener.
 */
package com.caltarel.meishi.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends every API request as a form POST and parses the JSON answer into the asked class.
 * When the system property api.base is set, it replaces the scheme and host of each URL.
 */
public class RequestManager {
	public final RequestQueue queue;
	private final Gson gson = new Gson();

	public RequestManager(Context context) {
		queue = Volley.newRequestQueue(context);
	}

	public void request(String url, Class<?> resultClass, String userAgent, Map<String, String> headers,
			List<BasicNameValuePair> params, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		// The pair list becomes a LinkedHashMap that keeps its order; when a name repeats, the
		// last value wins.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (BasicNameValuePair pair : params) {
			map.put(pair.getName(), pair.getValue());
		}
		request(url, resultClass, userAgent, headers, map, listener, errorListener);
	}

	public void request(String url, final Class<?> resultClass, String userAgent, Map<String, String> headers,
			final Map<String, String> params, final Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		// A copy, so adding User-Agent never changes the caller's map; a User-Agent already in
		// headers is replaced.
		final Map<String, String> allHeaders = new HashMap<String, String>(headers);
		allHeaders.put("User-Agent", userAgent);
		Request<Object> request = new Request<Object>(Request.Method.POST, rebase(url), errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return allHeaders;
			}

			@Override
			protected Response<Object> parseNetworkResponse(NetworkResponse response) {
				try {
					String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
					Object result = gson.fromJson(body, resultClass);
					// Gson returns null for an empty body, which would otherwise reach the
					// listener as a success.
					if (result == null) {
						return Response.error(new ParseError(response));
					}
					return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				} catch (JsonParseException e) {
					return Response.error(new ParseError(e));
				}
			}

			@Override
			protected void deliverResponse(Object response) {
				listener.onResponse(response);
			}
		};
		// Caching is off, so each POST always goes to the network.
		request.setShouldCache(false);
		queue.add(request);
	}

	static String rebase(String url) {
		String base = System.getProperty("api.base");
		if (base == null || base.length() == 0) {
			return url;
		}
		int path = url.indexOf('/', url.indexOf("//") + 2);
		return base + (path < 0 ? "" : url.substring(path));
	}
}
