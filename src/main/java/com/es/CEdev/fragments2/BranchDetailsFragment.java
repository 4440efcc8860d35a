/*
 * Shows one branch's details (a map, address, distance, phone numbers and weekly opening hours)
 * with a button that makes it the user's saved branch. On resume it either renders a branch
 * already held in branch or asks the shared controller for details by storeId, using the
 * controller's latitude and longitude only when both are non-zero. Results come back through the
 * controller's details and error subjects, which are subscribed on resume and unsubscribed on
 * pause. A successful result is stored and rendered by bindBranch, and an error shows the error
 * container with the exception's message. Views are looked up once in onCreateView, so rendering
 * depends on that having run first.
 */
package com.es.CEdev.fragments2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.Callback;
import com.es.CEdev.utils.RobotoTypefaces;

import java.text.ParseException;
import java.util.Calendar;

/**
 * Inflates whatever getLayoutId returns, and the host activity must implement ResponseListener
 * because onCreate casts it to that type.
 */
public class BranchDetailsFragment extends BaseFragment {

    /**
     * Id passed to the controller's details request when no branch is held at resume; it defaults
     * to the empty string and is passed on as is.
     */
    public String storeId = "";

    private View rootView;
    private RelativeLayout detailsContainer;
    private LinearLayout detailsBody;

    /**
     * The host activity cast to ResponseListener in onCreate; onResume passes this fragment's tag
     * to it.
     */
    private ResponseListener navigationListener;

    /**
     * Shared controller that issues the requests, owns the subjects this fragment listens to and
     * formats hours, distance and the map URL. onResume dereferences it without a check, so it
     * must be set before the fragment resumes.
     */
    public BranchInformationController branchRepository;

    /**
     * Only used by selectBranch, which calls onDone after the new branch is stored, so it must be
     * non-null by the time the header button is tapped on a branch that isn't yet saved.
     */
    public Callback appState;

    private Logger logger;

    private Context context;

    /**
     * Null until a lookup result arrives, unless the creator sets it; when non-null at resume, the
     * network request is skipped and the branch is rendered directly.
     */
    public Branch branch;

    public LinearLayout errorContainer;
    public TextView errorMessage;
    public ImageButton errorCloseButton;

    private ScrollView bodyScrollView;
    public  ImageView staticMap;
    public LinearLayout headerContainer;
    public  TextView headerTitle;
    public Button headerButton;
    public TextView headerAddress1;
    public TextView headerAddress2;
    public TextView headerDistance;
    public TextView headerCity;
    public  TextView headerPostcode;
    public LinearLayout directionButton;
    public  TextView directionText;
    /**
     * Row 1 holds only a bold header; row 2 shows the main phone, the fax row shows the fax, and
     * rows 3 and 4 show the two after-hours numbers. Row 5 gets a typeface but no text in the
     * shown code.
     */
    public LinearLayout phoneListContainer;
    public   TextView phoneHeaderRow1;
    public TextView phoneInfoRow1;
    public   TextView phoneHeaderRow2;
    public TextView phoneInfoRow2;
    public  TextView phoneHeaderFax;
    public TextView phoneInfoFax;
    public  TextView phoneHeaderRow3;
    public TextView phoneInfoRow3;
    public  TextView phoneHeaderRow4;
    public TextView phoneInfoRow4;
    public  TextView phoneHeaderRow5;
    public  TextView phoneInfoRow5;
    public LinearLayout   daysOfWeekContainer;

