/*
 * On startup, records the application instance and builds the shared RequestManager and
 * DishReleaseManager; getInstance and requestManager stay null until onCreate has run.
 */
package com.caltarel.meishi;

import android.app.Application;

import com.caltarel.meishi.draft.DishReleaseManager;
import com.caltarel.meishi.network.RequestManager;

public class UILApplication extends Application {
	private static UILApplication instance;
	public static RequestManager requestManager;
	public DishReleaseManager dishReleaseManager;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		requestManager = new RequestManager(this);
		dishReleaseManager = new DishReleaseManager(this);
	}

	public static UILApplication getInstance() {
		return instance;
	}
}
