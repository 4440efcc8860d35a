/*
 * Lists pending jobs, each row showing the job name and its quantity in a gray-tinted counter.
 * Tapping a row starts TruckListForPendingJobActivity with that job's id plus the list type, stock
 * list name and supplier branch info given to the constructor. Those constructor values are shared
 * by every row's click handler, and the supplier list travels inside a nested Bundle rather than
 * as a direct extra.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.TruckListForPendingJobActivity;
import com.es.CEdev.models.inventory.job.JobSummary;
import com.es.CEdev.models.inventory.listing.SupplierCollection;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

public class TruckPendingJobAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private List<JobSummary> jobs;
    private Typeface typeface;
    private String type;
    private String stockListName;
    /**
     * Sent to the next screen as a parcelable list, so its elements must be Parcelable.
     */
    private ArrayList<SupplierCollection> supplierBranchInfo;

    public TruckPendingJobAdapter(Activity activity, List<JobSummary> jobs,
                                  String type, String stockListName, ArrayList<SupplierCollection>
                                          supplierBranchInfo) {
        this.activity = activity;
        this.jobs = jobs;
        this.type = type;
        this.typeface = RobotoTypefaces.getRegular(activity);
        this.stockListName = stockListName;
        this.supplierBranchInfo = supplierBranchInfo;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.truck_pending_jobs_list_item, parent, false);
        return new PendingJobViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // Keeps RecyclerView from reusing this holder, so each holder stays bound to one position.
        holder.setIsRecyclable(false);
        PendingJobViewHolder viewHolder = (PendingJobViewHolder) holder;
        viewHolder.bind(position);
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JobSummary jobSummary = jobs.get(position);
                Intent listForPendingJobHeader = new Intent(activity, TruckListForPendingJobActivity.class);
                // NEW_TASK lets the intent start the activity in a new task.
                listForPendingJobHeader.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                listForPendingJobHeader.putExtra("stockListJobIdKey", jobSummary
                        .jobId);
                listForPendingJobHeader.putExtra("stockListTypeKey", type);
                listForPendingJobHeader.putExtra("stockListNameKey",
                        stockListName);
                // The receiving screen must first read the "commonBundleForAllScanAndStockItems"
                // bundle, then the supplier list under its key inside that bundle.
                Bundle commonBundle = new Bundle();
                commonBundle.putParcelableArrayList("stockConduitSupplierBranchInfo", supplierBranchInfo);

                listForPendingJobHeader.putExtra("commonBundleForAllScanAndStockItems", commonBundle);

                activity.startActivity(listForPendingJobHeader);
            }
        });
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    /**
     * Every row uses the one layout, so onCreateViewHolder ignores viewType.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public class PendingJobViewHolder extends RecyclerView.ViewHolder {

        /**
         * Package-private so onBindViewHolder can attach the click listener to the container
         * directly.
         */
        ConstraintLayout container;
        TextView nameView;
        TextView quantityView;

        public PendingJobViewHolder(@NonNull View view) {
            super(view);
            nameView = view.findViewById(R.id.pending_job_name);
            quantityView = view.findViewById(R.id.pending_job_quantity);
            container = view.findViewById(R.id.pending_job_list_item_container);
            // Typefaces are set once when the holder is created, not on each bind.
            applyTypefaces();
        }

        private void applyTypefaces() {
            nameView.setTypeface(typeface);
            quantityView.setTypeface(typeface);
        }

        private void bind(int position) {

            JobSummary jobSummary = jobs.get(position);

            nameView.setText(jobSummary.jobName);

            // A qty of 5 shows as "5"; the value is shown as is, with no unit or label.
            String quantity = Integer.toString(jobSummary.qty);
            quantityView.setText(quantity);
            Drawable counterDrawable = quantityView.getBackground();
            // Tints the counter's background drawable gray_common_light on every bind.
            AppUtils.tintDrawable(activity, counterDrawable, R.color.gray_common_light);
        }
    }
}
