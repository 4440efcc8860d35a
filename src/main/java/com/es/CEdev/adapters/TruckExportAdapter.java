/*
 * Shows a checkable list of replenishment lists for export. Every list starts selected when the
 * adapter is built, and each row's checkbox writes straight back into that list's selected field,
 * so the caller reads the choices from the same objects it passed in.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;

public class TruckExportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private ArrayList<ReplenishmentList> items;
    private Typeface typeface;

    public TruckExportAdapter(Activity activity, ArrayList<ReplenishmentList> lists) {
        this.activity = activity;
        // Marks every passed list selected before display; this changes the caller's objects, and
        // items keeps the caller's list reference.
        for (ReplenishmentList list : lists) list.selected = true;
        items = lists;
        typeface = RobotoTypefaces.getRegular(activity);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.truck_stock_list_export_item, parent, false);
        return new ExportItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ReplenishmentList item = items.get(position);
        ExportItemViewHolder exportHolder = (ExportItemViewHolder) holder;
        exportHolder.bind(item);
        // bind must run before bindSelection: bind clears the listener and then sets the box, so
        // setting it cannot fire a listener left over from an earlier row.
        exportHolder.bindSelection(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ExportItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox selectedBox;
        TextView nameView;

        public ExportItemViewHolder(@NonNull View itemView) {
            super(itemView);
            selectedBox = itemView.findViewById(R.id.truck_stock_list_item_selected);
            nameView = itemView.findViewById(R.id.truck_stock_list_item_name);
            applyTypeface();
        }

        private void applyTypeface() {
            nameView.setTypeface(typeface);
        }

        private void bind(ReplenishmentList list) {
            // A reused holder still carries the listener for the list it showed before, and
            // setChecked would otherwise write this row's state into that other list.
            selectedBox.setOnCheckedChangeListener(null);
            selectedBox.setChecked(list.selected);
            nameView.setText(list.listName);
        }

        private void bindSelection(final ReplenishmentList list) {
            selectedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    list.selected = isChecked;
                }
            });
        }
    }

}
