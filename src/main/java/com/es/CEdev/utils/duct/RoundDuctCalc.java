package com.es.CEdev.utils.duct;

/**
 * Computes round duct results in place on the given set, choosing the path by its metric flag.
 */
public class RoundDuctCalc extends DuctMath implements DuctCalculator {
    public DuctListener next = null;
    public RoundDuctCalc() {}

    @Override
    public DuctValues calculate(DuctValues rmSet) {
        if (rmSet.metric) {
            return computeMetric(rmSet);
        } else {
            return computeImperial(rmSet);
        }
    }

    /**
     * Overwrites velocity and size before the listener runs; the velocity callback fires before
     * round size.
     */
    private DuctValues computeImperial(DuctValues rmSet) {
        float fVelocity=velocityFor(rmSet);
        float fv = computeVelocity(fVelocity, rmSet.cfm, 100, materialFactor(rmSet.material));
        float fSizeInches = sizeFrom(fVelocity, fv);
        rmSet.velocity=fv;
        rmSet.size = fSizeInches;
        // allow listener to perform additional logic
        if (next!=null) {
            next.onVelocity(rmSet);
            next.onRoundSize(rmSet);
        }
        return rmSet;
    }

    /**
     * Velocity and cfm are read before any field is written. shortIndex and sizeIndex hold size
     * values clamped to 3-22 and 3-100. Size needs sizeIndex and derivedValue needs size, so keep
     * this order.
     */
    private DuctValues computeMetric(DuctValues rmSet) {
        DuctSizer ductSizer = new DuctSizer();
        float velocity = rmSet.velocity;
        float cfm = rmSet.cfm;
        rmSet.shortIndex = ductSizer.indexForShortValue(powerTerm(velocity, cfm, 100, 0.398f));
        rmSet.sizeIndex = ductSizer.indexForValue(powerTerm(velocity, cfm, 100, 0.380f));
        rmSet.size = sizeFrom(rmSet.sizeIndex, velocity);
        rmSet.derivedValue = evaluate(rmSet.sizeIndex, velocity, rmSet.size);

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
