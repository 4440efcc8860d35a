/*
 * Fills a warranty result screen from one WarrantyResponse. populateSectionOne, populateSectionTwo
 * and populateServiceHistory each reveal their layout block only when the matching data is
 * present, and they put the block's rows or contractor details inside it. Section headers toggle
 * their list between full height and 1 pixel, keeping the full height in a field so it can be
 * restored. Clicks leave the class as events: a serial number goes out on serialSubject, the
 * service history goes out as a map on the caller's eventSubject, and the certificate button opens
 * DocumentViewingActivity.
 */
package com.es.CEdev.controller;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.activities.DocumentViewingActivity;
import com.es.CEdev.models.service.contract.CoverageTerm;
import com.es.CEdev.models.service.contract.StandardCoverage;
import com.es.CEdev.models.service.contract.WarrantyResponse;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AppUtils2;
import com.es.CEdev.utils.RobotoTypefaces;

import java.text.ParseException;
import java.util.Map;

public class WarrantyResultView {

    /**
     * Tag for the analytics log entry written when a standard coverage date fails to parse.
     */
    public static final String TAG = "p";
    /**
     * Full heights saved when each section collapses. They stay 0 until the first collapse.
     */
    private int sectionOneHeight = 0;
    private int sectionTwoHeight = 0;
    private int sectionThreeHeight = 0;
    private Context context;
    private WarrantyResponse warrantyInfo;
    private Typeface typeface;
    /**
     * Created here rather than passed in. It emits the serial text read by serialClickListener.
     */
    public rx.subjects.PublishSubject<Object> serialSubject;
    /**
     * Supplied by the caller. serviceHistoryClickListener sends its event map here.
     */
    public rx.subjects.PublishSubject<Object> eventSubject;
    private LinearLayout sectionOneList;
    private LinearLayout sectionTwoList;
    private LinearLayout sectionThreeList;

    public WarrantyResultView(Context context, WarrantyResponse warrantyInfo, rx.subjects.PublishSubject<Object> eventSub) {
        this.context = context;
        this.warrantyInfo = warrantyInfo;

        this.typeface = RobotoTypefaces.getRegular(context);
        this.serialSubject = rx.subjects.PublishSubject.create();
        this.eventSubject = eventSub;
    }

    public void populateSectionOne(View sectionsRootView, final LayoutInflater inflater) {
        Resources resources = this.context.getResources();

        // The section is shown if either coverage list has at least one entry. data and coverage
        // themselves must be non-null.
        if (  (this.warrantyInfo.data.coverage.standard != null && this.warrantyInfo.data.coverage.standard.size() > 0) ||
                (this.warrantyInfo.data.coverage.extended != null && this.warrantyInfo.data.coverage.extended.size() > 0)){
            LinearLayout dropdownContainer = sectionsRootView.findViewById(R.id.ll_warranty_section_one_container);

            String headerText = resources.getString(R.string.dropdown_list_header_warranty_information_title);
            this.setupSectionHeader(dropdownContainer, headerText, this.sectionOneToggleListener);

            //make section visible
            dropdownContainer.setVisibility(View.VISIBLE);
            sectionsRootView.findViewById(R.id.ll_divider_for_section_one_container).setVisibility(View.VISIBLE);

            // Must be set before the header is clicked, because sectionOneToggleListener measures
            // this list.
            sectionOneList = dropdownContainer.findViewById(R.id.lv_entitlement_warranty_info);
            this.addWarrantyRows(sectionOneList, inflater);
        }
    }

