/*
 * Shows a panel of multi-select filters over the product matches held by the session, narrows that
 * list as choices change, and labels each choice with how many products carry it. In onCreate the
 * full list is loaded, and any choices passed in the arguments become the active set. On resume
 * and after each change, applyFilters rebuilds filteredResults, recountFilters tallies values over
 * it, and buildFilterViews redraws the spinners from the values found in the full list. Filter
 * keys, selected values, counts and totals are all strings, so every step must turn a product
 * field into text the same way or lookups stop lining up.
 */
package com.es.CEdev.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.adapters.MultiSelectionSpinner;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.partlookup.parcel.ProductBundle;
import com.es.CEdev.models.partlookup.parcel.ProductDetail;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FilterFragment extends BaseFragment {
	
	/**
	 * Built from the class object's toString, so the text is "class " followed by the fully
	 * qualified class name.
	 */
	public static final String TAG = FilterFragment.class.toString();

	//all results
	private ProductBundle allResults = new ProductBundle();
	//filtered results - modified by the active filters
	public ProductBundle filteredResults = new ProductBundle();
	
	private View rootView;
	/**
	 * Holds one inflated spinner row per shown filter; emptied and refilled on every rebuild.
	 */
	private LinearLayout filterContainer;
	
	/**
	 * Shows the summary from getResultsText; its text is refreshed at the start of each rebuild.
	 */
	private TextView resultsCountView;
	
	/**
	 * Panel shown instead of the filters when a rebuild adds no spinner at all.
	 */
	private LinearLayout noResultsView;

	// counts of possible filter values *based on filtered results*
	private Map<String, Integer> eerCounts = new HashMap<String, Integer>();
	private Map<String, Integer> afueCounts = new HashMap<String, Integer>();
	/**
	 * Like every map in this group, keyed by a value's string form. recountFilters zeroes these
	 * rather than clearing them, so a value counted once keeps its key with a count of 0 after it
	 * drops out of the filtered list.
	 */
	private Map<String, Integer> btuhCounts = new HashMap<String, Integer>();
	private Map<String, Integer> fuelCounts = new HashMap<String, Integer>();
	private Map<String, Integer> hspfCounts = new HashMap<String, Integer>();
	private Map<String, Integer> airflowIndoorCounts = new HashMap<String, Integer>();
	private Map<String, Integer> airflowFurnaceCounts = new HashMap<String, Integer>();
	private Map<String, Integer> phaseCounts = new HashMap<String, Integer>();
	private Map<String, Integer> cfmCounts = new HashMap<String, Integer>();
	private Map<String, Integer> indoorHeightCounts = new HashMap<String, Integer>(); 
	private Map<String, Integer> indoorLengthCounts = new HashMap<String, Integer>();
	private Map<String, Integer> indoorWidthCounts = new HashMap<String, Integer>();
	private Map<String, Integer> furnHeightCounts = new HashMap<String, Integer>();
	private Map<String, Integer> furnLengthCounts = new HashMap<String, Integer>();
	private Map<String, Integer> furnWidthCounts = new HashMap<String, Integer>();
	private Map<String, Integer> motorTypeCounts = new HashMap<String, Integer>();
	private Map<String, Integer> indoorTypeCounts = new HashMap<String, Integer>();
	private Map<String, Integer> outdoorHeightCounts = new HashMap<String, Integer>();
	private Map<String, Integer> outdoorLengthCounts = new HashMap<String, Integer>();
	private Map<String, Integer> outdoorWidthCounts = new HashMap<String, Integer>();

	// counts of possible filter values *based on all results*
	private Map<String, Integer> eerTotals = new HashMap<String, Integer>();
	/**
	 * Cleared and refilled from allResults each time buildFilterOptions runs, so these hold only
	 * values present in the current full list; getFilterValueLabel reads them as the right-hand
	 * number of each label.
	 */
	private Map<String, Integer> afueTotals = new HashMap<String, Integer>();
	private Map<String, Integer> btuhTotals = new HashMap<String, Integer>();
	private Map<String, Integer> fuelTotals = new HashMap<String, Integer>();
	private Map<String, Integer> hspfTotals = new HashMap<String, Integer>();
	private Map<String, Integer> airflowIndoorTotals = new HashMap<String, Integer>();
	private Map<String, Integer> airflowFurnaceTotals = new HashMap<String, Integer>();
	private Map<String, Integer> phaseTotals = new HashMap<String, Integer>();
	private Map<String, Integer> cfmTotals = new HashMap<String, Integer>();
	private Map<String, Integer> indoorHeightTotals = new HashMap<String, Integer>(); 
	private Map<String, Integer> indoorLengthTotals = new HashMap<String, Integer>();
	private Map<String, Integer> indoorWidthTotals = new HashMap<String, Integer>();
	private Map<String, Integer> furnHeightTotals = new HashMap<String, Integer>();
	private Map<String, Integer> furnLengthTotals = new HashMap<String, Integer>();
	private Map<String, Integer> furnWidthTotals = new HashMap<String, Integer>();
	private Map<String, Integer> motorTypeTotals = new HashMap<String, Integer>();
	private Map<String, Integer> indoorTypeTotals = new HashMap<String, Integer>();
	private Map<String, Integer> outdoorHeightTotals = new HashMap<String, Integer>();
	private Map<String, Integer> outdoorLengthTotals = new HashMap<String, Integer>();
	private Map<String, Integer> outdoorWidthTotals = new HashMap<String, Integer>();

	/**
	 * Drives applyFilters: a key present here is an active filter and its list holds the accepted
	 * values; an absent key means that field is not filtered.
	 */
	private TreeMap<String, ArrayList<String>> activeFilters;
	/**
	 * Drives which values each spinner opens with selected. After onCreate it may be the very same
	 * map as activeFilters, so changes through one field show through the other.
	 */
	public  TreeMap<String, ArrayList<String>> selectedFilters;

	/**
	 * Loaded in onCreate and applied to every filter title; onCreate runs before onCreateView, and
	 * spinners are first built in onResume, so it is set before any title uses it.
	 */
	private Typeface typeface;
	
	/**
	 * Kept from onCreateView so addSpinner can inflate rows later, outside that callback.
	 */
	private LayoutInflater inflater;
	/**
	 * Tapping it runs clearAllListener, which drops every selection and rebuilds the panel.
	 */
	private TextView clearAllView;

    /**
     * Inflates the layout and wires its views, but builds no spinners; those appear when onResume
     * runs the filter pipeline.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	this.inflater = inflater;
    	this.rootView = inflater.inflate(getLayoutId(), container, false);
    	
    	this.filterContainer = (LinearLayout) rootView.findViewById(R.id.ll_filter_container);
    	
    	this.resultsCountView = (TextView) rootView.findViewById(R.id.tv_filter_results_count);
    	// On first creation filteredResults is still empty, so this shows only the total, e.g. 12
    	// products give "12" followed by the matches string; the filtered part appears once a
    	// rebuild runs.
    	this.resultsCountView.setText(getResultsText());
		
		this.clearAllView = (TextView) this.rootView.findViewById(R.id.tv_filter_results_clear_all);
		this.clearAllView.setOnClickListener(this.clearAllListener);
    	
    	this.noResultsView = (LinearLayout) this.rootView.findViewById(R.id.ll_filter_no_results);

		return rootView;
	}

	/**
	 * Sets up state before any view exists: the typeface, the full result list, and the two filter
	 * maps seeded from the "filtersSelected" argument.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.typeface = RobotoTypefaces.getRegular(getActivity());
		// Replaces the empty placeholder with the list held by the session manager; within this
		// class the list is only read, never added to or pruned.
		this.allResults = AppServiceLocator.getInstance().getSessionManager().getAhriResults(getActivity());

		// existing filters - populate selected
		Object filtersArg = getArguments().get("filtersSelected");
		// The instanceof test guards the unchecked cast; a value of any other type under that key
		// is ignored and the fragment starts unfiltered. Copying into a TreeMap gives the fragment
		// its own map, so keys it adds or removes later leave the argument map unchanged.
		if (filtersArg != null && filtersArg instanceof HashMap) {
			this.selectedFilters = new TreeMap<String, ArrayList<String>>(
				(HashMap<String, ArrayList<String>>) filtersArg
			);
		}

		// if we got existing filters, populate active filters and we're done
		if(this.selectedFilters != null && this.selectedFilters.size() != 0){
			// From here both fields refer to one map, so a put or remove through either is seen by
			// both until the clear-all action gives activeFilters a new map.
			this.activeFilters = this.selectedFilters;
		}

		// otherwise, start with empty active and selected trees
		else{
			// With no filters passed in, no key is active, so applyFilters keeps every product.
			this.activeFilters = new TreeMap<>();
			// Separate empty maps; selection changes put the same entries into each.
			this.selectedFilters = new TreeMap<>();
		}
	}

	/**
	 * Runs the whole pipeline each time the fragment comes back. applyFilters must finish first,
	 * because recountFilters tallies over filteredResults and then calls buildFilterViews, which
	 * reads those tallies to label each value.
	 */
	@Override
	public void onResume(){
		super.onResume();

		applyFilters();
		recountFilters();
	}
	
	@Override
	protected int getLayoutId() {
		// Layout inflated by onCreateView; it must contain the container, count text, clear-all
		// text and no-results panel looked up there.
		return R.layout.filter_fragment;
	}

	//----------------------------------------------------------------------------------------------
	/*
	buildFilterViews:
		Iterates through all possible filters creating a multi-select box 
		for each filter with more than one value.
	*/
	private void buildFilterViews(){
		// Old rows are dropped first; without this each rebuild would append another full set of
		// spinners below the last.
		this.filterContainer.removeAllViews();
		this.resultsCountView.setText(getResultsText());
		// build UI
		TreeMap<String, ArrayList<String>> allFilterValues = buildFilterOptions(allResults);
		// Options come from allResults, not filteredResults, so a spinner keeps listing values the
		// current filters rule out; those simply show a zero count. buildFilterOptions also
		// refills the totals that addSpinner reads for its labels, so it has to run before this
		// loop.
		for(String filterKey : allFilterValues.keySet()) {

			List<String> iteratorVal = allFilterValues.get(filterKey);

			// Keys the user has not touched have no entry, so an empty list stands in and that
			// spinner opens with nothing selected.
			List<String> selectedVal = this.selectedFilters.get(filterKey) != null
					? (this.selectedFilters.get(filterKey)) : new ArrayList<String>();

			// A field with only one distinct value could not narrow the list, so it gets no
			// spinner; e.g. if every product has the same phase, no phase filter appears.
			if (iteratorVal.size() > 1) {
				addSpinner(
						this.filterContainer, filterKey, selectionListener,
						iteratorVal.toArray(new String[0]),
						selectedVal.toArray(new String[0])
				);
			}
		}
		
		// The no-results panel is shown exactly when the loop above added no spinner, for example
		// when the full list is empty or every field has at most one distinct value.
		this.noResultsView.setVisibility(filterContainer.getChildCount() == 0 ? View.VISIBLE :  View.GONE);
	}

	/**
	 * Inflates one titled spinner row, fills it with value and label pairs plus the current
	 * selections, and appends it to the container. The spinner's title is the filter key, and the
	 * selection listener receives that title back to use as the map key.
	 */
	private View addSpinner(LinearLayout filterContainer, String filterKey, MultiSelectionSpinner.SelectionListener selectionListener, String[] iteratorVal, String[] selectedVal) {
		// build selector view
		View filterView = inflater.inflate(R.layout.multi_selector_spinner, filterContainer, false);
		TextView filterTitle = (TextView)filterView.findViewById(R.id.multi_selector_title);
		filterTitle.setText(filterKey);
		filterTitle.setTypeface(typeface);

		MultiSelectionSpinner spinner = (MultiSelectionSpinner) filterView.findViewById(R.id.multi_selector_spinner);

		// Each pair holds the raw value, which is what gets matched and stored when selected, and
		// the count label from getFilterValueLabel; pairs keep the order of iteratorVal.
		Pair[] valuePairs = new Pair[iteratorVal.length];
		for (int i=0;i<iteratorVal.length;i++){
			valuePairs[i] = new Pair(iteratorVal[i].toString(), getFilterValueLabel(filterKey, iteratorVal[i].toString()));
		}
		spinner.setItems(valuePairs);
		spinner.setTitle(filterKey);
		spinner.setListener(selectionListener);
		spinner.setSelection(selectedVal);

		// add to panel
		filterContainer.addView(filterView);

		return filterView;
	}

	/*
	getFilterValueLabel:
		Returns "[filtered count] of [total]" when the filters narrow the results,
		otherwise the total count of the value
	*/
	private String getFilterValueLabel(String filterKey, String value){

		// The size test picks the form. With 10 products of which 4 pass the filters, an EER value
		// held by 3 of those and by 5 overall reads "3", the of string, then "5"; with nothing
		// filtered out the same value shows just "5". If every product is filtered out, each value
		// reads as 0 of its total.
		if(filteredResults.productDetails.size() < allResults.productDetails.size()){
			if(filterKey.equals(getResources().getString(R.string.filter_eer))){
				// The count may be 0 (seen in an earlier pass, since counts are zeroed rather than
				// cleared) or null (never seen in a filtered list); formatCount prints both as
				// zero.
				return formatCount(this.eerCounts.get(value), this.eerTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_afue))){
				return formatCount(this.afueCounts.get(value), this.afueTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_btuh))){
				return formatCount(this.btuhCounts.get(value), this.btuhTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_fuel))){
				return formatCount(this.fuelCounts.get(value), this.fuelTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_hspf))){
				return formatCount(this.hspfCounts.get(value), this.hspfTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_airflow_indoor))){
				return formatCount(this.airflowIndoorCounts.get(value), this.airflowIndoorTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_airflow_furnace))){
				return formatCount(this.airflowFurnaceCounts.get(value), this.airflowFurnaceTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_furn_height))){
				return  formatCount(this.furnHeightCounts.get(value), this.furnHeightTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_furn_width))){
				return formatCount(this.furnWidthCounts.get(value), this.furnWidthTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_furn_length))){
				return formatCount(this.furnLengthCounts.get(value), this.furnLengthTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_phase))){
				return formatCount(this.phaseCounts.get(value), this.phaseTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_cfm))){
				return formatCount(this.cfmCounts.get(value), this.cfmTotals.get(value));
			}else if(filterKey.equals( getResources().getString(R.string.filter_indoor_height))){
				return formatCount(this.indoorHeightCounts.get(value), this.indoorHeightTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_indoor_length))){
				return formatCount(this.indoorLengthCounts.get(value), this.indoorLengthTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_indoor_width))){
				return formatCount(this.indoorWidthCounts.get(value), this.indoorWidthTotals.get(value));
			} else if(filterKey.equals( getResources().getString(R.string.motor_type))){
				return formatCount(this.motorTypeCounts.get(value), this.motorTypeTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.indoor_type))){
				return formatCount(this.indoorTypeCounts.get(value), this.indoorTypeTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_outdoor_height))){
				return formatCount(this.outdoorHeightCounts.get(value), this.outdoorHeightTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_outdoor_length))){
				return formatCount(this.outdoorLengthCounts.get(value), this.outdoorLengthTotals.get(value));
			}else if(filterKey.equals(getResources().getString(R.string.filter_outdoor_width))){
				return formatCount(this.outdoorWidthCounts.get(value), this.outdoorWidthTotals.get(value));
			}
		}
		else{
			// Here the filtered list is as large as the full list, so the total alone already
			// equals the filtered count.
			if(filterKey.equals(getResources().getString(R.string.filter_eer))){
				return this.eerTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_afue))){
				return this.afueTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_btuh))){
				return this.btuhTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_fuel))){
				return this.fuelTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_hspf))){
				return this.hspfTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_airflow_indoor))){
				return this.airflowIndoorTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_airflow_furnace))){
				return this.airflowFurnaceTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_phase))){
				return this.phaseTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_cfm))){
				return this.cfmTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_indoor_height))) {
				return this.indoorHeightTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_indoor_width))){
				return this.indoorWidthTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_indoor_length))){
				return this.indoorLengthTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_furn_height))){
				return this.furnHeightTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_furn_width))){
				return this.furnWidthTotals.get(value) + "";
			}else if(filterKey.equals( getResources().getString(R.string.filter_furn_length))){
				return this.furnLengthTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.motor_type))){
				return  this.motorTypeTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.indoor_type))){
				return  this.indoorTypeTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_outdoor_height))){
				return  this.outdoorHeightTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_outdoor_width))){
				return  this.outdoorWidthTotals.get(value) + "";
			}else if(filterKey.equals(getResources().getString(R.string.filter_outdoor_length))){
				return  this.outdoorLengthTotals.get(value) + "";
			}
		}

		// Returned only when filterKey matches none of the resource labels checked above.
		return "0";
	}

	/**
	 * Joins count, the of string and total with spaces; a null count prints as 0, e.g. (null, 7)
	 * gives "0", the of string, then "7".
	 */
	private String formatCount(Integer count, Integer total) {

		return (count != null) ? (count + " " + getString(R.string.of) + " " + total)
				: ("0 " + getString(R.string.of) + " " + total);
	}

	//----------------------------------------------------------------------------------------------
	/*
	applyFilters:
		Rebuilds filteredResults from allResults, removing the products
		that don't match the active filters
	*/
	private void applyFilters(){
		// With no loaded list there is nothing to filter, and filteredResults keeps whatever it
		// held before.
		if(this.allResults == null || this.allResults.productDetails == null) return;

		// build result list from filters
		filteredResults.productDetails.clear();
		// filteredResults starts as a full copy of the product references and is pruned in place;
		// clearing first keeps products from an earlier pass from being held twice.
		filteredResults.productDetails.addAll(this.allResults.productDetails);

		if (activeFilters == null) return;

        // Each lookup is null when that filter is inactive, and the product then passes it. A
        // present list holds accepted values as strings, so every product field is turned into
        // text with String.valueOf before the contains test.
        final ArrayList<String> eerFilterValues = activeFilters.get(getString(R.string.filter_eer));
		final ArrayList<String> afueFilterValues = activeFilters.get(getString(R.string.filter_afue));
		final ArrayList<String> btuhFilterValues = activeFilters.get(getString(R.string.filter_btuh));
		final ArrayList<String> fuelTypeFilterValues = activeFilters.get(getString(R.string.filter_fuel));
		final ArrayList<String> hspFilterValues = activeFilters.get(getString(R.string.filter_hspf));
		final ArrayList<String> airflowIndoorFilterValues = activeFilters.get(getString(R.string.filter_airflow_indoor));
		final ArrayList<String> airflowFurnaceFilterValues = activeFilters.get(getString(R.string.filter_airflow_furnace));
		final ArrayList<String> phaseFilterValues = activeFilters.get(getString(R.string.filter_phase));
		final ArrayList<String> cfmFilterValues = activeFilters.get(getString(R.string.filter_cfm));
		final ArrayList<String> indoorHeightFilterValues = activeFilters.get(getString(R.string.filter_indoor_height));
		final ArrayList<String> indoorLengthFilterValues = activeFilters.get(getString(R.string.filter_indoor_length));
		final ArrayList<String> indoorWidthFilterValues = activeFilters.get(getString(R.string.filter_indoor_width));
		final ArrayList<String> furnHeightFilterValues = activeFilters.get(getString(R.string.filter_furn_height));
		final ArrayList<String> furnLengthFilterValues = activeFilters.get(getString(R.string.filter_furn_length));
		final ArrayList<String> furnWidthFilterValues = activeFilters.get(getString(R.string.filter_furn_width));
		final ArrayList<String> motorTypeFilterValues = activeFilters.get(getString(R.string.motor_type));
		final ArrayList<String> indoorTypeFilterValues = activeFilters.get(getString(R.string.indoor_type));
		final ArrayList<String> outdoorLengthFilterValues = activeFilters.get(getString(R.string.filter_outdoor_length));
		final ArrayList<String> outdoorHeightFilterValues = activeFilters.get(getString(R.string.filter_outdoor_height));
		final ArrayList<String> outdoorWidthFilterValues = activeFilters.get(getString(R.string.filter_outdoor_width));

		// Filters combine as AND across keys and OR within one key: a product survives only if,
		// for every active key, its value is one of that key's selections. Removing shifts later
		// items left, so i-- makes the next pass read the item that moved into slot i; e.g.
		// removing index 2 of 5 moves the old index 3 into slot 2, which is then checked.
		for(int i=0 ; i<filteredResults.productDetails.size() ; i++){
			ProductDetail model = filteredResults.productDetails.get(i);

			// Fields held on the product itself are tested first as an else-if chain, so at most
			// one removal happens per product here; the unit checks below run only when all of
			// these pass.
			if(eerFilterValues != null && ! eerFilterValues.contains(String.valueOf(model.eer))){
				filteredResults.productDetails.remove(model);
				i--;
			} else if(afueFilterValues != null && ! afueFilterValues.contains(String.valueOf(model.afue))){
				filteredResults.productDetails.remove(model);
				i--;
			}else if(btuhFilterValues != null && ! btuhFilterValues.contains(String.valueOf(model.outputHeatingCapacity))){
				filteredResults.productDetails.remove(model);
				i--;
			}else if(fuelTypeFilterValues != null && ! fuelTypeFilterValues.contains(String.valueOf(model.fuelType))) {
				filteredResults.productDetails.remove(model);
				i--;
			}else if(hspFilterValues!= null && ! hspFilterValues.contains(String.valueOf(model.hspf))){
				filteredResults.productDetails.remove(model);
				i--;
			}else if(phaseFilterValues != null && ! phaseFilterValues.contains(String.valueOf(model.phase))) {
				filteredResults.productDetails.remove(model);
				i--;
			}else if(cfmFilterValues != null && ! cfmFilterValues.contains(String.valueOf(model.indoorAirQuantity))) {
				filteredResults.productDetails.remove(model);
				i--;
			}else {
				// Only the first indoor unit is tested. A product whose indoor list is null or
				// empty skips every indoor filter and is kept by them, even while one is active.
				if(model.indoorUnitModelsPim != null && !model.indoorUnitModelsPim.isEmpty()) {
					if(indoorHeightFilterValues != null && !indoorHeightFilterValues.contains(String.valueOf( model.indoorUnitModelsPim.get(0).itemHeight))) {
						filteredResults.productDetails.remove(model);
						i--;
						// continue ends the checks for a product already taken out, so no later
						// test acts on it.
						continue;
					}
					if(indoorLengthFilterValues != null && !indoorLengthFilterValues.contains(String.valueOf( model.indoorUnitModelsPim.get(0).itemLength))) {
						filteredResults.productDetails.remove(model);
						i--;
						continue;
					}
					if(indoorWidthFilterValues != null && !indoorWidthFilterValues.contains(String.valueOf( model.indoorUnitModelsPim.get(0).itemWidth))) {
						filteredResults.productDetails.remove(model);
						i--;
						continue;
					}
					if(airflowIndoorFilterValues != null && !airflowIndoorFilterValues.contains(String.valueOf(model.indoorUnitModelsPim.get(0).airflow))){
						filteredResults.productDetails.remove(model);
						i--;
						continue;
					}
					// The raw type goes through normalizeLabel so it matches the display values
					// buildFilterOptions offered, which are what the user selected.
					String indoorType = normalizeLabel(String.valueOf(model.indoorUnitModelsPim.get(0).equipmentType));

					if(indoorTypeFilterValues != null && !indoorTypeFilterValues.contains(indoorType)){
						filteredResults.productDetails.remove(model);
						i--;
						continue;
					}
				}
				// Furnace checks follow the same pattern as the indoor ones: first unit only, and
				// skipped entirely when the product has no furnace unit.
				if(model.furnaceUnitModelsPim != null && !model.furnaceUnitModelsPim.isEmpty()) {

					if(airflowFurnaceFilterValues != null && !airflowFurnaceFilterValues.contains(String.valueOf(model.furnaceUnitModelsPim.get(0).airflow))) {
						filteredResults.productDetails.remove(model);
						i--;
						continue;
					}
					if(furnHeightFilterValues != null && !furnHeightFilterValues.contains(String.valueOf(model.furnaceUnitModelsPim.get(0).itemHeight))) {
						filteredResults.productDetails.remove(model);
						i--;
						continue;
					}
					if(furnLengthFilterValues != null && !furnLengthFilterValues.contains(String.valueOf(model.furnaceUnitModelsPim.get(0).itemLength))){
						filteredResults.productDetails.remove(model);
						i--;
						continue;
					}
					if(furnWidthFilterValues != null && !furnWidthFilterValues.contains(String.valueOf(model.furnaceUnitModelsPim.get(0).itemWidth))){
						filteredResults.productDetails.remove(model);
						i--;
						continue;
					}
					if(motorTypeFilterValues != null && !motorTypeFilterValues.contains( String.valueOf( model.furnaceUnitModelsPim.get(0).motorType))){
						filteredResults.productDetails.remove(model);
						i--;
						continue;
					}
				}
				// Outdoor dimensions are tested in turn; together, the else-if chain and continue
				// stop at the first mismatch.
				if(model.outdoorUnitModelsPim != null && !model.outdoorUnitModelsPim.isEmpty()){
					if(outdoorHeightFilterValues != null && ! outdoorHeightFilterValues.contains(String.valueOf(model.outdoorUnitModelsPim.get(0).itemHeight))){
						filteredResults.productDetails.remove(model);
						i--;
						continue;
					}else if(outdoorLengthFilterValues != null && ! outdoorLengthFilterValues.contains(String.valueOf(model.outdoorUnitModelsPim.get(0).itemLength))){
						filteredResults.productDetails.remove(model);
						i--;
						continue;
					}else if(outdoorWidthFilterValues != null && ! outdoorWidthFilterValues.contains(String.valueOf(model.outdoorUnitModelsPim.get(0).itemWidth))){
						filteredResults.productDetails.remove(model);
						i--;
						continue;
					}
				}
			}
		}
	}
	
	/*
	recountFilters:
		Iterates through filteredResults and counts all possible filter values,
		then rebuilds the filter views
	*/
	private void recountFilters(){

		// ----- reset counts
		for(String key : this.eerCounts.keySet()){
			// Zeroing keeps each key, so a value counted earlier but absent now reads as 0 in
			// getFilterValueLabel. Replacing the value of an existing key is not a structural
			// change to a HashMap, so doing it while iterating keySet does not disturb the
			// iteration.
			this.eerCounts.put(key, 0);
		}
		for(String key : this.afueCounts.keySet()){
			this.afueCounts.put(key, 0);
		}
		for(String key : this.btuhCounts.keySet()){
			this.btuhCounts.put(key, 0);
		}
		for(String key : this.fuelCounts.keySet()){
			this.fuelCounts.put(key, 0);
		}
		for(String key : this.hspfCounts.keySet()){
			this.hspfCounts.put(key, 0);
		}
		for(String key : this.airflowIndoorCounts.keySet()){
			this.airflowIndoorCounts.put(key, 0);
		}
		for(String key : this.airflowFurnaceCounts.keySet()){
			this.airflowFurnaceCounts.put(key, 0);
		}
		for(String key : this.furnLengthCounts.keySet()){
			this.furnLengthCounts.put(key, 0);
		}
		for(String key : this.furnWidthCounts.keySet()){
			this.furnWidthCounts.put(key, 0);
		}
		for(String key : this.furnHeightCounts.keySet()){
			this.furnHeightCounts.put(key, 0);
		}
		for(String key : this.phaseCounts.keySet()){
			this.phaseCounts.put(key, 0);
		}
		for(String key : this.cfmCounts.keySet()){
			this.cfmCounts.put(key, 0);
		}
		for(String key : this.indoorHeightCounts.keySet()){
			this.indoorHeightCounts.put(key, 0);
		}
		for(String key : this.indoorWidthCounts.keySet()){
			this.indoorWidthCounts.put(key, 0);
		}
		for(String key : this.indoorLengthCounts.keySet()){
			this.indoorLengthCounts.put(key, 0);
		}
		for(String key : this.motorTypeCounts.keySet()){
			this.motorTypeCounts.put(key, 0);
		}
		for(String key : this.indoorTypeCounts.keySet()){
			this.indoorTypeCounts.put(key, 0);
		}
		for(String key : this.outdoorHeightCounts.keySet()){
			this.outdoorHeightCounts.put(key, 0);
		}
		for(String key : this.outdoorWidthCounts.keySet()){
			this.outdoorWidthCounts.put(key, 0);
		}
		for(String key : this.outdoorLengthCounts.keySet()){
			this.outdoorLengthCounts.put(key, 0);
		}

		// ----- loop thru and count
		for(ProductDetail model : filteredResults.productDetails){

			// Each count uses the same String.valueOf text as applyFilters and buildFilterOptions,
			// so counts, totals and selected values share keys whatever type eer has.
			if(model.eer != null){
				final String eer = String.valueOf(model.eer);
				// Increment-or-insert: the first sighting stores 1 and each later one adds 1, e.g.
				// three products with the same value end at 3.
				this.eerCounts.put(eer, this.eerCounts.containsKey(eer) ? (this.eerCounts.get(eer) + 1) : 1);
			}

			if(model.afue != null){
				final String afue = String.valueOf(model.afue);
				this.afueCounts.put(afue, this.afueCounts.containsKey(afue) ? (this.afueCounts.get(afue) + 1) : 1);
			}

			if(model.outputHeatingCapacity != null){
				final String btuh = String.valueOf(model.outputHeatingCapacity);
				this.btuhCounts.put(btuh, this.btuhCounts.containsKey(btuh) ? (this.btuhCounts.get(btuh) + 1) : 1);
			}

			if(model.fuelType != null){
				// fuelType is used as the key as it is; since this map takes String keys it must
				// already be a String, and String.valueOf in applyFilters yields the same text for
				// any non-null value.
				this.fuelCounts.put(model.fuelType, this.fuelCounts.containsKey(model.fuelType) ? (this.fuelCounts.get(model.fuelType) + 1) : 1);
			}

			if(model.hspf != null){
				final String hspf = String.valueOf( model.hspf);
				this.hspfCounts.put(hspf, this.hspfCounts.containsKey(hspf) ? (this.hspfCounts.get(hspf) + 1) : 1);
			}

			if(model.phase != null){
				final String phase = String.valueOf(model.phase);
				this.phaseCounts.put(phase, this.phaseCounts.containsKey(phase) ? (this.phaseCounts.get(phase) + 1) : 1);
			}

			if(model.indoorAirQuantity != null){
				final String indoorAirflow = String.valueOf( model.indoorAirQuantity);
				this.cfmCounts.put(indoorAirflow, this.cfmCounts.containsKey(indoorAirflow) ? (this.cfmCounts.get(indoorAirflow) + 1) : 1);
			}

			// Unit-based values come from the first unit only and are skipped when the list is
			// null, empty, or the field itself is null.
			if(model.indoorUnitModelsPim != null && model.indoorUnitModelsPim.size() > 0 && model.indoorUnitModelsPim.get(0).itemHeight != null){
				final String indoorHeight = String.valueOf( model.indoorUnitModelsPim.get(0).itemHeight);
				this.indoorHeightCounts.put(indoorHeight, this.indoorHeightCounts.containsKey(indoorHeight) ? (this.indoorHeightCounts.get(indoorHeight) + 1) : 1);
			}

			if(model.indoorUnitModelsPim != null && model.indoorUnitModelsPim.size() > 0 && model.indoorUnitModelsPim.get(0).itemWidth != null){
				final String indoorWidth = String.valueOf(model.indoorUnitModelsPim.get(0).itemWidth);
				this.indoorWidthCounts.put(indoorWidth, this.indoorWidthCounts.containsKey(indoorWidth) ? (this.indoorWidthCounts.get(indoorWidth)  + 1) : 1);
			}

			if(model.indoorUnitModelsPim != null && model.indoorUnitModelsPim.size() > 0 && model.indoorUnitModelsPim.get(0).itemLength != null){
				final String indoorLength = String.valueOf(model.indoorUnitModelsPim.get(0).itemLength);
				this.indoorLengthCounts.put(indoorLength, this.indoorLengthCounts.containsKey(indoorLength) ? (this.indoorLengthCounts.get(indoorLength) + 1) : 1);
			}

			if(model.indoorUnitModelsPim != null && model.indoorUnitModelsPim.size() > 0 && model.indoorUnitModelsPim.get(0).airflow != null){
				// airflow is already a String, so it is used directly with no conversion.
				final String indoorAirflow = model.indoorUnitModelsPim.get(0).airflow;
				this.airflowIndoorCounts.put(indoorAirflow, this.airflowIndoorCounts.containsKey(indoorAirflow) ? (this.airflowIndoorCounts.get(indoorAirflow) + 1) : 1);
			}

			if(model.furnaceUnitModelsPim != null && model.furnaceUnitModelsPim.size() > 0 && model.furnaceUnitModelsPim.get(0).airflow != null){
				final String furnAirflow = model.furnaceUnitModelsPim.get(0).airflow;
				this.airflowFurnaceCounts.put(furnAirflow, this.airflowFurnaceCounts.containsKey(furnAirflow) ? (this.airflowFurnaceCounts.get(furnAirflow) + 1) : 1);
			}

			if(model.furnaceUnitModelsPim != null && model.furnaceUnitModelsPim.size() > 0 && model.furnaceUnitModelsPim.get(0).itemHeight != null){
				final String furnHeight = String.valueOf( model.furnaceUnitModelsPim.get(0).itemHeight);
				this.furnHeightCounts.put(furnHeight, this.furnHeightCounts.containsKey(furnHeight) ? (this.furnHeightCounts.get(furnHeight) + 1) : 1);
			}

			if(model.furnaceUnitModelsPim != null && model.furnaceUnitModelsPim.size() > 0 && model.furnaceUnitModelsPim.get(0).itemLength != null){
				final String furnLength = String.valueOf( model.furnaceUnitModelsPim.get(0).itemLength);
				this.furnLengthCounts.put(furnLength, this.furnLengthCounts.containsKey(furnLength) ? (this.furnLengthCounts.get(furnLength) + 1) : 1);
			}

			if(model.furnaceUnitModelsPim != null && model.furnaceUnitModelsPim.size() > 0 && model.furnaceUnitModelsPim.get(0).itemWidth != null){
				final String furnWidth = String.valueOf( model.furnaceUnitModelsPim.get(0).itemWidth);
				this.furnWidthCounts.put(furnWidth, this.furnWidthCounts.containsKey(furnWidth) ? (this.furnWidthCounts.get(furnWidth) + 1) : 1);
			}

			// Empty motor types are skipped here and in buildFilterOptions, so an empty string
			// never becomes an option or a count.
			if(model.furnaceUnitModelsPim != null && model.furnaceUnitModelsPim.size() > 0 && model.furnaceUnitModelsPim.get(0).motorType != null && !model.furnaceUnitModelsPim.get(0).motorType.isEmpty()) {
				final String motorType = String.valueOf(model.furnaceUnitModelsPim.get(0).motorType);
				this.motorTypeCounts.put(motorType, this.motorTypeCounts.containsKey(motorType) ? (this.motorTypeCounts.get(motorType) + 1) : 1);
			}

			// Counted under the normalized label so the key equals the option text and the value
			// applyFilters compares against.
			if(model.indoorUnitModelsPim != null && model.indoorUnitModelsPim.size() > 0 && model.indoorUnitModelsPim.get(0).equipmentType != null && !model.indoorUnitModelsPim.get(0).equipmentType.isEmpty()) {
				final String indoorType = normalizeLabel( String.valueOf(model.indoorUnitModelsPim.get(0).equipmentType));
				this.indoorTypeCounts.put(indoorType, this.indoorTypeCounts.containsKey(indoorType) ? (this.indoorTypeCounts.get(indoorType) + 1) : 1);
			}

			if(model.outdoorUnitModelsPim != null && model.outdoorUnitModelsPim.size() > 0 && model.outdoorUnitModelsPim.get(0).itemHeight != null){
				final String outdoorHeight = String.valueOf( model.outdoorUnitModelsPim.get(0).itemHeight);
				this.outdoorHeightCounts.put(outdoorHeight, this.outdoorHeightCounts.containsKey(outdoorHeight) ? (this.outdoorHeightCounts.get(outdoorHeight) + 1) : 1);
			}

			if(model.outdoorUnitModelsPim != null && model.outdoorUnitModelsPim.size() > 0 && model.outdoorUnitModelsPim.get(0).itemWidth != null){
				final String outdoorWidth = String.valueOf( model.outdoorUnitModelsPim.get(0).itemWidth);
				this.outdoorWidthCounts.put(outdoorWidth, this.outdoorWidthCounts.containsKey(outdoorWidth) ? (this.outdoorWidthCounts.get(outdoorWidth) + 1) : 1);
			}

			if(model.outdoorUnitModelsPim != null && model.outdoorUnitModelsPim.size() > 0 && model.outdoorUnitModelsPim.get(0).itemLength != null){
				final String outdoorLength = String.valueOf( model.outdoorUnitModelsPim.get(0).itemLength);
				this.outdoorLengthCounts.put(outdoorLength, this.outdoorLengthCounts.containsKey(outdoorLength) ? (this.outdoorLengthCounts.get(outdoorLength) + 1) : 1);
			}
		}

		// The rebuild has to come after counting, because every spinner label reads the counts
		// just computed.
		buildFilterViews();
	}
	
	
	/*
	buildFilterOptions:
		Builds all active filters for the UI and the panel to use to determine
		level of granularity.
		
		Also builds totals for the information in the filter panel.
	*/
	private TreeMap<String, ArrayList<String>> buildFilterOptions(ProductBundle allResults) {
		// A TreeMap orders keys by String comparison, so spinners appear in the order of their
		// labels rather than the order the entries are added below.
		TreeMap<String, ArrayList<String>> output = new TreeMap<String, ArrayList<String>>();
		
		// Each LinkedHashSet drops repeated values but keeps the order they were first seen, which
		// is the order shown for the filters that are not sorted.
		LinkedHashSet<String> allEerVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allAfueVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allBtuhVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allFuelVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allHspVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allAirflowIndoorVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allAirflowFurnaceVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allPhaseVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allCfmVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allIndoorHeightVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allIndoorLengthVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allIndoorWidthVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allFurnHeightVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allFurnLengthVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allFurnWidthVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allMotorTypeVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allIndoorTypeVals =new LinkedHashSet<String>();
		LinkedHashSet<String> allOutdoorHeightVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allOutdoorLengthVals = new LinkedHashSet<String>();
		LinkedHashSet<String> allOutdoorWidthVals = new LinkedHashSet<String>();

		// Totals are cleared rather than zeroed, so after this pass they contain only values found
		// in the list passed in.
		this.eerTotals.clear();
		this.afueTotals.clear();
		this.btuhTotals.clear();
		this.fuelTotals.clear();
		this.hspfTotals.clear();
		this.airflowIndoorTotals.clear();
		this.airflowFurnaceTotals.clear();
		this.phaseTotals.clear();
		this.cfmTotals.clear();
		this.indoorHeightTotals.clear();
		this.indoorLengthTotals.clear();
		this.indoorWidthTotals.clear();
		this.furnHeightTotals.clear();
		this.furnLengthTotals.clear();
		this.furnWidthTotals.clear();
		this.motorTypeTotals.clear();
		this.indoorTypeTotals.clear();
		this.outdoorHeightTotals.clear();
		this.outdoorLengthTotals.clear();
		this.outdoorWidthTotals.clear();
		
		// get all possible choices for each filter
		for(ProductDetail model : allResults.productDetails){

			// Each field is both added to its option set and tallied in its totals map under the
			// same guards recountFilters uses, so every offered option has a total.
			if(model.furnaceUnitModelsPim != null && model.furnaceUnitModelsPim.size() > 0 && model.furnaceUnitModelsPim.get(0).motorType != null && !model.furnaceUnitModelsPim.get(0).motorType.isEmpty()) {
				final String motorType = String.valueOf(model.furnaceUnitModelsPim.get(0).motorType);
				allMotorTypeVals.add(motorType);
				this.motorTypeTotals.put(motorType, this.motorTypeTotals.containsKey(motorType) ? (this.motorTypeTotals.get(motorType) + 1) : 1);
			}

			if(model.indoorUnitModelsPim != null && model.indoorUnitModelsPim.size() > 0 && model.indoorUnitModelsPim.get(0).equipmentType != null && !model.indoorUnitModelsPim.get(0).equipmentType.isEmpty()) {
				final String indoorType = normalizeLabel( String.valueOf(model.indoorUnitModelsPim.get(0).equipmentType));
				allIndoorTypeVals.add(indoorType);
				this.indoorTypeTotals.put(indoorType, this.indoorTypeTotals.containsKey(indoorType) ? (this.indoorTypeTotals.get(indoorType) + 1) : 1);
			}

			if(model.eer != null){
				final String eer = String.valueOf(model.eer);
				allEerVals.add(eer);
				this.eerTotals.put(eer, this.eerTotals.containsKey(eer) ? (this.eerTotals.get(eer) + 1) : 1);
			}

			if(model.afue != null){
				final String afue = String.valueOf( model.afue);
				allAfueVals.add(afue);
				this.afueTotals.put(afue, this.afueTotals.containsKey(afue) ? (this.afueTotals.get(afue) + 1) : 1);
			}

			if(model.outputHeatingCapacity != null){
				final String btuh = String.valueOf( model.outputHeatingCapacity);
				allBtuhVals.add(btuh);
				this.btuhTotals.put(btuh, this.btuhTotals.containsKey(btuh) ? (this.btuhTotals.get(btuh) + 1) : 1);
			}

			if(model.fuelType != null){
				allFuelVals.add(model.fuelType);
				this.fuelTotals.put(model.fuelType, this.fuelTotals.containsKey(model.fuelType) ? (this.fuelTotals.get(model.fuelType) + 1) : 1);
			}

			if(model.hspf != null){
				final String hspf = String.valueOf( model.hspf);
				allHspVals.add(hspf);
				this.hspfTotals.put(hspf, this.hspfTotals.containsKey(hspf) ? (this.hspfTotals.get(hspf) + 1) : 1);
			}

			if(model.phase != null){
				final String phase = String.valueOf( model.phase);
				allPhaseVals.add(phase);
				this.phaseTotals.put(phase, this.phaseTotals.containsKey(phase) ? (this.phaseTotals.get(phase) + 1) : 1);
			}

			if(model.indoorAirQuantity != null){
				final String indoorAirflow = String.valueOf( model.indoorAirQuantity);
				allCfmVals.add(indoorAirflow);
				this.cfmTotals.put(indoorAirflow, this.cfmTotals.containsKey(indoorAirflow) ? (this.cfmTotals.get(indoorAirflow) + 1) : 1);
			}

			if(model.indoorUnitModelsPim != null && model.indoorUnitModelsPim.size() > 0 && model.indoorUnitModelsPim.get(0).itemHeight != null){
				final String indoorHeight = String.valueOf( model.indoorUnitModelsPim.get(0).itemHeight);
				allIndoorHeightVals.add(indoorHeight);
				this.indoorHeightTotals.put(indoorHeight, this.indoorHeightTotals.containsKey(indoorHeight) ? (this.indoorHeightTotals.get(indoorHeight) + 1) : 1);
			}

			if(model.indoorUnitModelsPim != null && model.indoorUnitModelsPim.size() > 0 && model.indoorUnitModelsPim.get(0).itemLength != null){
				final String indoorLength = String.valueOf(model.indoorUnitModelsPim.get(0).itemLength);
				allIndoorLengthVals.add(indoorLength);
				this.indoorLengthTotals.put(indoorLength, this.indoorLengthTotals.containsKey(indoorLength) ? (this.indoorLengthTotals.get(indoorLength) + 1) : 1);
			}

			if(model.indoorUnitModelsPim != null && model.indoorUnitModelsPim.size() > 0 && model.indoorUnitModelsPim.get(0).itemWidth != null){
				final String indoorWidth = String.valueOf( model.indoorUnitModelsPim.get(0).itemWidth);
				allIndoorWidthVals.add(indoorWidth);
				this.indoorWidthTotals.put(indoorWidth, this.indoorWidthTotals.containsKey(indoorWidth) ? (this.indoorWidthTotals.get(indoorWidth) + 1) : 1);
			}

			if(model.indoorUnitModelsPim != null && model.indoorUnitModelsPim.size() > 0 && model.indoorUnitModelsPim.get(0).airflow != null){
				final String indoorAirflow = model.indoorUnitModelsPim.get(0).airflow;
				allAirflowIndoorVals.add(indoorAirflow);
				this.airflowIndoorTotals.put(indoorAirflow, this.airflowIndoorTotals.containsKey(indoorAirflow) ? (this.airflowIndoorTotals.get(indoorAirflow) + 1) : 1);
			}

			if(model.furnaceUnitModelsPim != null && model.furnaceUnitModelsPim.size() > 0 && model.furnaceUnitModelsPim.get(0).airflow != null){
				final String furnAirflow = model.furnaceUnitModelsPim.get(0).airflow;
				allAirflowFurnaceVals.add(furnAirflow);
				this.airflowFurnaceTotals.put(furnAirflow, this.airflowFurnaceTotals.containsKey(furnAirflow) ? (this.airflowFurnaceTotals.get(furnAirflow) + 1) : 1);
			}

			if(model.furnaceUnitModelsPim != null && model.furnaceUnitModelsPim.size() > 0 && model.furnaceUnitModelsPim.get(0).itemHeight != null){
				final String furnHeight = String.valueOf( model.furnaceUnitModelsPim.get(0).itemHeight);
				allFurnHeightVals.add(furnHeight);
				this.furnHeightTotals.put(furnHeight, this.furnHeightTotals.containsKey(furnHeight) ? (this.furnHeightTotals.get(furnHeight) + 1) : 1);
			}

			if(model.furnaceUnitModelsPim != null && model.furnaceUnitModelsPim.size() > 0 && model.furnaceUnitModelsPim.get(0).itemLength != null){
				final String furnLength = String.valueOf( model.furnaceUnitModelsPim.get(0).itemLength);
				allFurnLengthVals.add(furnLength);
				this.furnLengthTotals.put(furnLength, this.furnLengthTotals.containsKey(furnLength) ? (this.furnLengthTotals.get(furnLength) + 1) : 1);
			}

			if(model.furnaceUnitModelsPim != null && model.furnaceUnitModelsPim.size() > 0 && model.furnaceUnitModelsPim.get(0).itemWidth != null){
				final String furnWidth = String.valueOf( model.furnaceUnitModelsPim.get(0).itemWidth);
				allFurnWidthVals.add(furnWidth);
				this.furnWidthTotals.put(furnWidth, this.furnWidthTotals.containsKey(furnWidth) ? (this.furnWidthTotals.get(furnWidth) + 1) : 1);
			}

			if(model.outdoorUnitModelsPim != null && model.outdoorUnitModelsPim.size() > 0 && model.outdoorUnitModelsPim.get(0).itemHeight != null){
				final String outdoorHeight = String.valueOf( model.outdoorUnitModelsPim.get(0).itemHeight);
				allOutdoorHeightVals.add(outdoorHeight);
				this.outdoorHeightTotals.put(outdoorHeight, this.outdoorHeightTotals.containsKey(outdoorHeight) ? (this.outdoorHeightTotals.get(outdoorHeight) + 1) : 1);
			}

			if(model.outdoorUnitModelsPim != null && model.outdoorUnitModelsPim.size() > 0 && model.outdoorUnitModelsPim.get(0).itemLength != null){
				final String outdoorLength = String.valueOf( model.outdoorUnitModelsPim.get(0).itemLength);
				allOutdoorLengthVals.add(outdoorLength);
				this.outdoorLengthTotals.put(outdoorLength, this.outdoorLengthTotals.containsKey(outdoorLength) ? (this.outdoorLengthTotals.get(outdoorLength) + 1) : 1);
			}

			if(model.outdoorUnitModelsPim != null && model.outdoorUnitModelsPim.size() > 0 && model.outdoorUnitModelsPim.get(0).itemWidth != null){
				final String outdoorWidth = String.valueOf( model.outdoorUnitModelsPim.get(0).itemWidth);
				allOutdoorWidthVals.add(outdoorWidth);
				this.outdoorWidthTotals.put(outdoorWidth, this.outdoorWidthTotals.containsKey(outdoorWidth) ? (this.outdoorWidthTotals.get(outdoorWidth) + 1) : 1);
			}
		}
		
		
		// add valid filter optios
		if(allEerVals.size() > 0){
			// A key is added only when at least one product has a value for it; buildFilterViews
			// later drops any key with a single value. Only EER, AFUE, BTUH and HSPF lists go
			// through sortedValues.
			output.put(getResources().getString(R.string.filter_eer), sortedValues(allEerVals));
		}
		if(allAfueVals.size() > 0){
			output.put(getResources().getString(R.string.filter_afue), sortedValues(allAfueVals));
		}
		if(allBtuhVals.size() > 0){
			output.put(getResources().getString(R.string.filter_btuh), sortedValues(allBtuhVals));
		}
		if(allFuelVals.size() > 0){
			// This and the lists below keep first-seen order, e.g. heights seen as 40, 36, 40, 42
			// are listed as 40, 36, 42.
			output.put(getResources().getString(R.string.filter_fuel), new ArrayList<String>(allFuelVals));
		}
		if(allHspVals.size() > 0){
			output.put(getResources().getString(R.string.filter_hspf), sortedValues(allHspVals));
		}
		if(allPhaseVals.size() > 0){
			output.put(getResources().getString(R.string.filter_phase), new ArrayList<String>(allPhaseVals));
		}
		if(allCfmVals.size() > 0){
			output.put(getResources().getString(R.string.filter_cfm), new ArrayList<String>(allCfmVals));
		}
		if(allAirflowIndoorVals.size() > 0){
			output.put(getResources().getString(R.string.filter_airflow_indoor), new ArrayList<String>(allAirflowIndoorVals));
		}
		if(allAirflowFurnaceVals.size() >0){
			output.put(getResources().getString(R.string.filter_airflow_furnace), new ArrayList<String>(allAirflowFurnaceVals));
		}
		if(allIndoorHeightVals.size() > 0) {
			output.put(getResources().getString(R.string.filter_indoor_height), new ArrayList<String>(allIndoorHeightVals));
		} if(allIndoorLengthVals.size() > 0 ){
			output.put(getResources().getString(R.string.filter_indoor_length), new ArrayList<String>(allIndoorLengthVals));
		}if(allIndoorWidthVals.size() > 0){
			output.put(getResources().getString(R.string.filter_indoor_width), new ArrayList<String>(allIndoorWidthVals));
		}
		if(allFurnHeightVals.size() > 0){
			output.put(getResources().getString(R.string.filter_furn_height), new ArrayList<String>(allFurnHeightVals));
		} if(allFurnLengthVals.size() > 0){
			output.put(getResources().getString(R.string.filter_furn_length),new ArrayList<String>(allFurnLengthVals));
		} if(allFurnWidthVals.size() > 0){
			output.put(getResources().getString(R.string.filter_furn_width),new ArrayList<String>(allFurnWidthVals));
		}
		if(allMotorTypeVals.size() > 0){
			output.put(getResources().getString(R.string.motor_type), new ArrayList<String>(allMotorTypeVals));
		}
		if(allIndoorTypeVals.size() > 0){
			output.put(getResources().getString(R.string.indoor_type), new ArrayList<String>(allIndoorTypeVals));
		}
		if(allOutdoorHeightVals.size() > 0){
			output.put(getResources().getString(R.string.filter_outdoor_height), new ArrayList<String>(allOutdoorHeightVals));
		}
		if(allOutdoorLengthVals.size() > 0){
			output.put(getResources().getString(R.string.filter_outdoor_length), new ArrayList<String>(allOutdoorLengthVals));
		}
		if(allOutdoorWidthVals.size() > 0){
			output.put(getResources().getString(R.string.filter_outdoor_width), new ArrayList<String>(allOutdoorWidthVals));
		}
		// Keys map to lists of distinct raw values; the totals filled above are the other result,
		// read later by getFilterValueLabel.
		return output;
	}
	
	/*
	sortedValues:
		Converts a LinkedHashSet<String> to an ArrayList<String> and sorts the list using
		the NumericComparator.
		Takes: LinkedHashSet<String> values
		Returns: ArrayList<String> of sorted values
	*/
	private ArrayList<String> sortedValues(HashSet<String> values) {
		// Sorts a new list, so the set passed in keeps its insertion order.
		ArrayList<String> valuesList = new ArrayList<String>(values);
		// Values that both parse as numbers are ordered by value, so "9.5" comes before "10",
		// although "10" comes first when compared as text.
		Collections.sort(valuesList, new NumericComparator());
		
		return valuesList;
	}

	/*
	getResultsText:
		Generates the text showing the number of matches and filtered results
	*/
	private String getResultsText(){

		// Example: 10 products with 4 passing gives "10", the matches string, then ", 4" and the
		// filtered string.
		String output = String.valueOf(allResults.productDetails.size()) + " " + getString( R.string.matches);
		// The filtered part appears only when some but not all products pass; with 10 of 10 or 0
		// of 10 passing, the text is just "10" and the matches string.
		if(filteredResults.productDetails.size() != 0 && filteredResults.productDetails.size() != allResults.productDetails.size()){
			output += ", " + String.valueOf(filteredResults.productDetails.size()) + " " + getString(R.string.filtered);
		}
		
		return output;
	}

	/*
	normalizeLabel:
		Maps the indoor type values "Indoor Coi" and "Indoor AHU" to their display labels.
		Used when filtering by indoorType
	*/
	private String normalizeLabel(String indoorType){
		// Exact, case-sensitive matches; any other value, including the two display labels
		// themselves, comes back unchanged, so applying it twice gives the same result.
		if(indoorType.equals("Indoor Coi")){
			indoorType = "Indoor Coil";
		}
		else if(indoorType.equals("Indoor AHU")){
			indoorType = "Air Handler";
		}
		return indoorType;
	}

	/**
	 * Receives the spinner's title, which addSpinner set to the filter key, and the raw values now
	 * chosen in it.
	 */
	private MultiSelectionSpinner.SelectionListener selectionListener = new MultiSelectionSpinner.SelectionListener() {
		@Override
		public void onStringsChanged(String title, ArrayList<String> selected) {
			// An empty choice deletes the key instead of storing an empty list, because
			// applyFilters treats any present list as active and an empty one would remove every
			// product.
			if(selected.size() == 0) {
				activeFilters.remove(title);
				selectedFilters.remove(title);
			} else {
				// Both maps get the same list object; when the two fields share one map (see
				// onCreate), the second put just repeats the first.
				activeFilters.put(title, selected);
				selectedFilters.put(title, selected);
			}
			// Reruns the whole pipeline, which redraws every spinner, so the counts on all other
			// filters reflect the new choice too.
			applyFilters();
			recountFilters();
		}

		// Index-based changes are ignored; all filtering works from the selected values.
		@Override
		public void onIndicesChanged(String s, ArrayList<Integer> arrayList) {}
	};
	
	/*
	clearAllListener:
		Resets all filters and triggers the updating of the filter counts and the result list.
	*/	
	private View.OnClickListener clearAllListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			// An empty map leaves no key active, so every product passes. It also gives
			// activeFilters its own map if it was sharing one with selectedFilters.
			activeFilters = new TreeMap<>();

			// selectedFilters is emptied in place rather than replaced, so any holder of the
			// public reference sees it emptied as well.
			selectedFilters.clear();
			// Same order as onResume: filter, then count, then rebuild, so the panel redraws with
			// nothing selected and only plain totals as labels.
			applyFilters();
			recountFilters();
	    }
	};
	
	/*
	NumericComparator: implements Comparator
		Class for sorting arrays of Strings numerically. Defaults to 0 if error.
	*/
	class NumericComparator implements Comparator {
		/**
		 * Raw Comparator, so arguments arrive as Object and are cast to String; anything that is
		 * not a String would throw ClassCastException here.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			return compareNumeric((String)o1,(String)o2);
		}
		/**
		 * Compares by parsed double value, e.g. "13" against "9.5" gives a positive result. If
		 * either string fails to parse, the stack trace is printed and the pair is treated as
		 * equal.
		 */
		public int compareNumeric(String s1, String s2) {
			try {
				double n1 = Double.parseDouble(s1);
				double n2 = Double.parseDouble(s2);
				// Double.compareTo gives -1, 0 or 1 and places -0.0 below 0.0, unlike comparing
				// with the < operator.
				return Double.valueOf(n1).compareTo(n2);
			} catch (java.lang.NumberFormatException e) {
				e.printStackTrace();
				return 0;
			}
		}
	}
}
