/*
 * Holds SDK-wide settings in one eagerly created instance: server, manifest and boot URL overrides
 * with fixed defaults, global and per-group log levels, weakly held named callbacks, demographic
 * and location keywords, the banner refresh interval, the context type and a flag about pausing
 * web view timers. initializeConfig is the bulk entry point; it reads each known key from a
 * loosely typed map and hands it to a setter that checks the type or parses the value, keeping the
 * old value when input is unusable. Callback and log group names are lowercased on both store and
 * lookup, making them case-insensitive.
 */
package com.renriria.sdk;

import android.os.Handler;
import android.support.annotation.IntDef;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AdZoneConfigurations {

    /**
     * Built when the class loads; sharedConfigurations always returns this same object.
     */
    private static final AdZoneConfigurations instance = new AdZoneConfigurations();

    public static final String DEFAULT_SERVER_URL = "https://adzone.renriria.com/ad_server";
    public static final String DEFAULT_MANIFEST_URL = "https://adsdkconfig.renriria.com/manifest.json";
    public static final String DEFAULT_BOOT_URL = "https://adsdk.renriria.com/boot.html";
    public static final String BOOT_LOADER = "bootloader.min.js";
    public static final String GLOBAL_LOG_LEVEL = "logging.globalLogLevel";
    public static final String SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE = "optimization.shouldPauseWebViewTimersOnAdClose";
    public static final String CUSTOM_SERVER_URL = "server.url";
    public static final String CUSTOM_MANIFEST_URL = "server.manifest";
    public static final String CUSTOM_BOOT_URL = "server.boot";
    public static final String GLOBAL_BANNER_REFRESH_INTERVAL = "globalBannerRefreshInterval";
    /**
     * Allowed range in seconds for the banner refresh interval; values outside it fall back to the
     * default of 60.
     */
    public static final int MAX_REFRESH_INTERVAL_SECONDS = 600;
    public static final int MIN_REFRESH_INTERVAL_SECONDS = 10;
    public static final int DEFAULT_REFRESH_INTERVAL_SECONDS = 60;

    public static final String SDK_CONTEXT_TYPE = "sdkContextType";
    /**
     * Only these two values are kept by setSDKContextType; anything else becomes DIRECT.
     */
    public static final int DIRECT = 0;
    public static final int MEDIATED = 1;

    public static final String KEYWORDS_GENDER = "gender";
    public static final String KEYWORDS_YOB = "yob";
    public static final String KEYWORDS_LATITUDE = "lat";
    public static final String KEYWORDS_LONGITUDE = "lon";

    @IntDef({DIRECT, MEDIATED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SDKContextType {
    }

    /**
     * Key for the GDPR consent status.
     */
    public static final String GDPR_CONSENT_STATUS = "gdprConsentStatus";

    /**
     * Returns the shared instance of AdZoneConfigurations that holds the SDK wide settings.
     *
     * @return AdZoneConfigurations The shared instance of {@code AdZoneConfigurations }
     */
    public static AdZoneConfigurations sharedConfigurations() {
        return instance;
    }

    /**
     * Created lazily by registerCallback; null until then, so every reader checks for null first.
     */
    private HashMap<String, WeakReference<Handler.Callback>> callbacks;
    /**
     * Starts at WARNING, while clear sets DEBUG.
     */
    private ELogLevel globalLogLevel = ELogLevel.WARNING;
    private HashMap<String, ELogLevel> groupLogLevels;
    private Map<String, Object> customKeywords = new HashMap<>();

    private boolean shouldPauseWebViewTimers = false;
    private int globalBannerRefreshInterval = DEFAULT_REFRESH_INTERVAL_SECONDS;
    private Map<String, String> customServerParams = new HashMap<>();
    private int contextType = DIRECT;

    private AdZoneConfigurations() {
    }

    /**
     * Only a real Boolean changes the flag; a String such as "true" is ignored, and the current
     * value is logged either way.
     */
    private void applyPauseWebViewTimers(Object value) {
        if (value != null && value instanceof Boolean) {
            shouldPauseWebViewTimers = (Boolean) value;
        }
        AdZoneLogger.sharedLogger().debug(
                "AdZoneConfigurations", "AdZoneConfigurations " +
                        SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE + ":" + shouldPauseWebViewTimers);
    }

    Map<String, Object> getCustomKeywords() {
        return customKeywords;
    }

    /**
     * Each keyword is parsed in its own try block, so one bad value does not stop the others.
     */
    void applyCustomKeywords(@Nullable Map<String, Object> config) {
        if (config != null && !config.isEmpty()) {
            try {
                if (config.containsKey(KEYWORDS_GENDER)) {
                    // Any object is accepted and stored through toString.
                    customKeywords.put(KEYWORDS_GENDER, config.get(KEYWORDS_GENDER).toString());
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "fm:  Gender not available from Pub " + e.toString());
            }
            try {
                if (config.containsKey(KEYWORDS_YOB)) {
                    // Stored as Integer; for example "1990" becomes 1990, while "1990.5" throws,
                    // is logged and leaves the earlier value in place.
                    customKeywords.put(KEYWORDS_YOB, Integer.valueOf(config.get(KEYWORDS_YOB).toString()));
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "fm:  Year of birth not available from Pub " + e.toString());
            }
            //always needed together
            try {
                // A missing latitude throws a NullPointerException, so neither coordinate is
                // written; if latitude parses but longitude does not, only latitude is stored.
                customKeywords.put(KEYWORDS_LATITUDE, Double.valueOf(config.get(KEYWORDS_LATITUDE).toString()));
                customKeywords.put(KEYWORDS_LONGITUDE, Double.valueOf(config.get(KEYWORDS_LONGITUDE).toString()));
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "fm:  Longitude not available from Pub " + e.toString());
            }
        }
    }

    /**
     * Resets callbacks, server overrides, group log levels and the timer flag and sets the global
     * level to DEBUG; keywords, refresh interval and context type are left as they are.
     */
    public void clear() {
        clearRegisteredCallbacks();
        clearServerParams();
        groupLogLevels = null;
        shouldPauseWebViewTimers = false;
        globalLogLevel = ELogLevel.DEBUG;
    }

    public void clearRegisteredCallback(String callbackName) {
        if (callbacks != null && callbackName != null) {
            // Lowercased to match how registerCallback stores names.
            callbacks.remove(callbackName.toLowerCase());
        }
    }

    public void clearRegisteredCallbacks() {
        if (callbacks != null) {
            callbacks.clear();
        }
    }

    public void clearServerParams() {
        this.customServerParams.clear();
    }

    @NotNull
    public String getBootUrl() {
        // A null or empty custom boot URL falls back to the default.
        return TextUtils.isEmpty(customServerParams.get(CUSTOM_BOOT_URL)) ? DEFAULT_BOOT_URL : customServerParams.get(CUSTOM_BOOT_URL);
    }

    @Nullable
    public Object getCustomKeywordValue(String key) {
        return TextUtils.isEmpty(key) ? null : customKeywords.get(key);
    }

    @NotNull
    public Map<String, String> getCustomServerParams() {
        // Returns the live map, so changes made by a caller change the URLs the getters return.
        return customServerParams;
    }

    public int getGlobalBannerRefreshInterval() {
        return globalBannerRefreshInterval;
    }

    public ELogLevel getGlobalLogLevel() {
        return globalLogLevel;
    }

    @NotNull
    public String getManifestUrl() {
        // Only a missing entry falls back to the default; an empty string stored here is returned
        // as is.
        return customServerParams.get(CUSTOM_MANIFEST_URL) == null ? DEFAULT_MANIFEST_URL : customServerParams.get(CUSTOM_MANIFEST_URL);
    }

    @Nullable
    public Handler.Callback getRegisteredCallback(String callbackName) {
        // Callbacks are held weakly, so this returns null once the registered object has been
        // collected unless its owner keeps a strong reference.
        WeakReference<Handler.Callback> ref = callbacks == null ? null : (TextUtils.isEmpty(callbackName) ? null : callbacks.get(callbackName.toLowerCase()));
        return ref == null ? null : ref.get();
    }

    @Nullable
    public ELogLevel getRegisteredGroupLogLevel(String group) {
        // Lookup is case-insensitive: "AdZoneRequestMap" is stored and found as
        // "adzonerequestmap".
        return (groupLogLevels == null || TextUtils.isEmpty(group)) ? null : groupLogLevels.get(group.toLowerCase());
    }

    @SDKContextType
    public int getSDKContextType() {
        return contextType;
    }

    @NotNull
    public String getServerUrl() {
        return customServerParams.get(CUSTOM_SERVER_URL) == null ? DEFAULT_SERVER_URL : customServerParams.get(CUSTOM_SERVER_URL);
    }

    /**
     * A null map changes nothing; each key is applied independently, and an absent key mostly
     * leaves the current value in place.
     */
    public void initializeConfig(@Nullable Map<String, Object> config) {
        if (config != null) {
            applyPauseWebViewTimers(config.get(SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE));
            setGlobalLogLevel(config.get(GLOBAL_LOG_LEVEL));
            setCustomServerParams(config);
            applyCustomKeywords(config);
            registerCallback("privateCallbacks.consoleLogCallback", config.get("privateCallbacks.consoleLogCallback"));
            setGlobalBannerRefreshInterval(config.get(GLOBAL_BANNER_REFRESH_INTERVAL));
            setSDKContextTypeObject(config.get(SDK_CONTEXT_TYPE));
        }
    }

    public boolean needToPauseWebviewTimersOnAdClose() {
        return shouldPauseWebViewTimers;
    }

    public boolean registerCallback(@Nullable String callbackName, Object callback) {
        boolean isDone = false;
        // Rejects empty names, null values and objects that are not Handler.Callback, returning
        // false without touching the map.
        if (!TextUtils.isEmpty(callbackName) && callback != null && callback instanceof Handler.Callback) {
            if (callbacks == null) {
                callbacks = new HashMap<>();
            }
            callbacks.put(callbackName.toLowerCase(), new WeakReference<Handler.Callback>((Handler.Callback) callback));
            isDone = true;
        }
        return isDone;
    }

    public boolean registerGroupForLogLevel(@Nullable String group, @Nullable ELogLevel level) {
        boolean isDone = false;
        if (!TextUtils.isEmpty(group) && level != null) {
            if (groupLogLevels == null) {
                groupLogLevels = new HashMap<>();
            }
            // Registering the same group again overwrites its level.
            groupLogLevels.put(group.toLowerCase(), level);
            isDone = true;
        }
        return isDone;
    }

    public void setCustomServerParams(@Nullable Map<String, Object> config) {
        if (config != null && !config.isEmpty()) {
            Object val;
            val = config.get(CUSTOM_SERVER_URL);
            // Only String values are taken; entries with other types are skipped and earlier
            // overrides stay.
            if (val != null && val instanceof String) {
                customServerParams.put(CUSTOM_SERVER_URL, String.valueOf(val));
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + CUSTOM_SERVER_URL + ":" + val);
            }
            val = config.get(CUSTOM_MANIFEST_URL);
            if (val != null && val instanceof String) {
                customServerParams.put(CUSTOM_MANIFEST_URL, String.valueOf(val));
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + CUSTOM_MANIFEST_URL + ":" + val);
            }
            val = config.get(CUSTOM_BOOT_URL);
            if (val != null && val instanceof String) {
                customServerParams.put(CUSTOM_BOOT_URL, String.valueOf(val));
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + CUSTOM_BOOT_URL + ":" + val);
            }
        }
    }

    public void setGlobalBannerRefreshInterval(Object interval) {
        if (interval != null) {
            try {
                // Parses through toString, so both 120 and "120" work; a non-numeric value throws,
                // is logged, and keeps the current interval.
                int refreshInterval = Integer.parseInt(interval.toString());
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneView, enabled auto refresh for " + refreshInterval + " seconds, please load Ad for timer to get started");
                // Bounds are inclusive: 10 and 600 are kept, while 5 or 601 reset the interval to
                // 60.
                if (refreshInterval>= MIN_REFRESH_INTERVAL_SECONDS && refreshInterval <= MAX_REFRESH_INTERVAL_SECONDS) {
                    globalBannerRefreshInterval = refreshInterval;
                } else {
                    globalBannerRefreshInterval = DEFAULT_REFRESH_INTERVAL_SECONDS;
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneView, enabled auto refresh not available from Pub " + e.toString());
            }
        }
    }

    public void setGlobalLogLevel(Object level) {
        // Only an ELogLevel instance is applied; a string name of a level leaves the current level
        // unchanged.
        if (level != null && level instanceof ELogLevel) {
            globalLogLevel = (ELogLevel) level;
        }
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + GLOBAL_LOG_LEVEL + ":" + globalLogLevel.toString());
    }

    public void setSDKContextType(@SDKContextType int contextType) {
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneView, Context type " + contextType);
        // For example, 1 stores MEDIATED, while 2 or -1 store DIRECT.
        if (contextType == DIRECT) {
            this.contextType = contextType;
        } else if (contextType == MEDIATED) {
            this.contextType = contextType;
        } else {
            this.contextType = DIRECT;
        }
    }

    public void setSDKContextTypeObject(Object contextType) {
        if (contextType != null) {
            try {
                // Accepts a number or numeric string such as "1"; a value that fails to parse is
                // logged and the context type stays unchanged.
                int type = Integer.parseInt(contextType.toString());
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneView, Context type " + type);
                setSDKContextType(type);

            } catch (Exception e) {
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneView, enabled auto refresh not available from Pub " + e.toString());
            }
        }
    }
}
