/*
 * Labelled text input that reads its label, hint and clear-button option from styled XML
 * attributes, then keeps the floating label and clear button in step with the text. Every text
 * change animates the visibility switch through a delayed transition on the container. The label
 * is hidden while the box is empty and shown once it has text.
 */
package com.es.CEdev.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.es.Baker.R;

public class InputText extends RelativeLayout {
    public ImageButton clearButton;
    public EditText inputEditText;
    public TextView labelView;
    public RelativeLayout transitionContainer;

    public InputText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        InputText.inflate(getContext(), R.layout.input_text, this);

        String label;
        String hint;
        // Final so the text-change subscriber can read it.
        final Boolean allowClear;
        // Attributes are read by index from the InputText styleable, and the array is recycled in
        // finally even if a read throws. allowClear defaults to true when the attribute is absent.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.InputText, 0, 0);

        try {
            label = array.getString(2);
            hint = array.getString(1);
            allowClear = array.getBoolean(0, true);
        } finally {
            array.recycle();
        }

        this.transitionContainer = (RelativeLayout) findViewById(R.id.input_text_container);

        this.inputEditText = (EditText) findViewById(R.id.et_input_text);
        this.inputEditText.setHint(hint);

        this.clearButton = (ImageButton) findViewById(R.id.ib_clean_text);

        this.labelView = (TextView) findViewById(R.id.tv_input_text_label);
        this.labelView.setText(label);

        if(allowClear) {
            this.clearButton.setVisibility(VISIBLE);
            this.clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputEditText.setText("");
                }
            });
        } else {
            this.clearButton.setVisibility(GONE);
        }

        // Observe changes to the text field
        RxTextView.textChanges(this.inputEditText).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                onTextChanged(charSequence);
            }

            /**
             * Handle text input
             * @param charSequence the current text of the field
             */
            public void onTextChanged(CharSequence charSequence) {
                // Animates the visibility changes below. The subscription also fires once with the
                // current text when subscribed, so an empty box starts with the label hidden and
                // the clear button gone, despite the VISIBLE set earlier.
                TransitionManager.beginDelayedTransition(transitionContainer);

                if (charSequence.length() == 0) {
                    // INVISIBLE keeps the label's space so the layout does not shift, while the
                    // clear button is removed with GONE.
                    labelView.setVisibility(INVISIBLE);
                    clearButton.setVisibility(GONE);

                } else {
                    labelView.setVisibility(VISIBLE);
                    clearButton.setVisibility(allowClear ? VISIBLE : GONE);
                }
            }
        });
    }
}
