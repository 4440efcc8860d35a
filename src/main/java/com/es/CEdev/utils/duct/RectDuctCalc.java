package com.es.CEdev.utils.duct;

public class RectDuctCalc extends DuctMath implements DuctCalculator {
    public DuctListener next = null;

    public RectDuctCalc() {}

    @Override
    public DuctValues calculate(DuctValues rmSet) {
        if (rmSet.metric) {
            return computeMetric(rmSet);
        } else {
            return computeImperial(rmSet);
        }
    }

    /**
     * Results go into velocity (width) and cfm (height), replacing the inputs read here.
     */
    private DuctValues computeImperial(DuctValues rmSet) {
        float fVelocity=velocityFor(rmSet);

        float geometryWidth = widthFor(rmSet.size, fVelocity);
        float geometryHeight = evaluate(100, fVelocity, rmSet.size);

        // Only material 0 gets its height rounded.
        if (rmSet.material==0) {
            geometryHeight = roundValue(geometryHeight);
        }
        rmSet.velocity=geometryWidth;
        rmSet.cfm=geometryHeight;

        // allow listener to perform additional logic
        if (next!=null) {
            next.onVelocity(rmSet);
            next.onRectSize(rmSet);
        }
        return rmSet;
    }

    /**
     * Here size is the input read as cfm. sizeIndex is a list position from indexOfSize, unlike
     * the round calculation. Cfm is rewritten from it before shortIndex reads cfm, so keep this
     * order.
     */
    private DuctValues computeMetric(DuctValues rmSet) {
        DuctSizer ductSizer = new DuctSizer();
        float velocity = rmSet.velocity;
        float cfm = rmSet.size;
        rmSet.sizeIndex = ductSizer.indexOfSize(rectSize(velocity, cfm));
        rmSet.cfm = evaluate(100, rmSet.sizeIndex, cfm);
        rmSet.shortIndex = ductSizer.indexForShortValue(powerTerm(velocity, rmSet.cfm, 100, 0.398f));
        rmSet.derivedValue = evaluate(rmSet.sizeIndex, velocity, rmSet.size);

        notifyListener(rmSet, next);

        return rmSet;
    }

    /**
     * Runs after every result field is set, rect size first; a null listener skips notification.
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
