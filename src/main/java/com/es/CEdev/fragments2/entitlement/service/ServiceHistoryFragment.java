/*
 * Fills a ListView with either service history or service contracts from a warranty result passed
 * in as JSON. The arguments' section label chooses between the two, and for history the
 * manufacturer key chooses the adapter and the data list. onCreate parses the arguments, and
 * onCreateView inflates the layout and sets the adapter.
 */
package com.es.CEdev.fragments2.entitlement.service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.es.Baker.R;
import com.es.CEdev.adapters.RheemServiceHistoryAdapter;
import com.es.CEdev.adapters.ServiceContractsAdapter;
import com.es.CEdev.adapters.ServiceHistoryAdapter;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.service.contract.WarrantyResponse;
import com.es.CEdev.utils.AppUtils2;

import java.util.ArrayList;

public class ServiceHistoryFragment extends BaseFragment {
    private ListView listView;
    private ServiceContractsAdapter historyAdapter;
    private View rootView;
    private WarrantyResponse entitlementResult;
    private String serviceDetail;
    private String manufacturerKey;

    @Override
    protected int getLayoutId() {
        return R.layout.section_warranty_service_history_details;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments carrying the result JSON, the section label and the manufacturer key;
        // without arguments this throws NullPointerException.
        Bundle bundle = getArguments();
        String entitlementResultJson = bundle.getString("entitlementResultObject");
        serviceDetail = bundle.getString("warrantyResultSectionServiceDetail");
        manufacturerKey = bundle.getString("detailManufacturerKey");
        this.entitlementResult = AppUtils2.parseApiResponse(entitlementResultJson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(getLayoutId(), container, false);
        this.listView = (ListView) rootView.findViewById(R.id.lv_service_history_details);

        // The label must match one of two exact strings; any other value leaves the list without
        // an adapter.
        if (serviceDetail.equals("Service History")) {
            // The manufacturing key reads serviceHistory and the two configured ids
            // read claimHistory; other keys show nothing. The raw casts require ArrayList
            // instances.
            if (manufacturerKey.equals("rheem_manufacturing")) {
                RheemServiceHistoryAdapter historyAdapter = new RheemServiceHistoryAdapter(getActivity(), (ArrayList) this.entitlementResult.data.serviceHistory);
                listView.setAdapter(historyAdapter);

            } else if (manufacturerKey.equals(AppConfig.ManufacturerIds.first) || manufacturerKey.equals(AppConfig.ManufacturerIds.second)) {
                ServiceHistoryAdapter historyAdapter = new ServiceHistoryAdapter(getActivity(), (ArrayList) this.entitlementResult.data.claimHistory);
                listView.setAdapter(historyAdapter);
            }
        } else if (serviceDetail.equals("Service Contracts")) {
            // The contracts path ignores the manufacturer key and uses the plan list from the
            // service contract info, so that info must be present.
            historyAdapter = new ServiceContractsAdapter(getActivity(), (ArrayList) this.entitlementResult.data.serviceContractInfo.planInfo);
            listView.setAdapter(historyAdapter);
        }
        return rootView;
    }
}
