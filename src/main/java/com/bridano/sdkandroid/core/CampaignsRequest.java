/*
 * Builds one GET to the campaigns url with game, SDK, user, device, app, session and connection
 * values as query parameters and sends it through the shared Volley queue. A successful answer is
 * parsed with Gson into a CampaignsResponse for the listener. On failure it only logs, and the
 * listener is not called. The manager must already have user info, and the InitData should already
 * hold the device, app and session values.
 */
package com.bridano.sdkandroid.core;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

/**
 * Asks the campaigns url for the campaign list of the game, sending the user,
 * device, app and session values.
 */
class CampaignsRequest
{
	public CampaignsRequest(BridaNoManagerBase manager, String url, InitData initData, final CampaignsListener listener)
	{
		// Must not be null, since every user field below is read from it.
		UserInfo userInfo = manager.getUserInfo();
		// Parameters are appended after any query the campaigns url already has, each one encoded
		// by Uri.Builder.
		String requestUrl = Uri.parse(url).buildUpon()
				.appendQueryParameter("gameId", manager.getGameId())
				.appendQueryParameter("sdkVersion", manager.getSdkVersion())
				.appendQueryParameter("appName", userInfo.getAppName())
				.appendQueryParameter("appUserId", userInfo.getAppUserId())
				.appendQueryParameter("birthYear", userInfo.getBirthYear())
				.appendQueryParameter("gender", userInfo.getGender())
				.appendQueryParameter("advertisingId", initData.getAdvertisingId())
				.appendQueryParameter("limitAdTracking", String.valueOf(initData.isLimitAdTrackingEnabled()))
				.appendQueryParameter("device", initData.getDeviceModel())
				.appendQueryParameter("osVersion", initData.getOsVersion())
				.appendQueryParameter("language", initData.getLanguage())
				.appendQueryParameter("appPackage", initData.getAppPackage())
				.appendQueryParameter("appVersion", initData.getAppVersion())
				.appendQueryParameter("sessionCode", initData.getSessionCode())
				.appendQueryParameter("connection", manager.getConnectionType())
				.build().toString();
		MediaCache.getInstance(manager.getContext()).getRequestQueue().add(new StringRequest(Request.Method.GET, requestUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Runs on Volley's delivery thread, which is the main thread by default; a
						// body that is not the expected JSON makes Gson throw here instead of
						// reaching the listener.
						listener.onCampaignsReceived(new Gson().fromJson(response, CampaignsResponse.class));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VidLogger.log(false, BridaNoManagerBase.PACKAGE_NAME, "[FAIL] Campaigns request failed: " + error, VidLogger.LogLevel.LOG_INFO);
					}
				}));
	}
}
