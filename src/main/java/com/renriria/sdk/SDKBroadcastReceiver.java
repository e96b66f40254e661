/*
 * Lets code receive broadcasts through a callback interface instead of subclassing; each broadcast
 * is passed on unchanged with its context and intent.
 */
package com.renriria.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every broadcast it receives to its callback.
 */
public class SDKBroadcastReceiver extends BroadcastReceiver {

    public interface ReceiverCallback {
        void onReceive(Context context, Intent intent);
    }

    private final ReceiverCallback callback;

    public SDKBroadcastReceiver(ReceiverCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onReceive(context, intent);
    }
}
