/*
 * One callback carrying both the new state and its consent data string.
 */
package com.renriria.sdk;

/**
 * Notified once a consent update has reached the creative URL.
 */
public interface GDPRConsentChangeListener {
    void onGDPRConsentChanged(GDPRConsentState state, String consentData);
}
