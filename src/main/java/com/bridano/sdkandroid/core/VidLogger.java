/*
 * A static logging entry point that mirrors every line to both the platform log and the disk log.
 */
package com.bridano.sdkandroid.core;

import android.util.Log;

/**
 * The SDK's log. A line for the publisher (first argument true) is written at
 * info level, the others at debug level, errors at error level; each also
 * goes to the DiskLogger.
 */
public class VidLogger
{
	public enum LogLevel { LOG_INFO, LOG_DEV, LOG_ERROR }

	public static void log(boolean publisher, String tag, String message, LogLevel level)
	{
		// The level only matters for errors: an error always goes out at ERROR, while LOG_INFO and
		// LOG_DEV differ only through the publisher flag.
		int priority = level == LogLevel.LOG_ERROR ? Log.ERROR : (publisher ? Log.INFO : Log.DEBUG);
		Log.println(priority, tag, message);
		DiskLogger.write(tag + BridaNoManagerBase.SEPARATOR + message);
	}

	public static void logError(String message)
	{
		log(false, BridaNoManagerBase.PACKAGE_NAME, message, LogLevel.LOG_ERROR);
	}
}
