/*
 * Displays exactly like an interstitial; only the ad type is replaced with REWARDED after the
 * parent constructor runs.
 */
package com.renriria.sdk;

import android.content.Context;

/**
 * A full screen ad that rewards the user; it is shown as an interstitial.
 */
public class RewardedAdRequest extends InterstitialAdRequest {

    RewardedAdRequest(Context context, String adUnit, RewardedAdRequestListener listener) {
        super(context, adUnit, listener);
        adType = AdType.REWARDED;
    }
}
