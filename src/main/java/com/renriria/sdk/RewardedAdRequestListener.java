package com.renriria.sdk;

/**
 * Callbacks for a rewarded ad request.
 */
public interface RewardedAdRequestListener extends AdRequestListener {
}
