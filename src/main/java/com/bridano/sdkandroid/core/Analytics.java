/*
 * Builds one GET hit per send from the analytics url in the manager's init data, with code,
 * category, level, action, label and app name as query parameters, and queues it without reading
 * the answer. init must have stored a context first. Until then, and while there is no init data
 * or no analytics url, a hit is only logged and dropped.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

/**
 * Sends analytics hits to the analytics url of the init data, under the
 * analytics code they are given.
 */
class Analytics
{
	public enum Category { ERROR }

	public enum Level { Error, Info }

	private static Context context = null;

	public static synchronized void init(Context appContext)
	{
		// Keeps the application context rather than the caller's, so the static field does not
		// hold an Activity.
		context = appContext.getApplicationContext();
	}

	public static synchronized void send(Category category, Level level, String code, String action, String label, String appName)
	{
		BridaNoManagerBase manager = BridaNoManagerBase.getInstance();
		// Each link is checked, so a hit sent before init or before the init data arrives is
		// dropped instead of throwing.
		if(context == null || manager == null || manager.getInitData() == null || manager.getInitData().getAnalyticsUrl() == null)
		{
			VidLogger.log(false, BridaNoManagerBase.PACKAGE_NAME, "Analytics not sent: " + action, VidLogger.LogLevel.LOG_DEV);
			return;
		}
		String url = Uri.parse(manager.getInitData().getAnalyticsUrl()).buildUpon()
				.appendQueryParameter("code", code)
				.appendQueryParameter("category", category.toString())
				.appendQueryParameter("level", level.toString())
				.appendQueryParameter("action", action)
				.appendQueryParameter("label", label)
				.appendQueryParameter("appName", appName)
				.build().toString();
		// Null listeners: a failed hit is neither retried nor reported.
		MediaCache.getInstance(context).getRequestQueue().add(new StringRequest(Request.Method.GET, url, null, null));
	}
}