    /**
     * The container serves as its own header view. The type text view is hidden, and the title
     * appears in the description view. The click listener goes on the whole container, so a tap
     * anywhere on it toggles the section.
     */
    public void setupSectionHeader(LinearLayout sectionHeaderLayout, String sectionTitle, View.OnClickListener onClickListener) {
        View headerView;
        TextView warrantyInfoTypeTextView;
        TextView warrantyInfoDescriptionTextView;
        headerView = sectionHeaderLayout;
        warrantyInfoTypeTextView = headerView.findViewById(R.id.tv_result_details_warranty_info_type);
        warrantyInfoTypeTextView.setVisibility(View.GONE);
        warrantyInfoTypeTextView.setText(sectionTitle);
        warrantyInfoDescriptionTextView = headerView.findViewById(R.id.tv_result_details_warranty_info_description);
        warrantyInfoDescriptionTextView.setTypeface(RobotoTypefaces.getRegular(this.context));
        warrantyInfoDescriptionTextView.setTextColor(AppUtils.getColorCompat(this.context, R.color.black));
        warrantyInfoDescriptionTextView.setAlpha(0.87f);
        warrantyInfoDescriptionTextView.setTextSize(18);
        warrantyInfoDescriptionTextView.setText(sectionTitle);
        headerView.setOnClickListener(onClickListener);
    }