    /**
     * Row 1 holds only a bold header; rows 2 to 7 are Monday to Saturday and row 8 is Sunday,
     * matching how bindBranch fills and highlights them.
     */
    public TextView daysHeaderRow1;
    public TextView daysHeaderRow2;
    public TextView daysInfoRow2;
    public TextView daysHeaderRow3;
    public TextView daysInfoRow3;
    public TextView daysHeaderRow4;
    public TextView daysInfoRow4;
    public TextView daysHeaderRow5;
    public TextView daysInfoRow5;
    public TextView daysHeaderRow6;
    public TextView daysInfoRow6;
    public TextView daysHeaderRow7;
    public TextView daysInfoRow7;
    public TextView daysHeaderRow8;
    public TextView daysInfoRow8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        logger = AppServiceLocator.getInstance().getAnalyticsService(getActivity());
        navigationListener = (ResponseListener) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.presentPopup(getActivity(), "store details");
        navigationListener.resolveColor(getTag());
        subscribe();
        if (this.branch == null) {
            // Both coordinates must be non-zero for the location-aware request; if either is
            // exactly 0 (say latitude 0 with longitude 12.5) the plain request by id is used
            // instead.
            if (this.branchRepository.latitude != 0 && this.branchRepository.longitude != 0 ) {
                this.branchRepository.requestBranchDetailsNear(this.storeId, this.branchRepository.latitude, this.branchRepository.longitude);
            } else {
                this.branchRepository.requestBranchDetails(this.storeId);
            }
        } else {
            bindBranch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unsubscribe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        logger = AppServiceLocator.getInstance().getAnalyticsService(getActivity());
        bodyScrollView = (ScrollView) rootView.findViewById(R.id.sv_branch_details_container);
        errorContainer = (LinearLayout) rootView.findViewById(R.id.ll_error_message_container);
        errorContainer.setVisibility(View.GONE);
        errorMessage = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorMessage.setText(this.getResources().getString(R.string.error_simple));
        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorCloseButton.setVisibility(View.GONE);

        // A tap on the close button finishes the whole host activity, not just this fragment.
        errorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BranchDetailsFragment.this.getActivity().finish();
            }
        });

        detailsContainer = (RelativeLayout) rootView.findViewById(R.id.rl_branch_details_container);
        detailsBody = (LinearLayout) rootView.findViewById(R.id.ll_branch_details_body);
        staticMap = (ImageView) rootView.findViewById(R.id.iv_static_map_view);
        headerContainer = (LinearLayout) rootView.findViewById(R.id.ll_branch_details_header_container);
        headerTitle = (TextView) rootView.findViewById(R.id.tv_branch_details_header_title);
        headerButton = (Button) rootView.findViewById(R.id.bt_branch_detail_header_button);
        headerAddress1 = (TextView) rootView.findViewById(R.id.tv_branch_details_header_address1);
        headerAddress2 = (TextView) rootView.findViewById(R.id.tv_branch_details_header_address2);
        headerDistance = (TextView) rootView.findViewById(R.id.tv_branch_details_header_distance);
        headerCity = (TextView) rootView.findViewById(R.id.tv_branch_details_header_city);
        headerPostcode = (TextView) rootView.findViewById(R.id.tv_branch_details_header_postcode);

        directionButton = (LinearLayout) rootView.findViewById(R.id.ll_branch_details_get_direction_button);
        directionText = (TextView) rootView.findViewById(R.id.tv_branch_details_get_direction_text);

        phoneListContainer = (LinearLayout) rootView.findViewById(R.id.ll_phone_list_container);
        phoneHeaderRow1 = (TextView) rootView.findViewById(R.id.tv_phone_list_header_row1);
        phoneInfoRow1 = (TextView) rootView.findViewById(R.id.tv_phone_list_info_row1);
        phoneHeaderRow2 = (TextView) rootView.findViewById(R.id.tv_phone_list_header_row2);
        phoneInfoRow2 = (TextView) rootView.findViewById(R.id.tv_phone_list_info_row2);
        phoneHeaderFax = (TextView) rootView.findViewById(R.id.tv_phone_list_header_fax);
        phoneInfoFax = (TextView) rootView.findViewById(R.id.tv_phone_list_info_fax);
        phoneHeaderRow3 = (TextView) rootView.findViewById(R.id.tv_phone_list_header_row3);
        phoneInfoRow3 = (TextView) rootView.findViewById(R.id.tv_phone_list_info_row3);
        phoneHeaderRow4 = (TextView) rootView.findViewById(R.id.tv_phone_list_header_row4);
        phoneInfoRow4 = (TextView) rootView.findViewById(R.id.tv_phone_list_info_row4);
        phoneHeaderRow5 = (TextView) rootView.findViewById(R.id.tv_phone_list_header_row5);
        phoneInfoRow5 = (TextView) rootView.findViewById(R.id.tv_phone_list_info_row5);

        daysOfWeekContainer = (LinearLayout) rootView.findViewById(R.id.ll_days_of_week_container);
        daysHeaderRow1 = (TextView) rootView.findViewById(R.id.tv_days_of_week_header_row1);
        daysHeaderRow2 = (TextView) rootView.findViewById(R.id.tv_days_of_week_header_row2);
        daysInfoRow2 = (TextView) rootView.findViewById(R.id.tv_days_of_week_info_row2);
        daysHeaderRow3 = (TextView) rootView.findViewById(R.id.tv_days_of_week_header_row3);
        daysInfoRow3 = (TextView) rootView.findViewById(R.id.tv_days_of_week_info_row3);
        daysHeaderRow4 = (TextView) rootView.findViewById(R.id.tv_days_of_week_header_row4);
        daysInfoRow4 = (TextView) rootView.findViewById(R.id.tv_days_of_week_info_row4);
        daysHeaderRow5 = (TextView) rootView.findViewById(R.id.tv_days_of_week_header_row5);
        daysInfoRow5 = (TextView) rootView.findViewById(R.id.tv_days_of_week_info_row5);
        daysHeaderRow6 = (TextView) rootView.findViewById(R.id.tv_days_of_week_header_row6);
        daysInfoRow6 = (TextView) rootView.findViewById(R.id.tv_days_of_week_info_row6);
        daysHeaderRow7 = (TextView) rootView.findViewById(R.id.tv_days_of_week_header_row7);
        daysInfoRow7 = (TextView) rootView.findViewById(R.id.tv_days_of_week_info_row7);
        daysHeaderRow8 = (TextView) rootView.findViewById(R.id.tv_days_of_week_header_row8);
        daysInfoRow8 = (TextView) rootView.findViewById(R.id.tv_days_of_week_info_row8);

        // Runs after every lookup above because it sets fonts on those fields; bindBranch later
        // bolds the current day's row over the regular face set here.
        applyTypefaces();

        return rootView;
    }

    /**
     * Sets the error message and the first header row of the phone and hours lists to bold Roboto,
     * and every other text view to regular. Each call fetches the typeface from the application
     * context, so it needs the fragment to be attached to an activity.
     */
    private void applyTypefaces() {
        errorMessage.setTypeface(RobotoTypefaces.getBold(this.getActivity().getApplicationContext()));
        headerTitle.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        headerButton.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        headerAddress1.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        headerAddress2.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        headerDistance.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        headerCity.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        headerPostcode.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));

        directionText.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));

        phoneHeaderRow1.setTypeface(RobotoTypefaces.getBold(this.getActivity().getApplicationContext()));
        phoneInfoRow1.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        phoneHeaderRow2.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        phoneInfoRow2.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        phoneHeaderFax.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        phoneInfoFax.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        phoneHeaderRow3.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        phoneInfoRow3.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        phoneHeaderRow4.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        phoneInfoRow4.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        phoneHeaderRow5.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        phoneInfoRow5.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));

        daysHeaderRow1.setTypeface(RobotoTypefaces.getBold(this.getActivity().getApplicationContext()));
        daysHeaderRow2.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysInfoRow2.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysHeaderRow3.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysInfoRow3.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysHeaderRow4.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysInfoRow4.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysHeaderRow5.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysInfoRow5.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysHeaderRow6.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysInfoRow6.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysHeaderRow7.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysInfoRow7.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysHeaderRow8.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
        daysInfoRow8.setTypeface(RobotoTypefaces.getRegular(this.getActivity().getApplicationContext()));
    }

    /**
     * Requires branch and its address to be non-null. The branch is normalized again here, so a
     * branch set directly by the creator goes through the same name normalization as one delivered
     * by the subject.
     */
    private void bindBranch() {
        this.branch = this.branchRepository.normalizeBranchName(branch);
        headerTitle.setText(this.branch.branchName);
        headerAddress1.setText(this.branch.address.getAddress1());
        headerCity.setText(this.branch.address.getCity());
        // Region and postcode are joined with one space, so region "AB" and postcode "12345"
        // display as "AB 12345".
        headerPostcode.setText(this.branch.address.getRegion() + " " + this.branch.address.getPostcode());

        // The center fax row is hidden unconditionally, whatever the branch data holds.
        rootView.findViewById(R.id.tr_phone_center_fax).setVisibility(View.GONE);

        // Each phone row follows the same rule: a null or empty value hides its table row,
        // otherwise the formatted number is shown. The dial listeners below use the raw
        // unformatted value.
        if (this.branch.phone != null && !this.branch.phone.isEmpty()) {
            this.phoneInfoRow2.setText(AppUtils.formatPhoneNumber(this.branch.phone));
        } else {
            rootView.findViewById(R.id.tr_phone_list_row1).setVisibility(View.GONE);
        }

        if (this.branch.fax != null && !this.branch.fax.isEmpty()) {
            this.phoneInfoFax.setText(AppUtils.formatPhoneNumber(this.branch.fax));
        } else {
            rootView.findViewById(R.id.tr_phone_list_fax).setVisibility(View.GONE);
        }

        if (this.branch.phoneAfterhours != null && !this.branch.phoneAfterhours.isEmpty()) {
            this.phoneInfoRow3.setText(AppUtils.formatPhoneNumber(this.branch.phoneAfterhours));
        } else {
            rootView.findViewById(R.id.tr_phone_list_row3).setVisibility(View.GONE);
        }

        if (this.branch.phoneAfterhours2 != null && !this.branch.phoneAfterhours2.isEmpty()) {
            this.phoneInfoRow4.setText(AppUtils.formatPhoneNumber(this.branch.phoneAfterhours2));
        } else {
            rootView.findViewById(R.id.tr_phone_list_row4).setVisibility(View.GONE);
        }

        // Tapping the map opens a geo URI through a chooser; latitude 45.5, longitude -73.6 and
        // address "12 Main St" give "geo:45.5,-73.6?q=12%20Main%20St", since Uri.encode turns the
        // space into %20.
        staticMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("geo:" + BranchDetailsFragment.this.branch.latitude + "," + BranchDetailsFragment.this.branch.longitude +
                        "?q=" + Uri.encode(BranchDetailsFragment.this.branch.address.getAddress1())));
                Intent chooser = Intent.createChooser(intent, "");
                getActivity().startActivity(chooser);
            }
        });

        // Waits for layout so the map view has a real width and height before the map URL is
        // built. The listener removes itself on its first call, so each bindBranch call loads the
        // image once; API 16 and later use removeOnGlobalLayoutListener, older versions use the
        // earlier-named method.
        staticMap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    staticMap.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    staticMap.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // The size in pixels, the current orientation and a true flag go to the
                // controller, which builds the URL that the resource manager then loads into the
                // map view.
                String imageUri = branchRepository.buildStaticMapUrl(branch, staticMap.getWidth(), staticMap.getHeight(),
                        getActivity().getResources().getConfiguration().orientation, true);
                AppServiceLocator.getInstance().getResourceManager(context).loadUrl(getActivity(), imageUri, staticMap);
            }
        });

        // Chooses the initial button style by comparing the branch id with the saved one; branchId
        // must be non-null because equals is called on it. An unsaved branch gets the accent style
        // with no icon, and the saved one gets the positive style with a white check mark.
        if (!(this.branch.branchId).equals(this.branchRepository.getSavedBranchId())) {
            headerButton.setText(getActivity().getResources().getString(R.string.branch_information_set_as_branch_button) + " " +
                    getActivity().getResources().getString(R.string.bu_store_branch_flavor_bold));
            headerButton.setBackgroundResource(R.drawable.button_accent_selector);
            headerButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            headerButton.setTextColor(AppUtils.getColorCompat(getActivity(), R.drawable.button_accent_text));
        } else {
            headerButton.setText(getActivity().getResources().getString(R.string.branch_information_my_branch_button) + " " +
                    getActivity().getResources().getString(R.string.bu_store_branch_flavor_bold));
            headerButton.setBackgroundResource(R.drawable.button_positive_selector);
            headerButton.setCompoundDrawablesRelativeWithIntrinsicBounds(AppUtils.getDrawableCompat(getActivity(), R.drawable.checkmark_white), null, null, null);
            headerButton.setTextColor(AppUtils.getColorCompat(getActivity(), R.drawable.button_positive_text));
        }
        // The saved id is checked again at tap time. If this branch isn't saved yet, the button
        // switches to the saved style before selectBranch stores it; if it already is, only a
        // short toast appears and nothing is stored.
        headerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!BranchDetailsFragment.this.branch.branchId.equals(branchRepository.getSavedBranchId())) {
                    headerButton.setText(getActivity().getResources().getString(R.string.branch_information_my_branch_button) + " " +
                            getActivity().getResources().getString(R.string.bu_store_branch_flavor_bold));
                    headerButton.setBackgroundResource(R.drawable.button_positive_selector);
                    headerButton.setCompoundDrawablesRelativeWithIntrinsicBounds(AppUtils.getDrawableCompat(getActivity(), R.drawable.checkmark_white), null, null, null);
                    headerButton.setTextColor(AppUtils.getColorCompat(getActivity(), R.drawable.button_positive_text));
                    BranchDetailsFragment.this.selectBranch(BranchDetailsFragment.this.branch);
                } else {
                    Toast.makeText(getActivity(), context.getResources().getString(R.string.branch_already_setup) + " " +
                            getActivity().getResources().getString(R.string.bu_store_branch_flavor), Toast.LENGTH_SHORT).show();
                }
            }
        });

        if (this.branch.address.getAddress2() != null && !(this.branch.address.getAddress2().trim()).equalsIgnoreCase("")) {
            String address1 = this.branch.address.getAddress1();
            if((this.branch.address.getAddress2()).equalsIgnoreCase(address1)) {
                headerAddress1.setText(this.branch.address.getAddress1());
                headerAddress1.setVisibility(View.VISIBLE);
                headerAddress2.setVisibility(View.GONE);
            } else {
                headerAddress2.setText(this.branch.address.getAddress2());
                headerAddress2.setVisibility(View.VISIBLE);
            }
        }

        // The distance text comes entirely from the controller, formatted for this branch.
        headerDistance.setText(this.branchRepository.formatDistanceForBranch(this.branch));

        // Uses the same geo URI as the map tap, but without a chooser, and starts it through the
        // activity with request code 1, so any result goes to the host activity's onActivityResult
        // rather than to this fragment.
        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("geo:" + BranchDetailsFragment.this.branch.latitude + "," + BranchDetailsFragment.this.branch.longitude +
                        "?q=" + Uri.encode(BranchDetailsFragment.this.branch.address.getAddress1())));
                getActivity().startActivityForResult(intent, 1);
            }
        });

        // ACTION_DIAL opens the dialer with the number filled in and doesn't place the call. The
        // number is read from branch at tap time, so it reflects whatever branch is held when the
        // user taps.
        phoneInfoRow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
                intent.setData( Uri.parse("tel:" + BranchDetailsFragment.this.branch.phone));
                Intent chooser = Intent.createChooser(intent, "");
                context.startActivity(chooser);
            }
        });
        phoneInfoRow3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
                intent.setData( Uri.parse("tel:" + BranchDetailsFragment.this.branch.phoneAfterhours));
                Intent chooser = Intent.createChooser(intent, "");
                context.startActivity(chooser);
            }
        });
        phoneInfoRow4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
                intent.setData( Uri.parse("tel:" + BranchDetailsFragment.this.branch.phoneAfterhours2));
                Intent chooser = Intent.createChooser(intent, "");
                context.startActivity(chooser);
            }
        });

        // formatHours can throw ParseException; if it does, the remaining hour rows and the
        // current-day highlight are skipped and only a stack trace is printed.
        try {
            // Day numbers follow Calendar.DAY_OF_WEEK (1 = Sunday)
            daysInfoRow2.setText(this.branchRepository.formatHours(context, 2, branch, false));
            daysInfoRow3.setText(this.branchRepository.formatHours(context, 3, branch, false));
            daysInfoRow4.setText(this.branchRepository.formatHours(context, 4, branch, false));
            daysInfoRow5.setText(this.branchRepository.formatHours(context, 5, branch, false));
            daysInfoRow6.setText(this.branchRepository.formatHours(context, 6, branch, false));
            daysInfoRow7.setText(this.branchRepository.formatHours(context, 7, branch, false));
            // Sunday is passed as day 1 but shown in the last row, so the list reads Monday
            // through Sunday.
            daysInfoRow8.setText(this.branchRepository.formatHours(context, 1, branch, false));

            // Highlight today's row
            Calendar cal = Calendar.getInstance();
            // Calendar.getInstance uses the device's default time zone, so the highlighted row
            // follows the device clock, not the branch's local day. It bolds both the header and
            // the hours text of that one row.
            switch(cal.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    daysHeaderRow8.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    daysInfoRow8.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    break;
                case Calendar.MONDAY:
                    daysHeaderRow2.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    daysInfoRow2.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    break;
                case Calendar.TUESDAY:
                    daysHeaderRow3.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    daysInfoRow3.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    break;
                case Calendar.WEDNESDAY:
                    daysHeaderRow4.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    daysInfoRow4.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    break;
                case Calendar.THURSDAY:
                    daysHeaderRow5.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    daysInfoRow5.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    break;
                case Calendar.FRIDAY:
                    daysHeaderRow6.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    daysInfoRow6.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    break;
                case Calendar.SATURDAY:
                    daysHeaderRow7.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    daysInfoRow7.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
                    break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps both subscriptions so onPause can cancel them. Each resume creates a new pair, which
     * relies on onPause having cancelled the previous pair.
     */
    private void subscribe() {
        this.branchSubscription = this.branchRepository.branchDetailsSubject.subscribe(this.onBranchLoaded);
        this.errorSubscription = this.branchRepository.branchDetailsErrorSubject.subscribe(this.onBranchError);
    }

    /**
     * Cancels both subscriptions made in subscribe; it assumes subscribe has already assigned
     * them, since the fields start out null.
     */
    private void unsubscribe() {
        this.branchSubscription.unsubscribe();
        this.errorSubscription.unsubscribe();
    }

    /**
     * Receives an untyped value from the details subject and casts it to Branch, so any other type
     * throws ClassCastException. It normalizes the name, logs a success entry, then renders
     * through bindBranch.
     */
    private rx.functions.Action1<Object> onBranchLoaded = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object branchTemp) {
            BranchDetailsFragment.this.branch = (Branch)branchTemp;
            BranchDetailsFragment.this.branch = BranchDetailsFragment.this.branchRepository.normalizeBranchName(BranchDetailsFragment.this.branch);
            logger.log("BranchDetailsFragment", 'd', " Branch Details Lookup: Success");
            BranchDetailsFragment.this.bindBranch();
        }
    };

    /**
     * Casts the emitted value to Exception, reveals the error container and replaces the default
     * text with the exception's message. The close button stays hidden, and the failure is logged
     * with an extra true flag.
     */
    private rx.functions.Action1<Object> onBranchError = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object exception) {
            errorContainer.setVisibility(View.VISIBLE);
            Exception cause = (Exception)exception;
            errorMessage.setText(cause.getMessage());
            logger.log("BranchDetailsFragment", 'e', "Branch Details Lookup: Failure " + cause.getMessage(), true);
        }
    };

    /**
     * Both stay null until the first subscribe call in onResume.
     */
    private rx.Subscription branchSubscription;
    private rx.Subscription errorSubscription;

    /**
     * storeBranch runs first, so the address clear, the gift update, appState.onDone() and
     * updateSubject listeners all happen after the new branch is stored. appState must be set
     * before this is reached.
     */
    private void selectBranch(Branch branch) {
        // The new branch is stored before the address, gift and app-state updates run, as the
        // comment above describes; the gift service receives only the branch id.
        branchRepository.storeBranch(branch);
        AppServiceLocator.getInstance().getAddressService(getActivity()).setUserProperties();
        AppServiceLocator.getInstance().getGiftService(getActivity()).updateUserPreferredBranch(branch.branchId);
        appState.onDone();
        // Publishes true on the controller's update subject so its other listeners learn the saved
        // branch changed.
        branchRepository.updateSubject.onNext(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.branch_details_fragment;
    }
}
