/*
 * Displays a part search result row. On tap, it asks the parts repository for the part list of
 * that model and opens the part detail screen for it. The part is fixed at construction and the
 * click listener is attached there, so each holder always opens the part it was created with.
 */
package com.es.CEdev.adapters.search;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.SearchDetailFragmentActivity;
import com.es.CEdev.controller.PartsRepository;
import com.es.CEdev.models.partlookup.PartSearchResponse;
import com.es.CEdev.utils.AppServiceLocator;

public class PartItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private PartSearchResponse.PartSearchItem part;
    private Context context;

    /**
     * The constructor only looks up these public views; nothing in this class sets their content.
     */
    public TextView itemIdText;
    public TextView modelText;
    public TextView titleText;
    public ImageView supersedesIcon;
    public LinearLayout topRowHeader;

    public PartItemViewHolder(View itemView, PartSearchResponse.PartSearchItem part, Context context) {
        super(itemView);
        this.context = context;
        this.part = part;
        itemIdText = itemView.findViewById(R.id.tv_item_id);
        modelText = itemView.findViewById(R.id.tv_model_description);
        titleText = itemView.findViewById(R.id.tv_big_font_title);
        supersedesIcon = itemView.findViewById(R.id.iv_suspersedes_icon);
        topRowHeader = itemView.findViewById(R.id.ll_top_row_header);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The part list request is issued before the screen starts, with no connectivity check.
        // The extras carry the brand and model description, with the model number as the lookup
        // key.
        PartsRepository cMonitor = AppServiceLocator.getInstance().getNotificationService(context);
        cMonitor.requestPartList(part.modelNumber);

        Intent intent = new Intent(context, SearchDetailFragmentActivity.class);
        intent.putExtra("currentFragment", "productDetailsParts");
        intent.putExtra("partsListBrandKey", part.brand);
        intent.putExtra("partsListModelDescription", part.modelDescription);
        intent.putExtra("partsListCriteriaKey", part.modelNumber);
        this.context.startActivity(intent);
    }
}
