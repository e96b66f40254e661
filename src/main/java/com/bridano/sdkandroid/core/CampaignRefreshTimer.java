/*
 * Schedules campaign refreshes on a main-looper Handler. start posts the refresh runnable after
 * delay seconds, and each run re-posts itself period seconds later before calling the listener's
 * resetCampaigns. The setters, start and stop are synchronized on the single instance. running
 * keeps a second start from posting a second chain, and stop removes the pending post.
 */
package com.bridano.sdkandroid.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Asks its listener, on the main thread, to refresh the campaigns: first after
 * the delay, then every period (both in seconds, from the init data).
 */
class CampaignRefreshTimer
{
	private static CampaignRefreshTimer instance = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private long delay = 0;
	private long period = 0;
	private InitData initData = null;
	private RefreshListener listener = null;
	private boolean running = false;

	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			// Posted first, so the next refresh is already scheduled when resetCampaigns runs;
			// with a period of 600 it comes 600 000 ms later.
			handler.postDelayed(this, period * 1000);
			listener.resetCampaigns();
		}
	};

	public synchronized static CampaignRefreshTimer getInstance()
	{
		if(instance == null)
		{
			instance = new CampaignRefreshTimer();
		}
		return instance;
	}

	public synchronized void setDelay(long delay)
	{
		this.delay = delay;
	}

	public synchronized void setPeriod(long period)
	{
		this.period = period;
	}

	public synchronized void setInitData(InitData initData)
	{
		this.initData = initData;
	}

	public synchronized void setListener(RefreshListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Does nothing while running, or before a listener is set.
	 */
	public synchronized void start()
	{
		if(running || listener == null)
			return;
		running = true;
		// Seconds to milliseconds: a delay of 30 posts the first refresh 30 000 ms from now.
		handler.postDelayed(refresh, delay * 1000);
	}

	public synchronized void stop()
	{
		running = false;
		// Removing the pending post ends the chain, and clearing running lets a later start post
		// it again.
		handler.removeCallbacks(refresh);
	}

	/**
	 * Stops the timer, so that the next start waits the whole delay again.
	 */
	public void reset()
	{
		stop();
	}
}
