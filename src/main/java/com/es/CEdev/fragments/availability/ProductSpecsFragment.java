/*
 * Shows a product's specification list under a header with the product title and image, and lets
 * the user flag specs to report. The public fields must be set before the view is built: `specs`
 * feeds a KeyValueAdapter in a non-scrolling list inside a ScrollView, and `bindHeader` reads
 * `pageTitle` and `imageUrl` on every resume. The report button works in two steps. The first
 * click shows checkboxes and a hint. The second click sends the selected entries, joined by
 * newlines, to FeedbackActivity. On API 23 and up, a drag collapses the report-specs bar, and a
 * Handler-posted runnable polls until scrolling has been idle, then expands the bar back to the
 * height recorded after the first layout.
 */
package com.es.CEdev.fragments.availability;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.activities.FeedbackActivity;
import com.es.CEdev.adapters.KeyValueAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.customViews.NonScrollListView;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.LinkedHashMap;
import java.util.Set;

public class ProductSpecsFragment extends BaseFragment {
    /**
     * Must be non-null by the first onResume, because bindHeader calls replace on it.
     */
    public String pageTitle;
    /**
     * When null, no adapter is created and the report button click does nothing.
     */
    public LinkedHashMap<String, String> specs;
    public String imageUrl;
    /**
     * Sent to FeedbackActivity as the "pageProductNumber" extra.
     */
    public String productNumber;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * scrollCheckRunnable runs there while touching views.
     */
    final Handler handler = new Handler();
    // false while the report specs container is collapsed during a scroll
    private boolean canAnimate = true;

    private Context context;
    private LinearLayout productDetailsContainer;
    private LinearLayout reportSpecsContainer;
    private Button reportSpecsButton;
    private LinearLayout errorMessageContainer;
    private ScrollView scrollContainer;
    private TextView errorMessage;
    private ImageButton errorCloseButton;
    private LinearLayout productHeaderContainer;
    private LinearLayout productHeader;
    private ImageView headerRightImage;
    private ImageView headerRightImageZoom;
    private TextView headerTitle;
    private LinearLayout pricingContainer;

    private NonScrollListView specsList;
    private KeyValueAdapter specsAdapter;

    private ResponseListener callbacks;

    private View rootView;

    /**
     * This is the <<height>> of the animated view used during the scrolling
     * animation with respect to the "Report Specs" feature/functionality
     */
    private int reportSpecsExpandedHeight = 0;
    /**
     * -1 means no scroll is being tracked. Each scroll change, and each collapse, sets it to the
     * current time in milliseconds.
     */
    private long lastScrollTime = -1;
    /**
     * Serves both as the polling interval of scrollCheckRunnable and as the idle time, in
     * milliseconds, that must pass before the bar is restored.
     */
    private int scrollIdleDelay = 100;
    /**
     * Scroll position of the scroll container, recorded once scrolling has settled
     */
    private int savedScrollY = 0;
    /**
     * The is the height of the animated view used during the scrolling
     * animation with respect to the "Report Specs" feature/functionality
     */
    private int touchedReportSpecsHeight = 0;
    /**
     * Only assigned on API 23 and up, and only posted from the touch listener that is set in the
     * same branch.
     */
    private Runnable scrollCheckRunnable;

    private View.OnClickListener reportSpecsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no specs there is no adapter, so the click is ignored.
            if (specsAdapter == null) {
                return;
            }
            // Hides any earlier message before this click decides whether to show the hint again.
            rootView.findViewById(R.id.ll_error_message_container).setVisibility(View.GONE);
            // The default label goes back to the feedback text. The hint branch below overrides it
            // with "next".
            reportSpecsButton.setText(getActivity().getResources().getString(R.string.feedback_specs));

