/*
 * Shown like an interstitial; only the ad type changes, set after the parent constructor chose
 * INTERSTITIAL.
 */
package com.renriria.sdk;

import android.content.Context;

/**
 * An ad of one of the expandable sizes; its ad type is the one named like its size type.
 */
public class ExpandableAdRequest extends InterstitialAdRequest {

    ExpandableAdRequest(Context context, String adUnit, AdRequestListener listener, AdZoneExpandableType expandableType) {
        super(context, adUnit, listener);
        // valueOf throws if AdType lacks a constant with this name.
        adType = AdType.valueOf(expandableType.name());
    }
}
