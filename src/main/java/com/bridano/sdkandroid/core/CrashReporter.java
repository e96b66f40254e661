/*
 * A singleton that ignores reports until start is called. After that, each report logs the stack
 * trace and, when the manager's init data has an analytics error code, sends an error hit labelled
 * with the campaign's string form. report is synchronized, so concurrent reports go out one at a
 * time.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.util.Log;

/**
 * Reports the exceptions the SDK catches, once started: to the log and to
 * analytics under the init data's error code.
 */
class CrashReporter
{
	private static CrashReporter instance = null;

	private boolean started = false;

	public synchronized static CrashReporter getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new CrashReporter();
		}
		return instance;
	}

	public synchronized void start()
	{
		started = true;
	}

	public synchronized void report(Throwable e, StackTraceElement[] stackTrace, Campaign campaign)
	{
		if(!started)
			return;
		VidLogger.logError(Log.getStackTraceString(e));
		BridaNoManagerBase manager = BridaNoManagerBase.getInstance();
		// Without an error code the crash is only logged; a null campaign labels the hit "null"
		// through String.valueOf.
		if(manager != null && manager.getInitData() != null && manager.getInitData().getAnalyticsErrorCode() != null)
			Analytics.send(Analytics.Category.ERROR, Analytics.Level.Error, manager.getInitData().getAnalyticsErrorCode(),
					"Crash : " + e, String.valueOf(campaign),
					manager.getUserInfo() == null ? null : manager.getUserInfo().getAppName());
	}
}
