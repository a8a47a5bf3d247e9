/*
 * Turns a SendResponseMode draft into one form POST. Text fields go as they are, zhuliao, fuliao
 * and the steps go as JSON, and each picture goes as either its server address or its file's bytes
 * in Base64. A signed-in user's email and password go in a Basic Authorization header. The answer
 * is parsed into ReleaseResult and reported in a short toast.
 */
package com.caltarel.meishi.draft;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltarel.meishi.AccountManager;
import com.caltarel.meishi.UILApplication;
import com.caltarel.meishi.codec.Base64Encoder;
import com.caltarel.meishi.mode.DishStepInfo;
import com.caltarel.meishi.mode.SendImageInfo;
import com.caltarel.meishi.netresponse.SendResponseMode;
import com.caltarel.meishi.network.JsonResponseListener;
import com.caltarel.meishi.util.ApiParams;
import com.caltarel.meishi.utils.AppUtils;

import org.apache.http.message.BasicNameValuePair;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends a finished recipe to the server after its editor has closed, and tells the user how it went. */
public class DishReleaseManager {
	private final Context context;
	private final Gson gson = new Gson();

	/**
	 * code 1 means the release worked; msg is shown in either case.
	 */
	public static class ReleaseResult {
		public int code;
		public String msg;
	}

	public DishReleaseManager(Context context) {
		this.context = context;
	}

	public void startRelease(SendResponseMode draft) {
		List<BasicNameValuePair> params = ApiParams.getCommonParams();
		params.add(new BasicNameValuePair("dish_name", AppUtils.nullToEmpty(draft.dish_name)));
		params.add(new BasicNameValuePair("content", AppUtils.nullToEmpty(draft.content)));
		params.add(new BasicNameValuePair("tips", AppUtils.nullToEmpty(draft.tips)));
		params.add(new BasicNameValuePair("zhuliao", gson.toJson(draft.zhuliao)));
		params.add(new BasicNameValuePair("fuliao", gson.toJson(draft.fuliao)));
		List<Map<String, String>> steps = new ArrayList<Map<String, String>>();
		// dishstep and uploadImg_infos must not be null. uploadImg_infos starts as an empty list
		// in SendResponseMode, but dishstep does not.
		for (DishStepInfo info : draft.dishstep) {
			// LinkedHashMap keeps title, desc and img in that order in each step's JSON object.
			Map<String, String> step = new LinkedHashMap<String, String>();
			step.put("title", AppUtils.nullToEmpty(info.title));
			step.put("desc", info.desc);
			step.put("img", image(info.img_info));
			steps.add(step);
		}
		params.add(new BasicNameValuePair("dishstep", gson.toJson(steps)));
		params.add(new BasicNameValuePair("bigpic", image(draft.bigpic)));
		List<String> results = new ArrayList<String>();
		for (SendImageInfo info : draft.uploadImg_infos) {
			results.add(image(info));
		}
		params.add(new BasicNameValuePair("result_imgs", gson.toJson(results)));

		HashMap<String, String> headers = new HashMap<String, String>();
		// With nobody signed in, no Authorization header is sent. Otherwise the value is "Basic "
		// followed by email:password in Base64.
		if (AccountManager.getInstance().user != null) {
			String account = AccountManager.getInstance().user.email + ":" + AccountManager.getInstance().user.password;
			headers.put("Authorization", "Basic " + Base64Encoder.encode(account.getBytes()));
		}
		String userAgent = "model:android;Version:recipeapp" + AppUtils.getVersionName(context);
		UILApplication.requestManager.request("https://api.recipes.example/v5/dish_release.php", ReleaseResult.class,
				userAgent, headers, params, new JsonResponseListener(context, "") {
					@Override
					public void onBaseResponse(Object o) {
						ReleaseResult result = (ReleaseResult) o;
						// code 1 shows msg alone; any other code puts the failure text before it,
						// and a network or parse error shows a fixed message.
						tell(result.code == 1 ? result.msg : "发布失败：" + result.msg);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						tell("发布失败，请稍后重试");
					}
				});
	}

	private void tell(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** A picture as the server takes it: its address when it is there already, else the file in Base64. */
	private static String image(SendImageInfo info) {
		// A missing picture and a file that cannot be read both become "", so the release still
		// goes out without that picture.
		if (info == null) {
			return "";
		}
		if (!AppUtils.isEmpty(info.NetUrl)) {
			return info.NetUrl;
		}
		try {
			File file = new File(info.locationUrl);
			// The whole file is read into one array of its length. readFully throws EOFException
			// if the file turns out shorter, and the catch turns that into "".
			byte[] bytes = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(bytes);
			} finally {
				in.close();
			}
			return Base64Encoder.encode(bytes);
		} catch (IOException e) {
			return "";
		}
	}
}
