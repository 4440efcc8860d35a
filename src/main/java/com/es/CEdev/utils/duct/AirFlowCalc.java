package com.es.CEdev.utils.duct;

/**
 * Calculation with the air flow given, for one given duct: its friction loss, then its velocity.
 * Sizing all three duct types (isExisting) always starts from friction loss or velocity.
 */
public class AirFlowCalc extends DuctMath implements DuctCalculator {
    public DuctListener next = null;

    @Override
    public DuctValues calculate(DuctValues rmSet) {
        rmSet.frictionLoss = evaluate(100, diameterOf(rmSet), rmSet.airFlow, materialFactor(rmSet.calcType));
        rmSet.velocity = velocityFor(rmSet);
        if (next != null) {
            next.onRectSize(rmSet);
            next.onRoundSize(rmSet);
        }
        return rmSet;
    }
}
