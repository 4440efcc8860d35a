/*
 * Two-button toggle that is inflated from a layout. Selecting one side paints it with the accent
 * colour, greys the other and marks it selected. Clicks and the selectLeft/selectRight calls run
 * the same steps. Each pushes true to the matching subject only when selection actually moves to
 * that side. Neither button starts selected, so the first selection of either side always emits,
 * and setType only relabels the buttons.
 */
package com.es.CEdev.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.es.Baker.R;

import rx.subjects.PublishSubject;

public class PtCalculatorToggleButton extends LinearLayout {

    private Button leftButton;
    private Button rightButton;

    /**
     * PublishSubject hands each value only to observers subscribed at that moment, so listeners
     * must subscribe before any selection they need to see; the value emitted is always true.
     */
    public PublishSubject<Object> leftSelectedSubject = PublishSubject.create();
    public PublishSubject<Object> rightSelectedSubject  = PublishSubject.create();

    public PtCalculatorToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    /**
     * Types 0 and 1 pick a label pair; any other value leaves the current labels unchanged, and
     * the selection state is never reset here.
     */
    public void setType(int type) {
        switch (type){
            case 0:
                leftButton.setText(getResources().getString(R.string.pt_calc_btn_f));
                rightButton.setText(getResources().getString(R.string.pt_calc_btn_c));
                break;
            case 1:
                leftButton.setText(getResources().getString(R.string.pt_calc_btn_psig));
                rightButton.setText(getResources().getString(R.string.pt_calc_btn_barg));
                break;
        }
    }

    /**
     * Both buttons are looked up right after inflation; the left listener reads rightButton, which
     * is assigned before any click can reach it.
     */
    private void setupViews(){
        inflate(getContext(), R.layout.custom_toggle_button, this);

        leftButton = (Button) findViewById(R.id.custom_toggle_button_left);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                leftButton.setBackground(getResources().getDrawable(R.color.contractor_color_accent));
                rightButton.setBackground(getResources().getDrawable(R.color.LightGrey));
                // The background is repainted on every click, but the selected flag guards
                // emission, so repeated clicks on an already selected side send nothing.
                if (!leftButton.isSelected()) {
                    leftButton.setSelected(true);
                    rightButton.setSelected(false);
                    leftSelectedSubject.onNext(true);
                }
            }
        });

        rightButton = (Button) findViewById(R.id.custom_toggle_button_right);
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                rightButton.setBackground(getResources().getDrawable(R.color.contractor_color_accent));
                leftButton.setBackground(getResources().getDrawable(R.color.LightGrey));
                if (!rightButton.isSelected()) {
                    rightButton.setSelected(true);
                    leftButton.setSelected(false);
                    rightSelectedSubject.onNext(true);
                }
            }
        });
    }

    /**
     * Runs the same steps as the left click listener, so selection made from code also notifies
     * subscribers.
     */
    public void selectLeft() {
        leftButton.setBackground(getResources().getDrawable(R.color.contractor_color_accent));
        rightButton.setBackground(getResources().getDrawable(R.color.LightGrey));
        if (!leftButton.isSelected()) {
            leftButton.setSelected(true);
            rightButton.setSelected(false);
            leftSelectedSubject.onNext(true);
        }
    }

    public void selectRight() {
        rightButton.setBackground(getResources().getDrawable(R.color.contractor_color_accent));
        leftButton.setBackground(getResources().getDrawable(R.color.LightGrey));
        if (!rightButton.isSelected()) {
            rightButton.setSelected(true);
            leftButton.setSelected(false);
            rightSelectedSubject.onNext(true);
        }
    }

}
