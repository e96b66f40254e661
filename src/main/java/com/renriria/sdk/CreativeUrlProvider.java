/*
 * A singleton that rebuilds the URL from the current configuration and consent on every call, so a
 * consent change reaches the next URL built; nothing is cached.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Builds the URL of the creative page: the boot URL with the consent status and SDK version.
 */
public class CreativeUrlProvider {

    private static final CreativeUrlProvider instance = new CreativeUrlProvider();

    public static CreativeUrlProvider getInstance() {
        return instance;
    }

    public String getCreativeUrl() {
        // Any query already in the boot URL is kept, and both parameters are appended after it,
        // each value encoded by Uri.Builder.
        return Uri.parse(AdZoneConfigurations.sharedConfigurations().getBootUrl()).buildUpon()
                .appendQueryParameter(AdZoneConfigurations.GDPR_CONSENT_STATUS, AdZonePrivacyManager.getSharedInstance().getConsentData())
                .appendQueryParameter("sdkVersion", FMSDKUtils.getVersion())
                .build().toString();
    }

    /**
     * Rebuilds the URL and hands it to the callback.
     */
    public void refresh(ValueCallback<String> callback) {
        String creativeUrl = getCreativeUrl();
        AdZoneLogger.sharedLogger().debug("CreativeUrlProvider", "Creative url " + creativeUrl);
        if (callback != null) {
            // The URL is delivered synchronously on the calling thread; without a callback it is
            // only logged.
            callback.onReceiveValue(creativeUrl);
        }
    }
}
