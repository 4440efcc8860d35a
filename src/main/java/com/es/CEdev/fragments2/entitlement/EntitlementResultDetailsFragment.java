/*
 * Shows the details of a warranty entitlement result, choosing one of two binding paths by the
 * manufacturer key passed in the arguments. onCreate parses the result JSON and reads the key and
 * the last name. For the literal key, onCreateView binds the owner and model sections itself and
 * hands the remaining sections to a WarrantyResultView. For the configured second id it hands
 * every section to an EntitlementResultBinder. Any other key leaves the inflated layout unbound.
 * Callers set resultObservable before the view is created so the presenters receive it.
 */
package com.es.CEdev.fragments2.entitlement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.EntitlementResultBinder;
import com.es.CEdev.controller.WarrantyResultView;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.service.contract.WarrantyResponse;
import com.es.CEdev.utils.AppUtils2;
import com.es.CEdev.utils.RobotoTypefaces;

import java.text.ParseException;

public class EntitlementResultDetailsFragment extends BaseFragment {

    /**
     * Public, but onCreate overwrites it from the arguments.
     */
    public String manufacturerKey;
    private WarrantyResultView claimStartPresenter;
    private EntitlementResultBinder serviceBenchPresenter;
    private WarrantyResponse entitlementResult;
    public static final String SECOND_MANUFACTURER_KEY = AppConfig.ManufacturerIds.second;
    /**
     * Passed unchanged to whichever presenter is created, so it must be assigned before
     * onCreateView.
     */
    public rx.subjects.PublishSubject<Object> resultObservable;
    private String lastName;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_entitlement_details_page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding the result JSON, the manufacturer key and the last name;
        // without arguments this throws NullPointerException.
        entitlementResult = AppUtils2.parseApiResponse(getArguments().getString("entitlementResultObject"));
        manufacturerKey = getArguments().getString("detailManufacturerKey");
        lastName = getArguments().getString("sentLastName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(getLayoutId(), container, false);

        // Throws NullPointerException if the arguments held no manufacturer key.
        if (manufacturerKey.equals("Rheem")) {
            bindOwnerInfo(rootView);
            bindModelInfo(rootView);

            claimStartPresenter = new WarrantyResultView(getActivity(), entitlementResult, resultObservable);
            claimStartPresenter.populateSectionOne(rootView, inflater);
            claimStartPresenter.populateSectionTwo(rootView, inflater);
            claimStartPresenter.populateServiceHistory(rootView);
            // The certificate button is given the URL from the parsed result's data.
            claimStartPresenter.setupCertificateButton(rootView, entitlementResult.data.getCertificateUrl());

        } else if (manufacturerKey.equals(SECOND_MANUFACTURER_KEY)) {
            // Only this path passes the last name and manufacturer key to its presenter.
            serviceBenchPresenter = new EntitlementResultBinder(getActivity(), entitlementResult, resultObservable, lastName, manufacturerKey);

            serviceBenchPresenter.bindOwnerSection(rootView);
            serviceBenchPresenter.bindSerialModelSection(rootView);
            serviceBenchPresenter.bindWarrantySections(rootView, inflater);
            serviceBenchPresenter.bindServiceHistory(rootView);
            serviceBenchPresenter.bindServiceContracts(rootView);
            serviceBenchPresenter.bindOverviewSection(rootView);

        }

        return rootView;
    }


    /**
     * Writes the serial line and a model line into the description view, and hides both the
     * separate model number view and the start-claim container.
     */
    private void bindModelInfo(View rootView) {
        //Serial number, model number, description.
        SerialModelViews views = new SerialModelViews();
        views.serialNumber = (TextView) rootView.findViewById(R.id.tv_result_details_serial_number);
        views.serialNumber.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        // The serial title and value are joined by one space, so a title "Serial:" with serial
        // "123" gives "Serial: 123".
        String serialHeader = String.format("%1s %2s", getActivity().getResources().getString(R.string.entitlement_result_details_model_info_serial_number_title), entitlementResult.data.getSerialNum());
        views.serialNumber.setText(serialHeader);

        views.modelNumber = (TextView) rootView.findViewById(R.id.tv_result_details_model_number);
        views.modelNumber.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        views.startClaimButton = (Button) rootView.findViewById(R.id.btn_result_details_start_claim);
        views.startClaimContainer = (LinearLayout) rootView.findViewById(R.id.ll_start_claim_button_container);
        views.description = (TextView) rootView.findViewById(R.id.tv_result_details_description);
        views.description.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        views.startClaimContainer.setVisibility(View.GONE);
        views.modelNumber.setVisibility(View.GONE);
        // The model title and getModelOrFallback are written into the description view, not the
        // hidden model number view.
        String start = String.format("%1s %2s", getActivity().getResources().getString(R.string.entitlement_result_details_model_info_model_number_title), entitlementResult.data.getModelOrFallback());
        views.description.setText(start);
    }

