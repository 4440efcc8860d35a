/*
 * Shows a branch finder with two pages, a branch list and a map, in a tabbed pager beneath an
 * address search bar. onCreate builds both child fragments and looks up the services, and
 * onCreateView then puts them into the pager and wires up the tabs and search bar. Pressing Enter
 * or Search geocodes the trimmed text through the SearchController's geocodeResult and
 * geocodeError streams. A usable latitude and longitude goes to the list fragment's
 * lookupBranchesAt, and any other outcome shows its not-found state. The hosting activity must
 * implement ResponseListener, because it is cast to one in onCreate and told this fragment's tag
 * on resume and pause.
 */
package com.es.CEdev.fragments2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.es.Baker.R;
import com.es.CEdev.adapters.suggestion.PlacesAutocompleteAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.geocode.GeocodeResult.GeocodeResultItem;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.Callback;
import com.es.CEdev.utils.RobotoTypefaces;
import com.google.android.libraries.places.compat.Places;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class BranchTabsFragment extends BaseFragment {

    public static final String TAG = "h";

	private View rootView;
    public LinearLayout searchBarContainer;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Typeface typeface;

    /**
     * Created once in onCreate and kept for the fragment's life, so the pager, search bar and
     * geocode handlers all work on the same list instance.
     */
    private BranchLookupFragment listFragment;
    private BranchMapFragment mapFragment;

    private ImageButton clearButton;
    private ImageButton gpsButton;

    private ResponseListener callbacks;

    /**
     * Its value is copied into the list fragment's mapUpdater during onCreate, so it has an effect
     * there only if it is assigned before onCreate runs; later assignments are not passed on.
     */
    public Callback filter;

    private AutoCompleteTextView locationSearchText;

    private Logger preferenceStore;
    private Context appContext;
    public SearchController locationRepository;
    private Activity activity;
    public GeoDataClient placeSearchClient;
    /**
     * These two hold the handlers of the latest search only; performSearch and onDestroy
     * unsubscribe them.
     */
    private Subscription geocodeErrorSubscription;
    private Subscription geocodeResultSubscription;

    public static BranchTabsFragment newInstance(Bundle args) {
        BranchTabsFragment fragment = new BranchTabsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept for system services and the Places client, while the
        // activity itself is used for the autocomplete adapter.
        appContext = getActivity().getApplicationContext();
        activity = getActivity();
        // This cast throws ClassCastException if the host activity does not implement
        // ResponseListener.
        callbacks = (ResponseListener) getActivity();
        listFragment = BranchLookupFragment.newInstance(getArguments());
        mapFragment = BranchMapFragment.newInstance();
        listFragment.mapUpdater = filter;

        typeface = RobotoTypefaces.getRegular(getActivity());

        preferenceStore = AppServiceLocator.getInstance().getAnalyticsService(getActivity());
        placeSearchClient = Places.getGeoDataClient(getActivity());
        locationRepository = AppServiceLocator.getInstance().getProductService(appContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the view already exists it is returned as is, so the pager, tab listeners and search
        // bar are set up only once even when the view is requested again.
        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(getLayoutId(), container, false);

        // Tabs take their positions from the order of the addFragment calls: the list is page 0
        // and the map is page 1, which setupTabs relies on.
        final BranchPagerAdapter adapter = new BranchPagerAdapter(getChildFragmentManager());
        adapter.addFragment(listFragment, getString(R.string.branch_list_tab));
        adapter.addFragment(mapFragment, getString(R.string.branch_map_tab));

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // Both pages stay created while the other one is shown, so switching tabs does not rebuild
        // the list or the map.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorColor(AppUtils.getColorCompat(getActivity(), R.color.contractor_color_accent));
        // Converts 3 dp to pixels; at a density of 2.0 the indicator is 6 px tall, and the cast
        // truncates any fraction.
        tabLayout.setSelectedTabIndicatorHeight((int) (3 * getResources().getDisplayMetrics().density));
        tabLayout.setTabTextColors(AppUtils.getColorCompat(getActivity(), R.color.contractor_text_light), AppUtils.getColorCompat(getActivity(), R.color.contractor_color_accent));
        // setupWithViewPager creates one tab per adapter page, so the custom tab views can be
        // attached only after this call.
        tabLayout.setupWithViewPager(viewPager);

        setupTabs();

        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        initSearchBar();

        return rootView;
    }

    private void initSearchBar() {
        locationSearchText = (AutoCompleteTextView) rootView.findViewById(R.id.actv_search_bar);
        locationSearchText.setTypeface(typeface);
        locationSearchText.setOnKeyListener(searchKeyListener);
        locationSearchText.addTextChangedListener(searchTextWatcher);

        PlacesAutocompleteAdapter autocompleteAdapter = new PlacesAutocompleteAdapter(activity, Places.getGeoDataClient(appContext));
        locationSearchText.setAdapter(autocompleteAdapter);
        // Typed letters are capitalised by the keyboard and the text stays on one line.
        locationSearchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        searchBarContainer = (LinearLayout) rootView.findViewById(R.id.ll_search_bar_component);

        clearButton = (ImageButton) rootView.findViewById(R.id.ib_search_bar_clean_text);
        clearButton.setOnClickListener(clearTextListener);

        gpsButton = (ImageButton) rootView.findViewById(R.id.ib_search_bar_gps_location);
        // The GPS button reuses the list fragment's own listener, so a location lookup from it
        // runs entirely inside that fragment.
        gpsButton.setOnClickListener(listFragment.gpsClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this fragment's tag to the host activity each time it becomes visible, and the
        // matching call in onPause reports it when it stops.
        callbacks.resolveColor(getTag());
    }

    @Override
    public void onPause() {
        super.onPause();
        callbacks.onFailure(getTag());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops any late geocode emission from reaching the list fragment after this
        // fragment is destroyed.
        if (geocodeErrorSubscription != null) geocodeErrorSubscription.unsubscribe();
        if (geocodeResultSubscription != null) geocodeResultSubscription.unsubscribe();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The root view's window token is used, so this works no matter which child view has
        // focus.
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    private void performSearch() {
        Editable e = locationSearchText.getText();
        String addressString = e.toString().trim();
        // Text that is empty or only whitespace after trimming starts no search.
        if(addressString != null && addressString.length() > 0) {
            // Handlers from an earlier search are removed first; otherwise each search would add
            // another pair and a single result would start several branch lookups.
            if (geocodeErrorSubscription != null) geocodeErrorSubscription.unsubscribe();
            if (geocodeResultSubscription != null) geocodeResultSubscription.unsubscribe();
            geocodeErrorSubscription = locationRepository.geocodeError.subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    listFragment.showBranchNotFound();
                }
            });
            geocodeResultSubscription = locationRepository.geocodeResult.subscribe(new Action1<GeocodeResultItem>() {
                @Override
                public void call(GeocodeResultItem geocodeResultItem) {
                    // Every link down to lat and lng is checked, so a result without coordinates
                    // counts as not found instead of throwing.
                    if(geocodeResultItem != null && geocodeResultItem.geometry != null && geocodeResultItem.geometry.location != null
                            && geocodeResultItem.geometry.location.lat != null && geocodeResultItem.geometry.location.lng != null){
                        listFragment.errorContainer.setVisibility(View.GONE);
                        // The coordinates arrive as boxed numbers and are unboxed here before the
                        // list fragment looks up branches around them.
                        listFragment.lookupBranchesAt(geocodeResultItem.geometry.location.lat.doubleValue(), geocodeResultItem.geometry.location.lng.doubleValue());
                    } else {
                        listFragment.showBranchNotFound();
                    }
                }
            });
            // The request is started only after both handlers are subscribed, so they are ready
            // for whatever the streams emit.
            locationRepository.searchAddressForLatLong(addressString);
        }
    }

    private void setupTabs() {
        // Both tabs inflate the same layout and differ only in their label, which must match the
        // titles given to the pager adapter.
        RelativeLayout tab1 = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.truck_list_custom_tab, null);
        TextView t1 = (TextView) tab1.findViewById(R.id.tvTabText);
        t1.setTypeface(typeface);
        t1.setText(getActivity().getResources().getString(R.string.branch_list_tab));
        tabLayout.getTabAt(0).setCustomView(tab1);

        RelativeLayout tab2 = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.truck_list_custom_tab, null);
        TextView t2 = (TextView) tab2.findViewById(R.id.tvTabText);
        t2.setTypeface(typeface);
        t2.setText(getActivity().getResources().getString(R.string.branch_map_tab));
        // Only the second label starts in the light colour because the first tab is selected at
        // first; the tab listener recolours labels from then on.
        t2.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.contractor_text_light));
        tabLayout.getTabAt(1).setCustomView(tab2);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.branch_tabs_page;
    }

    /**
     * Keeps the fragments and their titles in two parallel lists, and addFragment adds to both so
     * that a position indexes the same page in each.
     */
    class BranchPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public BranchPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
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
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    private final TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {}

        @Override
        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            // Any change to the text hides the list fragment's error view, so an old not-found
            // message disappears as soon as the user edits the address.
            listFragment.errorContainer.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // While there is any text the clear button replaces the GPS button; once the field is
            // empty the GPS button returns.
            if (editable.length() >= 1) {
                clearButton.setVisibility(View.VISIBLE);
                gpsButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.GONE);
                gpsButton.setVisibility(View.VISIBLE);
            }
        }

    };

    protected View.OnClickListener clearTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Setting empty text also fires the watcher above, which hides the clear button.
            locationSearchText.setText("");
            gpsButton.setVisibility(View.VISIBLE);
        }
    };

    // Enter and Search keys start the address search when released
    protected View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Both the press and the release of these keys are consumed so the field does not
            // handle them too, and the search runs only on release so one key press starts one
            // search.
            switch (keyCode){
                case KeyEvent.KEYCODE_SEARCH:
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        hideKeyboard();
                        performSearch();
                    }
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        hideKeyboard();
                        performSearch();
                    }
                    return true;
            }
            // Any other key is left to the text field's normal handling.
            return false;
        }
    };

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Every tab has a custom view from setupTabs, which is why the cast and lookup are
            // done without null checks.
            final RelativeLayout tabView = (RelativeLayout) tab.getCustomView();
            final TextView tabText = (TextView) tabView.findViewById(R.id.tvTabText);
            tabText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.contractor_color_accent));
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            final RelativeLayout tabView = (RelativeLayout) tab.getCustomView();
            final TextView tabText = (TextView) tabView.findViewById(R.id.tvTabText);
            tabText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.contractor_text_light));
        }

        // Selecting the tab that is already selected needs no colour change.
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

}
