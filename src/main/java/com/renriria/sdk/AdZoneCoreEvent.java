package com.renriria.sdk;

/**
 * This class provides Core AdZone events as an enum.
 *
 */
public enum AdZoneCoreEvent {
    /**
     * toString returns the lowercase value, e.g. LOADSUCCESS gives "loadsuccess".
     */
    LOADSUCCESS("loadsuccess"),
    LOADFAILURE("loadfailure"),
    LOADADSUCCESS("loadadsuccess"),
    LOADADFAILURE("loadadfailure");

    private final String value;

    AdZoneCoreEvent(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
