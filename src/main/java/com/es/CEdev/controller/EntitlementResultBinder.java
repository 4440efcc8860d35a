/*
 * Fills an inflated warranty-result screen from one WarrantyResponse, one section per public bind
 * method, each given the root view. Every bind method finds child views by id, sets the Roboto
 * regular typeface and text, and shows or hides containers depending on which entitlement fields
 * are present. bindWarrantySections stores each coverage table and its toggle listener, and those
 * listeners later read and write the per-table height fields to collapse and expand the tables.
 * The start-claim button and the sign-in link open ClaimsFragmentActivity. A tap on the service
 * history or service contracts section publishes a String map to resultObserver instead.
 */
package com.es.CEdev.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.es.Baker.R;
import com.es.CEdev.activities.ClaimsFragmentActivity;
import com.es.CEdev.enums.Region;
import com.es.CEdev.models.claims.WarrantyData;
import com.es.CEdev.models.promo.MessagingInfo;
import com.es.CEdev.models.service.contract.Coverage;
import com.es.CEdev.models.service.contract.StandardCoverage;
import com.es.CEdev.models.service.contract.WarrantyResponse;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AppUtils2;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.RobotoTypefaces;
import rx.subjects.Subject;

import java.text.ParseException;
import java.util.Map;

/**
 * Each instance is tied to one entitlement and one Context; every bind method and listener reads
 * the same entitlement, accessPolicy and Context.
 */
public class EntitlementResultBinder {
    /**
     * Receives a Map<String,String> whenever the service history or service contracts section is
     * tapped; the map carries the whole entitlement as JSON plus the section name.
     */
    public Subject<Object, Object> resultObserver;
    public static final String LOG_TAG = EntitlementResultBinder.class.toString();
    /**
     * Table containers of the warranty sections, assigned only in bindWarrantySections and read by
     * the matching toggle listener; a section with no coverage keeps its table null, and its
     * header never gets that listener.
     */
    private LinearLayout originalTable, subsequentTable, cmaTable, allTable;
    /**
     * Expanded heights saved when a table is collapsed, so the next toggle can animate back to
     * them; each stays 0 until its table has been collapsed once.
     */
    private int originalHeight = 0;
    private int subsequentHeight = 0;
    private int allHeight = 0;
    private int cmaHeight = 0;
    private int collapsedHeight = 0;
    private Context context;
    public WarrantyResponse entitlement;
    /**
     * Caller-supplied owner name, read only by bindErrorAndAlerts; an empty value picks the first
     * of the three owner notices, and the field must be non-null because isEmpty is called on it.
     */
    private String ownerName;
    /**
     * Forwarded only with the service history tap event, never with service contracts.
     */
    private String manufacturerKey;
    /**
     * Taken from the service locator in the constructor; isClaimsAvailable gates the start-claim
     * button and the sign-in link, and hasCredentials also gates the link.
     */
    private ClaimsController accessPolicy;

    public EntitlementResultBinder(Context context,
                                   WarrantyResponse r,
                                   Subject<Object, Object> resultObserver,
                                   String ownerName,
                                   String manufacturerKey) {
        super();
        this.context = context;
        this.entitlement = r;
        this.resultObserver = resultObserver;
        this.ownerName = ownerName;
        this.manufacturerKey = manufacturerKey;
        accessPolicy = AppServiceLocator.getInstance().getFavoriteService(this.context);
    }

    /**
     * View holders that group the lookups of one bind call; each call creates a fresh holder and
     * drops it, so no view references survive between binds.
     */
    public class SerialModelViews {
        private TextView serialNumberValue, modelNumberValue, descriptionValue;
        private Button startClaimButton;
        private LinearLayout startClaimContainer;
    }

    public class OwnerInfoViews {
        private TextView ownerNameLabel, addressLabel, installedDateLabel, transferredDateLabel, registeredDateLabel;
        private TextView ownerNameValue, addressValue, installedDateValue, transferredDateValue, registeredDateValue;
        private TextView signLink;
    }


    public class OverviewViews {
        public TextView overviewTitle;
        public TextView discreteModelNumberLabel, policyCodeLabel,policyDescriptionLabel, shippedDateLabel, markedAsLabel, replacementModelLabel, replacementSerialLabel;
        public TextView discreteModelNumberValue, policyCodeValue,policyDescriptionValue, shippedDateValue, markedAsValue, replacementModelValue, replacementSerialValue;
    }

