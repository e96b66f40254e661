/*
 * Volatile, so any thread reads the value the loader set on the main thread once the manifest
 * arrived.
 */
package com.renriria.sdk;

/**
 * The version of the creative core, as the manifest fetched at start gives it.
 */
public class JsVersion {

    private static volatile String versionString = "";

    public static String getVersionString() {
        return versionString;
    }

    static void setVersionString(String version) {
        versionString = version;
    }
}
