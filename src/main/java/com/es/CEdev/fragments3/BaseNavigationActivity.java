/*
 * Gives drawer screens one shared setup: onCreate sets the content view and fetches the logger,
 * the user controller and the cart count stream, and a subclass then calls setupDrawer to build
 * the drawer. Drawer rows are plain strings, and a tap is routed by comparing the tapped text with
 * string resources in navigate. onResume subscribes to the sign-in stream and, when a drawer
 * toggle exists, to the unread count stream; onPause releases both. Updates from either stream are
 * posted to the UI thread before they reach onSignInStateChanged or the badge.
 */
package com.es.CEdev.fragments3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.activities.FeedbackActivity;
import com.es.CEdev.activities.InboxActivity;
import com.es.CEdev.activities.SettingPageActivity;
import com.es.CEdev.activities.landingPages.AhriPageActivity;
import com.es.CEdev.activities.landingPages.CalculatorsPageActivity;
import com.es.CEdev.activities.landingPages.DocumentsPageActivity;
import com.es.CEdev.activities.landingPages.ExpressOrderActivity;
import com.es.CEdev.activities.landingPages.PartsListPageActivity;
import com.es.CEdev.activities.landingPages.ProductPageActivity;
import com.es.CEdev.activities.landingPages.StockPageActivity;
import com.es.CEdev.activities.landingPages.WarrantyPageActivity;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.api.SignInStateListener;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.FlashlightController;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.ArrowDrawerToggle;
import com.es.CEdev.utils.ContractorAssistDebugPanel;
import com.es.CEdev.utils.DefaultUserTypeNavigator;
import com.es.CEdev.utils.IntentHelper;
import com.es.CEdev.utils.NavigationTitles;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import rx.Observable;

/**
 * Base of the screens with the navigation drawer: sets the content view from getLayoutResId, sets
 * up the toolbar, fills the drawer with the titles of NavigationTitles, then Settings (and, in a
 * debug package, the debug panel), and badges its toggle with
 * the unread message count. Sign-in changes reach onSignInStateChanged while the screen is shown.
 */
public abstract class BaseNavigationActivity extends ToolbarActivity implements ResponseListener, SignInStateListener
{
    /**
     * Set from the runtime class, so each subclass logs under its own simple name.
     */
    protected String TAG = getClass().getSimpleName();
    protected Activity activity;
    protected Logger dataService;
    protected Logger logger;
    protected UserController sessionManager;
    /** Cart item count of the session. */
    protected Observable<Object> barcodeSource;
    /** Set by screens that show their content as fragments; back on the first fragment of any screen closes it. */
    protected boolean hostsFragments = false;

    private DrawerLayout drawerLayout;
    private ArrowDrawerToggle drawerToggle;
    private Subscription signInSubscription;
    private Subscription unreadSubscription;

    /**
     * Read in onCreate before any view lookup, so every findViewById in this class searches this
     * layout.
     */
    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupDrawer runs, because setupDrawer looks up
        // drawer_layout and navigation_list in it.
        setContentView(getLayoutResId());

