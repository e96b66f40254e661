/*
 * Declaration order is the severity scale the logger compares, so reordering the constants changes
 * what gets filtered.
 */
package com.renriria.sdk;

/**
 * Log levels of the SDK, from the most to the least verbose. A line is written when its level
 * is at or above the level set for its group, or else the global one.
 */
public enum ELogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
