/*
 * Sends one GET with the game id and SDK version to the init url. It hands the listener the parsed
 * InitResponse, or null after any network error. The system property is read each time a request
 * is built, so a host can point the SDK at another server before calling init.
 */
package com.bridano.sdkandroid.core;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

/**
 * Asks the init url for the init order of the app key. The system property
 * "bridano.init.url" replaces the default init url.
 */
class InitRequest
{
	public static final String DEFAULT_INIT_URL = "https://init.bridano.com/sdk/init";

	public InitRequest(BridaNoManagerBase manager, InitData initData, final InitListener listener)
	{
		// The property is read only here, so changing it after the request is built does not
		// affect this request.
		String url = Uri.parse(System.getProperty("bridano.init.url", DEFAULT_INIT_URL)).buildUpon()
				.appendQueryParameter("gameId", manager.getGameId())
				.appendQueryParameter("sdkVersion", manager.getSdkVersion())
				.build().toString();
		MediaCache.getInstance(manager.getContext()).getRequestQueue().add(new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A body that is not valid JSON makes Gson throw here, and the listener is
						// not called.
						listener.onInitReceived(new Gson().fromJson(response, InitResponse.class));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VidLogger.log(false, BridaNoManagerBase.PACKAGE_NAME, "[FAIL] Init request failed: " + error, VidLogger.LogLevel.LOG_INFO);
						listener.onInitReceived(null);
					}
				}));
	}
}
