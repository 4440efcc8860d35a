/*
 * Hosts four TemperaturePressureFragment pages (modes 0 to 3) in a tabbed ViewPager, with a
 * refrigerant picker above them. onCreate copies the refrigerant database from assets, lists the
 * refrigerants, and finishes the activity if the list is null or empty. It then moves two entries
 * to the top, creates the pages sharing one units subject, and applies the saved unit pair.
 * onCreateView builds the view once, gives every page the first refrigerant, and opens a page
 * named in the intent's data. Between onResume and onPause the pages' resetAction listens on
 * refreshSubject, and unit pairs reported by any page are saved and pushed to all four.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.refrigerant.QueryResults;
import com.es.CEdev.refrigerant.Refrigerant;
import com.es.CEdev.refrigerant.RefrigerantDatabase;
import com.es.CEdev.refrigerant.RefrigerantQuery;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.GlideImageLoader;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment holding the pressure/temperature calculator pages and the refrigerant selection
 */
public class PtCalculatorFragment extends BaseFragment {

    /**
     * The observable object used to send refresh requests to the calculator pages
     */
    public rx.subjects.PublishSubject<Object> refreshSubject;

    /**
     * The observable object for listening for Details clicks
     */
    public rx.subjects.PublishSubject<Object> detailsClicks;

    /**
     * The Refrigerant selected by the user from the selection menu
     */
    private Refrigerant selectedRefrigerant;

    /**
     * The model (data structure) object which contains a list of objects
     * on each {@link Refrigerant} item in the database
     */
    private QueryResults ptCalculator;

    /**
     * The tag for the class
     */
    public static final String TAG = PtCalculatorFragment.class.toString();

    /**
     * The image loader used to load refrigerant images
     */
    private GlideImageLoader imageLoader;

    /** The callbacks of the hosting activity */
    private ResponseListener callbacks;
    private View rootView;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View refrigerantSection;

    /**
     * Indexes of the two refrigerants which are moved to the top of the list
     */
    private final int firstRefrigerantIndex = 15, secondRefrigerantIndex = 5;

    /**
     * The observable object used to share the selected units pair
     * with the tab pages
     */
    private rx.subjects.PublishSubject<Pair<Integer, Integer>> pairSubject = rx.subjects.PublishSubject.create();

    /**
     * Sets the units for the pages below
     * @param pair The unit types being used for temperature and pressure
     */
    private void updatePages(Pair<Integer, Integer> pair) {
        tempPressurePage.setUnits(pair);
        pressureTempPage.setUnits(pair);
        superheatPage.setUnits(pair);
        subcoolPage.setUnits(pair);
    }

