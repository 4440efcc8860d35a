/*
 * Shows a landing page as a vertical card list whose header item carries a search bar and a banner
 * pager that advances on its own. Page data in bannerData feeds the CardAdapter; when the adapter
 * emits its header view on viewSubject, the fragment binds the search views and takes the banner
 * list from the "banner" module if it holds none yet. Then it builds the pager and starts
 * auto-scroll. Auto-scroll is a chain of delayed handler messages, each moving one page and
 * queuing the next while the fragment is resumed. Pull-to-refresh and later login-state changes
 * both report the fragment's tag to the hosting activity's Callback, and the fragment saves its
 * banner data, search flag and page type across recreation.
 */
package com.es.CEdev.fragments2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.LandingPageActivity;
import com.es.CEdev.adapters.CardAdapter;
import com.es.CEdev.adapters.CardPagerAdapter;
import com.es.CEdev.api.Callback;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.banner.Banner;
import com.es.CEdev.models.banner.BannerModel;
import com.es.CEdev.models.promo.TextCardModule;
import com.es.CEdev.models.promo.TextCardResponse;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.Named;
import com.es.CEdev.utils.RobotoTypefaces;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class GenericPageFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, Named {

    /**
     * Layout data for the whole page: the CardAdapter renders it and loadBannerList searches it
     * for the banner module. It is saved under "landingPageLayout".
     */
    public TextCardResponse bannerData = new TextCardResponse();
    /**
     * Banners shown by the pager and used to time auto-scroll; when null or empty they are taken
     * from bannerData once the header view exists.
     */
    public List<Banner> banners = new ArrayList<>();
    public CardAdapter adapter;
    /**
     * Receives the recycler's vertical scroll offset in pixels on every reported scroll.
     */
    public rx.subjects.PublishSubject<Object> scrollOffsetSubject;
    /**
     * Emits false when the search container is tapped and true when the search icon is tapped, so
     * subscribers can tell the two apart.
     */
    public rx.subjects.PublishSubject<Object> searchClickSubject;
    public rx.subjects.PublishSubject<Object> adapterSubject;
    public LandingType pageType;
    /**
     * Held from onResume to onPause; each resume creates a new subscription and each pause ends
     * it.
     */
    public rx.Subscription refreshSubscription;
    /**
     * When true and there are no banners, setupBannerPager keeps the container visible at the
     * default size instead of hiding it.
     */
    public boolean bannersEmpty = false;
    public boolean needSearchComponent = false;
    /**
     * Color resource id for the search background; null leaves the background unchanged.
     */
    public Integer searchBackgroundColor;
    Callback refreshListener;
    ResponseListener fragmentShownListener;
    /**
     * X position where the current touch began; 0 means "not recorded", which lets a MOVE event
     * fill it in.
     */
    float touchDownX = 0;
    private View rootView, searchHeaderView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ViewPager bannerPager;
    private CardPagerAdapter bannerPagerAdapter;
    private TabLayout tabLayout;
    private LinearLayout bannerContainer, searchContainer;
    private Context context;
    private FragmentManager fragmentManager;
    private Logger logger;
    private ImageButton searchIconButton;
    private TextView searchTextView;
    private String deepLinkQuery;
    private Typeface typeface;
    private UserController contentRepository;
    @SuppressLint("HandlerLeak") private final Handler autoScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message code 0x1000 acts here; it is the code scheduleAutoScroll posts and
            // cancelAutoScroll removes.
            if (msg.what == 0x1000)
                new Thread() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Wraps around: with 3 banners, item 2 goes back to item 0, and
                                // any lower item moves to the next one.
                                if ((bannerPager.getCurrentItem()) == (banners.size() - 1)) {
                                    bannerPager.setCurrentItem(0, true);
                                } else {
                                    bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1, true);
                                }
                                // Queuing the next message from inside the tick keeps the pager
                                // cycling until cancelAutoScroll runs or isResumed turns false.
                                scheduleAutoScroll();
                            }
                        });
                    }
                }
                        .start();
        }
    };
    private rx.functions.Action1<Object> refreshAction = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object params) {
            // Runs onRefresh on the UI thread, so refreshLayout is touched on the main thread
            // whichever thread the login subject emits on.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeface = RobotoTypefaces.getRegular(getActivity());
        context = getActivity();
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        logger.log("GenericPageFragment", 'd', "onCreate is called");
        scrollOffsetSubject = rx.subjects.PublishSubject.create();
        searchClickSubject = rx.subjects.PublishSubject.create();
        adapterSubject = rx.subjects.PublishSubject.create();
        // Both listeners are cast from the host activity here and again in onAttach, so the
        // activity must implement ResponseListener and Callback.
        fragmentShownListener = (ResponseListener) getActivity();
        refreshListener = (Callback) getActivity();

        //Saved data when rotating device
        //deeplinkQuery so the page will still know its deeplink when orientation is changed
        // and banner data so during rotation, banners don't disappear
        if (getArguments() != null && getArguments().getString("deepLinkQueryString") != null) {
            deepLinkQuery = getArguments().getString("deepLinkQueryString");
        }
        // State saved by onSaveInstanceState comes back here. The banner model is dereferenced
        // directly, which relies on that method always writing it. pageType is restored from its
        // stored ordinal through LandingType.values().
        if (savedInstanceState != null) {
            bannerData = savedInstanceState.getParcelable("landingPageLayout");
            banners = ((BannerModel) savedInstanceState.getParcelable("bannerModel")).getBanners();
            needSearchComponent = savedInstanceState.getBoolean("needSearchComponent");
            pageType = LandingType.values()[savedInstanceState.getInt("landingPageType")];
        }
        contentRepository = AppServiceLocator.getInstance().getTokenService(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        context = getActivity();

        logger.log("GenericPageFragment", 'd', "onCreateView is called");

        // The refresh layout wraps the list, and this fragment handles its pull gesture through
        // onRefresh.
        refreshLayout = rootView.findViewById(R.id.ll_generic_page_container);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.rv_generic_page_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);

        setupScrollListener();

        // The adapter gets the page data and adapterSubject, and it hands back its header view on
        // viewSubject, which the subscription below handles.
        adapter = new CardAdapter(getActivity(), bannerData, adapterSubject, rootView, this);
        adapter.setHasStableIds(true);
        // Runs when the adapter emits a header view and rebinds every search and banner field to
        // that view, so those fields stay null until then.
        adapter.viewSubject.subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object object) {

                View itemView = (View) object;
                searchHeaderView = itemView;
                searchContainer = itemView.findViewById(R.id.ll_search_component);
                // Applies a color that was set before the header existed, since
                // setSearchBackground skipped it while searchContainer was null.
                setSearchBackground(searchBackgroundColor);
                searchIconButton = itemView.findViewById(R.id.ib_searchIcon_right);
                searchTextView = itemView.findViewById(R.id.tv_search_text);

                searchContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchClickSubject.onNext(false);
                    }
                });

                searchIconButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchClickSubject.onNext(true);
                    }
                });

                bannerContainer = itemView.findViewById(R.id.ll_generic_page_banner);
                bannerPager = itemView.findViewById(R.id.vp_pager_generic_page);
                tabLayout = itemView.findViewById(R.id.tl_tabdots_generic_page);

                // Banners restored from saved state are kept; only an absent or empty list is
                // refilled from the layout data.
                if (banners == null || banners.size() == 0) {
                    //take the banners from the page layout data
                    banners = loadBannerList();
                }
                setupBannerPager();
                updateSearchBar();
            }
        });
        recyclerView.setAdapter(adapter);
        context = rootView.getContext();
        return rootView;
    }

    /**
     * Shows the search bar only when both isActive and needSearchComponent are true; it does
     * nothing to the view before the header is bound.
     */
    public void updateSearchVisibility(boolean isActive) {
        if (searchContainer != null) {
            searchContainer.setVisibility(isActive && needSearchComponent ? View.VISIBLE : View.GONE);
        }

        if (getActivity() instanceof MainActivity) {
            ((LandingPageActivity) getActivity()).showGuestHeader();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header exists only after the adapter has emitted it; re-applying here refreshes
        // visibility and hint after the fragment comes back.
        if (searchHeaderView != null) {
            updateSearchBar();
        }
        // skip(1) drops the first item delivered to this new subscription, so only a later
        // login-state change triggers onRefresh.
        refreshSubscription = contentRepository.loggedInSubject
                .skip(1)
                .subscribe(refreshAction);

        logger.log("GenericPageFragment", 'd', "onResume is called");

        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().commit();

        // Tells the host which fragment, by tag, is now showing.
        fragmentShownListener.resolveColor(getTag());
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshSubscription.unsubscribe();
        // After a pause getName returns an empty string, so the deep-link query is reported only
        // for the visit that brought it.
        deepLinkQuery = "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The banner list is wrapped in a BannerModel so it can be stored as one parcelable;
        // onCreate unwraps it with getBanners.
        BannerModel bannerModel = new BannerModel();
        bannerModel.setBanners(banners);

        outState.putParcelable("landingPageLayout", bannerData);
        outState.putParcelable("bannerModel", bannerModel);
        outState.putBoolean("needSearchComponent", needSearchComponent);
        outState.putBoolean("needSearchComponent", needSearchComponent);
        // Stored as an ordinal, which requires pageType to be set before the state is saved.
        outState.putInt("landingPageType", pageType.ordinal());

    }

    @Override
    public void onRefresh() {
        // Refresh work is handed to the host by tag, and the spinner is stopped at once instead of
        // waiting for a result.
        refreshListener.onResult(getTag());
        refreshLayout.setRefreshing(false);
    }

    /**
     * Has three outcomes: with banners it builds the pager and auto-scroll; with none and
     * bannersEmpty set it shows an empty, sized container; otherwise it hides the container.
     */
    private void setupBannerPager() {

        // Header views come from the viewSubject callback; calls made before that return without
        // effect.
        if (searchHeaderView == null) return;

        if (banners != null && banners.size() > 0) {
            showBannerLoading();

            // The adapter is created once and reused later, with only its card list swapped.
            if (bannerPagerAdapter == null) {
                bannerPagerAdapter = new CardPagerAdapter(rootView.getContext(), getChildFragmentManager(), banners, pageType);
            } else {
                bannerPagerAdapter.cards = banners;
            }

            // Replaces the pager's own swiping with direction-based paging. For example, touching
            // down at x=100 and lifting at x=300 goes back one page, while lifting at x=100 or
            // less, including a plain tap, goes forward.
            bannerPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchDownX = event.getX();
                            break;

                        case MotionEvent.ACTION_UP:
                            float touchUpX = event.getX();
                            if (touchDownX < touchUpX) {
                                //finger moved right (previous item)
                                bannerPager.setCurrentItem(bannerPager.getCurrentItem() - 1, true);
                            } else {
                                //finger moved left or stayed (next item)
                                bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1, true);
                            }
                            // Resetting to 0 marks the gesture as finished, and returning true
                            // consumes the UP event.
                            touchDownX = 0;
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // If the DOWN event was not seen here, the first MOVE records the
                            // start point.
                            touchDownX = touchDownX == 0 ? event.getX() : touchDownX;
                            break;
                    }

                    return false;
                }
            });

            bannerPager.setAdapter(bannerPagerAdapter);
            bannerPagerAdapter.notifyDataSetChanged();

            // Tab dots are linked only when there is more than one banner to page through.
            if (banners.size() > 1) {
                tabLayout.setupWithViewPager(bannerPager);
                tabLayout.bringToFront();
            }

            bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Removing any pending tick first keeps repeated setups from running two auto-scroll
            // chains.
            restartAutoScroll();
        } else if (bannersEmpty && (banners == null || banners.size() == 0)) {
            showBannerLoading();
        } else {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        try {
            // The listeners are re-read from the new context on every attach; a context missing
            // either interface fails with a ClassCastException that carries a message.
            fragmentShownListener = (ResponseListener) ctx;
            refreshListener = (Callback) ctx;
        } catch (ClassCastException e) {
            throw new ClassCastException(ctx.toString()
                    + " must implement FragmentShownInterface & FragmentRefreshInterface.");
        }
    }

    private void showBannerLoading() {
        bannerContainer.setVisibility(View.VISIBLE);

        int sideGapToCompare = 8;
        int toFitNumberOfBanners = 3;

        // Defaults are a side gap of 8 and 3 banners across. The first banner's values replace
        // them only when both are positive, so sideGap 12 with fitCount 0 keeps both defaults.
        if (banners != null && banners.size() > 0 && banners.get(0).fitCount > 0 && banners.get(0).sideGap > 0) {
            sideGapToCompare = banners.get(0).sideGap;
            toFitNumberOfBanners = banners.get(0).fitCount;
        }

        AppUtils.fitViewToScreenWidth(getActivity(), bannerContainer, sideGapToCompare, toFitNumberOfBanners);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops any queued tick so the chain stops when the fragment leaves its activity.
        cancelAutoScroll();
    }

    /**
     * Restarts auto-scroll only when the banner container is visible, so a hidden or unbound pager
     * is left alone.
     */
    public void resumeAutoScroll() {
        if (bannerContainer != null && bannerContainer.getVisibility() == View.VISIBLE) {
            restartAutoScroll();
        }
    }

    /**
     * Returns the banners of the first module whose name equals "banner", ignoring case, or null
     * when bannerData is null or has no such module.
     */
    private List<Banner> loadBannerList() {
        if (bannerData != null) {
            for (int i = 0; i < bannerData.getData().size(); i++) {
                if (bannerData.getData().get(i).getModuleName().equalsIgnoreCase("banner")) {
                    return bannerData.getData().get(i).banners;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the adapter items and the banner list from the current bannerData, replacing any
     * banners held before, and then reruns the pager setup.
     */
    public void refreshBanners() {
        if (adapter != null) {
            adapter.setItems(bannerData);
            adapter.addFirstTopItem();
            banners = loadBannerList();
            adapter.notifyDataSetChanged();
        }
        setupBannerPager();
    }

    public void restartBanners() {
        cancelAutoScroll();
        setupBannerPager();
    }

    private void setupScrollListener() {

        if (recyclerView != null) {

            // On M and later every scroll change is reported; older versions report the offset
            // only when the scroll state changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                recyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        int scrollOffset = recyclerView.computeVerticalScrollOffset();
                        scrollOffsetSubject.onNext(scrollOffset);
                    }
                });
            } else {
                recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        int scrollOffset = recyclerView.computeVerticalScrollOffset();
                        scrollOffsetSubject.onNext(scrollOffset);
                    }
                });
            }
        }
    }

    private void scheduleAutoScroll() {
        // Posts nothing without banners or while the fragment is not resumed. The delay is the
        // current banner's display seconds times 1000, so 5 seconds gives 5000 ms.
        if (banners.size() > 0 && isResumed()) {
            autoScrollHandler.sendMessageDelayed(
                    Message.obtain(autoScrollHandler, 0x1000),
                    banners.get(bannerPager.getCurrentItem()).getDisplaySeconds() * 1000);
        }
    }

    private void cancelAutoScroll() {
        autoScrollHandler.removeMessages(0x1000);
    }

    private void restartAutoScroll() {
        cancelAutoScroll();
        scheduleAutoScroll();
    }

    private void updateSearchBar() {
        // Shown only when this page needs search and the config holder reports a connection; it
        // assumes the header views are already bound.
        if (needSearchComponent && AppServiceLocator.getInstance().getConfigHolder().isConnected(context)) {
            searchContainer.setVisibility(View.VISIBLE);
            setSearchBackground(searchBackgroundColor);

            searchTextView.setTypeface(RobotoTypefaces.getRegular(context));

            // Picks the hint by page type; any type other than PARTSLIST or DOCUMENTS gets the
            // product availability hint.
            switch (pageType) {
                case PRODUCT:
                    searchTextView.setText(getResources().getString(R.string.search_product_availability_hint));
                    break;
                case PARTSLIST:
                    searchTextView.setText(getResources().getString(R.string.place_holder_for_search_component_in_parts));
                    break;
                case DOCUMENTS:
                    searchTextView.setText(getResources().getString(R.string.search_documents_hint));
                    break;
                default:
                    searchTextView.setText(getResources().getString(R.string.search_product_availability_hint));
            }

        } else {
            searchContainer.setVisibility(View.GONE);
        }
    }

    public void setSearchBackground(Integer searchBackgroundColor) {
        // The color is stored only once it has been applied, and a null searchContainer leaves the
        // field unchanged for the header callback.
        if (searchBackgroundColor == null || searchContainer == null) return;
        searchContainer.findViewById(R.id.rl_custom_searchview).setBackgroundColor(getResources().getColor(searchBackgroundColor));
        this.searchBackgroundColor = searchBackgroundColor;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_landing_page;
    }

    @Override
    public String getName() {
        // Never returns null: a query never set gives an empty string.
        return this.deepLinkQuery == null ? "" : this.deepLinkQuery;
    }
}
