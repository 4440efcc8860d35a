/*
 * Holds text columns of one temperature-to-pressure row, filled by
 * RefrigerantQuery.lookupPressure.
 */
package com.es.CEdev.refrigerant;

public class TemperatureToPressure {

	public String label;
	public String temperature;
	public String minimumValue;
	public String detail;
	public String pressure;

	public TemperatureToPressure() {
	}
}