        activity = this;
        dataService = AppServiceLocator.getInstance().getAnalyticsService(this);
        // dataService and logger hold the same service object, so logging through either gives the
        // same result.
        logger = dataService;
        sessionManager = AppServiceLocator.getInstance().getTokenService(this);
        barcodeSource = AppServiceLocator.getInstance().getOrderService(this).cartCountSubject;
    }

    @Override
    protected int getToolbarResId()
    {
        return R.id.default_toolbar;
    }

    @Override
    protected void initToolbar(Toolbar toolbar)
    {
        // A null toolbar leaves the support action bar unset; with a toolbar, only the title is
        // hidden.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * With the drawer, the toolbar's navigation button opens it; without, the drawer is locked
     * closed and the screen sets its own navigation button.
     */
    protected void setupDrawer(boolean enabled)
    {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A layout without drawer_layout keeps drawerLayout null; closeDrawer then does nothing,
        // and onResume skips the unread subscription.
        if (drawerLayout == null)
        {
            return;
        }
        if (!enabled)
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        // The remaining steps run only when enabled, so drawerToggle stays null for a locked
        // drawer and no badge is drawn.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        Toolbar toolbar = (Toolbar) findViewById(getToolbarResId());
        drawerToggle = new ArrowDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // The badge starts hidden; the unread count read at the end of this method decides whether
        // it appears.
        drawerToggle.setBadgeVisible(false);

        // Settings is added after the titles, and the debug row is added after Settings only in a
        // debug package, so these two rows are always last.
        final List<String> titles = NavigationTitles.getTitles(this);
        titles.add(getString(R.string.settings));
        if (AppConfig.isDebugPackage(this))
        {
            titles.add(getString(R.string.debug_panel_page_header));
        }
        ListView list = (ListView) findViewById(R.id.navigation_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes the same list the adapter shows, so the tapped row's text
                // is what navigate compares.
                closeDrawer();
                navigate(titles.get(position));
            }
        });
        // Sets the starting badge from the stored unread count; later changes arrive through the
        // subscription made in onResume.
        updateDrawerBadge(AppServiceLocator.getInstance().getSessionManager().getUnreadMessages(this));
    }

    public void closeDrawer()
    {
        if (drawerLayout != null)
        {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * A positive count shows the badge with the count; zero hides it.
     */
    private void updateDrawerBadge(int count)
    {
        if (drawerToggle != null)
        {
            // Example: a count of 3 shows the badge with "3"; a count of 0 hides it, although its
            // text is still set to "0".
            drawerToggle.setBadgeVisible(count > 0);
            drawerToggle.setBadgeText(String.valueOf(count));
        }
    }

    /**
     * Opens the screen of a drawer title.
     */
    private void navigate(String title)
    {
        // Titles are matched against localized strings in this order, so the first resource with
        // the same text wins; a title that matches none does nothing.
        if (title.equals(getString(R.string.warranty))) {
            IntentHelper.startLandingIntent(this, LandingType.WARRANTY, new Intent(this, WarrantyPageActivity.class));
        } else if (title.equals(getString(R.string.products))) {
            IntentHelper.startLandingIntent(this, LandingType.PRODUCT, new Intent(this, ProductPageActivity.class));
        } else if (title.equals(getString(R.string.parts_list))) {
            IntentHelper.startLandingIntent(this, LandingType.PARTSLIST, new Intent(this, PartsListPageActivity.class));
        } else if (title.equals(getString(R.string.documents_title))) {
            IntentHelper.startLandingIntent(this, LandingType.DOCUMENTS, new Intent(this, DocumentsPageActivity.class));
        } else if (title.equals(getString(R.string.ahri))) {
            IntentHelper.startLandingIntent(this, LandingType.AHRI, new Intent(this, AhriPageActivity.class));
        } else if (title.equals(getString(R.string.shop))) {
            // The shop row opens the login flow for the current user type rather than a landing
            // page.
            new DefaultUserTypeNavigator().launchLogin(this, sessionManager.getUserType());
        } else if (title.equals(getString(R.string.bu_store_branch_flavor_plural_uppercase))) {
            Intent intent = new Intent(this, BranchInformationActivity.class);
            intent.putExtra("currentFragment", "branchLookup");
            startActivity(intent);
        } else if (title.equals(getString(R.string.tools_card_item_calc))) {
            IntentHelper.startLandingIntent(this, LandingType.CALCULATORS, new Intent(this, CalculatorsPageActivity.class));
        } else if (title.equals(getString(R.string.express_orders_card_header_title))) {
            IntentHelper.startLandingIntent(this, LandingType.EXPRESS_ORDER, new Intent(this, ExpressOrderActivity.class));
        } else if (title.equals(getString(R.string.scandAndStock))) {
            IntentHelper.startLandingIntent(this, LandingType.STOCKS, new Intent(this, StockPageActivity.class));
        } else if (title.equals(getString(R.string.navigation_notifications))) {
            startActivity(new Intent(this, InboxActivity.class));
        } else if (title.equals(getString(R.string.flashlight))) {
            // The torch is flipped from its current torchOn value; devices without a flash only
            // get a toast.
            FlashlightController flashlight = AppServiceLocator.getInstance().getHistoryService(this);
            if (flashlight.hasFlash()) {
                flashlight.setTorch(this, !flashlight.torchOn);
            } else {
                Toast.makeText(this, "No Flashlight available on this device", Toast.LENGTH_SHORT).show();
            }
        } else if (title.equals(getString(R.string.tools_card_item_feedback))) {
            Intent intent = new Intent(this, FeedbackActivity.class);
            intent.putExtra("pageComingFromName", "navigationDrawer");
            startActivity(intent);
        } else if (title.equals(getString(R.string.settings))) {
            startActivity(new Intent(this, SettingPageActivity.class));
        } else if (title.equals(getString(R.string.debug_panel_page_header))) {
            startActivity(new Intent(this, ContractorAssistDebugPanel.class));
        }
    }

    /**
     * Puts the fragment into the container under the tag, on the back stack when asked.
     */
    protected void replaceFragment(FragmentTransaction transaction, Fragment fragment, boolean addToBackStack, String tag, int containerId)
    {
        // Replaces whatever the container holds and registers the fragment under tag, so it can be
        // found again by that tag.
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack)
        {
            // The back stack entry gets the same name as the tag.
            transaction.addToBackStack(tag);
        }
        // commitAllowingStateLoss also commits after the state has been saved, at the cost that
        // this change may be missing when the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed()
    {
        // With one entry or none, back closes the activity instead of popping to an empty
        // container; with two or more it pops one fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1)
        {
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Values are cast to Boolean on delivery, so any other type on this stream throws
        // ClassCastException.
        signInSubscription = AppServiceLocator.getInstance().getGiftService(this).signInSubject.subscribe(new Action1<Object>()
        {
            @Override
            public void call(final Object signedIn)
            {
                // The stream may deliver on another thread, so the handler is posted to the UI
                // thread, where subclasses can touch views.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onSignInStateChanged((Boolean) signedIn);
                    }
                });
            }
        });
        // Only a screen whose setupDrawer(true) ran before onResume listens for unread counts;
        // each value is cast to Integer.
        if (drawerToggle != null)
        {
            unreadSubscription = AppServiceLocator.getInstance().getStoreService(this).unreadCountSubject.subscribe(new Action1<Object>()
            {
                @Override
                public void call(final Object count)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateDrawerBadge((Integer) count);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // onResume always runs before onPause, so the sign-in handle is set here; the unread
        // handle can still be null and is checked.
        signInSubscription.unsubscribe();
        if (unreadSubscription != null)
        {
            unreadSubscription.unsubscribe();
        }
    }

    /**
     * Empty by default; subclasses override it to react to sign-in changes while the screen is
     * shown.
     */
    @Override
    public void onSignInStateChanged(Boolean isSignedIn)
    {
    }

    @Override
    public void onFailure(String message)
    {
        // Every failure message is logged at level 'e' under this screen's TAG.
        logger.log(TAG, 'e', message);
    }

    /**
     * Empty here, so a color callback has no effect unless a subclass overrides it.
     */
    @Override
    public void resolveColor(String colorValue)
    {
    }
}
