/*
 * Builds a two-button alert dialog from the rate-app title and message strings and hands each
 * choice to the hosting activity through FeedbackView. The host reference is taken once, when the
 * dialog is created, and each button's listener calls it later.
 */
package com.es.CEdev.fragments2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.es.Baker.R;

/**
 * Asks a user who rated above 4 to rate the app in the store. The host activity must implement
 * FeedbackView: accepting calls onDone, declining calls showSignedInHeader.
 */
public class FeedbackContract extends DialogFragment {

    public interface FeedbackView {
        void onDone();

        void showSignedInHeader();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast needs an attached host that implements FeedbackView, otherwise it throws
        // ClassCastException here at dialog creation.
        final FeedbackView view = (FeedbackView) getActivity();
        // AlertDialog closes itself after either button's listener returns. Back or an outside tap
        // cancels it without calling either FeedbackView method.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        view.onDone();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        view.showSignedInHeader();
                    }
                })
                .create();
    }
}
