/*
 * Hands WebView navigation to the ad request: every finished page load calls loadCreative, and
 * every link the page tries to follow is decided by openUriFromAd.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads the creative once the page is ready, and hands the links the creative opens to its
 * request.
 */
public class AdWebViewClient extends WebViewClient {

    private final AdRequest adRequest;

    public AdWebViewClient(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AdZoneLogger.sharedLogger().debug("AdWebViewClient", "Page finished " + url);
        adRequest.loadCreative();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True stops the WebView from loading the link itself; false lets it navigate.
        return adRequest.openUriFromAd(Uri.parse(url));
    }
}
