/*
 * Shows the properties of the refrigerant passed under the "refrigerantDetails" argument.
 * onCreateView finds the text views and binds them when that argument holds a Refrigerant, with
 * text fields shown as they are and numeric fields formatted to two decimals. onResume and onPause
 * report this page to the host activity through ResponseListener, and onPause also clears the
 * arguments.
 */
package com.es.CEdev.fragments2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.refrigerant.Refrigerant;

public class RefrigerantDetailsFragment extends BaseFragment {

    /** The callbacks of the hosting activity */
    private ResponseListener callbacks;
    private View rootView;

    public static final String TAG = RefrigerantDetailsFragment.class.toString();
    /** Text views showing the refrigerant's properties */
    private TextView productText,ashraeText,compositionText,weightText,applicantText,lubricantText,molecularWeightText;
    private TextView boilingPointText,criticalPressureText,criticalTempText,liquidDensityText,ozoneDepletionText,ozoneWarmingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        // The host activity must implement ResponseListener for this cast to succeed.
        callbacks = (ResponseListener) getActivity();

        productText = (TextView) rootView.findViewById(R.id.pt_calc_details_product);
        ashraeText = (TextView) rootView.findViewById(R.id.pt_calc_details_ashrae);
        compositionText = (TextView) rootView.findViewById(R.id.pt_calc_details_composition);
        weightText = (TextView) rootView.findViewById(R.id.pt_calc_details_wt);
        applicantText = (TextView) rootView.findViewById(R.id.pt_calc_details_applicant);
        lubricantText = (TextView) rootView.findViewById(R.id.pt_calc_details_lub);
        molecularWeightText = (TextView) rootView.findViewById(R.id.pt_calc_details_molecular);
        boilingPointText = (TextView) rootView.findViewById(R.id.pt_calc_details_boiling);
        criticalPressureText = (TextView) rootView.findViewById(R.id.pt_calc_details_crit_press);
        criticalTempText = (TextView) rootView.findViewById(R.id.pt_calc_details_crit_temp);
        liquidDensityText = (TextView) rootView.findViewById(R.id.pt_calc_details_liq_dens);
        ozoneDepletionText = (TextView) rootView.findViewById(R.id.pt_calc_details_ozone_dep);
        ozoneWarmingText = (TextView) rootView.findViewById(R.id.pt_calc_details_ozone_warm);
        // getArguments() must be non-null here; a missing key gives null, and then the views keep
        // their layout text.
        Refrigerant refrigerant = (Refrigerant) getArguments().get("refrigerantDetails");
        if (null != refrigerant){
            bindDetails(refrigerant);
        }
        return rootView;
    }

    @SuppressLint("DefaultLocale")
    private void bindDetails(Refrigerant refrigerant){
        productText.setText(refrigerant.name);
        ashraeText.setText(refrigerant.safetyGroup);
        compositionText.setText(refrigerant.description);
        weightText.setText(refrigerant.weight);
        applicantText.setText(refrigerant.notes);
        lubricantText.setText(refrigerant.lubricant);

        // "%.2f" uses the default locale, so 97.6 shows as "97.60", or "97,60" in locales that use
        // a decimal comma.
        molecularWeightText.setText(String.format("%.2f", refrigerant.molarMass));
        boilingPointText.setText(String.format("%.2f", refrigerant.boilingPoint));
        criticalPressureText.setText(String.format("%.2f", refrigerant.criticalPressure));
        criticalTempText.setText(String.format("%.2f", refrigerant.criticalTemperature));
        liquidDensityText.setText(String.format("%.2f", refrigerant.density));
        ozoneDepletionText.setText(String.format("%.2f", refrigerant.ozoneDepletion));
        ozoneWarmingText.setText(String.format("%.2f", refrigerant.ozoneWarming));
    }

    /**
     * Notifies the activity that this page is shown
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reports this page's tag to the host each time it becomes visible.
        callbacks.resolveColor(TAG);
    }

    /**
     * Clears the arguments and notifies the activity
     */
    @Override
    public void onPause(){
        super.onPause();
        // After the arguments are cleared, a later onCreateView finds no refrigerant and leaves
        // the fields unbound.
        getArguments().clear();
        callbacks.onFailure(TAG);
    }


    /**
     * The layout id for this class used to inflate this fragment
     * @return Layout ID as an integer
     */
    @Override
    protected int getLayoutId() {
        return R.layout.pt_calculator_refrigerant_details;
    }
}