    /**
     * Called when each page has reported back an active units value
     */
    private rx.functions.Action1 pairCallback = new rx.functions.Action1<Pair<Integer, Integer>>() {
        @Override
        public void call(Pair<Integer, Integer> pair) {
            // The pair is saved before it is applied, so the next onCreate's loadUnitSelection
            // starts from the latest choice.
            AppServiceLocator.getInstance().getSessionManager().saveUnitSelection(getActivity(), pair);
            updatePages(pair);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ResponseListener, otherwise this cast throws a
        // ClassCastException.
        callbacks = (ResponseListener)getActivity();

        RefrigerantDatabase databaseHelper = new RefrigerantDatabase(getActivity());
        try {
            // A failed copy is only logged; whether the fragment can continue is decided by the
            // query result below.
            databaseHelper.copyDatabaseFromAssets();
        } catch (Exception e){
            AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(TAG, 'd', "databaseHelper.createDataBase() " + e.getMessage());
        }

        ptCalculator = (QueryResults) new RefrigerantQuery().listRefrigerants();

        // With no refrigerants the activity is finished and the pages and subjects are never
        // created; onCreateView then returns null through its own check.
        if (ptCalculator == null || ptCalculator.allRows.size() == 0) {
            AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(TAG, 'd', "NULL/EMPTY ptCalculatorUtils.getPTCalculator()", true);
            getActivity().finish();
            return;
        }

        // Move the refrigerants at the two indexes to the top of the list.
        Refrigerant r22 = ptCalculator.allRows.get(firstRefrigerantIndex);
        // Both rows are read before anything is removed, so the indexes refer to the original
        // order; this needs at least 16 rows.
        Refrigerant r410 = ptCalculator.allRows.get(secondRefrigerantIndex);
        // The higher index is removed first so that index 5 still points at the same row. Example:
        // in a 20-row list, row 15 ends up at position 0, row 5 at position 1, and the others keep
        // their relative order.
        ptCalculator.allRows.remove(firstRefrigerantIndex);
        ptCalculator.allRows.remove(secondRefrigerantIndex);
        ptCalculator.allRows.add(0, r22);
        ptCalculator.allRows.add(1, r410);

        // The mode values 0 to 3 follow the pager order added in onCreateView and the tab
        // positions used by getSelectedTabValue.
        tempPressurePage = new TemperaturePressureFragment();
        tempPressurePage.mode = 0;
        tempPressurePage.unitsSubject = pairSubject;

        pressureTempPage = new TemperaturePressureFragment();
        pressureTempPage.mode = 1;
        pressureTempPage.unitsSubject = pairSubject;

        subcoolPage = new TemperaturePressureFragment();
        subcoolPage.mode = 2;
        subcoolPage.unitsSubject = pairSubject;

        superheatPage = new TemperaturePressureFragment();
        superheatPage.mode = 3;
        superheatPage.unitsSubject = pairSubject;

        // The saved unit pair is applied to all four pages before any of them is shown.
        Pair<Integer, Integer> prevPair = AppServiceLocator.getInstance().getSessionManager().loadUnitSelection(getActivity());
        updatePages(prevPair);

        imageLoader =  AppServiceLocator.getInstance().getResourceManager(getActivity());

        // These subjects are only created when the list was loaded, which is the same case in
        // which onCreateView proceeds.
        detailsClicks = rx.subjects.PublishSubject.create();
        refreshSubject = rx.subjects.PublishSubject.create();

    }

    private TemperaturePressureFragment tempPressurePage, pressureTempPage, subcoolPage, superheatPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first inflated view is cached and returned again, so a recreated view keeps its
        // pager, tabs and current selection.
        if (rootView != null) {
            return rootView;
        }
        if (ptCalculator == null || ptCalculator.allRows.size() == 0) {
            return null;
        }
        rootView = inflater.inflate(getLayoutId(), container, false);
        imageView = (ImageView) rootView.findViewById(R.id.pt_calc_img_refrigerant);
        refrigerantSection = rootView.findViewById(R.id.pt_calculator_refrigerant);
        LinearLayout detail = (LinearLayout)refrigerantSection.findViewById(R.id.pt_calc_ref_see_details);
        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ptCalculator.allRows.size() > 0){

                    // Emits the currently shown refrigerant to whoever subscribes to
                    // detailsClicks.
                    detailsClicks.onNext(selectedRefrigerant);
                }
            }
        });
        refrigerantName = (TextView)rootView.findViewById(R.id.pt_calc_ref_name);

        TextView selectRefrigerant = (TextView)rootView.findViewById(R.id.pt_calc_select_refrigerant);
        selectRefrigerant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                        .title(R.string.pt_calc_select_ref)
                        .items(ptCalculator.allRows)
                        .negativeText(R.string.button_cancel)
                        .itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(com.afollestad.materialdialogs.MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                // The dialog lists allRows itself, after the reordering in
                                // onCreate, so the clicked index i maps directly to the same row.
                                Refrigerant refrigerant = ptCalculator.allRows.get(i);
                                // Picking the refrigerant that is already shown does nothing, so
                                // the pages are not refreshed needlessly.
                                if (!refrigerant.equals(selectedRefrigerant)){
                                    showRefrigerant(refrigerant);
                                }
                            }
                        })
                        .show();
            }
        });

        // Pages are managed by the child fragment manager, so their lifecycle follows this
        // fragment.
        PtPagerAdapter adapter = new PtPagerAdapter(getChildFragmentManager());

        adapter.addPage(tempPressurePage, getResources().getString(R.string.pt_calc_temp_pressure));
        adapter.addPage(pressureTempPage, getResources().getString(R.string.pt_calc_pressure_temp));
        adapter.addPage(subcoolPage, getResources().getString(R.string.pt_calc_subcool));
        adapter.addPage(superheatPage, getResources().getString(R.string.pt_calc_superheat));

        viewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
        // With four pages, a limit of 4 keeps every page alive once created, so the fields set on
        // them apply to live pages.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout)rootView.findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(tabListener);

        final float scale = getResources().getDisplayMetrics().density;
        tabLayout.setSelectedTabIndicatorColor(AppUtils.getColorCompat(getActivity(), R.color.contractor_color_accent));
        // The indicator height of 3 dp is converted to pixels; for example, a density of 2.0 gives
        // 6 pixels.
        tabLayout.setSelectedTabIndicatorHeight((int) (3 * scale));
        tabLayout.setTabTextColors(AppUtils.getColorCompat(getActivity(), R.color.gray_suggestion_footer), AppUtils.getColorCompat(getActivity(), R.color.contractor_color_accent));
        // This creates the tabs from the adapter's page titles, in the order the pages were added.
        tabLayout.setupWithViewPager(viewPager);

        // After the reordering in onCreate, the first row is the one originally at index 15.
        selectedRefrigerant = ptCalculator.allRows.get(0);

        tempPressurePage.refrigerant = selectedRefrigerant;
        pressureTempPage.refrigerant = selectedRefrigerant;
        subcoolPage.refrigerant = selectedRefrigerant;
        superheatPage.refrigerant = selectedRefrigerant;
        refrigerantName.setText(selectedRefrigerant.toString());
        imageLoader.loadUrl(getActivity(), selectedRefrigerant.imageUrl, imageView);

        if (getActivity().getIntent() != null && getActivity().getIntent().getData() != null){
            // A data URI containing "subcool" opens page 2 and one containing "superheat" opens
            // page 3. The checks run in order, so a URI containing both ends on page 3.
            if (getActivity().getIntent().getData().toString().contains("subcool")){
                viewPager.setCurrentItem(2);
            }

            if (getActivity().getIntent().getData().toString().contains("superheat")){
                viewPager.setCurrentItem(3);
            }
        }

        return rootView;
    }

    /**
     * Keeps fragments and titles as parallel lists; addPage appends to both so that a position
     * indexes the same page in each.
     */
    class PtPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public PtPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position){
            return titles.get(position);
        }

        public void addPage(Fragment fragment, String title){
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * The calculator's tab types
     */
    public enum PtCalculatorTab {
        REFRIGERANTS, P2T, T2P
    }

    private rx.Subscription tempPressureSubscription, pressureTempSubscription, subcoolSubscription, superheatSubscription;
    private rx.Subscription refrigerantSubscription;

    /**
     * Subscribes the pages to refresh events and listens for units changes.
     */
    private void subscribe() {

        // Register each page to receive the refresh event from the main view
        tempPressureSubscription = refreshSubject.subscribe(tempPressurePage.resetAction);
        pressureTempSubscription = refreshSubject.subscribe(pressureTempPage.resetAction);
        // Each page's resetAction is tied to refreshSubject, so a single onNext resets all four
        // pages.
        subcoolSubscription = refreshSubject.subscribe(superheatPage.resetAction);
        superheatSubscription = refreshSubject.subscribe(subcoolPage.resetAction);

        // Unit pairs reported by any page through the shared pairSubject reach pairCallback, which
        // saves them and applies them to every page.
        refrigerantSubscription = pairSubject.subscribe(pairCallback);
    }


    /**
     * Releases the subscriptions made in {@link #subscribe()}
     */
    private void unsubscribe() {
        // Assumes subscribe ran in onResume; onPause follows onResume, so the fields are set by
        // then.
        tempPressureSubscription.unsubscribe();
        pressureTempSubscription.unsubscribe();
        subcoolSubscription.unsubscribe();
        superheatSubscription.unsubscribe();
        refrigerantSubscription.unsubscribe();
    }


    private TextView refrigerantName;
    private ImageView imageView;
    private void showRefrigerant(Refrigerant refrigerant) {
        selectedRefrigerant = refrigerant;
        tempPressurePage.refrigerant = refrigerant;
        pressureTempPage.refrigerant = refrigerant;
        subcoolPage.refrigerant = refrigerant;
        superheatPage.refrigerant = refrigerant;
        // The pages get the new refrigerant before the refresh is emitted, so each reset already
        // uses it.
        refreshSubject.onNext(true);
        refrigerantName.setText(refrigerant.toString());
        imageLoader.loadUrl(getActivity(), refrigerant.imageUrl, imageView);
    }

    /**
     * Register the subscriptions and notify the activity
     */
    @Override
    public void onResume() {
        super.onResume();

        // Subscriptions are made on every resume and released on every pause, so the subjects
        // never carry duplicate listeners.
        subscribe();

        AppUtils.presentPopup(getActivity(), "ptCalculator");

        callbacks.resolveColor(TAG);
    }

    /**
     * Unsubscribes so we can stop receiving
     * notifications while paused
     */
    @Override
    public void onPause(){
        super.onPause();
        // Explicitly release all our subscriptions so we don't keep
        // receiving notification when we don't need to
        unsubscribe();

        callbacks.onFailure(getTag());
    }

    public String getSelectedTabValue() {
        // Positions follow the page order added in onCreateView; when no tab is selected the
        // position is -1 and an empty string is returned.
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                return tempPressurePage.buildSummary();
            case 1:
                return pressureTempPage.buildSummary();
            case 2:
                return subcoolPage.buildSummary();
            case 3:
                return superheatPage.buildSummary();
            default:
                return "";
        }
    }

    /**
     * The layout id for this class used to inflate this fragment
     * @return Layout ID as an integer
     */
    @Override
    protected int getLayoutId() {
        return R.layout.pt_calculator_page;
    }

    public String getRefrigerantName() {
        // Returns an empty string while no refrigerant has been selected yet.
        return selectedRefrigerant != null ? selectedRefrigerant.toString() : "";
    }

    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener(){

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Any tab selection resets all four pages through refreshSubject, not only the newly
            // selected one.
            refreshSubject.onNext(true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Hides the soft keyboard when other areas of the page are touched
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Returning false lets the touch event continue to the touched view's other handlers.
            return false;
        }
    };
}
