/*
 * Only failure is reported; the loader calls this on the main thread with E_30106.
 */
package com.renriria.sdk;

/**
 * Notified when AdZone.Start fails.
 */
public interface InitializationListener {
    void onFailure(AdZoneError error);
}
