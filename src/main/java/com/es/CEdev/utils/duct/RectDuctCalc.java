package com.es.CEdev.utils.duct;

/**
 * Calculation with the velocity given, for one given duct or, with isExisting, sizing all three
 * duct types. Results are written in place on the given set.
 */
public class RectDuctCalc extends DuctMath implements DuctCalculator {
    public DuctListener next = null;

    public RectDuctCalc() {}

    @Override
    public DuctValues calculate(DuctValues rmSet) {
        if (rmSet.isExisting) {
            return computeMetric(rmSet);
        } else {
            return computeImperial(rmSet);
        }
    }

    /**
     * The air flow the duct carries at the velocity, then its friction loss.
     */
    private DuctValues computeImperial(DuctValues rmSet) {
        rmSet.airFlow = rmSet.velocity * areaOf(rmSet);
        rmSet.frictionLoss = evaluate(100, diameterOf(rmSet), rmSet.airFlow, materialFactor(rmSet.calcType));

        // allow listener to perform additional logic
        if (next!=null) {
            next.onVelocity(rmSet);
            next.onRectSize(rmSet);
        }
        return rmSet;
    }

    /**
     * The round steel diameter for the air flow at the velocity, rounded to the size list, then
     * its friction loss, the flexible diameter with that loss and the equivalent rectangles. Each
     * step reads the one before, so keep this order.
     */
    private DuctValues computeMetric(DuctValues rmSet) {
        DuctSizer ductSizer = new DuctSizer();
        float cfm = rmSet.airFlow;
        rmSet.roundSteelDiameter = ductSizer.indexForValue(sizeFrom(cfm, rmSet.velocity));
        rmSet.frictionLoss = evaluate(100, rmSet.roundSteelDiameter, cfm, 0.380f);
        rmSet.flexDiameter = ductSizer.indexForShortValue(powerTerm(cfm, rmSet.frictionLoss, 100, 0.398f));
        rmSet.rectangularSize = rectSize((int) rmSet.rectangularWidth, rmSet.roundSteelDiameter);

        notifyListener(rmSet, next);

        return rmSet;
    }

    /**
     * Runs after every result field is set, friction loss first; a null listener skips
     * notification.
     */
    protected void notifyListener(DuctValues rmSet, DuctListener listener) {
        if (listener!=null) {
            listener.onRectSize(rmSet);
            listener.onShortIndex(rmSet);
            listener.onSizeIndex(rmSet);
            listener.onDerivedValue(rmSet);
        }
    }
}
