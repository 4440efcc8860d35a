/*
 * Builds a horizontal row of step markers, with labels and connector lines, from a list of
 * StepItem and colors each marker by its completed flag. The visible content lives in views
 * inflated from layouts, not in this View's own drawing. The constructor inflates statusView,
 * buildSteps adds one step_progress_view per item and hides the outer lines, and refreshSteps
 * applies the colors. Callers add statusView to their layout and, after changing completed flags
 * on the same list, call refreshSteps to recolor.
 */
package com.es.CEdev.fragments3;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

public class StepProgressView extends View
{
    public View statusView;
    private Activity activity;
    private LayoutInflater inflater;
    private List<StepItem> steps;
    private List<View> stepViews;
    private boolean showLabels;

    public StepProgressView(Activity activity, List<StepItem> steps, boolean showLabels)
    {
        super(activity);
        this.activity = activity;
        stepViews = new ArrayList<>();

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.steps = steps;
        this.showLabels = showLabels;

        inflateStatusView();

        buildSteps();
    }

    private void inflateStatusView()
    {
        statusView = inflater.inflate(R.layout.step_status_container, null);
    }

    private void buildSteps()
    {
        // Each step gets the same layout weight with zero width, so the steps share the row
        // equally: for 3 steps size is 33, and for 7 it is 14, and the rounding makes no
        // difference because all weights match. An empty list throws ArithmeticException here.
        int size = 100 / steps.size();

        LinearLayout containerSteps = (LinearLayout) statusView.findViewById(R.id.ll_steps_view_container);
        containerSteps.removeAllViews();

        for (int i = 0; i < steps.size(); i++)
        {
            LinearLayout stepView = (LinearLayout) inflater.inflate(R.layout.step_progress_view, null);
            stepView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, size));

            TextView statusText = (TextView) stepView.findViewById(R.id.tvBottomStatus);
            statusText.setTypeface(RobotoTypefaces.getRegular(activity));
            StepItem item = steps.get(i);

            statusText.setText(item.label);

            TextView burbleStatusText = (TextView) stepView.findViewById(R.id.tvBurbleText);
            burbleStatusText.setTypeface(RobotoTypefaces.getRegular(activity));
            burbleStatusText.setVisibility(showLabels ? VISIBLE : GONE);

            View vLeftHLine = stepView.findViewById(R.id.vLeftLine);
            View vRightHLine = stepView.findViewById(R.id.vRightLine);

            // The first step has no left connector and the last has no right one, so a single step
            // loses both.
            if (i == 0)
            {
                vLeftHLine.setVisibility(GONE);
            }
            if (i == steps.size() - 1)
            {
                vRightHLine.setVisibility(GONE);
            }
            containerSteps.addView(stepView);
            stepViews.add(stepView);
        }

        refreshSteps();
    }

    public void refreshSteps()
    {
        for (int i = 0; i < stepViews.size(); i++)
        {
            // The list is kept by reference, not copied, so if the caller changes its length, the
            // counts differ and this refresh updates nothing.
            if (stepViews.size() == steps.size())
            {
                View stepView = stepViews.get(i);
                TextView statusText = (TextView) stepView.findViewById(R.id.tvBottomStatus);
                statusText.setTypeface(RobotoTypefaces.getRegular(activity));

                StepItem item = steps.get(i);
                statusText.setText(item.label);

                TextView burbleStatusText = (TextView) stepView.findViewById(R.id.tvBurbleText);
                burbleStatusText.setTypeface(RobotoTypefaces.getRegular(activity));
                burbleStatusText.setVisibility(showLabels ? VISIBLE : GONE);

                View vLeftHLine = stepView.findViewById(R.id.vLeftLine);

                int index = i - 1;

                // connector line of the previous step that leads into this one
                View vRightHLine = null;

                if (index >= 0)
                {
                    vRightHLine = stepViews.get(index).findViewById(R.id.vRightLine);
                }

                LinearLayout burble = (LinearLayout) stepView.findViewById(R.id.tv_burble);

                // A step's completion colors its own left line and the previous step's right line,
                // so each connector takes the color of the step it leads into. For [done, done,
                // open], the line between steps 0 and 1 is accent and the line between steps 1 and
                // 2 is gray.
                if (item.completed)
                {
                    burble.setBackground(AppUtils.getDrawableCompat(activity, R.drawable.circle_steep_view));

                    vLeftHLine.setBackgroundColor(AppUtils.getColorCompat(activity, R.color.contractor_text_accent));
                    if (vRightHLine != null)
                    {
                        vRightHLine.setBackgroundColor(AppUtils.getColorCompat(activity, R.color.contractor_text_accent));
                    }

                    statusText.setTextColor(AppUtils.getColorCompat(activity, R.color.contractor_text_accent));
                    statusText.setAlpha(1);
                }
                else
                {
                    burble.setBackground(AppUtils.getDrawableCompat(activity, R.drawable.circle_steep_view_default));

                    vLeftHLine.setBackgroundColor(AppUtils.getColorCompat(activity, R.color.gray_common_light));
                    if (vRightHLine != null)
                    {
                        vRightHLine.setBackgroundColor(AppUtils.getColorCompat(activity, R.color.gray_common_light));
                    }

                    statusText.setTextColor(AppUtils.getColorCompat(activity, R.color.black));
                    statusText.setAlpha((float) 0.54);
                }
            }
        }
    }

    /**
     * Plain holder: label is the text shown under the step, and completed picks accent or gray
     * styling; refreshSteps reads these fields again on each call.
     */
    public static class StepItem
    {
        public String key;
        public String label;
        public boolean completed;

        public StepItem(String key, String label, boolean completed)
        {
            this.key = key;
            this.label = label;
            this.completed = completed;
        }
    }
}
