package com.es.CEdev.utils.duct;

/**
 * Inputs and results of one duct calculation, in inches, CFM, FPM and inches of water column per
 * 100 ft. calcType 0 is flexible, 1 round steel and 2 rectangular duct. Without isExisting the
 * values describe one duct of that type, ductMeasurement across or rectangularWidth by
 * rectangularHeight; with isExisting the calculators size all three types instead, into
 * flexDiameter, roundSteelDiameter and rectangularSize, around the width in rectangularWidth.
 * changeSource tells which input changed: 0 a size, 1 air flow, 2 friction loss, 3 velocity.
 */
public class DuctValues {
    public int calcType;
    public boolean isExisting;
    public int changeSource;
    public float ductMeasurement;
    public float rectangularWidth;
    public float rectangularHeight;
    public float airFlow;
    public float frictionLoss;
    public float velocity;
    public int flexDiameter;
    public int roundSteelDiameter;
    public RectangularSize rectangularSize;

    /**
     * Rectangular ducts equivalent to a round one: the chosen width in the middle, with the next
     * narrower and the next wider width of the size list beside it.
     */
    public static class RectangularSize {
        public int leftWidth;
        public int leftHeight;
        public int middleSize;
        public int middleHeight;
        public int rightWidth;
        public int rightHeight;
    }
}
