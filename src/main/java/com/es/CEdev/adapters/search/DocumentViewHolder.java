/*
 * Shows one document search result (model number and description) in a list row and, when the row
 * is tapped, opens the document detail screen for that model. bind stores the model and attaches
 * the click listener, so a row can only be clicked after it has been bound. onClick then hands the
 * stored model to openDocument, which checks connectivity before doing anything else.
 */
package com.es.CEdev.adapters.search;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.SearchDetailFragmentActivity;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.models.parts.typeahead.ModelInfo;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.RobotoTypefaces;

public class DocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ModelInfo document;
    String searchKey;

    TextView numberText;
    TextView descriptionText;
    private Context context;

    /**
     * Looks up both text views and sets their typeface once, so rebinding a recycled row only
     * changes the text.
     */
    public DocumentViewHolder(View itemView, String searchKey, Context context) {
        super(itemView);
        this.context = context;
        this.searchKey = searchKey;
        numberText = itemView.findViewById(R.id.tv_product_number);
        descriptionText = itemView.findViewById(R.id.tv_product_description);
        numberText.setTypeface(RobotoTypefaces.getRegular(context));
        descriptionText.setTypeface(RobotoTypefaces.getRegular(context));
    }

    @Override
    public void onClick(View view) {
      openDocument(document);
    }

    public void bind(ModelInfo document) {
        this.document = document;
        numberText.setText(document.getModelNum());
        descriptionText.setText(document.getModelDescription());
        // The listener is attached only here, so onClick never runs for a row that has not been
        // bound to a document.
        itemView.setOnClickListener(this);
    }

    /**
     * Offline, no screen is started and the offline message from the service locator is shown
     * instead. Online, the extras select the documents fragment keyed by the model number, with an
     * empty image URL and documents visibility set to true.
     */
    private void openDocument(ModelInfo document){
        final boolean online = new ConnectivityChecker().isConnected(context);
        if(online){
            Intent intent = new Intent(context, SearchDetailFragmentActivity.class);
            intent.putExtra("currentFragment", "productDetailsDocs");
            intent.putExtra("documentsCriteriaKey", document.getModelNum());
            intent.putExtra("documentsDescription", document.getModelDescription());
            intent.putExtra("documentsImageUrl", "");
            intent.putExtra("documentsVisibility", true);
            this.context.startActivity(intent);
        } else {
            AppServiceLocator.getInstance().getGiftService(context).showOfflineMessage();
        }
    }
}
