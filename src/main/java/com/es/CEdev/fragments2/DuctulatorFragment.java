/*
 * Hosts three duct calculator pages (flex, round steel and rectangular) in a view pager with
 * custom tab icons. onCreate gives each DuctCalculatorFragment a calculation type of 0, 1 or 2 and
 * a session id. Tab selection is published as a position on tabSubject. Each tab icon subscribes
 * in onResume and unsubscribes in onPause, so icons react to selections only while the fragment is
 * resumed. Tab indexes 0 to 2 must follow the order of the addTab calls.
 */
package com.es.CEdev.fragments2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.customViews.CustomImageView;
import com.es.CEdev.customViews.CustomViewPager;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.utils.AppUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class DuctulatorFragment extends BaseFragment {
    public static final String TAG = DuctulatorFragment.class.toString();

    private DuctCalculatorFragment flexTabHolder;
    private DuctCalculatorFragment roundSteelTabHolder;
    private DuctCalculatorFragment rectangularTabHolder;
    private ResponseListener host;
    /**
     * Emits the position of each newly selected tab. A PublishSubject sends only to current
     * subscribers, so icons miss any selection made while they are unsubscribed.
     */
    private rx.subjects.PublishSubject<Integer> tabSubject;
    private View rootView;
    private CustomViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must implement ResponseListener, or this cast throws ClassCastException.
        host = (ResponseListener) getActivity();

        flexTabHolder = new DuctCalculatorFragment();
        // calcType values 0, 1 and 2 match tab positions 0, 1 and 2 in onCreateView.
        flexTabHolder.calcType = 0;
        flexTabHolder.sessionId = "flexTab";

        roundSteelTabHolder = new DuctCalculatorFragment();
        roundSteelTabHolder.calcType = 1;
        roundSteelTabHolder.sessionId = "roundSteelTab";

        rectangularTabHolder = new DuctCalculatorFragment();
        rectangularTabHolder.calcType = 2;
        rectangularTabHolder.sessionId = "rectangularTab";

        tabSubject = rx.subjects.PublishSubject.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and then reused, so the adapter, the tabs and the listener are
        // not added a second time.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(getLayoutId(), container, false);

        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addTab(flexTabHolder, this.getActivity().getResources().getString(R.string.flex_tab_title));
        adapter.addTab(roundSteelTabHolder, this.getActivity().getResources().getString(R.string.round_tab_title));
        adapter.addTab(rectangularTabHolder, this.getActivity().getResources().getString(R.string.rect_tab_title));

        viewPager = (CustomViewPager) rootView.findViewById(R.id.viewpager);
        // A limit of 3 covers at least the two pages beside any selected page, so all three
        // calculators stay created while paging.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorColor(AppUtils.getColorCompat(this.getActivity(), R.color.contractor_color_accent));
        // Converts 3 density-independent pixels to pixels, for example 3 * 2.0 = 6 at a density of
        // 2.0; the cast truncates any fraction.
        tabLayout.setSelectedTabIndicatorHeight((int) (3 * getResources().getDisplayMetrics().density));
        tabLayout.setTabTextColors(AppUtils.getColorCompat(getActivity(), R.color.gray_suggestion_footer), AppUtils.getColorCompat(getActivity(), R.color.contractor_color_accent));
        // setupWithViewPager creates one tab per adapter page, which gives the three tabs that
        // getTabAt(0..2) depends on. The custom views are set after this call.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        setupTabIcons();

        return rootView;
    }

    private void setupTabIcons() {
        View fT = flexTabView();
        tabLayout.getTabAt(0).setCustomView(fT);

        View pT = roundSteelTabView();
        tabLayout.getTabAt(1).setCustomView(pT);

        View oT = rectangularTabView();
        tabLayout.getTabAt(2).setCustomView(oT);
    }

    private View flexTabView() {
        // Only the flex tab starts on its active image, matching page 0 being selected first; the
        // other tabs start on their inactive image.
        return createTabView(0, R.drawable.round_flex, R.drawable.round_flex, R.drawable.round_flex_deactive, true);
    }

    private View roundSteelTabView() {
        return createTabView(1, R.drawable.round_steel_deactive, R.drawable.round_steel, R.drawable.round_steel_deactive, false);
    }

    private View rectangularTabView() {
        return createTabView(2, R.drawable.rectangular_deactive, R.drawable.rectangular, R.drawable.rectangular_deactive, false);
    }

    private View createTabView(int tabId, int imageResource, int imageActive, int imageDeactive, boolean isDefaultSelected) {
        RelativeLayout tabView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ductulator_custom_tab, null);
        CustomImageView tabIcon = (CustomImageView) tabView.findViewById(R.id.iv_tab_icon);
        tabIcon.setImageResource(imageResource);
        // Each icon gets its tab's index, the same value tabSubject emits when that tab is
        // selected.
        tabIcon.activeState = tabId;
        tabIcon.setResourceImageActive(imageActive);
        tabIcon.setResourceImageDeactive(imageDeactive);
        tabIcon.setShowingActiveImage(isDefaultSelected);
        return tabView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing here and unsubscribing in onPause gives each resume exactly one subscribe
        // and one unsubscribe per icon.
        bindAllTabIcons();
    }

    private void bindAllTabIcons() {
        bindTabIcon(0);
        bindTabIcon(1);
        bindTabIcon(2);
    }

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int tabPosition = tab.getPosition();
            Integer position = new Integer(tabPosition);
            tabSubject.onNext(position);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private void bindTabIcon(int position) {
        // Looks up the icon inside the custom view that setupTabIcons set on this tab.
        CustomImageView tabIcon = (CustomImageView) tabLayout.getTabAt(position).getCustomView().findViewById(R.id.iv_tab_icon);
        tabIcon.subscribe(tabSubject);
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindAllTabIcons();
    }

    private void unbindAllTabIcons() {
        unbindTabIcon(0);
        unbindTabIcon(1);
        unbindTabIcon(2);
    }

    private void unbindTabIcon(int position) {
        CustomImageView tabIcon = (CustomImageView) tabLayout.getTabAt(position).getCustomView().findViewById(R.id.iv_tab_icon);
        tabIcon.unsubscribe();
    }

    /**
     * Adapter for the viewpager using FragmentPagerAdapter
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * fragments and titles are parallel lists; addTab appends to both, so index i gives a page
         * and its title.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();


        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // position must be below getCount(), or List.get throws.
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

        public void addTab(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ductulator_page;
    }
}
