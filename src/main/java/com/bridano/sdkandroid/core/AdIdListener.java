/*
 * Callback for AdIdFetcher; it runs on the fetch thread and is not called when the fetch fails.
 */
package com.bridano.sdkandroid.core;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Receives the advertising id info, once Play services gave it.
 */
interface AdIdListener
{
	void onAdIdReceived(AdvertisingIdClient.Info adInfo);
}
