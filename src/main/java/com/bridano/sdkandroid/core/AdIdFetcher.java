/*
 * Gets the advertising id info on a new thread and calls the listener on that thread, not the main
 * one. Any exception, for example missing Play services, is logged and the listener is never
 * called.
 */
package com.bridano.sdkandroid.core;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the advertising id off the main thread, as Play services requires.
 * Without Play services the SDK goes on without an id.
 */
class AdIdFetcher
{
	public static void fetch(final AdIdListener listener)
	{
		// Read on the calling thread, before the worker starts.
		final BridaNoManagerBase manager = BridaNoManagerBase.getInstance();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onAdIdReceived(AdvertisingIdClient.getAdvertisingIdInfo(manager.getContext()));
				} catch (Exception e) {
					VidLogger.log(false, BridaNoManagerBase.PACKAGE_NAME, "No advertising id: " + e, VidLogger.LogLevel.LOG_DEV);
				}
			}
		}).start();
	}
}
