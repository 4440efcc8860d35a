/*
 * Stand-in for PlugPDF (not served by any registry): asks for a document's password.
 */
package com.epapyrus.plugpdf;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public abstract class PasswordDialog {

    private final Context context;

    public PasswordDialog(Context context) {
        this.context = context;
    }

    public abstract void onInputtedPassword(String password);

    public void show() {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(context)
                .setTitle("Password")
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onInputtedPassword(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
