/*
 * Holds six int positions for duct entries, with no logic; each defaults to zero.
 */
package com.es.CEdev.models.duct;

public class DuctIndices {
    public int ductDiameterPosition;
    public int rectangularWidthPosition;
    public int airflowPosition;
    public int frictionLossPosition;
    public int velocityPosition;
    public int rectangularDuctPosition;
}