            // first click (indicated by checkboxes NOT visible),
            // will make it display next, which will send the reported specs to the feedback activity
            if(specsAdapter.showCheckBoxes){
                // second click (indicated by checkboxes visible, grab list of selected specs, then open up feedback activity)
                Set<String> selectedSpecs = specsAdapter.selected;
                // Each selected entry is followed by a newline, so a selection of "Width" and
                // "Weight" gives "Width\nWeight\n" in the set's iteration order. An empty
                // selection sends an empty string.
                String selectedSpecsDisplayString = "";

                for(String spec : selectedSpecs){
                    selectedSpecsDisplayString += spec + "\n";
                }

                Intent intent = new Intent(context, FeedbackActivity.class);
                intent.putExtra("pageComingFromName", "ProductDetailsSpecsFragment");
                intent.putExtra("reportedSpecs", selectedSpecsDisplayString);
                intent.putExtra("pageProductNumber", productNumber);

                context.startActivity(intent);

            } else{
                showErrorMessage(rootView, getActivity().getResources().getString(R.string.warning_select_wrong_specs), AppUtils.getColorCompat(context, R.color.gray), AppUtils.getColorCompat(context, R.color.white), 0.54f);
                reportSpecsButton.setText(getActivity().getResources().getString(R.string.button_text_next));
            }

            // Toggles after the branch, so the check above reads the pre-click state. After a send
            // the checkboxes hide, and the next click starts the cycle again.
            specsAdapter.setCheckBoxesVisible(!specsAdapter.showCheckBoxes);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the click listener and bindHeader, which run after onCreate.
        context = getActivity();

