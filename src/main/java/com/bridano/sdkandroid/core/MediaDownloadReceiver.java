/*
 * Reads the tag and state extras that MediaDownloadService puts on its broadcast and passes them
 * on unchanged; a missing extra arrives as null.
 */
package com.bridano.sdkandroid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the download states that MediaDownloadService broadcasts to its listener.
 */
class MediaDownloadReceiver extends BroadcastReceiver
{
	private final DownloadListener listener;

	public MediaDownloadReceiver(DownloadListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		listener.onStatusUpdate(intent.getStringExtra(MediaDownloadService.EXTRA_TAG), intent.getStringExtra(MediaDownloadService.EXTRA_STATE));
	}
}
