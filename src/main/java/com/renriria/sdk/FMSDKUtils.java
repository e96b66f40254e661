/*
 * Stateless statics: the SDK version, running JavaScript in a WebView from any thread, and
 * pixel-to-dip conversion.
 */
package com.renriria.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Helpers shared by the ad requests and the MRAID handler.
 */
public class FMSDKUtils {

    private static final String VERSION = "1.0.0";

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Runs the script in the web view on the UI thread. A null script or view does nothing, and
     * errors are logged under the caller's tag.
     */
    public static void evaluateJavascript(final String js, final WebView webView, final String tag, final ValueCallback<String> callback) {
        if (js == null || webView == null) {
            return;
        }
        Runnable evaluation = new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions thrown by the call are logged and never rethrown.
                    webView.evaluateJavascript(js, callback);
                } catch (Exception e) {
                    AdZoneLogger.sharedLogger().error(tag, "Failed to evaluate " + js + ", " + e.getMessage());
                }
            }
        };
        // On the main thread the script is started before this method returns; from any other
        // thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluation.run();
        } else {
            new Handler(Looper.getMainLooper()).post(evaluation);
        }
    }

    public static int convertToDips(int px, DisplayMetrics metrics) {
        // Divides by density and rounds: 300 px at density 2.0 gives 150, and 301 px at 1.5 gives
        // 200.67, rounded to 201.
        return Math.round(px / metrics.density);
    }
}
