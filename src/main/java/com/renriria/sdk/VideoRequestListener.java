package com.renriria.sdk;

/**
 * Listener an app may set on a video ad request.
 */
public interface VideoRequestListener {
}
