/*
 * Serves as the static entry point of the SDK: Start checks that an application is present, that
 * it runs on the main thread and that resources are valid, then applies the optional configuration
 * map and attaches and starts the shared request loader. Interstitial, Rewarded and
 * createExpandableRequest share one flow: ask the loader whether a request is allowed, prune dead
 * registry entries, construct the request, report construction failures to the listener as E_30401
 * or E_30402, otherwise start loading with requestAd(false). A class-level registry maps request
 * identifiers to weak references; its register, unregister and lookup methods synchronize on the
 * class. precacheAd and updateGDPRConsent reuse the same loader and shared privacy singletons.
 */
package com.renriria.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.ValueCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Main class to interface with Adzone SDK.
 */
abstract public class AdZone {

    /**
     * Log group name used by Start; it is registered at INFO level before the first initialization
     * log lines are written.
     */
    public static final String INIT_TAG = "AdZoneSDKInit";
    /**
     * Replaces the context on the shared privacy manager on every call, so the most recent
     * caller's context is the one it holds.
     */
    public static AdZonePrivacyManager getPrivacyManager(Context context) {
        AdZonePrivacyManager.getSharedInstance().setContext(context);
        return AdZonePrivacyManager.getSharedInstance();
    }

    public static String getJSVersionString() {
        return JsVersion.getVersionString();
    }

    /**
     * Identifier to weak reference, so being registered here does not keep a request alive;
     * entries whose request was collected are pruned on the next factory call.
     */
    private static HashMap<String, WeakReference<AdRequest>> requestMap = new HashMap<>();
    /**
     * Cached once at class load; every gate, thread check and start call in this class goes
     * through this one loader.
     */
    private static AdRequestLoader lifecycle = AdRequestLoader.getInstance();

    /* not instantiable outside the package */
    AdZone() {}

    /**
     * Creates an interstitial ad request for the given ad unit and starts loading it.
     * The listener is notified about the status of the request.
     *
     * @param context the calling context
     * @param adUnitId the ad unit to request
     * @param interstitialRequestListener listener for the status of the ad request
     * @return the created request, or null if it could not be created
     */

    public static AdRequest Interstitial(@NotNull Context context, @NotNull String adUnitId, @Nullable AdRequestListener interstitialRequestListener) {
        InterstitialAdRequest interstitialRequest = null;
        // The listener is handed to the loader's gate; when the gate refuses, this method itself
        // calls no listener and returns null.
        if (lifecycle.canRequestAd(context,interstitialRequestListener)) {
            // Dead registry entries are cleared before a new request is built, and their
            // identifiers are passed on to the loader.
            removeUnreferencedRequests();
            // UnsupportedOperationException is a RuntimeException, so its catch must stay ahead of
            // the general Exception catch or the code will not compile.
            try {
                interstitialRequest = new InterstitialAdRequest(context, adUnitId, interstitialRequestListener );
            } catch (UnsupportedOperationException e) {
                // Construction rejected as unsupported: the listener gets E_30401 with a null
                // request and the method returns null at once.
                if (interstitialRequestListener != null)
                    interstitialRequestListener.OnFailed(null, AdZoneError.E_30401);
                return interstitialRequest;
            } catch (Exception ex) {
            }
            // Reaching here with null means the constructor threw some other exception, which was
            // dropped without logging; the listener then gets E_30402.
            if (interstitialRequest == null) {
                if (interstitialRequestListener != null)
                    interstitialRequestListener.OnFailed(interstitialRequest, AdZoneError.E_30402);
            } else {
                // false marks a normal load, as opposed to precacheAd which passes true.
                interstitialRequest.requestAd(false);
            }
        }
        return interstitialRequest;
    }

    /**
     * Creates a rewarded ad request for the given ad unit and starts loading it.
     * The listener is notified about the status of the request.
     *
     * @param context the calling context
     * @param adUnitId the ad unit to request
     * @param rewardedRequestListener listener for the status of the ad request
     * @return the created request, or null if it could not be created
     */

