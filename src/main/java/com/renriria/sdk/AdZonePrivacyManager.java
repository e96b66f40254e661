/*
 * A singleton whose synchronized methods share one context: setGDPRConsent records the context and
 * writes the state, and getConsentData reads it back from the same preferences file.
 */
package com.renriria.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's GDPR consent in the app's SharedPreferences.
 */
public class AdZonePrivacyManager {

    private static final String PREFERENCES_NAME = "com.renriria.sdk.privacy";

    private static final AdZonePrivacyManager sharedInstance = new AdZonePrivacyManager();

    private Context context;

    private AdZonePrivacyManager() {
    }

    public static AdZonePrivacyManager getSharedInstance() {
        return sharedInstance;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    public synchronized void setGDPRConsent(Context context, GDPRConsentState state) {
        setContext(context);
        // Stored as the enum name; apply writes to disk in the background but updates the
        // in-memory preferences at once, so a following read sees the new value.
        getPreferences().edit().putString(AdZoneConfigurations.GDPR_CONSENT_STATUS, state.name()).apply();
        AdZoneLogger.sharedLogger().debug("AdZonePrivacyManager", "GDPR consent set to " + state);
    }

    /**
     * The stored consent status; UNKNOWN until one is set or while no context is known.
     */
    public synchronized String getConsentData() {
        // Without a context nothing can be read, so UNKNOWN is returned, just as when nothing has
        // been stored.
        return context == null ? GDPRConsentState.UNKNOWN.name()
                : getPreferences().getString(AdZoneConfigurations.GDPR_CONSENT_STATUS, GDPRConsentState.UNKNOWN.name());
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
