package com.es.CEdev.utils.duct;

/**
 * Calculation with the friction loss given. It computes the results in place on the given set,
 * for one given duct or, with isExisting, sizing all three duct types.
 */
public class RoundDuctCalc extends DuctMath implements DuctCalculator {
    public DuctListener next = null;
    public RoundDuctCalc() {}

    @Override
    public DuctValues calculate(DuctValues rmSet) {
        if (rmSet.isExisting) {
            return computeMetric(rmSet);
        } else {
            return computeImperial(rmSet);
        }
    }

    /**
     * The air flow that the duct carries at the friction loss, then its velocity; the air flow
     * callback fires before the velocity one.
     */
    private DuctValues computeImperial(DuctValues rmSet) {
        float diameter = diameterOf(rmSet);
        rmSet.airFlow = airFlowFor(rmSet.frictionLoss, diameter, materialFactor(rmSet.calcType));
        rmSet.velocity = velocityFor(rmSet);
        // allow listener to perform additional logic
        if (next!=null) {
            next.onVelocity(rmSet);
            next.onRoundSize(rmSet);
        }
        return rmSet;
    }

    /**
     * Flexible and round steel diameters for the air flow at the friction loss, rounded to the
     * size lists (3-22 and 3-100), then the velocity in the round steel duct and the rectangles
     * equivalent to it. Velocity and rectangles need the round diameter, so keep this order.
     */
    private DuctValues computeMetric(DuctValues rmSet) {
        DuctSizer ductSizer = new DuctSizer();
        float cfm = rmSet.airFlow;
        float friction = rmSet.frictionLoss;
        rmSet.flexDiameter = ductSizer.indexForShortValue(powerTerm(cfm, friction, 100, 0.398f));
        rmSet.roundSteelDiameter = ductSizer.indexForValue(powerTerm(cfm, friction, 100, 0.380f));
        rmSet.velocity = computeVelocity(cfm, rmSet.roundSteelDiameter);
        rmSet.rectangularSize = rectSize((int) rmSet.rectangularWidth, rmSet.roundSteelDiameter);

        notifyListener(rmSet, next);

        return rmSet;
    }

    /**
     * Runs only after every result field is set; a null listener skips notification.
     */
    protected void notifyListener(DuctValues rmSet, DuctListener listener) {
        if (listener!=null) {
            listener.onRoundSize(rmSet);
            listener.onShortIndex(rmSet);
            listener.onSizeIndex(rmSet);
            listener.onDerivedValue(rmSet);
        }
    }

}