    public static AdRequest Rewarded(@NotNull Context context, @NotNull String adUnitId, @Nullable RewardedAdRequestListener rewardedRequestListener) {
        // Runs the same gate, prune, construct and report sequence as Interstitial, using a
        // RewardedAdRequest and the same E_30401 and E_30402 codes.
        RewardedAdRequest rewardedAdRequest = null;
        if (lifecycle.canRequestAd(context,rewardedRequestListener)) {
            removeUnreferencedRequests();
            try {
                rewardedAdRequest = new RewardedAdRequest(
                        context,
                        adUnitId,
                        rewardedRequestListener
                );
            } catch (UnsupportedOperationException e) {
                if (rewardedRequestListener != null)
                    rewardedRequestListener.OnFailed(null, AdZoneError.E_30401);
                return rewardedAdRequest;
            } catch (Exception ex) {
            }
            if (rewardedAdRequest == null) {
                if (rewardedRequestListener != null)
                    rewardedRequestListener.OnFailed(rewardedAdRequest, AdZoneError.E_30402);
            } else {
                rewardedAdRequest.requestAd(false);
            }
        }
        return rewardedAdRequest;
    }

    /**
     * Starts the AdZone SDK. Must be called on the main thread before any ad is requested.
     *
     * @param application the application the SDK attaches to
     * @param initListener notified when the initialization fails
     * @param sdkConfig optional configuration values
     */

    public static void Start(@NotNull Application application, @NonNull InitializationListener initListener,@Nullable Map<String, Object> sdkConfig) {
        // Registered first so the version and attach messages below are written under the INIT_TAG
        // group at INFO level.
        AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel(INIT_TAG, ELogLevel.INFO);
        AdZoneLogger.sharedLogger().info(INIT_TAG, "Initializing AdZone: v" + getVersion());
        AdZoneLogger.sharedLogger().info(INIT_TAG, "Attaching to " + (application != null ? application.toString() : "null"));
        // Checks run in a fixed order and stop at the first failure: null application gives
        // E_30101, a background thread E_30104, invalid resources E_30102; initListener is
        // null-checked despite its annotation.
        if (application == null) {
            if (initListener != null) initListener.onFailure(AdZoneError.E_30101);
        } else if (!lifecycle.isMainThread()) {
            // AdZoneError.toString yields only the numeric code, so this logs "30104 Attempt to
            // start SDK...".
            AdZoneLogger.sharedLogger().error(INIT_TAG, AdZoneError.E_30104 + " Attempt to start SDK from a background thread. Please start SDK on main ui thread");
            if (initListener != null) initListener.onFailure(AdZoneError.E_30104);
        } else if (!lifecycle.hasValidResources(application.getResources())) {
            if (initListener != null) initListener.onFailure(AdZoneError.E_30102);
        } else {
            // Configuration is applied before attach and start, so custom server, manifest and
            // boot URLs and log levels are already in place when the loader starts.
            AdZoneConfigurations.sharedConfigurations().initializeConfig(sdkConfig);
            AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel("AdZoneRequestMap", ELogLevel.INFO);
            lifecycle.attach(application, initListener);
            lifecycle.start(initListener);
        }
    }

    /**
     * Package-private variant of the same flow for expandable formats; the size type is passed
     * through unchanged to the request constructor.
     */
    static AdRequest createExpandableRequest(Context context, String adUnitId, AdRequestListener listener, AdZoneExpandableType adZoneExpandableType) {
        AdRequest adRequest = null;
        if (lifecycle.canRequestAd(context,listener)) {
            removeUnreferencedRequests();
            try {
                adRequest = new ExpandableAdRequest(
                        context,
                        adUnitId,
                        listener,
                        adZoneExpandableType);
            } catch (UnsupportedOperationException e) {
                if (listener != null)
                    listener.OnFailed(null, AdZoneError.E_30401);
                return adRequest;
            } catch (Exception ex) {
            }
            if (adRequest == null) {
                if (listener != null)
                    listener.OnFailed(adRequest, AdZoneError.E_30402);
            } else {
                adRequest.requestAd(false);
            }
        }
        return adRequest;
    }

    /**
     * Returns null for a null identifier, an unknown identifier, or a request that has already
     * been garbage collected.
     */
    static synchronized AdRequest getRequestByIdentifier(@NonNull String identifier) {
        if (identifier == null) return null;
        WeakReference<AdRequest> ref = requestMap.get(identifier);
        return ref == null ? null : ref.get();
    }

