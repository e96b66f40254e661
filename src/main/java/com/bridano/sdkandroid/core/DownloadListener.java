/*
 * Callback for MediaDownloadReceiver: advertTag is the advert code and video id joined without a
 * separator, and state is a DownloadState name.
 */
package com.bridano.sdkandroid.core;

/**
 * Receives the state of a video download, tagged with advert code and video id.
 */
interface DownloadListener
{
	void onStatusUpdate(String advertTag, String state);
}
