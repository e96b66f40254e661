/*
 * Reports a view of a campaign by building the view url with game, advert, campaign, video and
 * status parameters and POSTing it through the shared Volley queue. When the answer has code 200
 * and the status is OK, it hands success and reward data to the listener and calls handleStatus.
 * The retry policy keeps the original view url and status, so a retry rebuilds the same url
 * through the seven-argument constructor, which uses the manager as its own listener.
 */
package com.bridano.sdkandroid.core;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * Posts the status of a view of the campaign to the view url. An OK answer
 * to an OK view hands the validation data to the listener, then calls
 * handleStatus("OK"). A failed request is retried by AdRequestRetryPolicy.
 */
class AdVideoRequest
{
	/**
	 * Timeout, retry count and backoff handed to AdRequestRetryPolicy, both here and in
	 * AdEventRequest.
	 */
	static final int TIMEOUT_MS = 2500;
	static final int MAX_RETRIES = 2;
	static final float BACKOFF_MULTIPLIER = 1f;

	public AdVideoRequest(final BridaNoManagerBase manager, String viewUrl, final Campaign campaign, final String status, final BridaNoManagerBase listener, int retryCount, int timeout)
	{
		// Parameters are appended to any query the view url already has, and Uri.Builder encodes
		// each value.
		String url = Uri.parse(viewUrl).buildUpon()
				.appendQueryParameter("gameId", manager.getGameId())
				.appendQueryParameter("advertCode", campaign.getAdvertCode())
				.appendQueryParameter("campaignCode", campaign.getCampaignCode())
				.appendQueryParameter("videoId", campaign.getAltVideoId())
				.appendQueryParameter("status", status)
				.build().toString();
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A body that is not valid JSON makes Gson throw here before anything is
						// logged.
						ServerResponse serverResponse = new Gson().fromJson(response, ServerResponse.class);
						// A view counts only when the code is 200 and the status is OK; any other
						// status, even with code 200, is just logged and the listener hears
						// nothing.
						if (serverResponse.getCode() != 200 || !Campaign.ResultCode.OK.toString().equals(status)) {
							VidLogger.log(false, BridaNoManagerBase.PACKAGE_NAME, "[VIEW] " + status + " view not validated: " + serverResponse.getError(), VidLogger.LogLevel.LOG_INFO);
							return;
						}
						HashMap<BridaNoBase.VCData, String> validationData = new HashMap<>();
						validationData.put(BridaNoBase.VCData.VC_DATA_STATUS_CODE, BridaNoBase.VCStatusCode.VC_STATUS_CODE_SUCCESS.toString());
						validationData.put(BridaNoBase.VCData.VC_DATA_REWARD, campaign.getRewardAmount());
						// Stored first, so the data is already in place when handleStatus runs.
						listener.setCallbackData(validationData);
						listener.handleStatus(Campaign.ResultCode.OK.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VidLogger.log(false, BridaNoManagerBase.PACKAGE_NAME, "[VIEW] View request failed: " + error, VidLogger.LogLevel.LOG_INFO);
					}
				});
		// The view url and status go into the policy's session and quality slots, with a null
		// event, so a retry reposts this same view.
		request.setRetryPolicy(new AdRequestRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULTIPLIER, manager, viewUrl, campaign, null, retryCount, timeout, status));
		MediaCache.getInstance(manager.getContext()).getRequestQueue().add(request);
	}

	/**
	 * The retry form, as AdRequestRetryPolicy calls it: its session code is
	 * the view url, its quality the view status.
	 */
	public AdVideoRequest(BridaNoManagerBase manager, String viewUrl, Campaign campaign, String status, Campaign.EventType event, int retryCount, int timeout)
	{
		this(manager, viewUrl, campaign, status, manager, retryCount, timeout);
	}
}
