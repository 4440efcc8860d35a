package com.es.CEdev.refrigerant;

import java.io.Serializable;

/**
 * One row of ZREFRIGERANT, filled by RefrigerantQuery. type is 1 for a refrigerant with a single
 * saturation value and 2 for a zeotropic blend with separate liquid and vapor values. weight is the
 * composition by mass, ozoneWarming the global warming potential. The shipped database holds no
 * featured flag or image, so those stay at their defaults.
 */
public class Refrigerant implements Serializable {
	public String name;
	public String family;
	public String description;
	public float molarMass;
	public String safetyGroup;
	public float criticalTemperature;
	public float criticalPressure;
	public float boilingPoint;
	public String glideType;
	public float glide;
	public String code;
	public int rank;
	public float density;
	public float pressureRatio;
	public int type;
	public String sortKey;
	public String notes;
	public String alternateName;
	public int featured;
	public String imageUrl;
	public String weight;
	public String lubricant;
	public float ozoneDepletion;
	public float ozoneWarming;

	@Override
	public String toString() {
		return name;
	}
}
