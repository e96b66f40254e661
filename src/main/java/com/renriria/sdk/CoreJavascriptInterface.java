/*
 * Only the @JavascriptInterface methods are callable from the page. The first three return values
 * fixed at construction, while getAdResponse looks its request up again on each call.
 */
package com.renriria.sdk;

import android.webkit.JavascriptInterface;

/**
 * The "showRequest" bridge through which the creative page reads its request.
 */
public class CoreJavascriptInterface {

    private final String identifier;
    private final String adUnitId;
    private final int adType;

    public CoreJavascriptInterface(String identifier, String adUnitId, int adType) {
        this.identifier = identifier;
        this.adUnitId = adUnitId;
        this.adType = adType;
    }

    @JavascriptInterface
    public String getIdentifier() {
        return identifier;
    }

    @JavascriptInterface
    public String getAdUnitId() {
        return adUnitId;
    }

    @JavascriptInterface
    public int getAdType() {
        return adType;
    }

    /**
     * The ad server's response for the request, or null once the request is gone.
     */
    @JavascriptInterface
    public String getAdResponse() {
        AdRequest request = AdZone.getRequestByIdentifier(identifier);
        // Looking the request up on each call means the page gets null once the request is
        // unregistered, never a response kept from before.
        return request == null ? null : request.adZoneAdResponse;
    }
}
