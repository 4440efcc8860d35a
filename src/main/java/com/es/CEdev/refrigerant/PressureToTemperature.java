/*
 * Holds the text columns of one pressure-to-temperature row, filled field by field in
 * RefrigerantQuery.lookupTemperature.
 */
package com.es.CEdev.refrigerant;

public class PressureToTemperature {

	public String label;
	public String status;
	public String minimumValue;
	public String detail;
	public String maximumValue;
	public String note;

	public PressureToTemperature() {
	}
}