    /**
     * Expects the clicked view to contain tv_warranty_additional_serial; the text shown there is
     * emitted as the serial.
     */
    View.OnClickListener serialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView serialTextView = view.findViewById(R.id.tv_warranty_additional_serial);
            String serialNumber = serialTextView.getText().toString();
            serialSubject.onNext(serialNumber);
        }
    };

    /**
     * Extended rows come first, then standard rows, and i keeps counting across both loops. For
     * example, with 2 extended and 3 standard entries, i runs 0 to 1 for extended, startingIndex
     * becomes 2, and i runs 2 to 4 while j picks standard entries 0 to 2. If both lists are null
     * or empty, v stays null and nothing is hidden.
     */
    private void addWarrantyRows(LinearLayout warrantyListView, LayoutInflater inflater) {
        int bgColor = AppUtils.getColorCompat(context, R.color.white);

        int i = 0;
        View v = null;
        while (this.warrantyInfo.data.coverage.extended != null && i < this.warrantyInfo.data.coverage.extended.size()) {
            v = createWarrantyRow(warrantyListView, this.warrantyInfo.data.coverage.extended.get(i), "extended", inflater, bgColor);
            i++;
        }

        int startingIndex = i;
        for ( ; this.warrantyInfo.data.coverage.standard != null && i < this.warrantyInfo.data.coverage.standard.size() + startingIndex; i++) {
            int j = i - startingIndex;
            v = createWarrantyRow(warrantyListView, this.warrantyInfo.data.coverage.standard.get(j), "standard", inflater, bgColor);
        }

        // hide the bottom divider of the last row
        if (null != v) {
            v.setVisibility(View.GONE);
        }
    }

    // adds a row for the coverage and returns the row's bottom divider
    private View createWarrantyRow(LinearLayout warrantyListView, Object rowDataObj, String rowType, LayoutInflater inflater, int bgColor) {
        CoverageTerm rowData;
        StandardCoverage smartyData;

        View v = inflater.inflate(R.layout.section_warranty_type_row, null, false);
        v.setBackgroundColor(bgColor);

        TextView extendedText = v.findViewById(R.id.tv_warranty_results_warranty_type);
        extendedText.setTypeface(this.typeface);
        // Views whose text comes from the layout get alpha 0.87, and views filled from the data
        // below get 0.54. The status value is the exception: it is green with its alpha left
        // unchanged.
        extendedText.setTextColor(AppUtils.getColorCompat(this.context, R.color.black));
        extendedText.setAlpha(0.87f);

        TextView warrantyInfoText = v.findViewById(R.id.tv_warranty_results_warranty_name_info);
        warrantyInfoText.setTypeface(this.typeface);
        warrantyInfoText.setTextColor(AppUtils.getColorCompat(this.context, R.color.black));
        warrantyInfoText.setAlpha(0.54f);


        TextView warrantyNameText = v.findViewById(R.id.tv_warranty_results_warranty_name);
        warrantyNameText.setTypeface(this.typeface);
        warrantyNameText.setTextColor(AppUtils.getColorCompat(this.context, R.color.black));
        warrantyNameText.setAlpha(0.87f);

        TextView warrantyTypeText = v.findViewById(R.id.tv_warranty_results_warranty_type_info);
        warrantyTypeText.setTypeface(this.typeface);
        warrantyTypeText.setTextColor(AppUtils.getColorCompat(this.context, R.color.black));
        warrantyTypeText.setAlpha(0.54f);


        TextView warrantyInformationStartDateText = v.findViewById(R.id.tv_warranty_information_start_date);
        warrantyInformationStartDateText.setTypeface(this.typeface);
        warrantyInformationStartDateText.setTextColor(AppUtils.getColorCompat(this.context, R.color.black));
        warrantyInformationStartDateText.setAlpha(0.87f);

        TextView warrantyInformationEndDateText = v.findViewById(R.id.tv_warranty_information_end_date);
        warrantyInformationEndDateText.setTypeface(this.typeface);
        warrantyInformationEndDateText.setTextColor(AppUtils.getColorCompat(this.context, R.color.black));
        warrantyInformationEndDateText.setAlpha(0.87f);

        TextView warrantyStartDateText = v.findViewById(R.id.tv_warranty_information_start_date_info);
        warrantyStartDateText.setTypeface(this.typeface);
        warrantyStartDateText.setTextColor(AppUtils.getColorCompat(this.context, R.color.black));
        warrantyStartDateText.setAlpha(0.54f);

        TextView warrantyEndDateText = v.findViewById(R.id.tv_warranty_information_end_date_info);
        warrantyEndDateText.setTypeface(this.typeface);
        warrantyEndDateText.setTextColor(AppUtils.getColorCompat(this.context, R.color.black));
        warrantyEndDateText.setAlpha(0.54f);

        LinearLayout warrantyStatusContainer = v.findViewById(R.id.ll_warranty_type_status_container);
        warrantyStatusContainer.setVisibility(View.VISIBLE);

        TextView warrantyStatusText = v.findViewById(R.id.tv_warranty_status);
        warrantyStatusText.setTypeface(this.typeface);
        warrantyStatusText.setTextColor(AppUtils.getColorCompat(this.context, R.color.black));
        warrantyStatusText.setAlpha(0.87f);

        TextView warrantyStatusInfoText = v.findViewById(R.id.tv_warranty_status_info);
        warrantyStatusInfoText.setTypeface(this.typeface);
        warrantyStatusInfoText.setTextColor(AppUtils.getColorCompat(this.context, R.color.contractor_green));
        // Extended dates are passed to formatIsoDate without a null check. On ParseException the
        // stack trace is printed and the date views keep their layout text; if the start date
        // fails, the end date is not tried.
        if (rowType.equals("extended")) {
            rowData = (CoverageTerm) rowDataObj;
            warrantyInfoText.setText(rowData.coverageType);
            warrantyTypeText.setText(this.context.getResources().getString(R.string.warranty_name_extended));
            warrantyStatusInfoText.setText(rowData.status);
            try {
                warrantyStartDateText.setText(AppUtils2.formatIsoDate(((CoverageTerm) rowDataObj).startDate));
                warrantyEndDateText.setText(AppUtils2.formatIsoDate(((CoverageTerm) rowDataObj).endDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            smartyData = (StandardCoverage) rowDataObj;
            warrantyInfoText.setText(smartyData.coverageType);
            warrantyTypeText.setText(this.context.getResources().getString(R.string.warranty_name_standard));
            warrantyStatusInfoText.setText(smartyData.status);
            // Standard rows with a missing start or end date leave both date views unchanged. A
            // parse failure is logged through the analytics service instead of being printed.
            if (smartyData.startDate != null && smartyData.endDate != null) {
            try {
                warrantyStartDateText.setText(AppUtils2.formatIsoDate(((StandardCoverage) rowDataObj).startDate));
                warrantyEndDateText.setText(AppUtils2.formatIsoDate(((StandardCoverage) rowDataObj).endDate));
            } catch (ParseException e) {
                AppServiceLocator.getInstance().getAnalyticsService(this.context).log(TAG, 'e', "Unable to convert start and end dates for Rheem warranty");
            }
            }
        }

        warrantyListView.addView(v);
        // Returns the bottom divider so addWarrantyRows can hide the one on the last row.
        return v.findViewById(R.id.ll_warranty_information_divider_bottom);
    }

    View.OnClickListener sectionThreeToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageButton ib = view.findViewById(R.id.ib_warranty_info_dropdown_action);
            int newHeight;

            if(sectionThreeList.getHeight() <= 1){
                newHeight = sectionThreeHeight;
                ib.setImageResource(R.drawable.chevron_up_2);
            }else {
                sectionThreeHeight = sectionThreeList.getHeight();
                newHeight = 1;
                ib.setImageResource(R.drawable.chevron_down_2);
            }
            AppUtils.animateHeight(sectionThreeList, newHeight);
        }
    };

    /**
     * A height of 1 or less means collapsed. Collapsing saves the current height and animates to
     * 1, and expanding animates back to the saved height. If the list is 0 or 1 pixel high at the
     * first click, it expands to the initial 0. The chevron is flipped to match.
     */
    View.OnClickListener sectionOneToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageButton ib = view.findViewById(R.id.ib_warranty_info_dropdown_action);
            int newHeight;

            if(sectionOneList.getHeight() <= 1){
                newHeight = sectionOneHeight;
                ib.setImageResource(R.drawable.chevron_up_2);
            }else {
                sectionOneHeight = sectionOneList.getHeight();
                newHeight = 1;
                ib.setImageResource(R.drawable.chevron_down_2);
            }
            AppUtils.animateHeight(sectionOneList, newHeight);
        }
    };

    /**
     * Same toggle as section one, using sectionTwoList and sectionTwoHeight.
     */
    View.OnClickListener sectionTwoToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageButton ib = view.findViewById(R.id.ib_warranty_info_dropdown_action);
            int newHeight;

            if(sectionTwoList.getHeight() <= 1){
                newHeight = sectionTwoHeight;
                ib.setImageResource(R.drawable.chevron_up_2);
            }else {
                sectionTwoHeight = sectionTwoList.getHeight();
                newHeight = 1;
                ib.setImageResource(R.drawable.chevron_down_2);
            }
            AppUtils.animateHeight(sectionTwoList, newHeight);
        }
    };

    public void populateSectionTwo(View sectionsRootView, final LayoutInflater inflater) {

        // Shown only when contractor data exists. The list is found by the same id as in section
        // one, but the lookup is scoped to this section's container, so the two resolve to
        // different views.
        if (this.warrantyInfo.data.contractor != null) {

            LinearLayout dropdownContainer = sectionsRootView.findViewById(R.id.ll_warranty_section_two_container);

            //make section visible
            dropdownContainer.setVisibility(View.VISIBLE);

            setupSectionHeader(dropdownContainer, context.getResources().getString(R.string.warranty_result_contractor_header_contractor_title), sectionTwoToggleListener);

            sectionsRootView.findViewById(R.id.ll_divider_for_section_two_container).setVisibility(View.VISIBLE);

            sectionTwoList = dropdownContainer.findViewById(R.id.lv_entitlement_warranty_info);
            this.addContractorInfo(inflater, sectionTwoList);
        }

    }

    /**
     * The holder only groups the lookups and is not stored on the view. ownerName,
     * contractorAddress and contractorPhone get a typeface only, so their text comes from the
     * layout. The address and phone go through AppUtils formatters.
     */
    private void addContractorInfo(LayoutInflater inflater, LinearLayout rowLayout) {
        View v = inflater.inflate(R.layout.section_warranty_contractor_info, null, false);
        ContractorViewHolder viewHolder = new ContractorViewHolder();


        viewHolder.ownerName = v.findViewById(R.id.tv_result_details_owner_name);
        viewHolder.ownerName.setTypeface(RobotoTypefaces.getRegular(this.context));
        viewHolder.contractorName = v.findViewById(R.id.tv_result_details_contractor_name_info);
        viewHolder.contractorName.setTypeface(RobotoTypefaces.getRegular(this.context));
        viewHolder.contractorName.setText(this.warrantyInfo.data.contractor.getName());

        viewHolder.contractorAddress = v.findViewById(R.id.tv_result_details_contractor_address);
        viewHolder.contractorAddress.setTypeface(RobotoTypefaces.getRegular(this.context));
        viewHolder.contractorAddressInfo = v.findViewById(R.id.tv_result_details_contractor_address_info);
        viewHolder.contractorAddressInfo.setTypeface(RobotoTypefaces.getRegular(this.context));
        viewHolder.contractorAddressInfo.setText(AppUtils.formatAddress(this.warrantyInfo.data.contractor.address));

        viewHolder.contractorPhone = v.findViewById(R.id.tv_result_details_contractor_phone);
        viewHolder.contractorPhone.setTypeface(RobotoTypefaces.getRegular(this.context));
        viewHolder.contractorPhoneInfo = v.findViewById(R.id.warranty_result_contractor_phone_info);
        viewHolder.contractorPhoneInfo.setTypeface(RobotoTypefaces.getRegular(this.context));
        viewHolder.contractorPhoneInfo.setText(AppUtils.formatPhoneNumber(this.warrantyInfo.data.contractor.getPhoneNum()));

        rowLayout.addView(v);
    }

    /**
     * Serializes the whole WarrantyResponse to JSON on each click and sends it, with two fixed
     * keys, as one map to eventSubject.
     */
    View.OnClickListener serviceHistoryClickListener = new View.OnClickListener(){
        public void onClick(View view){
            Map<String, String> eventData = new ArrayMap<>();
            eventData.put("serviceHistory", AppUtils2.toJson(warrantyInfo));
            eventData.put("warrantyResultSectionServiceDetail","Service History");
            eventData.put("detailManufacturerKey","rheem_manufacturing");
            eventSubject.onNext(eventData);
        }

    };

    public void populateServiceHistory(View sectionsRootView) {

        // Hidden unless the history has at least one entry. The badge shows the count, so 3
        // entries show "3", and the title text is fixed rather than taken from a resource.
        if (warrantyInfo.data.serviceHistory != null && !warrantyInfo.data.serviceHistory.isEmpty()) {

            LinearLayout dropdownContainer = sectionsRootView
                    .findViewById(R.id.ll_warranty_service_history);

            dropdownContainer.setVisibility(View.VISIBLE);

            TextView titleText = dropdownContainer
                    .findViewById(R.id.tv_result_service_title);
            titleText.setTypeface(RobotoTypefaces.getRegular(this.context));
            titleText.setText("Service History");

            TextView burbleText = dropdownContainer
                    .findViewById(R.id.tv_result_service_burble);
            burbleText.setTypeface(RobotoTypefaces.getRegular(this.context));
            burbleText.setText(String.valueOf(warrantyInfo.data.serviceHistory.size()));

            //make section visible
            sectionsRootView.findViewById(R.id.ll_divider_for_service_history).setVisibility(View.VISIBLE);

            dropdownContainer.setOnClickListener(serviceHistoryClickListener);
        }

    }

    /**
     * Inner rather than static, so each holder keeps a reference to its WarrantyResultView.
     */
    public class ContractorViewHolder {
        public TextView ownerName, contractorName, contractorAddress, contractorAddressInfo, contractorPhone, contractorPhoneInfo;
    }

    public void setupCertificateButton(View view, final String url) {
        Button btn = view.findViewById(R.id.btn_view_certificate);
        // url must be non-null, since trim is called on it. A blank or invalid URL hides the
        // button, so "  " gives GONE, while the click listener is still attached.
        btn.setVisibility((url.trim().isEmpty() || !URLUtil.isValidUrl(url)) ? View.GONE : View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the document screen with the entitlement title and the raw url as extras;
                // both keys must match what DocumentViewingActivity reads.
                Intent intent = new Intent(context, DocumentViewingActivity.class);
                intent.putExtra("documentViewPageTitle", context.getString(R.string.entitlement_result_title));
                intent.putExtra("documentUri", url);
                context.startActivity(intent);
            }
        });
    }
}
