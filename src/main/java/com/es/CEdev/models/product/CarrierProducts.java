package com.es.CEdev.models.product;

/**
 * Barcode rule of this manufacturer, shaped as InternationalComfortProducts.
 */
public class CarrierProducts extends InternationalComfortProducts {
}
