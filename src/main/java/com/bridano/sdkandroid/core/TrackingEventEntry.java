/*
 * Gson fills the fields through the SerializedName keys, and they are read-only afterwards; a
 * field absent from the JSON stays null, so callers must check getUrls before using it.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The tracking urls of a campaign for one event name.
 */
public class TrackingEventEntry implements Serializable
{
	@SerializedName("event")
	private String event = null;

	@SerializedName("urls")
	private String [] urls = null;

	public String getEvent()
	{
		return event;
	}

	public String [] getUrls()
	{
		return urls;
	}
}
