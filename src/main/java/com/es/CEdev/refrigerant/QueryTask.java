/*
 * Runs one refrigerant lookup off the main thread, choosing the query by the tab type, and hands
 * the result to the callback on the main thread; an unmatched type gives null.
 */
package com.es.CEdev.refrigerant;

import android.os.AsyncTask;

import com.es.CEdev.fragments2.PtCalculatorFragment.PtCalculatorTab;

public class QueryTask extends AsyncTask<Object, Void, Object> {
	private ResultCallback callback;
	private PtCalculatorTab type;

	public QueryTask(ResultCallback callback, PtCalculatorTab type) {
		this.callback = callback;
		this.type = type;

	}

	@Override
	protected Object doInBackground(Object... arg0) {
		Object result = null;
		RefrigerantQuery refQuery = new RefrigerantQuery();
		switch (type) {
		case REFRIGERANTS:
			result = (QueryResults) refQuery.listRefrigerants();
			break;
		case P2T:
			// Expects the refrigerant as a String first; the second argument becomes text by
			// concatenation, so 75 becomes "75" and null becomes "null".
			result = (PressureToTemperature) refQuery.lookupTemperature(
					(String) arg0[0], arg0[1] + "");
			break;
		case T2P:
			result = (TemperatureToPressure) refQuery.lookupPressure(
					(String) arg0[0], arg0[1] + "");
			break;

		default:
			break;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		
		super.onPostExecute(result);
		callback.onResult(result);

	}
}
