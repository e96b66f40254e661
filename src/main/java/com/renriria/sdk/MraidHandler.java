/*
 * Tied to one WebView: the constructor registers the handler there as a JavaScript interface, and
 * each setter sends state by evaluating a script on that view. After release the view reference is
 * null, and evaluateJavascript then ignores the setters' scripts.
 */
package com.renriria.sdk;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Passes the ad view's state to the creative's MRAID bridge, and takes the creative's
 * useCustomClose call through its own "mraidHandler" interface. After release() nothing more is
 * sent.
 */
public class MraidHandler {

    private WebView webView;
    /**
     * Volatile, since the page calls useCustomClose on the WebView's JavaScript thread while SDK
     * code reads the flag elsewhere.
     */
    private volatile boolean usingCustomClose = false;

    public MraidHandler(WebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(this, "mraidHandler");
    }

    void notifyBridge(WebView adView) {
        if (webView != null) {
            FMSDKUtils.evaluateJavascript("window.mraidbridge.notifyReadyEvent();", adView, "MraidHandler", null);
        }
    }

    void setScreenSize(int width, int height) {
        // Values enter the script as text, so width 320 and height 480 give
        // setScreenSize(320,480).
        FMSDKUtils.evaluateJavascript("window.mraidbridge.setScreenSize(" + width + "," + height + ");", webView, "MraidHandler", null);
    }

    void setVisible(boolean isVisible) {
        FMSDKUtils.evaluateJavascript("window.mraidbridge.setIsViewable(" + isVisible + ");", webView, "MraidHandler", null);
    }

    void onWindowFocusChanged(boolean hasFocus) {
        FMSDKUtils.evaluateJavascript("window.mraidbridge.setFocus(" + hasFocus + ");", webView, "MraidHandler", null);
    }

    void release() {
        webView = null;
    }

    boolean isUsingCustomClose() {
        return usingCustomClose;
    }

    @JavascriptInterface
    public void useCustomClose(boolean isCustomClose) {
        usingCustomClose = isCustomClose;
    }
}
