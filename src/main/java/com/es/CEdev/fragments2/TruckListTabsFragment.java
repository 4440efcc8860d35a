/*
 * Shows one replenishment list as two swipeable tabs: a usage tab built by TruckUsageFragment and
 * a request tab built by TruckShoppingListFragment. onCreate reads the list and two flags from the
 * arguments written by newInstance and builds both child fragments once. onCreateView puts those
 * children into a pager adapter, links the TabLayout to the pager and then replaces each tab's
 * content with a custom label view. The tab listener recolours those labels, hides or rebinds the
 * badge on the request tab, and shows a popup keyed to the chosen tab.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.es.Baker.R;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.BadgeHelper;
import com.es.CEdev.utils.RobotoTypefaces;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class TruckListTabsFragment extends BaseFragment {
    public static final String TAG = "al";
    private View rootView;
    private Context context;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Typeface typeface;
    private ReplenishmentList stockListItem;
    private boolean enterPoNumber, autoApprove;
    /**
     * Built once in onCreate and held here, so a later onCreateView that reuses rootView still
     * pairs with the same child instances.
     */
    private TruckUsageFragment usageFragment;
    private TruckShoppingListFragment requestFragment;

    /**
     * The keys written here must match the ones onCreate reads. The flags come in as
     * (enterPoNumber, autoApprove), while TruckUsageFragment.newInstance takes them as
     * (autoApprove, enterPoNumber).
     */
    public static TruckListTabsFragment newInstance(ReplenishmentList stockListItem, boolean enterPoNumber, boolean autoApprove) {
        TruckListTabsFragment fragment = new TruckListTabsFragment();
        Bundle args = new Bundle();
        args.putParcelable("StockListItemKey", stockListItem);
        args.putBoolean("stockListAutoApprove", autoApprove);
        args.putBoolean("stockListEnterPoNumber", enterPoNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Without arguments, stockListItem stays null and both flags stay false, yet both children
        // are still created from those values.
        if (getArguments() != null) {
            stockListItem = getArguments().getParcelable("StockListItemKey");
            autoApprove = getArguments().getBoolean("stockListAutoApprove");
            enterPoNumber = getArguments().getBoolean("stockListEnterPoNumber");
        }
        // Argument order follows TruckUsageFragment.newInstance, not this class's newInstance.
        usageFragment = TruckUsageFragment.newInstance(stockListItem, autoApprove, enterPoNumber);
        requestFragment = TruckShoppingListFragment.newInstance(stockListItem);
        typeface = RobotoTypefaces.getRegular(context);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle saveInstanceState) {
        // Reuse the already inflated view when the fragment comes back
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(getLayoutId(), root, false);
        TruckListPagerAdapter adapter = new TruckListPagerAdapter(getChildFragmentManager());
        adapter.addFragment(usageFragment, getResources().getString(R.string.truck_list_usage_title));
        adapter.addFragment(requestFragment, getResources().getString(R.string.truck_list_request_title));
        viewPager = rootView.findViewById(R.id.viewpager);
        // The pager holds exactly two pages, so a limit of 2 keeps both children alive while the
        // user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        tabLayout = rootView.findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.contractor_color_link_light));
        // Converts 3 dp to pixels; at density 2.0 the indicator is 6 px high.
        tabLayout.setSelectedTabIndicatorHeight((int) (3 * getResources().getDisplayMetrics().density));
        tabLayout.setTabTextColors(ContextCompat.getColor(context, R.color.contractor_text_light), ContextCompat.getColor(context, R.color.contractor_color_link_light));
        // setupWithViewPager creates one tab per adapter page, titled from getPageTitle.
        // setupCustomTabs must run after it, because getTabAt(0) and getTabAt(1) only exist once
        // this call has created them.
        tabLayout.setupWithViewPager(viewPager);
        setupCustomTabs();
        // The listener is added after the custom views are set, because its callbacks cast
        // getCustomView() to RelativeLayout.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        return rootView;
    }

    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both, so a position
     * indexes the same page in each.
     */
    class TruckListPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TruckListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public int getCount() {
            return fragments.size();
        }

        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    private void setupCustomTabs() {
        // Both labels are inflated from the same layout. Only the second label gets the unselected
        // text colour here; the first keeps the layout's colour, since the pager opens on page 0.
        RelativeLayout tabOne = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.truck_list_custom_tab, null);
        TextView tvTabName = tabOne.findViewById(R.id.tvTabText);
        tvTabName.setTypeface(typeface);
        tvTabName.setText(getActivity().getResources().getString(R.string.truck_list_usage_title));
        tabLayout.getTabAt(0).setCustomView(tabOne);

        RelativeLayout tabTwo = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.truck_list_custom_tab, null);
        tvTabName = tabTwo.findViewById(R.id.tvTabText);
        tvTabName.setTypeface(typeface);
        tvTabName.setText(getActivity().getResources().getString(R.string.truck_list_request_title));
        tvTabName.setTextColor(ContextCompat.getColor(context, R.color.contractor_text_light));
        tabLayout.getTabAt(1).setCustomView(tabTwo);
        // The badge on the request tab is bound only when a list was supplied.
        if (stockListItem != null) {
            TextView discountPrice = tabTwo.findViewById(R.id.request_amount);
            BadgeHelper.bindBadge(context, discountPrice, stockListItem);
        }
    }

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The cast relies on setupCustomTabs having given every tab a RelativeLayout custom
            // view.
            RelativeLayout relativeLayout = (RelativeLayout) tab.getCustomView();
            TextView tvTabName = relativeLayout.findViewById(R.id.tvTabText);
            tvTabName.setTextColor(ContextCompat.getColor(context, R.color.contractor_color_link_light));
            if (tab.getPosition() == 1) {
                TextView discountPrice = tab.getCustomView().findViewById(R.id.request_amount);
                // The badge is hidden while the request tab is showing. onTabUnselected binds it
                // again when the user leaves that tab.
                if (discountPrice.getVisibility() == View.VISIBLE) {
                    discountPrice.setVisibility(View.GONE);
                }
                // Each tab shows its own popup key on selection: position 1 uses the warehouse
                // key, and every other position uses the usage key.
                AppUtils.presentPopup(getActivity(), "stock truck warehouse");
            } else {
                AppUtils.presentPopup(getActivity(), "stock truck usage");
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            RelativeLayout relativeLayout = (RelativeLayout) tab.getCustomView();
            TextView tvTabName = relativeLayout.findViewById(R.id.tvTabText);
            tvTabName.setTextColor(ContextCompat.getColor(context, R.color.contractor_text_light));
            if (tab.getPosition() == 1) {
                TextView discountPrice = tab.getCustomView().findViewById(R.id.request_amount);
                BadgeHelper.bindBadge(context, discountPrice, stockListItem);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.truck_list_page;
    }
}
