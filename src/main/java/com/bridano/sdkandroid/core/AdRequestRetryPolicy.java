package com.bridano.sdkandroid.core;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.bridano.sdkandroid.core.Campaign.EventType;

/**
 * Retry policy for Volley Requests. On retry, creates the ad video or ad event
 * request again after a delay.
 */
class AdRequestRetryPolicy implements RetryPolicy
{
	/** The current timeout in milliseconds. */
	private int timeoutMs;
	
	/** The current retry count. */
	private int retryCount;

	/** The maximum number of attempts. */
	private int maxRetries;

	/** The backoff multiplier for the policy. */
	private float backoffMultiplier;
	
	private BridaNoManagerBase manager;
	private String sessionCode;
	private Campaign advert;
	private EventType event;
	private String videoQuality;

	/**
	 * Constructs a new retry policy.
	 * @param timeout Timeout, used when policyTimeout is not 0
	 * @param maxRetries Maximum number of retries
	 * @param backoffMultiplier Backoff multiplier
	 * @param manager	{@link BridaNoManagerBase} instance.
	 * @param sessionCode User session identifier
	 * @param advert Advert to play
	 * @param event Type of event that needs to be sent
	 * @param retryCount Current retry count
	 * @param policyTimeout When 0, the current timeout is set to 0
	 * @param quality Video quality, null for an event request
	 */
	public AdRequestRetryPolicy(int timeout, int maxRetries, float backoffMultiplier, BridaNoManagerBase manager, String sessionCode, Campaign advert, EventType event, int retryCount, int policyTimeout, String quality) 
	{
		this.maxRetries = maxRetries;
		this.backoffMultiplier = backoffMultiplier;
		
		// A policyTimeout of 0 forces the timeout to 0, which then stays 0 after any backoff. Any
		// other policyTimeout value only selects timeout and is not used itself.
		if(policyTimeout != 0)
			timeoutMs = timeout;
		else
			timeoutMs = policyTimeout;
		
		this.retryCount = retryCount;
		this.manager = manager;
		this.sessionCode = sessionCode;
		this.advert = advert;
		this.event = event;
		this.videoQuality = quality;
	}

	/**
	 * Returns the current timeout.
	 */
	@Override
	public int getCurrentTimeout() {
		return timeoutMs;
	}

	/**
	 * Returns the current retry count.
	 */
	@Override
	public int getCurrentRetryCount() {
		return retryCount;
	}

	/**
	 * Returns true if this policy has attempts remaining, false otherwise.
	 */
	protected boolean hasRetriesLeft() {
		// True while retryCount is at most maxRetries, so with maxRetries 2 the counts 0, 1 and 2
		// all report retries left.
		return (retryCount <= maxRetries);
	}

	/**
	 * While retries are left, updates the retry policy and executes the
	 * request again using a delay strategy. The error is always rethrown.
	 */
	@Override
	public void retry(VolleyError error) throws VolleyError
	{		
		if(hasRetriesLeft())
		{
			retryCount += 1;
			// The timeout grows by the multiplier each time, e.g. 2500 ms with a multiplier of 1.0
			// becomes 5000 ms. The same value is also the delay before the new request.
			timeoutMs = (int)(timeoutMs + timeoutMs * backoffMultiplier);
			
			//Create a delayed request using this policy parameters, on the main thread since Volley
			//retries on its network thread, which has no looper
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					
					//Try again to create the request
					if(videoQuality != null)
						new AdVideoRequest(manager, sessionCode, advert, videoQuality, event, retryCount, timeoutMs);
					else
						new AdEventRequest(manager, sessionCode, advert, event, retryCount, timeoutMs);
				}
			}, timeoutMs);
		}
		// Throwing tells Volley to stop retrying the current request, so any further attempt comes
		// only from the delayed request above.
		throw error;
	}
}
