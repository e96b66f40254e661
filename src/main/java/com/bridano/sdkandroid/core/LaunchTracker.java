/*
 * Keeps one SDK version string under a single key in a private SharedPreferences file. hasLaunched
 * is true once any version has been saved. isUpdated compares and then saves, so only the first
 * call after a version change returns true.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers in SharedPreferences the SDK version the app last ran, to tell a
 * first launch and an update apart.
 */
class LaunchTracker
{
	private static final String PREFERENCES_NAME = "com.bridano.sdkandroid.launch";
	private static final String KEY_VERSION = "sdkVersion";

	private static LaunchTracker instance = null;

	private final SharedPreferences preferences;

	private LaunchTracker(Context context)
	{
		// The first caller's context opens the preferences; contexts passed to later getInstance
		// calls are not used.
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public synchronized static LaunchTracker getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new LaunchTracker(context);
		}
		return instance;
	}

	public boolean hasLaunched()
	{
		return preferences.contains(KEY_VERSION);
	}

	public void saveVersion(String version)
	{
		// apply writes to disk in the background, while the new value can be read at once.
		preferences.edit().putString(KEY_VERSION, version).apply();
	}

	/**
	 * True when an earlier launch ran another version; the new one is saved.
	 */
	public boolean isUpdated(String version)
	{
		// With nothing saved the default is the version itself, so a first launch is not an
		// update: saved 1.2 and now 1.3 gives true, while nothing saved gives false.
		String saved = preferences.getString(KEY_VERSION, version);
		saveVersion(version);
		return !saved.equals(version);
	}
}