    /**
     * Checks seven optional fields by their trimmed getter values; a present field gets typeface
     * and text, an absent one has its whole row container set GONE. The shown text comes from the
     * public field, not the trimmed getter. The overview block is made visible only when at least
     * one row was filled, so a result with only a policy code still shows the section with that
     * single row.
     */
    @SuppressLint("CutPasteId")
    public void bindOverviewSection(View v){
        OverviewViews views = new OverviewViews();
        boolean overviewData = false;
        if (!entitlement.data.getDiscreteModelNum().trim().isEmpty()) {
            views.discreteModelNumberLabel = (TextView) v.findViewById(R.id.tv_warranty_discret_model_number);
            views.discreteModelNumberLabel.setTypeface(RobotoTypefaces.getRegular(context));
            views.discreteModelNumberValue = (TextView) v.findViewById(R.id.tv_warranty_discret_model_number_info);
            views.discreteModelNumberValue.setTypeface(RobotoTypefaces.getRegular(context));
            views.discreteModelNumberValue.setText(entitlement.data.discreteModelNum);
            overviewData = true;
        }else{
            v.findViewById(R.id.ll_discret_model_number_container).setVisibility(View.GONE);
        }

        if (!entitlement.data.getPolicyCode().trim().isEmpty()) {
            views.policyCodeLabel = (TextView) v.findViewById(R.id.tv_warranty_policy_code);
            views.policyCodeLabel.setTypeface(RobotoTypefaces.getRegular(context));
            views.policyCodeValue = (TextView) v.findViewById(R.id.tv_warranty_policy_code_info);
            views.policyCodeValue.setTypeface(RobotoTypefaces.getRegular(context));
            views.policyCodeValue.setText(entitlement.data.policyCode);
            overviewData = true;
        }else{
            v.findViewById(R.id.ll_warranty_policy_code_container).setVisibility(View.GONE);
        }
        if (!entitlement.data.getCoverageTerms().trim().isEmpty()) {
            views.policyDescriptionLabel = (TextView) v.findViewById(R.id.tv_warranty_policy_description);
            views.policyDescriptionLabel.setTypeface(RobotoTypefaces.getRegular(context));

            views.policyDescriptionValue = (TextView) v.findViewById(R.id.tv_warranty_policy_description_info);
            // Unlike the other value views, this one keeps its layout typeface.
            views.policyDescriptionValue.setText(entitlement.data.coverageTerms);

            overviewData = true;
        }else{
            v.findViewById(R.id.ll_warranty_policy_description_container).setVisibility(View.GONE);
        }
        if (!entitlement.data.getMarkedAs().trim().isEmpty()) {
            views.markedAsLabel = (TextView) v.findViewById(R.id.tv_warranty_marked_as);
            views.markedAsLabel.setTypeface(RobotoTypefaces.getRegular(context));
            views.markedAsValue = (TextView) v.findViewById(R.id.tv_warranty_marked_as_info);
            views.markedAsValue.setTypeface(RobotoTypefaces.getRegular(context));
            views.markedAsValue.setText(entitlement.data.markedAs);
            overviewData = true;
        }else{
            v.findViewById(R.id.ll_warranty_marked_as_container).setVisibility(View.GONE);
        }
        if (!entitlement.data.getShippedDate().trim().isEmpty()) {
            views.shippedDateLabel = (TextView) v.findViewById(R.id.tv_warranty_shipped_date);
            views.shippedDateLabel.setTypeface(RobotoTypefaces.getRegular(context));
            views.shippedDateValue = (TextView) v.findViewById(R.id.tv_warranty_shipped_date_info);
            views.shippedDateValue.setTypeface(RobotoTypefaces.getRegular(context));
            // A shipped date that fails to parse only prints the stack trace; the value view keeps
            // its layout text and the row still counts as filled.
            try {
                views.shippedDateValue.setText(AppUtils2.formatIsoDate(entitlement.data.shippedDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            overviewData = true;
        }else{
            v.findViewById(R.id.ll_warranty_shipped_date_container).setVisibility(View.GONE);
        }
        if (!entitlement.data.getReplacementOfModelNum().trim().isEmpty()) {
            views.replacementModelLabel = (TextView) v.findViewById(R.id.tv_warranty_replacement_of_model);
            views.replacementModelLabel.setTypeface(RobotoTypefaces.getRegular(context));
            views.replacementModelValue = (TextView) v.findViewById(R.id.tv_warranty_replacement_of_model_info);
            views.replacementModelValue.setTypeface(RobotoTypefaces.getRegular(context));
            views.replacementModelValue.setText(entitlement.data.replacementOfModelNum);
            overviewData = true;
        }else{
            v.findViewById(R.id.ll_warranty_replacement_of_model_container).setVisibility(View.GONE);
        }
        if (!entitlement.data.getReplacementOfSerialNum().trim().isEmpty()) {
            views.replacementSerialLabel = (TextView) v.findViewById(R.id.tv_warranty_replacement_of_serial_number);
            views.replacementSerialLabel.setTypeface(RobotoTypefaces.getRegular(context));
            views.replacementSerialValue = (TextView) v.findViewById(R.id.tv_warranty_replacement_of_serial_number_info);
            views.replacementSerialValue.setTypeface(RobotoTypefaces.getRegular(context));
            views.replacementSerialValue.setText(entitlement.data.replacementOfSerialNum);
            overviewData = true;
        }else{
            v.findViewById(R.id.ll_warranty_replacement_of_serial_number_container).setVisibility(View.GONE);
        }

        // The title typeface is set only when the section is revealed; with no filled rows the
        // overview container and divider are left as the layout has them.
        if (overviewData) {
            showOverviewSection(v);
            views.overviewTitle = (TextView) v.findViewById(R.id.tv_entitlement_overview_title);
            views.overviewTitle.setTypeface(RobotoTypefaces.getRegular(context));
        }
    }

    /**
     * Reveals the overview container and its divider together so the divider never appears without
     * the section.
     */
    private void showOverviewSection(View v){
        LinearLayout ll = (LinearLayout)v.findViewById(R.id.ll_warranty_overview_section_container);
        ll.setVisibility(View.VISIBLE);
        View divider = v.findViewById(R.id.ll_divider_for_section_overview);
        divider.setVisibility(View.VISIBLE);
    }

    /**
     * Serial and model lines are each built as the resource title, a space, then the value. The
     * model shown comes from getModelOrFallback, while a claim is prefilled from
     * getModelOrReplacement. The description uses the model details directly.
     */
    public void bindSerialModelSection(View v) {
        SerialModelViews views = new SerialModelViews();
        views.serialNumberValue = (TextView) v.findViewById(R.id.tv_result_details_serial_number);
        views.serialNumberValue.setTypeface(RobotoTypefaces.getRegular(context));
        String serialNumber = String.format("%1s %2s", context.getResources().getString(R.string.entitlement_result_details_model_info_serial_number_title), entitlement.data.getSerialNum());
        views.serialNumberValue.setText(serialNumber);

        views.modelNumberValue = (TextView) v.findViewById(R.id.tv_result_details_model_number);
        views.modelNumberValue.setTypeface(RobotoTypefaces.getRegular(context));
        String modelNumber = String.format("%1s %2s", context.getResources().getString(R.string.entitlement_result_details_model_info_model_number_title), entitlement.data.getModelOrFallback());
        views.modelNumberValue.setText(modelNumber);

        views.descriptionValue = (TextView) v.findViewById(R.id.tv_result_details_description);
        views.descriptionValue.setTypeface(RobotoTypefaces.getRegular(context));
        views.descriptionValue.setText(entitlement.data.getModelDetails());

        views.startClaimContainer = (LinearLayout)v.findViewById(R.id.ll_start_claim_button_container);
        // The container and the button both follow isClaimsAvailable, so with claims unavailable
        // neither is shown; the click listener is attached either way.
        views.startClaimContainer.setVisibility(accessPolicy.isClaimsAvailable() ?  View.VISIBLE : View.GONE);

        views.startClaimButton = (Button)v.findViewById(R.id.btn_result_details_start_claim);
        views.startClaimButton.setVisibility(accessPolicy.isClaimsAvailable() ?  View.VISIBLE : View.GONE);
        views.startClaimButton.setTypeface(RobotoTypefaces.getRegular(context));
        views.startClaimButton.setOnClickListener(startClaimListener);
    }

    /**
     * Builds the WarrantyData at click time, so the claim form gets the entitlement as it is when
     * tapped, and opens the claims activity on its claim-form tab.
     */
    private View.OnClickListener startClaimListener = new View.OnClickListener() {
        public void onClick(View v) {
            WarrantyData warrantyData = buildWarrantyData();
            Intent intent = new Intent(context, ClaimsFragmentActivity.class);
            intent.putExtra("currentFragment", "claimsTabForms");
            intent.putExtra("warrantyData", warrantyData);
            context.startActivity(intent);
        }
    };

    /**
     * Copies the header fields used to prefill a claim. The owner's first and last names are
     * copied only when the name is not masked; otherwise they keep WarrantyData's defaults. The
     * install address object is passed as the same reference the entitlement holds.
     */
    public WarrantyData buildWarrantyData(){
        WarrantyData result = new WarrantyData();
        //pass header data
        result.serialNumber = entitlement.data.getSerialNum();
        result.modelNumber = entitlement.data.getModelOrReplacement();

        if(!entitlement.data.owner.nameMasked) {
            result.firstName = entitlement.data.owner.getFirstName();
            result.lastName = entitlement.data.owner.getLastName();
        }
        result.installAddress = entitlement.data.installAddressObject;
        result.installDate = entitlement.data.getInstallDate();
        return result;
    }

    /**
     * Fills owner name, address and the install, register and transfer dates, then calls
     * bindErrorAndAlerts, so the owner notice and top alert banner are set each time this section
     * is bound.
     */
    public void bindOwnerSection(View v) {
        OwnerInfoViews o = new OwnerInfoViews();

        o.signLink = (TextView) v.findViewById(R.id.tv_result_details_sign_link);
        o.signLink.setTypeface(RobotoTypefaces.getRegular(context));
        o.signLink.setOnClickListener(signLinkListener);

        // The sign-in row shows only when claims are available, no credentials are held, the owner
        // name is masked and a non-empty last name remains; a masked owner with a one-letter last
        // name shows it, and an unmasked owner hides it.
        boolean hSign =  accessPolicy.isClaimsAvailable() &&
                !accessPolicy.hasCredentials() && (entitlement.data.owner.nameMasked && entitlement.data.owner.getLastName().length() > 0);
        View signAndServiceBenchLink = v.findViewById(R.id.ll_result_detail_owner_service_bench_link_container);
        signAndServiceBenchLink.setVisibility(hSign ? View.VISIBLE : View.GONE);

        o.ownerNameLabel = (TextView) v.findViewById(R.id.tv_result_details_owner_name);
        o.ownerNameLabel.setTypeface(RobotoTypefaces.getRegular(context));
        o.ownerNameValue = (TextView) v.findViewById(R.id.tv_result_details_owner_name_info);
        o.ownerNameValue.setTypeface(RobotoTypefaces.getRegular(context));
        // First and last names are joined with one space whether or not the name is masked; this
        // local shadows the ownerName field, which only bindErrorAndAlerts reads.
        String ownerName = String.format("%1$s %2$s", entitlement.data.owner.getFirstName(), entitlement.data.owner.getLastName());
        o.ownerNameValue.setText(ownerName);


        o.addressLabel = (TextView) v.findViewById(R.id.tv_result_details_address_label);
        o.addressLabel.setTypeface(RobotoTypefaces.getRegular(context));
        o.addressValue = (TextView) v.findViewById(R.id.tv_result_details_address_info);
        o.addressValue.setTypeface(RobotoTypefaces.getRegular(context));
        // A null address object shows the literal "N/A", not the none_available string used for
        // the dates below.
        o.addressValue.setText(entitlement.data.installAddressObject == null ? "N/A" : AppUtils.formatAddress(entitlement.data.installAddressObject));

        o.installedDateLabel = (TextView) v.findViewById(R.id.tv_result_details_date_installed);
        o.installedDateLabel.setTypeface(RobotoTypefaces.getRegular(context));
        o.installedDateValue = (TextView) v.findViewById(R.id.tv_result_details_date_installed_info);
        o.installedDateValue.setTypeface(RobotoTypefaces.getRegular(context));
        // Missing install and register dates both show none_available, but install is tested for
        // null while register is tested by its trimmed getter being empty; a parse failure in
        // either leaves the value at its layout text.
        String notAvailable = context.getString(R.string.none_available);
        if (entitlement.data.installDate != null) {
            try {
                o.installedDateValue.setText(AppUtils2.formatIsoDate(entitlement.data.installDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else {
            o.installedDateValue.setText(notAvailable);
        }

        o.registeredDateLabel = (TextView) v.findViewById(R.id.tv_result_details_date_registered);
        o.registeredDateLabel.setTypeface(RobotoTypefaces.getRegular(context));
        o.registeredDateValue = (TextView) v.findViewById(R.id.tv_result_details_date_registered_info);
        o.registeredDateValue.setTypeface(RobotoTypefaces.getRegular(context));
        if (!entitlement.data.getRegisterDate().trim().isEmpty()) {
            try {
                o.registeredDateValue.setText(AppUtils2.formatIsoDate(entitlement.data.registerDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            o.registeredDateValue.setText(notAvailable);
        }

        o.transferredDateLabel = (TextView) v.findViewById(R.id.tv_result_details_date_transferred);
        o.transferredDateLabel.setTypeface(RobotoTypefaces.getRegular(context));
        o.transferredDateValue = (TextView) v.findViewById(R.id.tv_result_details_date_transferred_info);
        o.transferredDateValue.setTypeface(RobotoTypefaces.getRegular(context));
        // The transfer row is shown only after its date parses; a parse failure leaves label and
        // value at their layout visibility and text.
        if (entitlement.data.transferDate != null) {
            try {
                o.transferredDateValue.setText(AppUtils2.formatIsoDate((String) entitlement.data.transferDate));
                o.transferredDateLabel.setVisibility(View.VISIBLE);
                o.transferredDateValue.setVisibility(View.VISIBLE);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else {
            o.transferredDateLabel.setVisibility(View.GONE);
            o.transferredDateValue.setVisibility(View.GONE);
            // The placeholder text is still set although the row is hidden.
            o.transferredDateValue.setText(notAvailable);
        }

        bindErrorAndAlerts(v);
    }

    /**
     * Picks one of three owner notices for the error container, then decides the top alert banner.
     * An empty ownerName takes priority over the mask state and is drawn at full opacity; the
     * masked and default notices both use 0.54 alpha.
     */
    private void bindErrorAndAlerts(View v) {
        //show alerts here
        if(ownerName.isEmpty()) {
            showErrorMessage(
                    (LinearLayout)v.findViewById(R.id.ll_error_message_container),
                    context.getResources().getString(R.string.entitlement_result_owner_name_message3),
                    AppUtils.getColorCompat(context, R.color.gray),
                    AppUtils.getColorCompat(context, R.color.white),
                    1.0f);
        }
        else if(entitlement.data.owner.nameMasked != null && entitlement.data.owner.nameMasked) {
            showErrorMessage(
                    (LinearLayout)v.findViewById(R.id.ll_error_message_container),
                    context.getResources().getString(R.string.entitlement_result_owner_name_message2),
                    AppUtils.getColorCompat(context, R.color.gray),
                    AppUtils.getColorCompat(context, R.color.white),
                    0.54f);
        }
        else {
            showErrorMessage(
                    (LinearLayout)v.findViewById(R.id.ll_error_message_container),
                    context.getResources().getString(R.string.entitlement_result_owner_name_message1),
                    AppUtils.getColorCompat(context, R.color.gray),
                    AppUtils.getColorCompat(context, R.color.white),
                    0.54f);
        }

        // The banner shows only when a session alert exists with message, page and branch ids set,
        // its page equals "entitlement_results" ignoring case, its branch list contains the cart's
        // saved branch id, and the configured region is CE; otherwise both banner and its line are
        // hidden.
        MessagingInfo info = AppServiceLocator.getInstance().getSessionManager().getMessageAlert(context);
        if(info != null &&
                info.message != null &&
                info.page != null &&
                info.branchIds != null &&
                info.page.equalsIgnoreCase("entitlement_results") &&
                info.branchIds.contains(AppServiceLocator.getInstance().getCartService(context).getSavedBranchId()) &&
                (AppConfig.region.equalsIgnoreCase(Region.CE.toString())))
        {

            showMessage(
                    (LinearLayout)v.findViewById(R.id.warranty_alert_top),
                    v.findViewById(R.id.warranty_alert_top_line),
                    info.message,
                    AppUtils.getColorCompat(context, R.color.yellow_warning_pop_ups),
                    AppUtils.getColorCompat(context, R.color.yellow_warning_pop_ups_text),
                    1.0f);
            // showMessage never makes the line visible, so it is shown here; passing it as the
            // linked view lets the dismiss button hide it together with the banner.
            v.findViewById(R.id.warranty_alert_top_line).setVisibility(View.VISIBLE);
        }
        else{
            v.findViewById(R.id.warranty_alert_top).setVisibility(View.GONE);
            v.findViewById(R.id.warranty_alert_top_line).setVisibility(View.GONE);
        }
    }

    /**
     * Passes no linked view, so dismissing hides only the message container itself.
     */
    private void showErrorMessage(LinearLayout ll, String message, int backgroundColor, int fontColor, float alpha) {
        showMessage(ll, null, message, backgroundColor, fontColor, alpha);
    }

    /**
     * Shows the container with the given background and alpha; alpha applies to the whole
     * container, text and icons included. The text color also tints the dismiss and info icons,
     * and the text is start-aligned. Dismissing sets the container, and the linked view if one was
     * given, to GONE; nothing here shows them again.
     */
    private void showMessage(LinearLayout ll, final View linkedView, String message, int backgroundColor, int fontColor, float alpha) {

        ll.setVisibility(View.VISIBLE);
        ll.setBackgroundColor(backgroundColor);
        ll.setAlpha(alpha);
        TextView g = ((TextView) ll.findViewById(R.id.tv_error_message));
        g.setTextColor(fontColor);
        g.setGravity(Gravity.START);
        g.setText(message);

        ImageButton ib = ((ImageButton) ll.findViewById(R.id.ib_error_message));
        ib.setColorFilter(fontColor);
        ib.setImageResource(R.drawable.cancel_info);
        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ll.setVisibility(View.GONE);
                if(linkedView!=null)
                    linkedView.setVisibility(View.GONE);
            }
        });

        ImageView iv = (ImageView) ll.findViewById(R.id.iv_error_message);
        iv.setImageResource(R.drawable.error_info);
        iv.setColorFilter(fontColor);
    }

    /**
     * First pass records which owner categories occur; the == 0 guards cap each counter at 1, so
     * Original, Original, ALL gives original=1, all=1, subsequent=0. Each present category then
     * reveals its container and divider, binds its header with its own toggle listener, and adds
     * its rows. All sections find their table by the same id, scoped to their own container.
     */
    public void bindWarrantySections(View v, LayoutInflater i){
        Resources r = context.getResources();
        //find which owner types have standard coverages
        int original = 0, subsequent = 0, all = 0;
        for(int c = 0; c < entitlement.data.coverage.standard.size(); c++){
            // Category strings are compared case-sensitively, and every standard coverage needs a
            // non-null originalEquipmentOwner because equals is called on it.
            if(entitlement.data.coverage.standard.get(c).originalEquipmentOwner.equals("ALL") && all == 0)
                all++;
            else if((entitlement.data.coverage.standard.get(c).originalEquipmentOwner.equals("Subsequent")) && subsequent == 0)
                subsequent++;
            else if((entitlement.data.coverage.standard.get(c).originalEquipmentOwner.equals("Original")) && original == 0)
                original++;
        }
        //for each coverage header type
        if(original > 0) {
            LinearLayout sectionContainer = (LinearLayout) v.findViewById(R.id.ll_warranty_section_one_container);
            sectionContainer.setVisibility(View.VISIBLE);
            View divider = v.findViewById(R.id.ll_divider_for_section_one_container);
            divider.setVisibility(View.VISIBLE);
            originalTable = (LinearLayout)sectionContainer.findViewById(R.id.lv_entitlement_warranty_info);
            bindWarrantyHeader(sectionContainer,  r.getString(R.string.entitlement_result_details_warranty_table_original_header_title),
                    r.getString(R.string.entitlement_result_details_warranty_table_original_header_info), originalToggleListener);
            addWarrantyRows(originalTable, i, "Original");
        }
        if(subsequent > 0) {
            LinearLayout sectionContainer = (LinearLayout) v.findViewById(R.id.ll_warranty_section_two_container);
            sectionContainer.setVisibility(View.VISIBLE);
            View divider = v.findViewById(R.id.ll_divider_for_section_two_container);
            divider.setVisibility(View.VISIBLE);

            subsequentTable = (LinearLayout)sectionContainer.findViewById(R.id.lv_entitlement_warranty_info);
            bindWarrantyHeader(sectionContainer,  r.getString(R.string.entitlement_result_details_warranty_table_subsequent_header_title),
                    r.getString(R.string.entitlement_result_details_warranty_table_subsequent_header_info),
                    subsequentToggleListener);

            addWarrantyRows(subsequentTable, i, "Subsequent");
        }
        if(all > 0) {
            LinearLayout sectionContainer = (LinearLayout) v.findViewById(R.id.ll_warranty_all_owner_container);
            sectionContainer.setVisibility(View.VISIBLE);
            View divider = v.findViewById(R.id.ll_divider_for_all_section);
            divider.setVisibility(View.VISIBLE);

            allTable = (LinearLayout)sectionContainer.findViewById(R.id.lv_entitlement_warranty_info);
            bindWarrantyHeader(sectionContainer, r.getString(R.string.entitlement_result_details_warranty_table_all_header_title),
                    r.getString(R.string.entitlement_result_details_warranty_table_all_header_info),
                    allToggleListener);

            addWarrantyRows(allTable, i, "ALL");
        }
        //the CMA section shows only the first CMA coverage
        if(entitlement.data.coverage.cma.size() > 0) {
            // The table gets a white header row, then one primary-colored row for the first CMA
            // item.
            LinearLayout cma = (LinearLayout) v.findViewById(R.id.ll_warranty_section_cma_container);
            cma.setVisibility(View.VISIBLE);

            View divider = v.findViewById(R.id.ll_divider_for_section_cma_container);
            divider.setVisibility(View.VISIBLE);

            cmaTable = (LinearLayout)cma.findViewById(R.id.lv_entitlement_warranty_info);
            bindWarrantyHeader(cma, r.getString(R.string.entitlement_result_details_warranty_table_cma_header_title),
                    r.getString(R.string.entitlement_result_details_warranty_table_cma_header_info), cmaToggleListener);
            int white = AppUtils.getColorCompat(context, R.color.white);
            int primary = AppUtils.getColorCompat(context, R.color.contractor_color_primary);
            addWarrantyRow(cmaTable, i, null, white);
            addWarrantyRow(cmaTable, i, entitlement.data.coverage.cma.get(0), primary);
        }
    }

    /**
     * Adds a white header row, then one row for each standard coverage whose owner equals
     * coverageType exactly. The color comes from the item's index in the full standard list, not
     * its position among matched rows: with Original at 0 and 2 and Subsequent at 1, both Original
     * rows are white and the Subsequent row is primary.
     */
    private void addWarrantyRows(LinearLayout iView, LayoutInflater i, String coverageType){
        int white = AppUtils.getColorCompat(context, R.color.white);
        int primary = AppUtils.getColorCompat(context, R.color.contractor_color_primary);
        addWarrantyRow(iView, i, null, white);
        for(int c = 0; c < entitlement.data.coverage.standard.size(); c++){
            String owner = entitlement.data.coverage.standard.get(c).originalEquipmentOwner;
            int color = (c % 2 == 0) ? white : primary;
            if(owner.equals(coverageType))
                addWarrantyRow(iView, i, entitlement.data.coverage.standard.get(c),color);
        }
    }


    /**
     * The listener goes on the whole section container, and each toggle listener looks up the
     * chevron button inside the view it was clicked on, which is this container.
     */
    private void bindWarrantyHeader(LinearLayout stand, String title, String info, View.OnClickListener listener) {
        TextView warrantyType = (TextView) stand.findViewById(R.id.tv_result_details_warranty_info_type);
        warrantyType.setTypeface(RobotoTypefaces.getRegular(context));
        warrantyType.setText(title);
        TextView warrantyInfo = (TextView) stand.findViewById(R.id.tv_result_details_warranty_info_description);
        warrantyInfo.setTypeface(RobotoTypefaces.getRegular(context));
        warrantyInfo.setText(info);
        stand.setOnClickListener(listener);
    }

    /**
     * Inflates a fresh row with no parent, so it is attached only by addView at the end; all three
     * columns are first reset to black at full alpha. A null item makes a header row with dimmed
     * column titles, StandardCoverage fills description, length and end date, CmaCoverageItem
     * fills coverage type, length and end date, and any other type leaves the layout text. The end
     * column stays at layout text when the date is null or fails to parse.
     */
    private void addWarrantyRow(LinearLayout lv, LayoutInflater i, Object item, int color) {
        View table = i.inflate(R.layout.item_for_warranty_info, null, false);

        table.setBackgroundColor(color);
        TextView type = (TextView) table.findViewById(R.id.tv_warranty_type_col_left);
        type.setTypeface(RobotoTypefaces.getRegular(context));
        type.setTextColor(AppUtils.getColorCompat(context, R.color.black));
        type.setAlpha(1.0f);

        TextView length = (TextView) table.findViewById(R.id.tv_warranty_type_col_center);
        length.setTypeface(RobotoTypefaces.getRegular(context));
        length.setTextColor(AppUtils.getColorCompat(context, R.color.black));
        length.setAlpha(1.0f);

        TextView end = (TextView) table.findViewById(R.id.tv_warranty_type_col_right);
        end.setTypeface(RobotoTypefaces.getRegular(context));
        end.setTextColor(AppUtils.getColorCompat(context, R.color.black));
        end.setAlpha(1.0f);

        if(item == null) {
            type.setText(context.getResources().getString(R.string.entitlement_result_details_warranty_row_header_type));
            type.setAlpha(0.54f);
            length.setText(context.getResources().getString(R.string.entitlement_result_details_warranty_row_header_length));
            length.setAlpha(0.54f);
            end.setText(context.getResources().getString(R.string.entitlement_result_details_warranty_row_header_end));
            end.setAlpha(0.54f);
        }
        else if(item instanceof StandardCoverage) {
            StandardCoverage standard = (StandardCoverage)item;
            type.setText(standard.coverageDescription);
            length.setText(standard.coverageLength);
            if (standard.endDate != null) {
                try {
                    end.setText(AppUtils2.formatIsoDate(standard.endDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        else if(item instanceof Coverage.CmaCoverageItem){
            Coverage.CmaCoverageItem cma = (Coverage.CmaCoverageItem)item;
            type.setText(cma.coverageType);
            length.setText(cma.coverageLength);
            if (cma.endDate != null) {
                try {
                    end.setText(AppUtils2.formatIsoDate(cma.endDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        lv.addView(table);
    }

    /**
     * A height above 1 counts as expanded: it is saved and the table animates to 1 with a down
     * chevron; 1 or less counts as collapsed and animates back to the saved height with an up
     * chevron. A 300-pixel table goes to 1 on the first click and back to 300 on the second. If
     * the first click finds the table at 1 or less, the saved height is still 0.
     */
    private View.OnClickListener originalToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
                ImageButton ib = (ImageButton) v.findViewById(R.id.ib_warranty_info_dropdown_action);
                int newHeight = originalTable.getHeight();
                if (newHeight <= 1) {
                    newHeight = originalHeight;
                    ib.setImageResource(R.drawable.chevron_up_2);
                }
                else {
                    originalHeight = originalTable.getHeight();
                    newHeight = 1;
                    ib.setImageResource(R.drawable.chevron_down_2);
                }
                AppUtils.animateHeight(originalTable, newHeight);
        }

    };
    /**
     * Same collapse and expand cycle as the original section, using subsequentTable and its own
     * saved height.
     */
    private View.OnClickListener subsequentToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            //click expand/collapse and chevron up down

                ImageButton ib = (ImageButton) v.findViewById(R.id.ib_warranty_info_dropdown_action);
                int newHeight = subsequentTable.getHeight();
                if (newHeight <= 1) {
                    newHeight = subsequentHeight;
                    ib.setImageResource(R.drawable.chevron_up_2);
                }
                else {
                    subsequentHeight = subsequentTable.getHeight();
                    newHeight = 1;
                    ib.setImageResource(R.drawable.chevron_down_2);
                }
                AppUtils.animateHeight(subsequentTable, newHeight);
        }
    };
    /**
     * Same cycle for the CMA table, whose saved height is kept separately in cmaHeight.
     */
    private View.OnClickListener cmaToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            //click expand/collapse and chevron up down
                ImageButton ib = (ImageButton) v.findViewById(R.id.ib_warranty_info_dropdown_action);
                int newHeight = cmaTable.getHeight();
                if (newHeight <= 1) {
                    newHeight = cmaHeight;
                    ib.setImageResource(R.drawable.chevron_up_2);
                }
                else {
                    cmaHeight = cmaTable.getHeight();
                    newHeight = 1;
                    ib.setImageResource(R.drawable.chevron_down_2);
                }
                AppUtils.animateHeight(cmaTable, newHeight);
        }
    };
    /**
     * Same cycle for the all-owners table, saving its height in allHeight.
     */
    private View.OnClickListener allToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            //click expand/collapse and chevron up down

                ImageButton ib = (ImageButton) v.findViewById(R.id.ib_warranty_info_dropdown_action);
                int newHeight = allTable.getHeight();
                if (newHeight <= 1) {
                    newHeight = allHeight;
                    ib.setImageResource(R.drawable.chevron_up_2);
                }
                else {
                    allHeight = allTable.getHeight();
                    newHeight = 1;
                    ib.setImageResource(R.drawable.chevron_down_2);
                }
                AppUtils.animateHeight(allTable, newHeight);
        }
    };


    /**
     * The section is revealed only when the history list is non-empty, so the list must be
     * non-null; the badge shows the entry count, for example "3" for three entries. The title is a
     * fixed English literal, and the same literal is sent as the section name on tap.
     */
    public void bindServiceHistory(View v){
        if(entitlement.data.serviceHistory.size() > 0) {
            LinearLayout serviceHistory = (LinearLayout) v.findViewById(R.id.ll_warranty_service_history);
            serviceHistory.setVisibility(View.VISIBLE);
            TextView title = (TextView) serviceHistory.findViewById(R.id.tv_result_service_title);
            title.setTypeface(RobotoTypefaces.getRegular(context));
            title.setText("Service History");
            TextView bungleText = (TextView) serviceHistory.findViewById(R.id.tv_result_service_burble);
            bungleText.setTypeface(RobotoTypefaces.getRegular(context));
            bungleText.setText(String.valueOf(entitlement.data.serviceHistory.size()));
            View divider = v.findViewById(R.id.ll_divider_for_service_history);
            divider.setVisibility(View.VISIBLE);
            serviceHistory.setOnClickListener(serviceHistoryListener);
        }
    }

    /**
     * Each tap builds a new map holding the entitlement as JSON, the section name and the
     * manufacturer key, and publishes it to resultObserver.
     */
    View.OnClickListener serviceHistoryListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Map<String,String> updates = new ArrayMap<>();
            updates.put("serviceHistory", AppUtils2.toJson(entitlement));
            updates.put("warrantyResultSectionServiceDetail", "Service History");
            updates.put("detailManufacturerKey",manufacturerKey);
            resultObserver.onNext(updates);
        }
    };

    public void bindServiceContracts(View v){
        // Shown only when contract info exists and has at least one plan; the badge shows the plan
        // count.
        if(entitlement.data.serviceContractInfo != null && entitlement.data.serviceContractInfo.planInfo.size() > 0) {
            LinearLayout serviceHistory = (LinearLayout) v.findViewById(R.id.ll_warranty_service_contracts);
            serviceHistory.setVisibility(View.VISIBLE);
            TextView title = (TextView) serviceHistory.findViewById(R.id.tv_result_service_title);
            title.setTypeface(RobotoTypefaces.getRegular(context));
            title.setText("Service Contracts");
            TextView bungleText = (TextView) serviceHistory.findViewById(R.id.tv_result_service_burble);
            bungleText.setTypeface(RobotoTypefaces.getRegular(context));
            bungleText.setText(String.valueOf(entitlement.data.serviceContractInfo.planInfo.size()));
            View divider = v.findViewById(R.id.ll_divider_for_service_contracts);
            divider.setVisibility(View.VISIBLE);
            serviceHistory.setOnClickListener(serviceContractsListener);
        }
    }

    /**
     * Sends the same entitlement JSON under the "serviceHistory" key but no manufacturer key, and
     * names the section "Service Contracts".
     */
    View.OnClickListener serviceContractsListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Map<String,String> updates = new ArrayMap<>();
            updates.put("serviceHistory", AppUtils2.toJson(entitlement));
            updates.put("warrantyResultSectionServiceDetail", "Service Contracts");
            resultObserver.onNext(updates);
        }
    };

    /**
     * Opens the claims activity on its settings screen without warranty data.
     */
    private View.OnClickListener signLinkListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(context, ClaimsFragmentActivity.class);
            intent.putExtra("currentFragment", "claimsSetting");
            context.startActivity(intent);
        }
    };
}
