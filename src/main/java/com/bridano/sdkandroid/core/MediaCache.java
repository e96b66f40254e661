/*
 * Lazily creates one Volley RequestQueue on the application context and hands it to every request
 * builder in the SDK. release stops the queue and drops it, so the next getRequestQueue builds a
 * fresh one; requests queued before release do not carry over to it.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the Volley queue, with its disk cache, that every SDK request goes
 * through. release() stops it; the next request starts a new one.
 */
class MediaCache
{
	private static MediaCache instance = null;

	private RequestQueue requestQueue = null;
	private final Context context;

	private MediaCache(Context context)
	{
		// Application context, so the singleton never holds an Activity.
		this.context = context.getApplicationContext();
	}

	public synchronized static MediaCache getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new MediaCache(context);
		}
		return instance;
	}

	public synchronized RequestQueue getRequestQueue()
	{
		if(requestQueue == null)
		{
			requestQueue = Volley.newRequestQueue(context);
		}
		return requestQueue;
	}

	public synchronized void release(Context context)
	{
		if(requestQueue != null)
		{
			requestQueue.stop();
			requestQueue = null;
		}
	}
}
