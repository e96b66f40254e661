/*
 * Callbacks an AdRequest sends to the app for load, show, failure and click events; AdRequest's
 * own shown methods call all of them except OnCollapsed and OnExpanded.
 */
package com.renriria.sdk;

public interface AdRequestListener {
    // request state changes
    void OnLoaded(AdRequest request);

    void OnFailed(AdRequest request, AdZoneError error);

    void OnShown(AdRequest request);

    void OnShowFailed(AdRequest request, AdZoneError error);

    void OnCollapsed(AdRequest request);

    void OnExpanded(AdRequest request);

    //INTERACTION
    void OnClicked(AdRequest request);
}
