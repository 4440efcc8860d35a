/*
 * Stand-in for MaterialDialogs 0.9 (com.afollestad.material-dialogs:core), whose release needs the
 * old Android support library and so cannot be used beside AndroidX. Built on the AndroidX
 * AlertDialog, with only the members this app calls: title, content, a plain or single-choice item
 * list, an indeterminate progress bar, three buttons and their callbacks.
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MaterialDialog extends AlertDialog {

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    private final Builder builder;
    private int selectedIndex;
    private View selectedView;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        this.selectedIndex = builder.selectedIndex;
        if (builder.title != null) setTitle(builder.title);
        if (builder.content != null) setMessage(builder.content);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable && builder.canceledOnTouchOutside);
        addButton(BUTTON_POSITIVE, builder.positiveText, DialogAction.POSITIVE, builder.onPositive);
        addButton(BUTTON_NEUTRAL, builder.neutralText, DialogAction.NEUTRAL, builder.onNeutral);
        addButton(BUTTON_NEGATIVE, builder.negativeText, DialogAction.NEGATIVE, builder.onNegative);
        if (builder.items != null) {
            setView(createList());
        } else if (builder.progress) {
            ProgressBar bar = new ProgressBar(builder.context);
            bar.setIndeterminate(true);
            setView(bar);
        }
        setOnShowListener(d -> styleContent());
    }

    private void addButton(int which, CharSequence text, final DialogAction action, final SingleButtonCallback callback) {
        if (text == null) return;
        setButton(which, text, (d, w) -> {
            if (action == DialogAction.POSITIVE && builder.singleChoiceCallback != null && selectedIndex >= 0) {
                builder.singleChoiceCallback.onSelection(this, selectedView, selectedIndex, builder.items.get(selectedIndex));
            }
            if (callback != null) callback.onClick(this, action);
        });
    }

    private ListView createList() {
        final ListView list = new ListView(builder.context);
        boolean single = builder.singleChoiceCallback != null;
        list.setAdapter(new ArrayAdapter<>(builder.context, single
                ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1, builder.items));
        if (single) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (selectedIndex >= 0) list.setItemChecked(selectedIndex, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CharSequence text = builder.items.get(position);
                if (builder.listCallback != null) {
                    dismiss();
                    builder.listCallback.onSelection(MaterialDialog.this, view, position, text);
                } else if (builder.singleChoiceCallback != null) {
                    selectedIndex = position;
                    selectedView = view;
                    // Without a positive button the choice is final at once.
                    if (builder.positiveText == null
                            && builder.singleChoiceCallback.onSelection(MaterialDialog.this, view, position, text)) {
                        dismiss();
                    }
                }
            }
        });
        return list;
    }

    private void styleContent() {
        TextView message = findViewById(android.R.id.message);
        if (message == null) return;
        if (builder.contentColor != 0) message.setTextColor(builder.contentColor);
        if (builder.regularFont != null) message.setTypeface(builder.regularFont);
    }

    public static class Builder {
        protected final Context context;
        CharSequence title;
        CharSequence content;
        int contentColor;
        Typeface mediumFont;
        Typeface regularFont;
        List<CharSequence> items;
        ListCallback listCallback;
        ListCallbackSingleChoice singleChoiceCallback;
        int selectedIndex = -1;
        CharSequence positiveText;
        CharSequence neutralText;
        CharSequence negativeText;
        SingleButtonCallback onPositive;
        SingleButtonCallback onNegative;
        SingleButtonCallback onNeutral;
        boolean cancelable = true;
        boolean canceledOnTouchOutside = true;
        boolean progress;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(@NonNull CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(@NonNull CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentColor(int color) {
            this.contentColor = color;
            return this;
        }

        /**
         * The medium face is stored but never applied, and the regular face reaches only the
         * message text; MaterialDialogs uses the medium face for the title and buttons.
         */
        public Builder typeface(Typeface medium, Typeface regular) {
            this.mediumFont = medium;
            this.regularFont = regular;
            return this;
        }

        public Builder items(@NonNull Collection collection) {
            this.items = new ArrayList<>();
            for (Object item : collection) items.add(String.valueOf(item));
            return this;
        }

        public Builder itemsCallback(@NonNull ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, @NonNull ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.singleChoiceCallback = callback;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            return positiveText(context.getText(positiveRes));
        }

        public Builder positiveText(@NonNull CharSequence message) {
            this.positiveText = message;
            return this;
        }

        public Builder neutralText(@NonNull CharSequence message) {
            this.neutralText = message;
            return this;
        }

        public Builder negativeText(int negativeRes) {
            return negativeText(context.getText(negativeRes));
        }

        public Builder negativeText(@NonNull CharSequence message) {
            this.negativeText = message;
            return this;
        }

        public Builder onPositive(@NonNull SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(@NonNull SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder onNeutral(@NonNull SingleButtonCallback callback) {
            this.onNeutral = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * Both arguments are ignored, so the bar is always indeterminate; in MaterialDialogs,
         * passing false with a max gives a determinate bar that counts up to that maximum.
         */
        public Builder progress(boolean indeterminate, int max) {
            this.progress = true;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
