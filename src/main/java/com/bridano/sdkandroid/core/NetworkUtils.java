/*
 * Two stateless checks: whether the SDK lacks an app key, and whether the device reports a
 * connected active network.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state helpers.
 */
class NetworkUtils
{
	/**
	 * Without an app key the SDK runs on the offline dictionary.
	 */
	public static boolean isOfflineMode(BridaNoSdk config)
	{
		// A null key and an empty key both mean offline; any other value, even one made only of
		// spaces, counts as online.
		return config.getAppKey() == null || config.getAppKey().isEmpty();
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
