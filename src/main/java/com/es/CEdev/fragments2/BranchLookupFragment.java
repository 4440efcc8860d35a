/*
 * Shows branches near a location in a list and reacts to taps on them, either by opening a
 * branch's details or by storing the tapped branch as the saved one. onCreate gets the shared
 * services from AppServiceLocator, and onCreateView reads the arguments and wires the views.
 * onResume subscribes the rx handlers to the branch controller's subjects and, while loadOnResume
 * is set, calls loadBranches; onPause ends those subscriptions. Requests go out through the
 * controller and their results come back only through its subjects. A preferred-branch reply
 * triggers a nearby-branch lookup, and a lookup reply builds a fresh adapter and applies the
 * lookup mode, which decides what a later row tap does.
 */
package com.es.CEdev.fragments2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.adapters.BranchLookupAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.Callback;
import com.es.CEdev.utils.CustomLocationManager;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;

/**
 * {@code BranchLookupFragment} lists the branches near the user.
 * <p/>
 * Tapping a result either opens the branch details or, in change branch mode,
 * stores the tapped branch as the preferred branch.
 */
public class BranchLookupFragment extends BaseFragment
{
    /**
     * Captured in onCreate and used as the context for the location and menu services.
     */
    private Activity activity;

    /**
     * Only isLocationAvailable is consulted, in loadBranches, to choose which request to send.
     */
    private CustomLocationManager locationProvider;
    /**
     * Read from the arguments and replaced by "branchLookupChangeBranch" when the settings value
     * is 111; applyLookupMode compares it case-insensitively.
     */
    private String modeName;
    /**
     * Within this class it is only ever set to true, in onCreate and selectBranch, so every
     * onResume reloads.
     */
    public boolean loadOnResume;

    /**
     * Replaced on each non-empty lookup result; onResume attaches it to the list again.
     */
    public BranchLookupAdapter branchAdapter;
    public ListView resultsList;
    public ArrayList<Branch> branches;
    /**
     * The preferred branch from the last preferred-branch reply, after normalizeBranchName; each
     * new adapter receives it.
     */
    public Branch selectedBranch;
    public BranchInformationController branchManager;
    public SearchController branchPreferences;

    /**
     * The host activity cast in onCreate, so an activity that does not implement ResponseListener
     * makes onCreate throw ClassCastException.
     */
    private ResponseListener fragmentHost;

    private Context appContext;
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    private Logger logger;
    private View rootView;
    /**
     * Set to 256 or 512 by the mode setters, or to any Integer the adapter's click events emit;
     * the row tap listener switches on it.
     */
    public int lookupMode;
    /**
     * When true, a tap in mode 512 finishes the activity with a result instead of reloading the
     * list.
     */
    public boolean closeOnResult = false;
    /**
     * Set only when the branchLookupSettings argument is 111; it makes a 256 click event from the
     * adapter end the activity.
     */
    private boolean changeBranchMode;
    private boolean branchChanged;
    /**
     * Driven through setLoading: show while a request runs, showCurrent once a reply or failure
     * arrives.
     */
    private EntitlementWaitingPopup progressController;

    public LinearLayout errorContainer;
    public TextView errorMessage;
    public ImageButton errorDismiss;
    /**
     * Called unconditionally by selectBranch, so it has to be assigned before any tap in mode 512.
     */
    public Callback mapUpdater;

    /**
     * Each one is created in subscribe on every onResume and ended in unsubscribe on onPause.
     */
    private rx.Subscription lookupSubscription;
    private rx.Subscription lookupErrorSubscription;
    private rx.Subscription preferredSubscription;
    private rx.Subscription preferredErrorSubscription;
    private rx.Subscription clearSubscription;