    /**
     * Hides the owner and link section container, then fills in the owner name, install address,
     * install date and transfer date, showing the none-available text for missing values.
     */
    private void bindOwnerInfo(View rootView) {
        //Owner Name, address, date installed, date transferred.
        DetailsViews views = new DetailsViews();
        views.signLink = (TextView) rootView.findViewById(R.id.tv_result_details_sign_link);
        LinearLayout ownerAndServiceBenchSection = (LinearLayout) rootView.findViewById(R.id.ll_result_detail_owner_service_bench_link_container);
        ownerAndServiceBenchSection.setVisibility(View.GONE);
        views.ownerName = (TextView) rootView.findViewById(R.id.tv_result_details_owner_name);
        views.ownerName.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        views.ownerNameInfo = (TextView) rootView.findViewById(R.id.tv_result_details_owner_name_info);
        views.ownerNameInfo.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        // Shows the first name, a space and the last name.
        String ownerNameInfo = String.format("%1$s %2$s", this.entitlementResult.data.owner.getFirstName(), this.entitlementResult.data.owner.getLastName());
        views.ownerNameInfo.setText(ownerNameInfo);

        views.addressLabel = (TextView) rootView.findViewById(R.id.tv_result_details_address_label);
        views.addressLabel.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        views.addressInfo = (TextView) rootView.findViewById(R.id.tv_result_details_address_info);
        views.addressInfo.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        String noneAvailable = getActivity().getString(R.string.none_available);
        // An address that is blank after trimming shows the none-available text instead.
        if (!entitlementResult.data.getInstallAddress().trim().isEmpty()) {
            views.addressInfo.setText(entitlementResult.data.getInstallAddress());
        } else {
            views.addressInfo.setText(noneAvailable);
        }


        views.dateInstalled = (TextView) rootView.findViewById(R.id.tv_result_details_date_installed);
        views.dateInstalled.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        views.dateInstalledInfo = (TextView) rootView.findViewById(R.id.tv_result_details_date_installed_info);
        views.dateInstalledInfo.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        // A non-blank install date is reformatted from ISO form; on ParseException the stack trace
        // is printed and the view keeps its layout text.
        if (!entitlementResult.data.getInstallDate().trim().isEmpty()) {
            try {
                String formattedDate = AppUtils2.formatIsoDate(entitlementResult.data.getInstallDate());
                views.dateInstalledInfo.setText(formattedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            views.dateInstalledInfo.setText(noneAvailable);
        }

        views.dateTransferred = (TextView) rootView.findViewById(R.id.tv_result_details_date_transferred);
        views.dateTransferred.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        views.dateTransferredInfo = (TextView) rootView.findViewById(R.id.tv_result_details_date_transferred_info);
        views.dateTransferredInfo.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        // A null result, data or transfer date shows the none-available text; otherwise the value
        // is cast to String and reformatted, with parse failures handled as for the install date.
        if ((entitlementResult != null) && (entitlementResult.data != null) && (entitlementResult.data.transferDate != null)) {
            try {
                String formattedDate = AppUtils2.formatIsoDate((String) entitlementResult.data.transferDate);
                views.dateTransferredInfo.setText(formattedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            views.dateTransferredInfo.setText(noneAvailable);
        }
    }

    /**
     * Groups the owner-section views found during one bindOwnerInfo call; the holder is not kept
     * after the call.
     */
    public class DetailsViews {
        private TextView ownerName;
        private TextView ownerNameInfo;
        private TextView addressLabel;
        private TextView addressInfo;
        private TextView dateInstalled;
        private TextView dateInstalledInfo;
        private TextView dateTransferred;
        private TextView dateTransferredInfo;
        private TextView signLink;
    }

    /**
     * Groups the serial and model views found during one bindModelInfo call.
     */
    public class SerialModelViews {
        private TextView serialNumber;
        private TextView modelNumber;
        private TextView description;
        private Button startClaimButton;
        private LinearLayout startClaimContainer;
    }
}
