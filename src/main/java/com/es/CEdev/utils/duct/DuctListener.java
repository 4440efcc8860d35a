package com.es.CEdev.utils.duct;

/**
 * Receives the results of a DuctCalculator, each call after the fields it names are set.
 */
public interface DuctListener {
    /** airFlow was computed. */
    void onVelocity(DuctValues values);

    /** velocity was computed. */
    void onRoundSize(DuctValues values);

    /** frictionLoss was computed. */
    void onRectSize(DuctValues values);

    /** flexDiameter was computed. */
    void onShortIndex(DuctValues values);

    /** roundSteelDiameter was computed. */
    void onSizeIndex(DuctValues values);

    /** rectangularSize was computed. */
    void onDerivedValue(DuctValues values);
}