    /**
     * Not synchronized, unlike the other registry methods; it is called from the factory methods
     * before a new request is constructed.
     */
    final static void removeUnreferencedRequests() {
        ArrayList<String> removedIds = new ArrayList<>();
        // Removal goes through iterator.remove so entries can be deleted during traversal without
        // a ConcurrentModificationException.
        for (Iterator<String> iterator = requestMap.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            WeakReference<AdRequest> ref = requestMap.get(key);
            if (ref == null || ref.get() == null) {
                removedIds.add(key);
                AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Removing unreferenced request");
                iterator.remove();
            }
        }
        // Called even when nothing was pruned, in which case an empty list is passed.
        AdRequestLoader.getInstance().removeRequests(removedIds);
    }

    /**
     * A request whose identifier is already present replaces the earlier entry.
     */
    static synchronized void registerRequest(@NonNull AdRequest request) {
        if (request != null) {
            String uniqueId = request.getIdentifier();
            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Adding request: " + uniqueId);
            requestMap.put(uniqueId, new WeakReference(request));
            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Request map count: " + requestMap.size());
        }
    }

    /**
     * Removes by identifier, whether or not the request object is still reachable through its weak
     * reference.
     */
    static synchronized void unregisterRequest(@NonNull AdRequest request) {
        if (request != null) {
            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Removing request: " + request.getIdentifier());
            requestMap.remove(request.getIdentifier());
            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Request map count: " + requestMap.size());
        }
    }

    /**
     * <p>Returns the current Adzone SDK version.</p>
     * @return string The SDK version
     */
    public static String getVersion() {
        return FMSDKUtils.getVersion();
    }
    /**
     * Returns true if the AdZone SDK has successfully started. In order to retrieve ad units these
     * must be requested after starting the SDK.
     */
    public static boolean isSDKStarted() {
        return lifecycle.isStarted();
    }

    /**
     * Returns true once a cache request has been built and started, not when the ad has finished
     * loading; the gate receives no listener and no registry pruning happens here.
     */
    public static boolean precacheAd(Context context, String adUnitId) {
        boolean isDone = false;
        if (lifecycle.canRequestAd(context, null)) {
            AdRequest adRequest = null;
            try {
                // Anonymous request with no listener: renderAd only logs the cached unit and Show
                // always returns false, so this object can fill a cache but never display an ad.
                adRequest = new AdRequest(context, adUnitId, null) {
                    @Override
                    protected void renderAd() {
                        AdZoneLogger.sharedLogger().debug("AdRequest", "Cached ad " + adUnitID);
                    }

                    @Override
                    public boolean Show() {
                        return false;
                    }
                };
            } catch (UnsupportedOperationException e) {
                AdZoneLogger.sharedLogger().debug("AdRequest", "Precaching failed because of Unsupported operation for " + adUnitId +
                        ", error " + e.toString());
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().debug("AdRequest", "Precaching is not supported for " + adUnitId +
                        " due to error " + e.toString());

            }
            if (adRequest == null) {
                AdZoneLogger.sharedLogger().debug("AdRequest", "Precaching failed for " + adUnitId);
            } else { //success
                isDone = true;
                // true selects caching mode, the counterpart of the false passed by the display
                // factories.
                adRequest.requestAd(true);
            }

        }
        return isDone;
    }

    /**
     * Synchronized on the class, so it shares one lock with registerRequest, unregisterRequest and
     * getRequestByIdentifier.
     */
    public static synchronized void updateGDPRConsent(Context context, final GDPRConsentState consentState, final GDPRConsentChangeListener listener) {
        AdZonePrivacyManager.getSharedInstance().setGDPRConsent(context, consentState);
        // The listener is notified only from this refresh callback; the refreshed string is
        // ignored and the consent data is read from the privacy manager at callback time.
        CreativeUrlProvider.getInstance().refresh(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                notifyConsentChanged(value);
            }

            private void notifyConsentChanged(String value) {
                if (listener != null) {
                    listener.onGDPRConsentChanged(consentState, AdZonePrivacyManager.getSharedInstance().getConsentData());
                }
            }
        });
    }
}
