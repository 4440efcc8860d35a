/*
 * Carries the lists built by listRefrigerants: allRows holds sorted entries plus repeated featured
 * ones, and sortedRows holds the plain sorted list.
 */
package com.es.CEdev.refrigerant;

import java.util.ArrayList;

public class QueryResults {

	public ArrayList<Refrigerant> allRows = new ArrayList<Refrigerant>();
	public ArrayList<Refrigerant> sortedRows = new ArrayList<Refrigerant>();

	public QueryResults() {

	}
}
