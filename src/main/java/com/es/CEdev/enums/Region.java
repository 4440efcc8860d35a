package com.es.CEdev.enums;

/**
 * Business regions. A region's code is its name, as in Region.CE.toString().
 */
public enum Region {
    BK, CE, ECM, FCS, GM, HC, HM, PP;

    /**
     * The region whose code is exactly the given one, or null.
     */
    public static Region fromCode(String code) {
        for (Region region : values()) {
            if (region.name().equals(code)) {
                return region;
            }
        }
        return null;
    }

    /**
     * The region named by a value as it comes in data, in any case, or null.
     */
    public static Region fromValue(String value) {
        for (Region region : values()) {
            if (region.name().equalsIgnoreCase(value)) {
                return region;
            }
        }
        return null;
    }

    /**
     * True when region is non-null and one of regions.
     */
    public static boolean isIn(Region region, Region... regions) {
        for (Region candidate : regions) {
            if (candidate == region && region != null) {
                return true;
            }
        }
        return false;
    }
}
