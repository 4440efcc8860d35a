/*
 * Renders one row per ServiceClaim, with its claim number as the title, the formatted service
 * date, defect and component codes, the replacement part numbers and name, and the explanation.
 * getView inflates a new row, sets the regular typeface from RobotoTypefaces on every view it
 * looks up, then fills the values straight from the claim. A service date that fails to parse is
 * logged through the analytics service under TAG, and the view keeps its layout text. The inflater
 * is static and shared by all instances.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.es.Baker.R;
import com.es.CEdev.models.service.contract.ReplacementPart;
import com.es.CEdev.models.service.contract.ServiceClaim;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils2;
import com.es.CEdev.utils.RobotoTypefaces;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ServiceHistoryAdapter extends BaseAdapter {
    /**
     * Tag used when logging service-date parse failures.
     */
    public static final String TAG = "ae";
    private Context context;

    private List<ServiceClaim> histories;

    @Nullable
    private static LayoutInflater inflater = null;

    public ServiceHistoryAdapter(Context context, ArrayList<ServiceClaim> histories) {
        this.context = context;
        // Kept by reference; getCount and getView read the caller's list as it is at each call.
        this.histories = histories;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        // A fresh row per call, ignoring convertView, so views left unset below show only layout
        // text.
        View vi = inflater.inflate(R.layout.section_warranty_service_history_row, null);
        ServiceClaim claim = histories.get(position);

        // date installed
        holder.serviceDate = (TextView) vi.findViewById(R.id.tv_result_details_date_installed_info);
        holder.serviceDate.setTypeface(RobotoTypefaces.getRegular(context));
        // A null service date is skipped, leaving the layout text rather than "N/A".
        if (claim.serviceDate != null) {
            try {
                holder.serviceDate.setText(AppUtils2.formatIsoDate(claim.serviceDate));
            } catch (ParseException e) {
                AppServiceLocator.getInstance().getAnalyticsService(context).log(TAG, 'e', "There was an ParseException converting service date: " + claim.serviceDate, true);
            }
        }

        // The view whose id mentions an install date is used as the title and shows the claim
        // number.
        holder.title = (TextView) vi.findViewById(R.id.tv_result_details_date_installed);
        holder.title.setTypeface(RobotoTypefaces.getRegular(context));
        holder.title.setText(claim.claimNumber);

        // name
        holder.nameLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_name_label);
        holder.nameLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.name = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_name);
        holder.name.setTypeface(RobotoTypefaces.getRegular(context));

        // defect code
        holder.defectCodeLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_defect_code_label);
        holder.defectCodeLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.defectCode = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_defect_code);
        holder.defectCode.setTypeface(RobotoTypefaces.getRegular(context));
        holder.defectCode.setText(claim.defectCode);

        // component code
        holder.componentCodeLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_component_code_label);
        holder.componentCodeLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.componentCode = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_component_code);
        holder.componentCode.setTypeface(RobotoTypefaces.getRegular(context));
        holder.componentCode.setText(claim.componentCode);

        // part numbers, get rid of last new line char
        holder.partNumbersLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_parts_numbers_code_label);
        holder.partNumbersLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.partNumbers = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_parts_numbers_code);
        holder.partNumbers.setTypeface(RobotoTypefaces.getRegular(context));
        // parts is read without a null check; when it is empty, the name and part numbers keep
        // their layout text.
        if (claim.parts.size() > 0) {
            String partNumbers = "";
            for (ReplacementPart p : claim.parts) {
                // Each MPN is followed by a newline, and trim() drops the last one: parts A1 and
                // B2 give A1 and B2 on two lines with no trailing blank line.
                partNumbers += p.replacementItemMpn + "\n";
            }
            // The name comes from the first part only, even when several part numbers are listed.
            holder.name.setText(claim.parts.get(0).replacementPartName);
            holder.partNumbers.setText(partNumbers.trim());
        }

        // explanation
        holder.explanationLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_explanation_label);
        holder.explanationLabel.setTypeface(RobotoTypefaces.getRegular(context));
        holder.explanation = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_explanation);
        holder.explanation.setTypeface(RobotoTypefaces.getRegular(context));
        // The explanation is set as given, with no fallback.
        holder.explanation.setText(claim.serviceExplanation);

        return vi;
    }

    /**
     * Exists only while getView fills one row; it is never attached as the row's tag.
     */
    class ViewHolder {
        TextView serviceDate; // display date installed
        TextView title;
        TextView nameLabel; // name
        TextView name; // name info
        TextView defectCodeLabel;  // defect code
        TextView defectCode; // defect code info
        TextView componentCodeLabel; // component code
        TextView componentCode; // component code info
        TextView partNumbersLabel; // parts numbers
        TextView partNumbers; // parts numbers list
        TextView explanationLabel; // explanation
        TextView explanation; // explanation info
    }
}
