/*
 * The calculators shown write their results into the given duct value set and return that same
 * set.
 */
package com.es.CEdev.utils.duct;

public interface DuctCalculator {
    public DuctValues calculate(DuctValues rmSet);
}
