/*
 * Sends one GET per tracking url the campaign holds for the event, each through the shared Volley
 * queue. Each request carries a retry policy holding the session code, event, retry count and
 * timeout, so a failed call can be repeated; when there are no urls, nothing is sent.
 */
package com.bridano.sdkandroid.core;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

/**
 * Calls the campaign's tracking urls for the event. A failed call is retried
 * by AdRequestRetryPolicy.
 */
class AdEventRequest
{
	public AdEventRequest(BridaNoManagerBase manager, String sessionCode, Campaign campaign, Campaign.EventType event, int retryCount, int timeout)
	{
		String [] urls = campaign.getEventUrls(event);
		if (urls == null)
			return;
		for (String url : urls) {
			// Null listeners: the answer is never read, only success or failure matters to the
			// retry policy.
			StringRequest request = new StringRequest(Request.Method.GET, url, null, null);
			request.setRetryPolicy(new AdRequestRetryPolicy(AdVideoRequest.TIMEOUT_MS, AdVideoRequest.MAX_RETRIES, AdVideoRequest.BACKOFF_MULTIPLIER,
					manager, sessionCode, campaign, event, retryCount, timeout, null));
			MediaCache.getInstance(manager.getContext()).getRequestQueue().add(request);
		}
	}
}
