/*
 * Tells DuctSizer whether to use the short metric scale, which tops out at 22.
 */
package com.es.CEdev.utils.duct;

public interface MetricSource {
    boolean isMetric();
}
