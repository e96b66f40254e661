/*
 * A singleton that filters each line by level and then writes it to the platform log and, if one
 * is registered, to a console-log callback. The callback is looked up on every call, so
 * registering it later takes effect at once.
 */
package com.renriria.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Writes the SDK's log lines to android.util.Log, filtered by the levels held in
 * AdZoneConfigurations, and hands each written line to the console-log callback, if one is
 * registered.
 */
public class AdZoneLogger {

    private static final AdZoneLogger instance = new AdZoneLogger();

    private AdZoneLogger() {
    }

    public static AdZoneLogger sharedLogger() {
        return instance;
    }

    public void debug(String group, String message) {
        log(ELogLevel.DEBUG, group, message);
    }

    public void info(String group, String message) {
        log(ELogLevel.INFO, group, message);
    }

    public void error(String group, String message) {
        log(ELogLevel.ERROR, group, message);
    }

    private void log(ELogLevel level, String group, String message) {
        AdZoneConfigurations configurations = AdZoneConfigurations.sharedConfigurations();
        // A level registered for the group wins over the global one.
        ELogLevel minimum = configurations.getRegisteredGroupLogLevel(group);
        if (minimum == null) {
            minimum = configurations.getGlobalLogLevel();
        }
        // Enum order is the threshold: with INFO as the minimum, DEBUG is dropped while INFO,
        // WARNING and ERROR pass.
        if (level.compareTo(minimum) < 0) {
            return;
        }
        // Only ERROR and INFO get their own priority; DEBUG and WARNING both print at Log.DEBUG.
        Log.println(level == ELogLevel.ERROR ? Log.ERROR : (level == ELogLevel.INFO ? Log.INFO : Log.DEBUG), group, message);

        Handler.Callback callback = configurations.getRegisteredCallback("privateCallbacks.consoleLogCallback");
        if (callback != null) {
            // The message's what field carries the level ordinal, and obj carries the text with
            // its group in brackets before it.
            callback.handleMessage(Message.obtain(null, level.ordinal(), "[" + group + "] " + message));
        }
    }
}
