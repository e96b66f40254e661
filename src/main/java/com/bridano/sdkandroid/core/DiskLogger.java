/*
 * Appends each line plus a newline to bridano.log in the app's files directory, opening and
 * closing the file on every write; until init runs, writes are dropped.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends the SDK's log lines to a file in the app's files directory, once
 * init has named it.
 */
class DiskLogger
{
	private static File logFile = null;

	public static synchronized void init(Context context)
	{
		logFile = new File(context.getFilesDir(), "bridano.log");
	}

	static synchronized void write(String line)
	{
		if(logFile == null)
			return;
		try (FileWriter writer = new FileWriter(logFile, true)) {
			writer.write(line + "\n");
		} catch (IOException e) {
			// After a failed write, every later write is dropped until init is called again.
			logFile = null;
		}
	}
}
