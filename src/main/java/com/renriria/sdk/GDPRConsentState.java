/*
 * The constant names are what gets stored and sent, so renaming one changes the persisted values.
 */
package com.renriria.sdk;

/**
 * The user's GDPR consent, as the app reports it.
 */
public enum GDPRConsentState {
    UNKNOWN,
    GRANTED,
    DENIED
}
