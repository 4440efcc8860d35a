package com.es.CEdev.models.product;

/**
 * Barcode rule of this manufacturer, shaped as InternationalComfortProducts.
 */
public class BoschProducts extends InternationalComfortProducts {
}
