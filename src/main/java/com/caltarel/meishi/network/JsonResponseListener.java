/*
 * Adapts Volley's Response.Listener so that subclasses implement only onBaseResponse. That method
 * receives the object RequestManager already parsed, which the subclass casts to the class it
 * asked for.
 */
package com.caltarel.meishi.network;

import android.content.Context;

import com.android.volley.Response;

/**
 * Hands the result that the request manager parsed to onBaseResponse.
 */
public abstract class JsonResponseListener implements Response.Listener<Object> {

	public JsonResponseListener(Context context, String tag) {
	}

	@Override
	public void onResponse(Object response) {
		onBaseResponse(response);
	}

	public abstract void onBaseResponse(Object result);
}