    /**
     * On a preferred-branch reply, keeps the normalized branch, sends its id to the gift service
     * when in mode 256, then looks up branches near the last known location, or near the saved
     * branch if there is none.
     */
    private rx.functions.Action1<Object> preferredSuccessHandler = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object o)
        {
            selectedBranch = null;

            // save the preference for the selected branch
            selectedBranch = (Branch) o;
            selectedBranch = branchManager.normalizeBranchName(selectedBranch);

            saveStoreId(String.valueOf(selectedBranch.branchId));

            // currentLocation returns boxed Doubles, and the raw Pair type here makes the casts
            // necessary.
            Pair locPair = currentLocation();
            lookupBranchesAt((Double) locPair.first, (Double) locPair.second);

            logger.log("BranchLookupFragment", 'd', "preferredBranchSuccessHandler");
        }
    };
    /**
     * The payload of this subject is a String message; the cast fails for any other type.
     */
    private rx.functions.Action1<Object> preferredFailureHandler = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object o)
        {
            setLoading(false);
            errorContainer.setVisibility(View.VISIBLE);
            String errorMsg = (String) o;
            errorMessage.setText(errorMsg);
            logger.log("BranchLookupFragment", 'e', "preferredBranchFailureHandler " + errorMsg, true);
        }
    };

    /**
     * When the controller reports that the preferred-branch request failed, the saved branch is
     * cleared.
     */
    private rx.functions.Action1<Object> clearHandler = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object o) {
            AppServiceLocator.getInstance().getCartService(appContext).clearBranch();
        }
    };

    /**
     * The saved branch is removed from the results; an empty list keeps the previous adapter and
     * mode, though the loading indicator is still dismissed.
     */
    private rx.functions.Action1<Object> lookupSuccessHandler = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object o)
        {
            setLoading(false);
            ArrayList<Branch> branchList = branchManager.filterOutSavedBranch(((ArrayList<Branch>) o));
            if (branchList.size() > 0)
            {
                branchAdapter = new BranchLookupAdapter(rootView.getContext(),
                        R.layout.branch_lookup_row, branchList, false);
                branchAdapter.selectedBranch = selectedBranch;
                // The adapter's click events feed lookupModeHandler, so a control inside a row can
                // switch the mode.
                branchAdapter.clickEvents.subscribe(lookupModeHandler);
                resultsList.setAdapter(branchAdapter);
                // Must follow the adapter assignment, because both mode setters call
                // branchAdapter.setRadioSelected.
                applyLookupMode();
            }
            logger.log("BranchLookupFragment", 'd', "lookupSuccessHandler");
        }
    };
    /**
     * The payload of this subject is an Exception, and its message is shown in the error panel.
     */
    private rx.functions.Action1<Object> lookupFailureHandler = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object o)
        {
            setLoading(false);
            errorContainer.setVisibility(View.VISIBLE);
            Exception e = (Exception) o;
            errorMessage.setText(e.getMessage());
            logger.log("BranchLookupFragment", 'e', "lookupFailureHandler " + e.getMessage(), true);
        }
    };
    /**
     * Takes the Integer mode emitted by the adapter; receiving 256 while in change branch mode
     * finishes the activity with RESULT_CANCELED.
     */
    private rx.functions.Action1 lookupModeHandler = new rx.functions.Action1()
    {
        @Override
        public void call(Object o)
        {
            lookupMode = (Integer) o;
            if (lookupMode == 256 &&
                    changeBranchMode)
            {
                finishWithResult();
            }
        }
    };

    /**
     * The arguments are read in onCreateView under closeOnResultKey, branchLookupModeKey and
     * branchLookupSettings.
     */
    public static BranchLookupFragment newInstance(Bundle args)
    {
        BranchLookupFragment f = new BranchLookupFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.branch_lookup_fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        activity = getActivity();
        fragmentHost = (ResponseListener) getActivity();

        boldTypeface = RobotoTypefaces.getBold(getActivity());
        regularTypeface = RobotoTypefaces.getRegular(getActivity());

        logger = AppServiceLocator.getInstance().getAnalyticsService(appContext);

        branchManager = AppServiceLocator.getInstance().getCartService(appContext);
        branchPreferences = AppServiceLocator.getInstance().getProductService(appContext);
        locationProvider = AppServiceLocator.getInstance().getAppSettings(activity);

        progressController = AppServiceLocator.getInstance().getMenuService(activity);

        loadOnResume = true;
        branchChanged = false;
        branches = new ArrayList<>();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Passes this fragment's tag so the host can pick its colours.
        fragmentHost.resolveColor(getTag());

        // Subscribing before loadBranches puts the handlers in place before any request is sent.
        subscribe();

        if (loadOnResume)
        {
            loadBranches();
        }

        // Reattaches the adapter from an earlier result so the list shows it again without waiting
        // for a reply.
        if (branchAdapter != null)
        {
            if (resultsList != null)
            {
                resultsList.setAdapter(branchAdapter);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // With the subscriptions ended, replies that arrive while paused no longer reach the
        // views.
        unsubscribe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Example: branchLookupSettings 111 sets changeBranchMode and overwrites modeName,
        // whatever branchLookupModeKey held.
        Bundle bundle = getArguments();

        if (bundle != null)
        {
            closeOnResult = bundle.getBoolean("closeOnResultKey", false);
            modeName = bundle.getString("branchLookupModeKey", "");
            int branchLookupSetting = bundle.getInt("branchLookupSettings", 0);
            if (branchLookupSetting == 111)
            {
                changeBranchMode = true;
                modeName = "branchLookupChangeBranch";
            }
        }

        rootView = inflater.inflate(getLayoutId(), container, false);
        logger = AppServiceLocator.getInstance().getAnalyticsService(appContext);

        // initErrorViews must run before applyTypeface, which sets the typeface on errorMessage.
        initErrorViews();
        setupResultsList();
        applyTypeface();

        return rootView;
    }

    /**
     * Starts with the error panel hidden and a generic message; the dismiss button hides the panel
     * again.
     */
    private void initErrorViews()
    {
        errorContainer = (LinearLayout) rootView.findViewById(R.id.ll_error_message_container);
        errorContainer.setVisibility(View.GONE);

        errorMessage = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorMessage.setText(getResources().getString(R.string.error_simple));
        errorDismiss = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorDismiss.setOnClickListener(dismissClickListener);
    }

    private void setupResultsList()
    {
        resultsList = (ListView) rootView.findViewById(R.id.lv_branch_lookup_results);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                hideKeyboard();
                // Position 0 is the preferred-branch row, not a result; its own links take its taps.
                if (position == 0) return;

                // Row positions are shifted by the header row, so a tap at position 3 reads
                // adapter item 2.
                Branch b = (Branch) resultsList.getAdapter().getItem(position - 1);

                switch (lookupMode)
                {
                    case 256:

                        // SINGLE_TOP reuses a details activity already on top of the stack; the
                        // tapped branch travels as the branchDetailsData extra.
                        Intent i = new Intent(getActivity(), BranchInformationActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.putExtra("currentFragment", "branchDetails");
                        i.putExtra("branchDetailsData", b);
                        startActivity(i);

                        break;

                    case 512:

                        // the row at position 0 does not change the branch
                        if (position != 0)
                        {
                            branchManager.storeBranch(b);
                            AppServiceLocator.getInstance().getAddressService(getActivity()).setUserProperties();
                            AppServiceLocator.getInstance().getGiftService(getActivity()).updateUserPreferredBranch(b.branchId);
                            selectBranch(b);
                            branchChanged = true;
                        }

                        // branchChanged stays true once any tap has changed the branch. The result
                        // is then RESULT_OK.
                        if (closeOnResult)
                        {
                            Intent intent = new Intent();
                            intent.putExtra("changedBranchName", b.branchName);
                            // The tapped branch's name is returned under changedBranchName,
                            // whatever the result code.
                            getActivity().setResult(branchChanged ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
                            getActivity().finish();
                        }
                        else
                        {
                            // Without closeOnResult, the list switches back to mode 256 and
                            // reloads so it reflects the new saved branch.
                            setStoreLookupMode();
                            loadBranches();
                        }
                        break;

                    default:
                }
            }
        });
    }

    /**
     * Uses the root view's window token, so it only works while the view is attached.
     */
    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    private void applyTypeface()
    {
        errorMessage.setTypeface(regularTypeface);
    }

    /**
     * Needs a non-null branchAdapter; applyLookupMode calls it only after an adapter has been
     * built.
     */
    private void setChangeBranchMode()
    {
        lookupMode = 512;
        branchAdapter.setRadioSelected(true);
        AppUtils.presentPopup(getActivity(), "change store");
    }

    /**
     * Also dismisses the loading indicator, because it is called straight after a tap as well as
     * after a result.
     */
    private void setStoreLookupMode()
    {
        lookupMode = 256;
        branchAdapter.setRadioSelected(false);
        setLoading(false);
        AppUtils.presentPopup(getActivity(), "store lookup");
    }

    /**
     * Example: a saved branch with location available asks for the preferred branch at the
     * controller's coordinates; a saved branch without location uses that branch's own
     * coordinates; with no saved branch the lookup uses the controller's coordinates or, without
     * location, the fixed pair below.
     */
    private void loadBranches()
    {
        setLoading(true);

        boolean hasStoredBranch = branchManager.hasBranch();
        boolean allowUserLocation = locationProvider.isLocationAvailable();

        if (hasStoredBranch && allowUserLocation)
        {
            branchManager.requestPreferredBranch(
                    branchManager.getSavedBranchId(),
                    branchManager.latitude,
                    branchManager.longitude);
        }
        else if (hasStoredBranch && !allowUserLocation)
        {
            Branch b = branchManager.getSavedBranchModel();
            branchManager.requestPreferredBranch(b.branchId, b.latitude, b.longitude);
        }
        else if (allowUserLocation)
        {
            lookupBranchesAt(branchManager.latitude, branchManager.longitude);
        }
        else
        {
            lookupBranchesAt(30.137115, -81.526969);
        }
    }

    /**
     * Always returns RESULT_CANCELED with an empty intent.
     */
    private void finishWithResult()
    {
        Intent intent = new Intent();
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }

    /**
     * The result arrives later through branchesSubject and is handled by lookupSuccessHandler; 15
     * is passed to the controller as is.
     */
    protected void lookupBranchesAt(double latitude, double longitude)
    {
        setLoading(true);
        branchManager.requestBranchesNear(latitude, longitude, 15);
    }

    /**
     * Prefers the last known location and falls back to the saved branch's coordinates when none
     * is known.
     */
    private Pair<Double, Double> currentLocation()
    {
        Location location = AppServiceLocator.getInstance().getAppSettings(getActivity()).getLastLocation();
        double latitude;
        double longitude;
        if (location != null)
        {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        else
        {
            latitude = branchManager.getSavedBranchModel().latitude;
            longitude = branchManager.getSavedBranchModel().longitude;
        }
        return new Pair<>(latitude, longitude);
    }

    /**
     * Only mode 256 sends the id here; a tap in mode 512 sends the update directly.
     */
    private void saveStoreId(String id)
    {
        if (lookupMode == 256)
        {
            AppServiceLocator.getInstance().getGiftService(appContext).updateUserPreferredBranch(id);
        }
    }

    /**
     * Chooses the mode from modeName and scrolls the list back to the top.
     */
    private void applyLookupMode()
    {
        if (modeName.equalsIgnoreCase("branchLookupChangeBranch"))
        {
            setChangeBranchMode();
        }
        else
        {
            setStoreLookupMode();
        }
        resultsList.scrollTo(0, 0);
    }

    /**
     * Shows the not-found message in the error panel.
     */
    protected void showBranchNotFound()
    {
        String errorMsg = this.appContext.getResources().getString(R.string.error_branch_lookup_not_found);
        errorMessage.setText(errorMsg);
        errorContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Every call creates new subscriptions; onPause ends them through unsubscribe.
     */
    private void subscribe()
    {
        lookupSubscription = branchManager.branchesSubject.subscribe(lookupSuccessHandler);
        lookupErrorSubscription = branchManager.branchesErrorSubject.subscribe(lookupFailureHandler);
        preferredErrorSubscription = branchManager.preferredBranchErrorSubject.subscribe(preferredFailureHandler);
        preferredSubscription = branchManager.preferredBranchSubject.subscribe(preferredSuccessHandler);
        clearSubscription = branchManager.preferredBranchFailedSubject.subscribe(clearHandler);
    }

    /**
     * The null checks cover the case where a subscription was never created.
     */
    private void unsubscribe()
    {
        if (preferredSubscription != null)
        {
            preferredSubscription.unsubscribe();
        }
        if (preferredErrorSubscription != null)
        {
            preferredErrorSubscription.unsubscribe();
        }
        if (lookupErrorSubscription != null)
        {
            lookupErrorSubscription.unsubscribe();
        }
        if (lookupSubscription != null)
        {
            lookupSubscription.unsubscribe();
        }
        if (clearSubscription != null) {
            clearSubscription.unsubscribe();
        }
    }

    private View.OnClickListener dismissClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            errorContainer.setVisibility(View.GONE);
        }
    };

    /**
     * true shows the popup for the current activity; false hands back to showCurrent.
     */
    public void setLoading(Boolean isLoading)
    {
        if (isLoading)
        {
            progressController.show(getActivity());
        }
        else
        {
            progressController.showCurrent();
        }
    }

    /**
     * Stores the branch, updates the user properties and the preferred id, refreshes the map
     * through mapUpdater and emits true on updateSubject; loadOnResume ensures the next resume
     * reloads.
     */
    private void selectBranch(Branch branch) {
        loadOnResume = true;

        branchManager.storeBranch(branch);

        AppServiceLocator.getInstance().getAddressService(getActivity()).setUserProperties();
        AppServiceLocator.getInstance().getGiftService(getActivity()).updateUserPreferredBranch(branch.branchId);
        mapUpdater.onDone();

        branchManager.updateSubject.onNext(true);
    }

    /**
     * Searches around the last known location, or shows the no-GPS message when no location is
     * known.
     */
    protected View.OnClickListener gpsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            CustomLocationManager locationManger = AppServiceLocator.getInstance().getAppSettings(getActivity());
            Location currentLocation = locationManger.getLastLocation();

            if (currentLocation != null)
            {
                lookupBranchesAt(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
            else
            {
                errorContainer.setVisibility(View.VISIBLE);
                errorMessage.setText(appContext.getResources().getString(R.string.error_branch_lookup_no_gps));
            }
        }
    };
}
