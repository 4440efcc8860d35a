/*
 * Turns raw table rows from RefrigerantDatabase into Refrigerant, PressureToTemperature and
 * TemperatureToPressure objects. Columns are read by fixed position rather than by name, so each
 * mapping depends on the table's column order. The lookups first normalise the entered number into
 * the stored form. They treat anything other than exactly one matching row as no result and return
 * null.
 */
package com.es.CEdev.refrigerant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RefrigerantQuery {

	/**
	 * One cell of a result row: its column name and the value read from the cursor.
	 */
	public static class ColumnValue {
		public String name;
		public Object value;
	}

	public RefrigerantQuery() {

	}

	/**
	 * Returns a QueryResults whose lists are empty when no database is open. Columns 1 and 2 are
	 * skipped. Non-numeric text in a parsed column throws NumberFormatException to the caller.
	 */
	public Object listRefrigerants() {
		ColumnValue[][] rows = null;
		Refrigerant refrigerant;
		ArrayList<Refrigerant> refrigerants = new ArrayList<Refrigerant>();
		QueryResults queryResults = new QueryResults();

		rows = RefrigerantDatabase.queryRefrigerants();
		if (rows != null)
			for (int i = 0; i < rows.length; i++) {

				refrigerant = new Refrigerant();
				refrigerant.name = rows[i][0].value.toString();
				refrigerant.family = rows[i][3].value.toString();
				refrigerant.description = rows[i][4].value.toString();
				refrigerant.molarMass = Float.parseFloat(rows[i][5].value
						.toString());
				refrigerant.safetyGroup = rows[i][6].value.toString();
				refrigerant.criticalTemperature = Float
						.parseFloat(rows[i][7].value.toString());
				refrigerant.criticalPressure = Float.parseFloat(rows[i][8].value
						.toString());
				refrigerant.boilingPoint = Float.parseFloat(rows[i][9].value
						.toString());
				refrigerant.glideType = rows[i][10].value.toString();
				refrigerant.glide = Float.parseFloat(rows[i][11].value
						.toString());
				refrigerant.code = rows[i][12].value.toString();
				refrigerant.rank = Integer.parseInt(rows[i][13].value
						.toString());
				refrigerant.density = Float.parseFloat(rows[i][14].value
						.toString());
				refrigerant.pressureRatio = Float.parseFloat(rows[i][15].value
						.toString());
				refrigerant.type = Integer.parseInt(rows[i][16].value.toString());
				refrigerant.sortKey = rows[i][17].value.toString();
				refrigerant.notes = rows[i][18].value.toString();
				refrigerant.alternateName = rows[i][19].value.toString();
				refrigerant.weight = rows[i][20].value.toString();
				refrigerant.lubricant = rows[i][21].value.toString();
				refrigerant.ozoneDepletion = Float.parseFloat(rows[i][22].value.toString());
				refrigerant.ozoneWarming = Float.parseFloat(rows[i][23].value.toString());
				refrigerants.add(refrigerant);
				queryResults.allRows.add(refrigerant);
			}

		// Both lists are sorted by sortKey; sortedRows then receives that same order.
		Collections.sort(refrigerants, new SortComparator());
		Collections.sort(queryResults.allRows, new SortComparator());
		for (int i = 0; i < refrigerants.size(); i++) {
			queryResults.sortedRows.add(refrigerants.get(i));
		}
		// Featured entries are appended to allRows after the sorted list, so a featured
		// refrigerant appears there twice: once in sortKey order and once at the end.
		for (int i = 0; i < queryResults.sortedRows.size(); i++) {
			if (queryResults.sortedRows.get(i).featured == 1) {
				queryResults.allRows.add(queryResults.sortedRows.get(i));
			}
		}

		return queryResults;
	}

	/**
	 * Orders refrigerants by case-sensitive String comparison of sortKey, so "B" sorts before "a".
	 */
	class SortComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return compareFields((Refrigerant) o1, (Refrigerant) o2);
		}

		public int compareFields(Refrigerant c1, Refrigerant c2) {
			return c1.sortKey.compareTo(c2.sortKey);
		}
	}

	public Object lookupTemperature(String r, String p) {
		PressureToTemperature ptt = null;

		ColumnValue[][] rows = null;
		// A null, empty or "null" pressure returns null without querying; "null" is what QueryTask
		// produces from a null argument.
		if (p != null && !p.equalsIgnoreCase("null") && p.length() != 0) {
			// Negative pressures are floored on their magnitude, so "-12.7" becomes "-12".
			// Positive values pass through unchanged, decimals included.
			if (p.contains("-")) {
				double floorPressureValue = Math.floor(Float
						.parseFloat(p.replaceAll("-", "")));

				p = "-" + String.valueOf((int) floorPressureValue);

			}
			rows = RefrigerantDatabase.queryPressureToTemperature(r, p);
		} else {
			return null;
		}

		if (rows == null || rows.length != 1)
			return ptt;
		ptt = new PressureToTemperature();
		ptt.label = rows[0][3].value.toString();
		ptt.status = rows[0][4].value.toString();
		ptt.minimumValue = rows[0][5].value.toString();
		ptt.detail = rows[0][6].value.toString();
		ptt.maximumValue = rows[0][7].value.toString();
		ptt.note = rows[0][8].value.toString();

		return ptt;
	}

	/**
	 * The temperature is truncated at the decimal point, so "72.9" becomes 72 and "-5.5" becomes
	 * -5. A null or unparsable input is printed and yields null without querying.
	 */
	public Object lookupPressure(String r, String t) {
		TemperatureToPressure ttp = null;

		ColumnValue[][] rows = null;

		Integer temp = null;
		try {
			if (t.contains(".")) {
				temp = Integer.parseInt(t.substring(0, t.indexOf('.')));
			} else
				temp = Integer.parseInt(t);

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (temp != null) {
			rows = RefrigerantDatabase.queryTemperatureToPressure(r,
					String.valueOf(temp));
		}
		if (rows == null || rows.length != 1)
			return ttp;
		ttp = new TemperatureToPressure();
		ttp.label = rows[0][3].value.toString();
		ttp.temperature = rows[0][4].value.toString();
		ttp.minimumValue = rows[0][5].value.toString();
		ttp.detail = rows[0][6].value.toString();
		ttp.pressure = rows[0][8].value.toString();

		return ttp;
	}
}
