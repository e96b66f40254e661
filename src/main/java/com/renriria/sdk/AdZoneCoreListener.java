package com.renriria.sdk;

import java.util.Map;

/**
 * Interface definition for Ad Zone core events.
 */
public interface AdZoneCoreListener {

    /**
     * Called when an AdZone core event occurs.
     */
    void onCoreEvent(AdZoneCoreEvent event, Map<String, Object> params);
}
