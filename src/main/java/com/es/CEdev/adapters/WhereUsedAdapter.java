/*
 * Shows a part lookup result: row 0 shows the searched part, and every later row shows a model
 * that uses it. All rows share one view type and one layout. getItemViewType records the position
 * it is asked about, so onCreateViewHolder can pass that row's item to the new PartItemViewHolder.
 * onBindViewHolder then fills the holder's text and shows or hides its views by position.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.adapters.search.PartItemViewHolder;
import com.es.CEdev.models.partlookup.PartSearchResponse;
import com.es.CEdev.models.partlookup.PartSearchResponse.PartSearchItem;

import java.util.List;

public class WhereUsedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private List<PartSearchItem> rows;
    private PartItemViewHolder currentHolder;
    /**
     * Shared by getItemViewType, onBindViewHolder and onCreateViewHolder, so its value is
     * whichever position was touched last.
     */
    private int position;

    public WhereUsedAdapter(Activity activity, PartSearchResponse rows) {
        // Only the response's items list is kept, so getItemCount and all binding read that list.
        this.rows = rows.items;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = inflater.inflate(R.layout.where_used_row, parent, false);
        // The row item passed here is chosen by the last stored position, while the fields shown
        // on screen are set later in onBindViewHolder.
        return new PartItemViewHolder(itemView, rows.get(position), activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setSelected(true);
        this.position = position;
        // Row 0 shows part number, description, supersedes icon and header. Each branch sets the
        // visibility of every view it touches, because a holder can move between row 0 and the
        // other rows.
        if (position == 0){
            currentHolder = (PartItemViewHolder)holder;
            currentHolder.itemIdText.setText(rows.get(position).partNumber);
            currentHolder.titleText.setText(rows.get(position).partDescription);
            if (rows.get(position).hasSupersedes) {
                currentHolder.supersedesIcon.setVisibility(View.VISIBLE);
            } else {
                currentHolder.supersedesIcon.setVisibility(View.GONE);
            }
            currentHolder.modelText.setVisibility(View.GONE);
            currentHolder.titleText.setVisibility(View.VISIBLE);
            currentHolder.topRowHeader.setVisibility(View.VISIBLE);
        } else {
            // Later rows reuse the id field for the model number and show the model description in
            // place of the title.
            currentHolder = (PartItemViewHolder) holder;
            currentHolder.itemIdText.setText(rows.get(position).modelNumber);
            currentHolder.modelText.setText(rows.get(position).modelDescription);
            currentHolder.modelText.setVisibility(View.VISIBLE);
            currentHolder.titleText.setVisibility(View.GONE);
            currentHolder.supersedesIcon.setVisibility(View.GONE);
            currentHolder.topRowHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    // Remembers the position so onCreateViewHolder can hand the matching row to the holder
    @Override
    public int getItemViewType(int position) {
        this.position= position;
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // The item id is the position itself.
        return i;
    }
}
