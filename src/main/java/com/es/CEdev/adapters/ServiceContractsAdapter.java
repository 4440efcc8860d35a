/*
 * Renders one row per PlanInfo, showing the plan's number, type, name and coverage dates, followed
 * by fields of its contract. getView inflates a new row and walks sixteen label/value pairs in
 * order. Each label gets the regular typeface from RobotoTypefaces and keeps its layout text, and
 * each value view gets the matching field. Four dates pass through AppUtils2.formatIsoDate; three
 * of them show "N/A" when null, and a ParseException on any of them only prints a stack trace,
 * leaving the view's layout text. The other fields are copied unchanged.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.models.service.contract.PlanInfo;
import com.es.CEdev.utils.AppUtils2;
import com.es.CEdev.utils.RobotoTypefaces;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

// adapter for warranty service contracts
public class ServiceContractsAdapter extends BaseAdapter {
    /**
     * Each instance keeps its own inflater, obtained from the context passed to the constructor.
     * getView uses that instance's inflater.
     */
    private LayoutInflater inflater = null;
    /**
     * Passed to RobotoTypefaces for every label and value view.
     */
    private Context context;

    /**
     * This empty list is replaced by the constructor's argument, which is kept by reference rather
     * than copied.
     */
    private List<PlanInfo> contracts = new ArrayList<>();

    /**
     * The list must be non-null, since getCount and getView read it without a check.
     */
    public ServiceContractsAdapter(Context context, ArrayList<PlanInfo> contracts) {
        this.context = context;
        this.contracts = contracts;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // One row per plan in the caller's list, read fresh on each call.
        return contracts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the PlanInfo itself; getView reads the same list by position.
        return contracts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id follows the slot, not the contract.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        // A fresh row on every call, ignoring convertView, so no field from a previously shown
        // contract can remain on it.
        View vi = inflater.inflate(R.layout.section_warranty_service_contracts_row, null);

        // plan number
        holder.planNumberLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_plan_number);
        // Labels only get a typeface; their wording comes from the row layout.
        holder.planNumberLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.planNumber = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_plan_number_info);
        holder.planNumber.setTypeface(RobotoTypefaces.getRegular(context));
        // Read after the first label is set up; a null element would throw NullPointerException at
        // the next line.
        PlanInfo item = contracts.get(position);
        // Plan number, type and name are set as given, with no "N/A" substitute.
        holder.planNumber.setText(item.planNumber);

        // plan type
        holder.planTypeLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_plan_type);
        holder.planTypeLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.planType = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_plan_type_info);
        holder.planType.setTypeface(RobotoTypefaces.getRegular(context));
        holder.planType.setText(item.planType);

        // plan name
        holder.planNameLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_plan_name);
        holder.planNameLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.planName = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_plan_name_info);
        holder.planName.setTypeface(RobotoTypefaces.getRegular(context));
        holder.planName.setText(item.planName);

        // coverage date start
        holder.coverageStartLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_coverage_start_date);
        holder.coverageStartLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.coverageStart = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_coverage_start_date_info);
        holder.coverageStart.setTypeface(RobotoTypefaces.getRegular(context));
        // A null start date shows "N/A". Otherwise the ISO date is reformatted; on ParseException
        // the stack trace is printed and the view keeps its layout text.
        if (item.coverageStartDate != null) {
            try {
                holder.coverageStart.setText(AppUtils2.formatIsoDate(item.coverageStartDate));
            } catch (ParseException e) {
                // Printing the stack trace is the only reaction; unlike the two history adapters,
                // nothing goes to the analytics service.
                e.printStackTrace();
            }
        } else {
            holder.coverageStart.setText("N/A");
        }

        // coverage date end
        holder.coverageEndLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_coverage_end_date);
        holder.coverageEndLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.coverageEnd = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_coverage_end_date_info);
        holder.coverageEnd.setTypeface(RobotoTypefaces.getRegular(context));
        // Same handling as the start date, applied independently, so a bad start date does not
        // affect this one.
        if (item.coverageEndDate != null) {
            try {
                holder.coverageEnd.setText(AppUtils2.formatIsoDate(item.coverageEndDate));
            } catch (ParseException e) {
               e.printStackTrace();
            }
        } else {
            holder.coverageEnd.setText("N/A");
        }

        // contract number
        holder.contractNumberLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_number);
        holder.contractNumberLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.contractNumber = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_number_info);
        holder.contractNumber.setTypeface(RobotoTypefaces.getRegular(context));
        // From here on every value comes from item.contract, which is dereferenced without a
        // check. A PlanInfo whose contract is null throws NullPointerException here, and the row
        // is never returned.
        holder.contractNumber.setText(item.contract.contractNumber);

        // address
        holder.addressLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_address);
        holder.addressLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.address = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_address_info);
        holder.address.setTypeface(RobotoTypefaces.getRegular(context));
        // Address, owner and phone are copied as given, with no "N/A" fallback.
        holder.address.setText(item.contract.address);

        // owner
        holder.ownerLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_owner);
        holder.ownerLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.owner = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_owner_info);
        holder.owner.setTypeface(RobotoTypefaces.getRegular(context));
        holder.owner.setText(item.contract.owner);

        // phone number
        holder.phoneNumberLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_phone_number);
        holder.phoneNumberLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.phoneNumber = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_phone_number_info);
        holder.phoneNumber.setTypeface(RobotoTypefaces.getRegular(context));
        holder.phoneNumber.setText(item.contract.phoneNumber);

        // date purchased
        holder.datePurchasedLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_date_purchased);
        holder.datePurchasedLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.datePurchased = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_coverage_date_purchased_info);
        holder.datePurchased.setTypeface(RobotoTypefaces.getRegular(context));
        // The purchase date follows the coverage-date pattern: "N/A" when null, reformatted
        // otherwise.
        if (item.contract.datePurchased != null) {
            try {
                holder.datePurchased.setText(AppUtils2.formatIsoDate(item.contract.datePurchased));
            } catch (ParseException e) {
                // As with the coverage dates, a parse failure leaves the inflated text rather than
                // "N/A".
                e.printStackTrace();
            }
        } else {
            holder.datePurchased.setText("N/A");
        }

        // coverage date installed
        holder.installDateLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_coverage_install_date);
        holder.installDateLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.installDate = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_coverage_install_date_info);
        holder.installDate.setTypeface(RobotoTypefaces.getRegular(context));
        // Unlike the other three dates there is no null check here, so a null installDate goes
        // straight to formatIsoDate.
        try {
            holder.installDate.setText(AppUtils2.formatIsoDate(item.contract.installDate));
        } catch (ParseException e) {
            // A failure here, too, only prints the stack trace.
            e.printStackTrace();
        }

        // model
        holder.modelLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_model);
        holder.modelLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.model = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_model_info);
        holder.model.setTypeface(RobotoTypefaces.getRegular(context));
        // The model, model number, serial number, provider id and service provider rows repeat the
        // label-then-value pattern with no formatting or fallback.
        holder.model.setText(item.contract.model);

        // model number
        holder.modelNumberLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_model_number);
        holder.modelNumberLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.modelNumber = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_model_number_info);
        holder.modelNumber.setTypeface(RobotoTypefaces.getRegular(context));
        holder.modelNumber.setText(item.contract.modelNumber);

        // serial number
        holder.serialNumberLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_serial_number);
        holder.serialNumberLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.serialNumber = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_serial_number_info);
        holder.serialNumber.setTypeface(RobotoTypefaces.getRegular(context));
        holder.serialNumber.setText(item.contract.serialNumber);

        // provider id
        holder.providerIdLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_provider_id);
        holder.providerIdLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.providerId = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_provider_id_info);
        holder.providerId.setTypeface(RobotoTypefaces.getRegular(context));
        holder.providerId.setText(item.contract.providerId);

        // service provider
        holder.serviceProviderLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_service_provider);
        holder.serviceProviderLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.serviceProvider = (TextView) vi.findViewById(R.id.tv_warranty_results_service_contracts_service_provider_info);
        holder.serviceProvider.setTypeface(RobotoTypefaces.getRegular(context));
        holder.serviceProvider.setText(item.contract.serviceProvider);

        // Returned without storing the holder as a tag, so nothing ties the row back to this
        // position.
        return vi;
    }

    /**
     * Holds sixteen label/value pairs in display order; an instance exists only while getView
     * fills one row.
     */
    class ViewHolder {
        TextView planNumberLabel; // plan number
        TextView planNumber; // plan number info
        TextView planTypeLabel; // plan type
        TextView planType; // plan type info
        TextView planNameLabel; // plan name
        TextView planName; // plan name info
        TextView coverageStartLabel; // coverage date start
        TextView coverageStart; // coverage date start info
        TextView coverageEndLabel; // coverage date end
        TextView coverageEnd; // coverage date end info
        TextView contractNumberLabel; // contract number
        TextView contractNumber; // contract number info
        TextView addressLabel; // address
        TextView address; // address info
        TextView ownerLabel; // owner
        TextView owner; // owner info
        TextView phoneNumberLabel; // phone number
        TextView phoneNumber; // phone number info
        TextView datePurchasedLabel; // date purchased
        TextView datePurchased; // date purchased info
        TextView installDateLabel; // coverage date installed
        TextView installDate; // coverage date installed info
        TextView modelLabel; // model
        TextView model; // model info
        TextView modelNumberLabel; // model number
        TextView modelNumber; // model number info
        TextView serialNumberLabel; // serial number
        TextView serialNumber; // serial number info
        TextView providerIdLabel; // provider id
        TextView providerId; // provider id info
        TextView serviceProviderLabel; // service provider
        TextView serviceProvider; // service provider info
    }
}
