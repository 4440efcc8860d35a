/*
 * Suggests places from the Google Places GeoDataClient, limited to the country of the market
 * stored in session settings. Both constructors resolve that country, which also stores the
 * client, and then build the AutocompleteFilter that every request uses. On each call, getFilter
 * returns a new Filter. Its worker-thread step blocks on the Places task for up to 60 seconds and
 * copies the returned buffer into a list. publishResults replaces the predictions only when there
 * is at least one result. Rows show the primary and secondary text with matched parts in bold, and
 * a chosen prediction is written back into the field as its full text.
 */
package com.es.CEdev.adapters.suggestion;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.es.CEdev.utils.AppServiceLocator;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.GeoDataClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PlacesAutocompleteAdapter extends ArrayAdapter implements Filterable {

	private ArrayList<AutocompletePrediction> predictions;
    private GeoDataClient geoDataClient;
	private AutocompleteFilter autocompleteFilter;
	/**
	 * One shared span instance, passed to the Places text getters to style the matched substrings.
	 */
	private static final CharacterStyle boldStyle = new StyleSpan(Typeface.BOLD);

	public PlacesAutocompleteAdapter(Context context, GeoDataClient googleApiClient) {
		super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
		// resolveCountry also stores the GeoDataClient, which fetchPredictions relies on later.
		String countryCode = resolveCountry(context, googleApiClient);

		// Every prediction request is restricted to the resolved country through this filter.
		autocompleteFilter = new AutocompleteFilter.Builder()
				.setTypeFilter(1005)
				.setCountry(countryCode)
				.setTypeFilter(5)
				.build();
	}

	public PlacesAutocompleteAdapter(Context context, GeoDataClient googleApiClient, boolean addNearMeButton) {
		super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
		String countryCode = resolveCountry(context, googleApiClient);

		autocompleteFilter = new AutocompleteFilter.Builder()
				.setTypeFilter(1021)
				.setTypeFilter(1005)
				.setCountry(countryCode)
				.build();
	}

	/**
	 * Reads "settingMarket" from the session settings and falls back to "US" when no market is
	 * stored.
	 */
	@NonNull
	private String resolveCountry(Context context, GeoDataClient googleApiClient) {
		Map sessionData = AppServiceLocator.getInstance().getSessionManager().getAllSettings(context);
		String selectedMarket = (String) sessionData.get("settingMarket");
		String countryCode = "US";
		if (selectedMarket != null)
			countryCode = countryCode(selectedMarket);
		this.geoDataClient = googleApiClient;
		return countryCode;
	}

	/**
	 * Matching ignores case, so "canada" gives "CA" and "MEXICO" gives "MX"; any other market,
	 * such as "Brazil", stays "US".
	 */
	private String countryCode(String market) {
		String countryCode = "US";
		if (market.equalsIgnoreCase("Mexico")) {
			countryCode = "MX";
		} else if (market.equalsIgnoreCase("Canada")) {
			countryCode = "CA";
		} else if (market.equalsIgnoreCase("CIAC"))
			countryCode = "";
		return countryCode;
	}

	@Override
	public int getCount()
	{
		return predictions.size();
	}


	@Override
	public Object getItem(final int position)
	{
		return getPrediction(position);
	}


	public AutocompletePrediction getPrediction(int position)
	{
		return predictions.get(position);
	}


	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		// super.getView inflates the two-line layout given to the constructor, and both of its
		// text views are then overwritten.
		final View row = super.getView(position, convertView, parent);
		final AutocompletePrediction item = getPrediction(position);
		final TextView textView1 = (TextView) row.findViewById(android.R.id.text1);
		final TextView textView2 = (TextView) row.findViewById(android.R.id.text2);

		// The Places API applies boldStyle to the parts of the prediction that match the typed
		// text.
		textView1.setText(item.getPrimaryText(boldStyle));
		textView2.setText(item.getSecondaryText(boldStyle));

		return row;
	}


	@Override
	public Filter getFilter()
	{
		// A fresh Filter object is created on every getFilter call.
		final Filter filter = new Filter()
		{
			@Override
			protected FilterResults performFiltering(final CharSequence constraint)
			{
				final FilterResults results = new FilterResults();

				ArrayList<AutocompletePrediction> filterData = new ArrayList<>();

				// A null constraint skips the network call and yields an empty list.
				if (constraint != null) {
					filterData = fetchPredictions(constraint);
				}

				results.values = filterData;
				// fetchPredictions returns null on an API error, and that is reported as zero
				// results.
				if (filterData != null) {
					results.count = filterData.size();
				} else {
					results.count = 0;
				}

				return results;
			}


			@Override
			protected void publishResults(final CharSequence constraint, final FilterResults results)
			{
				// With no results, the previous predictions are kept and the list is only
				// invalidated.
				if (results == null || results.count <= 0)
				{
					notifyDataSetInvalidated();
				}
				else
				{
					predictions = (ArrayList<AutocompletePrediction>) results.values;
					notifyDataSetChanged();
				}
			}


			@Override
			public CharSequence convertResultToString(final Object resultValue)
			{
				if (resultValue instanceof AutocompletePrediction)
				{
					// Passing null gives the plain full text with no styling, and that text is
					// placed into the input field on selection.
					return ((AutocompletePrediction) resultValue).getFullText(null);
				}
				else
				{
					return super.convertResultToString(resultValue);
				}
			}
		};

		return filter;
	}

	private ArrayList<AutocompletePrediction> fetchPredictions(final CharSequence constraint)
	{
        // Runs on the Filter's worker thread, so waiting on the task does not block the UI.
        final Task<AutocompletePredictionBufferResponse> results = geoDataClient.getAutocompletePredictions(constraint.toString(), null, autocompleteFilter);
        // Wait up to 60 seconds for the predictions to arrive
        try {
            Tasks.await(results, (long)60, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            // Timeout and interruption are only logged, and execution still goes on to read the
            // result.
            e.printStackTrace();
        }

		try {
            // freezeAndClose copies every prediction into an ArrayList and releases the Places
            // buffer.
            return com.google.android.gms.common.data.DataBufferUtils.freezeAndClose(results.getResult());

		}
		catch (final RuntimeExecutionException exception)
		{
			// A failed task shows its error in a short toast, and null is returned to the filter.
			Toast.makeText(getContext(), "Error contacting API: " + exception.toString(), Toast.LENGTH_SHORT).show();

            return null;
		}
	}

}
