/*
 * Rendering builds a fresh WebView with an MraidHandler attached, and Show places the ad view and
 * a close button over the Activity's content. Closing removes the view, tells the listener, and
 * then clears and unregisters the request.
 */
package com.renriria.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A full screen ad, shown over the Activity's content with a close button.
 */
public class InterstitialAdRequest extends AdRequest {

    private static final int CLOSE_BUTTON_SIZE_DIPS = 50;

    InterstitialAdRequest(Context context, String adUnit, AdRequestListener listener) {
        super(context, adUnit, listener);
        adType = AdType.INTERSTITIAL;
    }

    @Override
    protected void renderAd() {
        WebView webView = new WebView(mContext.get());
        // Stored in the view's tag under R.id.FM_MRAIDHandler, so code holding only the WebView
        // can reach its handler.
        webView.setTag(R.id.FM_MRAIDHandler, new MraidHandler(webView));
        attachWebView(webView);
    }

    @Override
    public boolean Show() {
        if (!checkReadyToShow()) {
            return false;
        }
        timeToDisplayAd = System.currentTimeMillis();
        // The ad view's context is cast to Activity, so the request must be built with an Activity
        // context.
        Activity activity = (Activity) adView.getContext();
        activity.addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 50 dips in pixels: at density 3.0 the button is 150 px square, pinned to the top end
        // corner.
        int size = Math.round(CLOSE_BUTTON_SIZE_DIPS * activity.getResources().getDisplayMetrics().density);
        activity.addContentView(closeImageButton, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        allowClose();
        showAdCreative();
        return true;
    }

    private void close() {
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        hideCloseButton();
        if (adRequestListener != null) adRequestListener.OnCollapsed(this);
        // Clearing and unregistering come after OnCollapsed, so the listener still sees a
        // registered request.
        clear();
        AdZone.unregisterRequest(this);
    }
}