        // The host activity must implement ResponseListener, or this cast throws
        // ClassCastException.
        callbacks = (ResponseListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        scrollContainer = (ScrollView) rootView.findViewById(R.id.sv_product_details_specs_page_container);
        productDetailsContainer = (LinearLayout) rootView.findViewById(R.id.ll_product_details_specs_page_container);
        reportSpecsContainer = (LinearLayout) rootView.findViewById(R.id.ll_report_specs_container);
        reportSpecsButton = (Button) rootView.findViewById(R.id.btn_report_specs);
        reportSpecsButton.setOnClickListener(reportSpecsClickListener);

        errorMessageContainer = (LinearLayout) rootView.findViewById(R.id.ll_error_message_container);
        errorMessageContainer.setVisibility(View.GONE);
        errorMessage = (TextView) rootView.findViewById(R.id.tv_error_message);
        // Default text only; showErrorMessage replaces it when the hint is shown.
        errorMessage.setText(getResources().getString(R.string.error_simple));

        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear
                errorMessageContainer.setVisibility(View.GONE);
            }
        });

        productHeaderContainer = (LinearLayout) rootView.findViewById(R.id.ll_product_details_header_container);
        productHeader = (LinearLayout) rootView.findViewById(R.id.ll_product_details_header);
        headerTitle = (TextView) rootView.findViewById(R.id.tv_product_details_header_title);
        headerRightImage = (ImageView) rootView.findViewById(R.id.iv_product_details_header_right_image);
        headerRightImageZoom = (ImageView) rootView.findViewById(R.id.iv_product_details_header_right_image_zoom);
        //Search image zoom is not used for specs fragment
        headerRightImageZoom.setVisibility(View.GONE);

        pricingContainer = (LinearLayout) rootView.findViewById(R.id.ll_product_details_pricing);
        // pricing is hidden on the specs page
        pricingContainer.setVisibility(View.GONE);

        specsList = (NonScrollListView) rootView.findViewById(R.id.sv_product_details_specs_list);

        if (specs != null) {
            // append an empty trailing row
            specs.put("","");
            specsAdapter = new KeyValueAdapter(getActivity().getApplicationContext(), R.layout.listview_item_simple_key_value, specs, true, false);
            specsList.setAdapter(specsAdapter);
            specsList.setDividerHeight(0);
        }

        applyTypefaces();

        // record the report specs container's height once layout is complete
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the height is taken once, from the first full layout. Later
                // passes during a collapse would otherwise store a smaller or zero height.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                reportSpecsExpandedHeight = reportSpecsContainer.getHeight();
            }
        });

        // setOnScrollChangeListener on View needs API 23. Below that, no scroll listeners are
        // bound and the bar never collapses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // SCROLL needs to have a few listeners bound to it.
            scrollContainer.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Every scroll event pushes back the idle deadline that scrollCheckRunnable
                    // waits for.
                    lastScrollTime = System.currentTimeMillis();
                }
            });

            // The touch overlap listener
            scrollContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Only a drag starts a collapse, and only while the bar has height. canAnimate
                    // stays false until the runnable resets it, so later moves in the same gesture
                    // do nothing.
                    if(event.getAction() == MotionEvent.ACTION_MOVE && reportSpecsContainer.getHeight() > 0 && canAnimate) {
                        canAnimate = false;

                        // first, recalculate the height of the "animating"
                        // "collapse", report specs container
                        touchedReportSpecsHeight = reportSpecsContainer.getHeight();

                        // collapse the report specs container
                        AppUtils.animateHeight(reportSpecsContainer, 0);

                        // Seeds the idle timer so the first check does not restore the bar at once
                        // when no scroll event has arrived yet.
                        lastScrollTime = System.currentTimeMillis();

                        // start checking for the end of the scroll
                        handler.postDelayed(scrollCheckRunnable, scrollIdleDelay);

                    }
                    // Returning false leaves the touch for the ScrollView, so scrolling itself is
                    // unaffected.
                    return false;
                }
            });

            // Restores the report specs container once scrolling has been idle for scrollIdleDelay ms
            scrollCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    // The test is strictly greater. With the last scroll at 1000 ms, a check at
                    // 1080 sees 80 and reposts, and a check at 1180 sees 180 and restores.
                    if ((System.currentTimeMillis() - lastScrollTime) > scrollIdleDelay) {
                        savedScrollY = scrollContainer.getScrollY();
                        lastScrollTime = -1;
                        canAnimate = true;

                        // Restores the height recorded after the first layout, not
                        // touchedReportSpecsHeight.
                        AppUtils.animateHeight(reportSpecsContainer, reportSpecsExpandedHeight);
                    } else {
                        handler.postDelayed(this, scrollIdleDelay);
                    }
                }
            };
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        AppUtils.parseApiDate(getActivity(), "product specs");

        callbacks.resolveColor(getTag());

        // Runs on every resume, so the title and image are set again each time the fragment
        // returns.
        bindHeader();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.product_details_specs;
    }

    private void applyTypefaces() {
        errorMessage.setTypeface(RobotoTypefaces.getBold(this.getActivity().getApplicationContext()));
        headerTitle.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    private void bindHeader() {
        // Only the &quot; entity is decoded, so 12&quot; Pipe becomes 12" Pipe. Other entities
        // stay as written.
        headerTitle.setText(pageTitle.replace("&quot;", "\""));

        // Loads the product image into the header's right image through the shared resource
        // manager.
        AppServiceLocator.getInstance().getResourceManager(context).loadUrl(context, imageUrl, headerRightImage);
    }

    /**
     * Looks views up from `root` on each call and sets a new close listener each time. The alpha
     * applies to the whole container, text included; the report hint passes 0.54.
     */
    private void showErrorMessage(View root, String message, int backgroundColor, int textColor, float alpha) {
        final LinearLayout errorMessageContainer = (LinearLayout) root.findViewById(R.id.ll_error_message_container);
        errorMessageContainer.setVisibility(View.VISIBLE);
        errorMessageContainer.setBackgroundColor(backgroundColor);
        errorMessageContainer.setAlpha(alpha);

        TextView errorMessageText = (TextView) root.findViewById(R.id.tv_error_message);
        errorMessageText.setTextColor(textColor);
        errorMessageText.setGravity(Gravity.LEFT);
        errorMessageText.setText(message);

        ImageButton errorMessageClose = (ImageButton) root.findViewById(R.id.ib_error_message);

        errorMessageClose.setColorFilter(textColor);
        errorMessageClose.setImageResource(R.drawable.cancel_info);

        errorMessageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorMessageContainer.setVisibility(View.GONE);
            }
        });

        ImageView errorMessageIcon = (ImageView) root.findViewById(R.id.iv_error_message);
        errorMessageIcon.setImageResource(R.drawable.error_info);
        errorMessageIcon.setColorFilter(textColor);
        errorMessageIcon.setVisibility(View.VISIBLE);
    }

}
