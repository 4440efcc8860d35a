package com.es.CEdev.utils.duct;

import java.util.ArrayList;

/**
 * Duct-friction relations for standard air, in inches, CFM, FPM and inches of water column.
 * Friction follows the friction-chart power law loss = 0.109136 (L / 100) cfm^1.9 / d^(1.9 / e),
 * where e is 0.380 for round steel (d^5, the ASHRAE chart's d^5.02 rounded) and 0.398 for
 * flexible duct, whose rougher wall loses one and a half to two times as much. A rectangular duct
 * counts with its equivalent diameter 1.30 (a b)^0.625 / (a + b)^0.25.
 */
public abstract class DuctMath {
    private static final double FRICTION = 0.109136;
    private static final double FLOW_POWER = 1.9;
    private static final double SQUARE_INCHES = 144;

    /** Air-flow exponent e of the material: calcType 0 is flexible duct, the others steel. */
    protected float materialFactor(int calcType) {
        return calcType == 0 ? 0.398f : 0.380f;
    }

    /** Diameter that carries cfm with the given friction loss over length ft. */
    protected float powerTerm(float cfm, float friction, int length, float exponent) {
        return (float) (Math.pow(FRICTION * length / 100 / friction, exponent / FLOW_POWER) * Math.pow(cfm, exponent));
    }

    /** Friction loss over length ft of cfm through the diameter. */
    protected float evaluate(int length, float diameter, float cfm, float exponent) {
        return (float) (FRICTION * length / 100 * Math.pow(cfm, FLOW_POWER) / Math.pow(diameter, FLOW_POWER / exponent));
    }

    /** Air flow through the diameter at a friction loss per 100 ft: evaluate solved for cfm. */
    protected float airFlowFor(float friction, float diameter, float exponent) {
        return (float) Math.pow(friction / FRICTION * Math.pow(diameter, FLOW_POWER / exponent), 1 / FLOW_POWER);
    }

    /** Round diameter of the duct the values describe, or the equivalent one of a rectangle. */
    protected float diameterOf(DuctValues values) {
        if (values.calcType == 2) {
            return equivalentDiameter(values.rectangularWidth, values.rectangularHeight);
        }
        return values.ductMeasurement;
    }

    /** Cross-section of that duct in square feet. */
    protected float areaOf(DuctValues values) {
        if (values.calcType == 2) {
            return (float) (values.rectangularWidth * values.rectangularHeight / SQUARE_INCHES);
        }
        return (float) (Math.PI * values.ductMeasurement * values.ductMeasurement / 4 / SQUARE_INCHES);
    }

    /** Velocity of the values' air flow through their duct. */
    protected float velocityFor(DuctValues values) {
        return values.airFlow / areaOf(values);
    }

    /** Velocity of cfm through a round diameter. */
    protected float computeVelocity(float cfm, float diameter) {
        return (float) (cfm * 4 * SQUARE_INCHES / (Math.PI * diameter * diameter));
    }

    /** Round diameter that carries cfm at the velocity. */
    protected float sizeFrom(float cfm, float velocity) {
        return (float) Math.sqrt(cfm * 4 * SQUARE_INCHES / (Math.PI * velocity));
    }

    /**
     * Rectangular sizes equivalent to a round diameter around the given width, each height
     * rounded up to the whole inch.
     */
    public DuctValues.RectangularSize rectSize(int width, float diameter) {
        DuctSizer sizer = new DuctSizer();
        ArrayList<String> labels = sizer.getLabels();
        int position = sizer.indexOfSize(width);
        DuctValues.RectangularSize size = new DuctValues.RectangularSize();
        size.middleSize = width;
        size.middleHeight = widthFor(diameter, width);
        size.leftWidth = DuctSizeFormat.parse(labels.get(Math.max(position - 1, 0)));
        size.leftHeight = widthFor(diameter, size.leftWidth);
        size.rightWidth = DuctSizeFormat.parse(labels.get(Math.min(position + 1, labels.size() - 1)));
        size.rightHeight = widthFor(diameter, size.rightWidth);
        return size;
    }

    /** Side, in whole inches up, that with the given width makes a rectangle of the diameter. */
    protected int widthFor(float diameter, int width) {
        if (diameter <= 0 || width <= 0) {
            return 0;
        }
        double low = 0;
        double high = diameter;
        while (equivalentDiameter(width, high) < diameter) {
            high *= 2;
        }
        for (int i = 0; i < 60; i++) {
            double middle = (low + high) / 2;
            if (equivalentDiameter(width, middle) < diameter) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return (int) Math.ceil(high - 1e-6);
    }

    private static float equivalentDiameter(double a, double b) {
        return (float) (1.30 * Math.pow(a * b, 0.625) / Math.pow(a + b, 0.25));
    }
}
