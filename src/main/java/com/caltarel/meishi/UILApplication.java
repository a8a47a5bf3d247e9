package com.caltarel.meishi;

import android.app.Application;

import com.caltarel.meishi.network.RequestManager;

public class UILApplication extends Application {
	private static UILApplication instance;
	public static RequestManager requestManager;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		requestManager = new RequestManager(this);
	}

	public static UILApplication getInstance() {
		return instance;
	}
}
