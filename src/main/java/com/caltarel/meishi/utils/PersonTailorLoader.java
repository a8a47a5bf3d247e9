/*
 * Sends one request whose only header is the version. The parsed result is turned back into JSON
 * with Gson and stored in the given preferences. The show flag means the caller put up the loading
 * dialog and expects it closed on success or failure, so with show set the context must be a
 * BaseActivity.
 */
package com.caltarel.meishi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltarel.meishi.UILApplication;
import com.caltarel.meishi.netresponse.PersonTailorResult;
import com.caltarel.meishi.network.JsonResponseListener;
import com.caltarel.meishi.ui.BaseActivity;
import com.caltarel.meishi.ui.MyWebView;
import com.caltarel.meishi.ui.MyWebView2;

import java.util.HashMap;

/** Fetches the taste-profile options and keeps their JSON under PersonTailorJson. */
public class PersonTailorLoader {

	/** With show, the loading dialog closes and the page's taste-profile dialog opens once they are kept. */
	public static void load(final Context context, final SharedPreferences sp, final boolean show) {
		UILApplication.requestManager.request("https://api.recipes.example/v5/person_tailor.php",
				PersonTailorResult.class, "Version:recipeapp" + AppUtils.getVersionName(context),
				new HashMap<String, String>(), new HashMap<String, String>(), new JsonResponseListener(context, "") {
					@Override
					public void onBaseResponse(Object result) {
						// commit writes before returning, so the JSON is stored before show_srdz
						// runs.
						sp.edit().putString("PersonTailorJson", new Gson().toJson(result)).commit();
						if (show) {
							((BaseActivity) context).closeLoading();
							// Any other BaseActivity only gets its dialog closed.
							if (context instanceof MyWebView) {
								((MyWebView) context).show_srdz();
							} else if (context instanceof MyWebView2) {
								((MyWebView2) context).show_srdz();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Without show a failure is silent, and the stored JSON stays as it was.
						if (show) {
							((BaseActivity) context).closeLoading();
							Toast.makeText(context, "吃得太撑，稍后再试吧", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
}
