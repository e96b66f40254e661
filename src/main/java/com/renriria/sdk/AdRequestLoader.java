/*
 * Runs all network work on a thread pool and returns every outcome to the main thread through
 * Handler posts. start fetches the manifest and sets started once its version is read, and
 * canRequestAd refuses loads until then. loadAd marks the identifier pending, then either serves a
 * cached response for the ad unit or fetches one. deliver finishes a request only while its
 * identifier is still pending and AdZone still knows the request, so removeRequests acts as a
 * cancel.
 */
package com.renriria.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the SDK by fetching the manifest, and loads ads from the ad server off the main thread.
 * Results are handed back on the main thread to the request still registered under the
 * identifier.
 */
class AdRequestLoader {

    private static final AdRequestLoader instance = new AdRequestLoader();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Keyed by ad unit id and holding at most one response per unit; a later caching load for the
     * same unit overwrites it.
     */
    private final Map<String, String> cachedResponses = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Identifiers whose result is still wanted; loadAd, deliver and removeRequests all touch it,
     * and deliver removes an identifier when it consumes it.
     */
    private final Set<String> pendingRequests = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean started = false;

    static AdRequestLoader getInstance() {
        return instance;
    }

    boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    boolean isStarted() {
        return started;
    }

    /**
     * True when the SDK's own resources resolve in the app's resources.
     */
    boolean hasValidResources(Resources resources) {
        try {
            // Null resources give false; resources that lack the SDK drawable make getResourceName
            // throw, which is logged as E_30102 and also gives false.
            return resources != null && resources.getResourceName(R.drawable.close_button) != null;
        } catch (Resources.NotFoundException e) {
            AdZoneLogger.sharedLogger().error(AdZone.INIT_TAG, AdZoneError.E_30102 + " " + e.getMessage());
            return false;
        }
    }

    void attach(Application application, InitializationListener listener) {
        AdZonePrivacyManager.getSharedInstance().setContext(application);
    }

    /**
     * Fetches the manifest; the SDK counts as started once it has arrived.
     */
    void start(final InitializationListener listener) {
        // Cleared first so that loads are refused while the manifest is in flight, and stay
        // refused if the fetch fails.
        started = false;
        final String manifestUrl = AdZoneConfigurations.sharedConfigurations().getManifestUrl();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Network errors, malformed JSON and a missing version key all throw and end
                    // in the catch below.
                    final String version = new JSONObject(get(manifestUrl)).getString("version");
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The version is set before started turns true, both on the main
                            // thread, so any load that canRequestAd allows already sees the new
                            // version.
                            JsVersion.setVersionString(version);
                            started = true;
                            AdZoneLogger.sharedLogger().info(AdZone.INIT_TAG, "AdZone started, core v" + version);
                        }
                    });
                } catch (Exception e) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            AdZoneLogger.sharedLogger().error(AdZone.INIT_TAG, AdZoneError.E_30106 + " " + manifestUrl);
                            if (listener != null) listener.onFailure(AdZoneError.E_30106);
                        }
                    });
                }
            }
        });
    }

    boolean canRequestAd(Context context, AdRequestListener listener) {
        AdZoneError error = null;
        // Not started is checked first, so E_30405 is reported when both conditions fail; the
        // listener receives a null request.
        if (!started) {
            error = AdZoneError.E_30405;
        } else if (!isMainThread()) {
            error = AdZoneError.E_30406;
        }
        if (error != null) {
            AdZoneLogger.sharedLogger().error("AdRequestLoader", error + " Cannot request ad");
            if (listener != null) listener.OnFailed(null, error);
            return false;
        }
        return true;
    }

    /**
     * A response kept by a caching load serves the next load of the same ad unit.
     */
    void loadAd(AdRequest request, final boolean shouldCacheResponse) {
        final String identifier = request.getIdentifier();
        final String adUnitId = request.getAdUnitID();
        // Marked before the cache check, because deliver drops any result whose identifier is not
        // pending, and that includes the cached path.
        pendingRequests.add(identifier);

        // remove rather than get: a cached response serves exactly one later load, and the load
        // after that fetches again.
        String cached = cachedResponses.remove(adUnitId);
        if (cached != null) {
            AdZoneLogger.sharedLogger().debug("AdRequestLoader", "Using cached ad for " + adUnitId);
            // Even a cache hit is posted to the main thread, so loadAd returns before the request
            // hears of the result.
            deliver(identifier, cached, null);
            return;
        }

        AdZoneConfigurations configurations = AdZoneConfigurations.sharedConfigurations();
        Uri.Builder builder = Uri.parse(configurations.getServerUrl()).buildUpon()
                .appendQueryParameter("adUnit", adUnitId)
                .appendQueryParameter("adType", request.getAdType().name())
                .appendQueryParameter("requestId", identifier)
                .appendQueryParameter(AdZoneConfigurations.GDPR_CONSENT_STATUS, AdZonePrivacyManager.getSharedInstance().getConsentData());
        // A null keyword value is sent as the text null; Uri.Builder encodes every value.
        for (Map.Entry<String, Object> keyword : configurations.getCustomKeywords().entrySet()) {
            builder.appendQueryParameter(keyword.getKey(), String.valueOf(keyword.getValue()));
        }
        final String url = builder.build().toString();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String response = null;
                AdZoneError error = null;
                try {
                    response = get(url);
                    // An empty body counts as E_30401 and is never cached; a non-empty body is
                    // cached only when the caller asked for it.
                    if (response.isEmpty()) {
                        error = AdZoneError.E_30401;
                    } else if (shouldCacheResponse) {
                        cachedResponses.put(adUnitId, response);
                    }
                } catch (IOException e) {
                    AdZoneLogger.sharedLogger().error("AdRequestLoader", AdZoneError.E_30403 + " " + e.getMessage());
                    error = AdZoneError.E_30403;
                }
                deliver(identifier, response, error);
            }
        });
    }

    void removeRequests(List<String> identifiers) {
        pendingRequests.removeAll(identifiers);
    }

    private void deliver(final String identifier, final String response, final AdZoneError error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AdRequest request = AdZone.getRequestByIdentifier(identifier);
                // Checked on the main thread at delivery time: a request cancelled or unregistered
                // since loadAd gets nothing, and removing the identifier stops a second delivery.
                if (!pendingRequests.remove(identifier) || request == null) {
                    return;
                }
                if (error != null) {
                    request.notifyLoadFailure(error);
                } else {
                    // The response is stored before the state change and the rendering, since the
                    // creative page reads adZoneAdResponse from the request through its bridge.
                    request.adZoneAdResponse = response;
                    request.changeState(AdRequest.AdZoneAdRequestState.READYTOSHOW);
                    request.renderAd();
                    request.notifyLoadSuccess();
                }
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each bound is 10 000 ms, so a stalled server fails the load with an IOException rather
        // than holding a pool thread indefinitely.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
