/*
 * onCreateView fills three spinners. The system type comes from four strings in SYSTEM_TYPES
 * order, and the capacity and AFUE ranges come from array resources. The search button runs
 * search, which writes the parameters into the shared SearchController's extraParams. It then
 * subscribes once to that controller's AHRI result and its error, shows the menu service's popup
 * and starts the request. A result is passed on through resultsSubject; an error only hides the
 * popup and drops both subscriptions.
 */
package com.es.CEdev.fragments2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.adapters.TextSpinnerAdapter;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import rx.Subscription;

/**
 * AHRI search by system needs: the system type, and for systems with a furnace the heating
 * capacity and AFUE ranges, are sent as an AHRI search. resultsSubject fires when its result
 * arrives, and viewReadySubject each time the form is shown, once the host's menu is built (the
 * host sets its menu items then).
 */
public class AhriSystemNeedsFragment extends BaseFragment {

    private static final String TAG = "ahriSearchSystemNeeds";
    // In the order of the system type spinner's entries.
    private static final String[] SYSTEM_TYPES = {"StraightCool", "CoolHeat", "HeatPump", "HeatPumpHybrid"};

    /**
     * The host subscribes to these subjects; this fragment only calls onNext on them.
     */
    public rx.subjects.PublishSubject<Object> resultsSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> viewReadySubject = rx.subjects.PublishSubject.create();

    private Spinner systemSpinner, capacitySpinner, afueSpinner;
    private Subscription resultSubscription, errorSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ahri_system_needs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        // Without this, onCreateOptionsMenu is not called, and that is where viewReadySubject
        // fires.
        setHasOptionsMenu(true);

        systemSpinner = rootView.findViewById(R.id.sp_ahri_system_type);
        systemSpinner.setAdapter(new TextSpinnerAdapter(getActivity(), new ArrayList<String>(Arrays.asList(
                getString(R.string.product_details_ahri_straight), getString(R.string.product_details_ahri_heating),
                getString(R.string.product_details_ahri_heat_pump), getString(R.string.product_details_ahri_heat_heat_pump_hybrid)))));

        // Both range pickers reuse one included layout, so each container is searched on its own
        // for the same ids and given its own title.
        LinearLayout capacityContainer = rootView.findViewById(R.id.ll_ahri_heating_capacity_container);
        ((TextView) capacityContainer.findViewById(R.id.tv_entitlement_brand)).setText(R.string.ahri_system_needs_search_heating_capacity_title);
        capacitySpinner = capacityContainer.findViewById(R.id.entitlement_spinner_manufacturer);
        capacitySpinner.setAdapter(new TextSpinnerAdapter(getActivity(), new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.heating_capacity)))));

        LinearLayout afueContainer = rootView.findViewById(R.id.ll_ahri_afue_container);
        ((TextView) afueContainer.findViewById(R.id.tv_entitlement_brand)).setText(R.string.ahri_system_needs_search_afue_title);
        afueSpinner = afueContainer.findViewById(R.id.entitlement_spinner_manufacturer);
        afueSpinner.setAdapter(new TextSpinnerAdapter(getActivity(), new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.afue)))));

        Button searchButton = rootView.findViewById(R.id.btn_ahri_system_needs_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        return rootView;
    }

    /**
     * The parameters follow the AHRI matches of the details screen: CoolHeat and HeatPumpHybrid
     * include a furnace and its ranges. The subjects may hold an earlier search's answer, which
     * is skipped.
     */
    private void search() {
        SearchController searchController = AppServiceLocator.getInstance().getProductService(getActivity());
        // The spinner position indexes SYSTEM_TYPES, so the display strings above must stay in the
        // same order; for example, position 1 sends CoolHeat.
        String systemType = SYSTEM_TYPES[systemSpinner.getSelectedItemPosition()];
        boolean hasFurnace = systemType.equals("CoolHeat") || systemType.equals("HeatPumpHybrid");

        // A fresh map for each search means that ranges from an earlier furnace search never carry
        // over to a system without a furnace.
        searchController.extraParams = new LinkedHashMap<String, Object>();
        searchController.extraParams.put("system_type", systemType);
        // has_furnace and full_furnace_info are sent as 1 or 0, not as booleans.
        searchController.extraParams.put("has_furnace", hasFurnace ? 1 : 0);
        searchController.extraParams.put("full_furnace_info", hasFurnace ? 1 : 0);
        if (hasFurnace) {
            // Each range helper gives a pair, and its first and second values are sent as the
            // minimum and the maximum.
            searchController.extraParams.put("afue_min", AppUtils.getAfueRange(afueSpinner).first);
            searchController.extraParams.put("afue_max", AppUtils.getAfueRange(afueSpinner).second);
            searchController.extraParams.put("output_heating_capacity_min", AppUtils.getCapacityRange(capacitySpinner).first);
            searchController.extraParams.put("output_heating_capacity_max", AppUtils.getCapacityRange(capacitySpinner).second);
        }

        // Drops the subscriptions of any earlier search before the new ones are made.
        unsubscribe();
        // first() ends the subscription after one new result; for example, when the subject
        // already holds a result, that one is skipped and the next one is delivered.
        resultSubscription = searchController.ahriProductsResult.skip(searchController.ahriProductsResult.hasValue() ? 1 : 0).first()
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object bundle) {
                        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                        resultsSubject.onNext(bundle);
                    }
                });
        errorSubscription = searchController.searchError.skip(searchController.searchError.hasValue() ? 1 : 0).first()
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object error) {
                        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                        // The result subscription is dropped as well, so a result that this search
                        // sends later is ignored.
                        unsubscribe();
                    }
                });

        // The popup goes up only after both listeners exist, and either path hides it again.
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        searchController.searchAhriProducts(searchController.extraParams);
    }

    private void unsubscribe() {
        if (resultSubscription != null) {
            resultSubscription.unsubscribe();
        }
        if (errorSubscription != null) {
            errorSubscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        callbacks.resolveColor(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu items are inflated here; this signal lets the host set its own items.
        viewReadySubject.onNext(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        callbacks.onFailure(TAG);
    }
}
