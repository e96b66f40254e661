/*
 * Defines the fixed ad sizes for expandable requests and maps a pixel size or a position index
 * back to one of them.
 */
package com.renriria.sdk;

public enum AdZoneExpandableType {
    BANNER(320, 50), MRECT(300, 250), LEADERBOARD(728, 90), SKYSCRAPER(160, 600);

    private final int width;
    private final int height;
    private static final AdZoneExpandableType[] VALUES = values();

    private AdZoneExpandableType(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdZoneExpandableType expandableFromSize(int width, int height) {
        // BANNER needs an exact 320x50 match, while the others need an exact width and a height up
        // to their own; for example 728x60 gives LEADERBOARD and 320x40 gives null.
        return width == BANNER.getWidth() && height == BANNER.getHeight() ? BANNER :
                (width == LEADERBOARD.getWidth() && height <= LEADERBOARD.getHeight() ? LEADERBOARD :
                        (width == MRECT.getWidth() && height <= MRECT.getHeight() ? MRECT :
                                (width == SKYSCRAPER.getWidth() && height <= SKYSCRAPER.getHeight() ? SKYSCRAPER : null)));
    }

    public static AdZoneExpandableType expandableTypeFromInt(int intValue) {
        AdZoneExpandableType type = null;
        // Indices follow declaration order, 0 BANNER through 3 SKYSCRAPER; an index of 4 or more
        // returns null.
        if (intValue < VALUES.length) {
            switch (VALUES[intValue]) {
                case BANNER:
                        type = BANNER;
                    break;
                case MRECT:
                    type = MRECT;
                    break;
                case LEADERBOARD:
                    type = LEADERBOARD;
                    break;
                case SKYSCRAPER:
                    type = SKYSCRAPER;
                    break;
            }
        }
        return type;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return Integer.toString(width) + "x" + Integer.toString(height);
    }


}
