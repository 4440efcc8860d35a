/*
 * Renders one row per ServiceHistory, showing the first failed part and the first replacement part
 * of each. getView inflates a new row and gives every label and value view the regular typeface
 * from RobotoTypefaces. It then fills the value views from the item, writing "N/A" where the item
 * or its part list is null or empty. A replacement date that fails to parse is logged through the
 * analytics service under TAG, and the date view keeps its layout text. The inflater is static, so
 * all instances share whichever one the latest constructor set.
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
import com.es.CEdev.models.service.contract.FailedPart;
import com.es.CEdev.models.service.contract.ReplacedPart;
import com.es.CEdev.models.service.contract.ServiceHistory;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils2;
import com.es.CEdev.utils.RobotoTypefaces;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class RheemServiceHistoryAdapter extends BaseAdapter {
	/**
	 * Tag passed with each parse-failure log entry.
	 */
	public static final String TAG = "af";
	@Nullable
	private static LayoutInflater inflater = null;
	private Context context;
	/**
	 * This empty list is replaced by the constructor's argument.
	 */
	private List<ServiceHistory> histories = new ArrayList<>();

	public RheemServiceHistoryAdapter(Context context, ArrayList<ServiceHistory> histories) {
		this.context = context;
		// The caller's list is kept, not copied, so getCount and getView read its current
		// contents.
		this.histories = histories;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// Row ids are just positions, so an id follows the slot rather than the history.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		// A fresh row per call, ignoring convertView, so no text from a previous history can
		// remain.
		View vi = inflater.inflate(R.layout.section_rheem_warranty_service_history_row, null);

		// failed parts
		holder.failedPartsHeader = (TextView) vi.findViewById(R.id.tv_result_details_service_history_failed_parts);
		// Header and label views only get a typeface; their text comes from the layout.
		holder.failedPartsHeader.setTypeface(RobotoTypefaces.getRegular(context));

		holder.replacementPartsHeader = (TextView) vi.findViewById(R.id.tv_result_details_service_history_replacement_parts);
		holder.replacementPartsHeader.setTypeface(RobotoTypefaces.getRegular(context));

		holder.partNumberLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_part_number);
		holder.partNumberLabel.setTypeface(RobotoTypefaces.getRegular(context));
		holder.partNumber = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_part_number_info);
		holder.partNumber.setTypeface(RobotoTypefaces.getRegular(context));

		// replacement parts
		holder.partNumberLabel2 = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_part_number2);
		holder.partNumberLabel2.setTypeface(RobotoTypefaces.getRegular(context));
		holder.partNumber2 = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_part_number_info2);
		holder.partNumber2.setTypeface(RobotoTypefaces.getRegular(context));

		holder.partDescriptionLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_part_description);
		holder.partDescriptionLabel.setTypeface(RobotoTypefaces.getRegular(context));
		holder.partDescription = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_part_description_info);
		holder.partDescription.setTypeface(RobotoTypefaces.getRegular(context));

		holder.partDescriptionLabel2 = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_part_description2);
		holder.partDescriptionLabel2.setTypeface(RobotoTypefaces.getRegular(context));
		holder.partDescription2 = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_part_description_info2);
		holder.partDescription2.setTypeface(RobotoTypefaces.getRegular(context));

		holder.qaReasonCodeLabel = (TextView) vi.findViewById(R.id.tv_warranty_result_service_history_qa_reason_code);
		holder.qaReasonCodeLabel.setTypeface(RobotoTypefaces.getRegular(context));
		holder.qaReasonCode = (TextView) vi.findViewById(R.id.tv_warranty_result_service_history_qa_reason_code_info);
		holder.qaReasonCode.setTypeface(RobotoTypefaces.getRegular(context));

		holder.dateReplacedLabel = (TextView) vi.findViewById(R.id.tv_warranty_result_service_history_date_replaced);
		holder.dateReplacedLabel.setTypeface(RobotoTypefaces.getRegular(context));
		holder.dateReplaced = (TextView) vi.findViewById(R.id.tv_warranty_result_service_history_date_replaced_info);
		holder.dateReplaced.setTypeface(RobotoTypefaces.getRegular(context));

		holder.qaNotesLabel = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_qa_notes);
		holder.qaNotesLabel.setTypeface(RobotoTypefaces.getRegular(context));
		holder.qaNotes = (TextView) vi.findViewById(R.id.tv_warranty_results_service_history_qa_notes_info);
		holder.qaNotes.setTypeface(RobotoTypefaces.getRegular(context));

		// Every use below checks item for null, so a null element shows "N/A" in all value views.
		ServiceHistory item = histories.get(position);

		// failed parts
		if (item != null && item.failedParts != null && item.failedParts.size() > 0) {
			// Only the first failed part is shown; any further ones in the list are not displayed.
			FailedPart p = item.failedParts.get(0);
			holder.partNumber.setText(p.partNum);
			holder.partDescription.setText(p.partDescription);
		} else {
			holder.partNumber.setText("N/A");
			holder.partDescription.setText("N/A");
		}

		// replacement parts
		if (item != null && item.replacementParts != null && item.replacementParts.size() > 0) {
			// Likewise only the first replacement part is shown, and it also supplies the reason
			// code, comment and replace date.
			ReplacedPart p = item.replacementParts.get(0);
			holder.partNumber2.setText(p.partNum);
			holder.partDescription2.setText(p.partDescription);
			holder.qaReasonCode.setText(p.serviceReasonCode);
			holder.qaNotes.setText(p.serviceComment);

			try {
				// On ParseException this view keeps its inflated text, and the raw date goes into
				// the logged message.
				holder.dateReplaced.setText(AppUtils2.formatIsoDate(p.replaceDate));
			} catch (ParseException e) {
				AppServiceLocator.getInstance().getAnalyticsService(context).log(TAG, 'e', "There was an ParseException converting replace date: " + p.replaceDate, true);
			}
		} else {
			// With no replacement part, all five replacement fields, the date included, read
			// "N/A".
			holder.partNumber2.setText("N/A");
			holder.partDescription2.setText("N/A");
			holder.qaReasonCode.setText("N/A");
			holder.qaNotes.setText("N/A");
			holder.dateReplaced.setText("N/A");
		}
		return vi;
	}

	/**
	 * Created on each getView call and never attached to the row, so it only groups the views
	 * while the row is filled.
	 */
	class ViewHolder {
		TextView failedPartsHeader; // failed parts
		TextView partNumberLabel; // part number
		TextView partNumber; // part number info
		TextView partDescriptionLabel; // part description
		TextView partDescription; // part description info
		TextView replacementPartsHeader; // replacement parts
		TextView partNumberLabel2; // part number2
		TextView partNumber2; // part number info 2
		TextView partDescriptionLabel2; // part description 2
		TextView partDescription2; // part description info 2
		TextView qaReasonCodeLabel; // qa reason code
		TextView qaReasonCode; // qa reason code info
		TextView dateReplacedLabel; // date replaced
		TextView dateReplaced; // date replaced info

		TextView qaNotesLabel; // qa notes
		TextView qaNotes; // notes info
	}
}
