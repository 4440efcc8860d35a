/*
 * Shows a dialog with a product's id and description, taken from three string arguments that
 * newInstance stores in the fragment's bundle. The positive button only closes the dialog. The
 * negative button calls addToCartBySearchType, which uses the search type to pick one
 * session-manager "show" setting and stores false for it. When the type matches none of the four
 * known values, it logs a message and dismisses instead. onCreateDialog reads the fields back from
 * the arguments, so creating the fragment through newInstance is what fills them.
 */
package com.es.CEdev.fragments2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.es.Baker.R;
import com.es.CEdev.utils.AppServiceLocator;

public class AddToCartDialogFragment extends DialogFragment {

    private static String LOG_TAG = "b";
    private String productId;
    private String productDescription;
    private String searchType;

    /**
     * Stores the three values under fixed bundle keys so they survive fragment recreation;
     * onCreateDialog reads back exactly these keys.
     */
    public static AddToCartDialogFragment newInstance(String productId, String productDescription, String searchType) {
        AddToCartDialogFragment addToCartDialogFragment = new AddToCartDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("addToCartProductId",productId);
        bundle.putString("addToCartProductDescription",productDescription);
        bundle.putString("addToCartSearchType", searchType);
        addToCartDialogFragment.setArguments(bundle);
        return addToCartDialogFragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // Without arguments the three fields stay null, and the text views show empty text.
        if (getArguments() != null) {
            productId = getArguments().getString("addToCartProductId");
            productDescription = getArguments().getString("addToCartProductDescription");
            searchType = getArguments().getString("addToCartSearchType");
        }
        // The title feature is requested on the dialog built by the superclass, while the dialog
        // returned below comes from the AlertDialog builder.
        super.onCreateDialog(savedInstanceState).requestWindowFeature(Window.FEATURE_NO_TITLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The inflated layout supplies the two text views found below and becomes the whole dialog
        // body, so no default message is shown.
        View dialogLayout = inflater.inflate(R.layout.add_to_cart_dialog, null);

        TextView productIdView = (TextView) dialogLayout.findViewById(R.id.product_id_add_to_cart);
        TextView productDescriptionView = (TextView) dialogLayout.findViewById(R.id.product_description_add_to_cart);


        productIdView.setText(productId);
        productDescriptionView.setText(productDescription);

        // AlertDialog closes itself after either button is pressed; only the negative button has a
        // further effect, recording the choice for the current search type.
        builder.setView(dialogLayout)
                .setPositiveButton(R.string.service_bench_transfer_claim_go_back_popup_action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AddToCartDialogFragment.this.dismiss();
                    }})
                .setNegativeButton(R.string.pop_up_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            addToCartBySearchType();
                    }});

        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    /**
     * Maps each of the four recognised search-type strings to its own session-manager setter and
     * writes false for it; for example, "addToCartPartsSearch" stores false through
     * saveShowPartsSearchDialog. Any other value is logged as incorrect and the dialog is
     * dismissed.
     */
    private void addToCartBySearchType() {
        switch(searchType){
            case "addToCartProductSearch":
                AppServiceLocator.getInstance().getSessionManager().saveShowProductSearchDialog(getActivity(), false);
                break;
            case "addToCartAssociatedProductSearch":
                AppServiceLocator.getInstance().getSessionManager().saveShowProdsPopup(getActivity(), false);
                break;
            case "addToCartPartsSearch":
                AppServiceLocator.getInstance().getSessionManager().saveShowPartsSearchDialog(getActivity(), false);
                break;
            case "addToCartSupersedesSearch":
                AppServiceLocator.getInstance().getSessionManager().saveShowSupersedesSearchDialog(getActivity(), false);
                break;
            default:
                AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(LOG_TAG, 'v', "Incorrect SearchType passed into DialogFragment");
                AddToCartDialogFragment.this.dismiss();
        }
    }
}
