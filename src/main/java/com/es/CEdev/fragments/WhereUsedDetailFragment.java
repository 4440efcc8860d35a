/*
 * Lists the parts from a where-used search in a RecyclerView. The caller sets whereUsedData before
 * the view is created, and onCreateView builds a WhereUsedAdapter over it. The host activity, cast
 * to ResponseListener in onCreate, gets resolveColor on resume and onFailure on pause, both with
 * the same screen tag.
 */
package com.es.CEdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.adapters.WhereUsedAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.partlookup.PartSearchResponse;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.ListDividerDecoration;

public class WhereUsedDetailFragment extends BaseFragment {

    private View rootView;
    private RecyclerView resultsRecyclerView;
    private WhereUsedAdapter resultsAdapter;

    /**
     * Must be assigned before onCreateView runs, since bindResults hands it to the adapter at that
     * point.
     */
    public PartSearchResponse whereUsedData;

    private ResponseListener callback;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Throws ClassCastException if the host activity does not implement ResponseListener.
        callback = (ResponseListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        resultsRecyclerView = rootView.findViewById(R.id.rv_where_used_results);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultsRecyclerView.setNestedScrollingEnabled(false);
        resultsRecyclerView.setFocusable(false);
        resultsRecyclerView.addItemDecoration(new ListDividerDecoration(getActivity()));

        bindResults(whereUsedData);

        return rootView;
    }

    private void bindResults(PartSearchResponse results) {
        resultsAdapter = new WhereUsedAdapter(getActivity(), results);
        // Stable ids must be set before setAdapter, because RecyclerView rejects the change once
        // the adapter has observers.
        resultsAdapter.setHasStableIds(true);
        resultsRecyclerView.setAdapter(resultsAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.where_used_detail_fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same tag is used for the popup, resolveColor and the onFailure call in onPause.
        AppUtils.presentPopup(getActivity(), "WhereUsedFragmentDetail");

        callback.resolveColor("WhereUsedFragmentDetail");
    }

    @Override
    public void onPause() {
        super.onPause();
        callback.onFailure("WhereUsedFragmentDetail");
    }
}
