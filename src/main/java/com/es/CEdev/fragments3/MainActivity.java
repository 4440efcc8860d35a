/*
 * Base activity that connects app-wide services to the options menu, the loader overlays and the
 * error dialogs. onCreate fetches the services, creates the subjects and builds the network and
 * server error dialogs once. onResume then subscribes the error actions, connectivity, the regions
 * and, once the menu is bound, the cart count, and onPause releases them, so the dialogs exist
 * before anything can show them. The options menu is inflated and bound only while menuHidden is
 * false, and its show flags decide which items appear. Stream results that touch views, dialogs or
 * the badge are posted to the UI thread first.
 */
package com.es.CEdev.fragments3;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.controller.ContractorAssistController;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.thirdparty.Region;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.DefaultAccountNavigator;

import rx.Subscription;

import java.util.List;

/**
 * Adds the options menu, cart badge, loaders, error dialogs and region picker. The Subscription fields are
 * filled in onResume and released through unsubscribe in onPause.
 */
public abstract class MainActivity extends BaseNavigationActivity
{
    /**
     * Fetched in onCreate and used by toggleKeyboard, together with softInputShown, which that
     * method checks.
     */
    public InputMethodManager inputMethodManager;

    protected rx.subjects.PublishSubject<Object> regionSubject;
    protected rx.subjects.PublishSubject<Object> connectionSubject;
    protected AppPreferences preferences;
    protected ImageView loaderImage;
    protected MenuItem shareItem;
    protected MenuItem filterItem;
    protected MenuItem sortItem;
    protected MenuItem saveItem;
    protected MenuItem helpItem;
    protected MenuItem changeMethodItem;
    protected MenuItem faqItem;
    protected MenuItem dockFaqItem;
    protected MenuItem termsItem;
    protected MenuItem barcodeItem;
    protected MenuItem searchItem;
    protected MenuItem cartItem;
    /**
     * When true, onCreateOptionsMenu inflates nothing, so every MenuItem field stays null and the
     * cart count is subscribed neither there nor in onResume.
     */
    protected boolean menuHidden = false;
    /**
     * The show flags are read only by bindMenuItems, so a change made after the menu is built
     * appears only when the options menu is created again; set them before that, or in
     * onMenuExtras for the items bound after it.
     */
    protected boolean showCart = true;
    protected boolean showBarcode = false;
    protected boolean showSearch = false;
    protected boolean showShare = false;
    protected boolean showFilter = false;
    protected boolean showSort = false;
    protected boolean showOptionalItem = false;
    protected boolean showSave = false;
    protected boolean showHelp = false;
    protected boolean showChangeMethod = false;
    protected boolean showFaq = false;
    protected boolean showDockFaq = false;
    protected boolean showTerms = false;

    protected Toolbar toolbar2;

    private Context appContext;
    private Bundle savedState;

    private Subscription regionSubscription;
    private Subscription connectionSubscription;
    private Subscription networkSubscription;
    private Subscription serverSubscription;
    private Subscription cartCountSubscription;
    private Subscription cartErrorSubscription;
    private Subscription cartUnauthSubscription;

    private AlertDialog networkErrorDialog;
    private AlertDialog serverErrorDialog;

    private ContractorAssistController dataStore;
    /**
     * Last value received from cartCountSubject, 0 until the first emission; updateCartBadge draws
     * it.
     */
    private int cartCount = 0;
    FrameLayout loaderFrame;
    private RelativeLayout loaderLayout;
    ProductDetailsController appService;
    Logger appLogger;
    public boolean softInputShown = false;

    protected ConnectivityChecker connectivityChecker;

    /**
     * Runs for each emission of dataStore.loadingSubject while subscribed, from onResume to
     * onPause. The value is ignored, and the show is posted to the UI thread, where dialogs must
     * be shown, whatever thread emits.
     */
    private rx.functions.Action1<Object> networkErrorAction = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object value)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    networkErrorDialog.show();
                }
            });
        }
    };

    /**
     * Works the same way as networkErrorAction, but is fed by dataStore.logSubject and shows the
     * server error dialog.
     */
    private rx.functions.Action1<Object> serverErrorAction = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object value)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    serverErrorDialog.show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        savedState = savedInstanceState;
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        connectivityChecker = AppServiceLocator.getInstance().getConfigHolder();
        preferences = new AppPreferences();
        regionSubject = rx.subjects.PublishSubject.create();
        connectionSubject = rx.subjects.PublishSubject.create();
        dataStore = AppServiceLocator.getInstance().getGiftService(appContext);
        appService = AppServiceLocator.getInstance().getOrderService(getApplicationContext());
        appLogger = AppServiceLocator.getInstance().getAnalyticsService(appContext);

        // Looked up after super.onCreate; findViewById returns null if the content view at that
        // point lacks these ids, and showLoader and setLoaderVisible would then fail on them.
        loaderLayout = (RelativeLayout)findViewById(R.id.ll_loader_container);
        loaderFrame = (FrameLayout) findViewById(R.id.frame_full_loader);

        // Both dialogs are built here, before onResume subscribes the actions that show them, so
        // those actions find the dialog fields assigned.
        buildNetworkErrorDialog();
        buildServerErrorDialog();
    }

    private void subscribeRegions()
    {
        regionSubscription = sessionManager.multipleAccounts.subscribe(new rx.functions.Action1<Object>()
        {
            @Override
            public void call(Object value)
            {
                // Unchecked cast: the stream is expected to carry a List of Region, and any other
                // value throws ClassCastException here.
                final List<Region> regions = (List<Region>)value;

                // Posted to the UI thread because the picker is a dialog and the stream may emit
                // on another thread.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showRegionPicker(regions);
                    }
                });
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Every stream subscribed in onResume is released here, so the error dialogs, the region
        // picker and the badge receive nothing while the activity is paused.
        unsubscribeAll();
    }

    private void unsubscribeAll()
    {
        if (connectionSubscription != null)
        {
            connectionSubscription.unsubscribe();
        }

        if (networkSubscription != null)
        {
            networkSubscription.unsubscribe();
        }

        if (serverSubscription != null)
        {
            serverSubscription.unsubscribe();
        }

        if (cartCountSubscription != null)
        {
            cartCountSubscription.unsubscribe();
        }

        if( cartErrorSubscription != null ) {
            cartErrorSubscription.unsubscribe();
        }

        if( cartUnauthSubscription != null ) {
            cartUnauthSubscription.unsubscribe();
        }

        // Unlike the fields above, this one has no null check, so it relies on onResume having run
        // subscribeRegions before this pause.
        regionSubscription.unsubscribe();
    }

    public void showLoader( boolean visibility ) {

        // Each true call builds a new ImageView, loads the raw home_loader resource into it and
        // adds it full-size to loaderFrame. Only the latest image is remembered, so two true calls
        // in a row leave the earlier image in the frame after a false call.
        if (visibility) {
            loaderImage = new ImageView( this );

            AppServiceLocator.getInstance().getResourceManager(appContext).loadResource( this, R.raw.home_loader, loaderImage );

            FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            loaderImage.setScaleType( ImageView.ScaleType.FIT_XY );

            loaderFrame.addView( loaderImage, llParams );
            loaderFrame.setVisibility( View.VISIBLE );
        } else {

            loaderFrame.setVisibility( View.GONE );
            loaderFrame.removeView( loaderImage );

            // Leaves loaderImage pointing at a new view that is not in the frame.
            loaderImage = new ImageView( this );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Error subjects are re-subscribed on every resume, and onPause unsubscribes them, so each
        // field holds one live subscription at a time.
        networkSubscription = dataStore.loadingSubject.subscribe(networkErrorAction);
        serverSubscription = dataStore.logSubject.subscribe(serverErrorAction);


        subscribeConnectivity();

        // Before the menu has been bound, cartItem is null and onCreateOptionsMenu does the
        // subscribing when it binds the items; on later resumes, the bound item triggers it here.
        if(cartItem != null)
        {
             subscribeCartCount();
        }

        subscribeRegions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true in both cases lets the menu be shown; it is simply empty when menuHidden
        // is set.
        if (!menuHidden)
        {
            getMenuInflater().inflate(R.menu.options_menu, menu);
            bindMenuItems(menu);
            subscribeCartCount();
        }
        return true;
    }

    /**
     * Hook that bindMenuItems calls after the search item is bound and before the others, so an
     * override can change the show flags of the items bound after it.
     */
    protected void onMenuExtras()
    {

    }

    protected void showRegionPicker(final List<Region> regions)
    {
        // Picking item which reads regions.get(which), so this relies on getAccountNames returning
        // one name per region, in the same order.
        List<String> options = sessionManager.getAccountNames(regions);

        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.popup_select_your_region))
                .items(options)
                .cancelable(false)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice()
                {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text)
                    {
                        Region selectedRegion = regions.get(which);
                        sessionManager.getCustomerInfo(false, selectedRegion.regionCode);
                        return true;
                    }
                })
                .show();
    }

    private void bindMenuItems(Menu menu)
    {
        // findItem results are used without null checks, so options_menu must contain every id
        // looked up here.
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible( showSearch );

        onMenuExtras();

        shareItem = menu.findItem(R.id.action_share);
        shareItem.setVisible(showShare);

        filterItem = menu.findItem(R.id.action_filter);
        filterItem.setVisible(showFilter);

        sortItem = menu.findItem(R.id.action_sort);
        sortItem.setVisible(showSort);

        cartItem = menu.findItem( R.id.shoppingCart);
        cartItem.setVisible(showCart);

        barcodeItem = menu.findItem( R.id.i_barcode_reader);
        barcodeItem.setVisible(showBarcode);

        changeMethodItem = menu.findItem( R.id.i_change_method);
        changeMethodItem.setVisible(showChangeMethod);

        saveItem = menu.findItem(R.id.action_save);
        saveItem.setVisible(showSave);

        helpItem = menu.findItem(R.id.action_help);
        helpItem.setVisible(showHelp);

        faqItem = menu.findItem(R.id.action_faq);
        faqItem.setVisible(showFaq);

        dockFaqItem = menu.findItem(R.id.action_dockside_faq);
        dockFaqItem.setVisible(showDockFaq);

        termsItem = menu.findItem(R.id.action_terms_and_conditions);
        termsItem.setVisible(showTerms);

        // This check always passes here, since the only caller is onCreateOptionsMenu inside the
        // same check; search visibility is set again in case onMenuExtras changed showSearch.
        if (!menuHidden)
        {

            searchItem.setVisible(showSearch);

            cartItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DefaultAccountNavigator accountNavigator = new DefaultAccountNavigator();

                            // guests are sent to sign in instead of the cart
                            if (sessionManager.getUserType() != UserType.GUEST)
                            {
                                accountNavigator.openCartWebView(activity);
                            }
                            else
                            {
                                accountNavigator.signIn(activity);
                            }
                        }
                    });

                    // Returning false lets the click continue to the activity's normal item
                    // handling after the navigation is posted.
                    return false;
                }
            });

            barcodeItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Consumes nothing, so barcode clicks go on to the normal item handling.
                    return false;
                }
            });
        }

    }

    protected void subscribeConnectivity()
    {
        // Each connectivity value is cast to Boolean, logged and republished on connectionSubject,
        // so listeners of that subject get the same sequence.
        connectionSubscription = AppServiceLocator.getInstance().getConfigHolder().observeConnectivity(getApplicationContext()).subscribe(new rx.functions.Action1()
        {
            @Override
            public void call(Object value)
            {
                onConnectionChanged((Boolean) value);
            }

            public void onConnectionChanged(Boolean value)
            {
                dataService.log(TAG, 'e', "connection = " + value);
                connectionSubject.onNext(value);
            }
        });
    }

    /**
     * Inflates the shared network_error_popup layout, sets the network message, and makes both the
     * close icon and the dismiss button dismiss networkErrorDialog; buildServerErrorDialog does
     * the same with the server message and dialog.
     */
    void buildNetworkErrorDialog()
    {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.network_error_popup, null);
        View connectionIssueContainer = alertLayout.findViewById(R.id.ll_connection_issue_container);

        TextView connectionIssueInformation = (TextView) connectionIssueContainer.findViewById(R.id.tv_connection_issue_info);

        connectionIssueInformation.setText( getResources().getString( R.string.pop_up_network_not_reachable_description_full_description ) );

        ImageButton close = (ImageButton) alertLayout.findViewById(R.id.ib_close_no_connection_error_popup);

        // The listener reads networkErrorDialog only when clicked, which comes after the field is
        // assigned at the end of this method.
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                networkErrorDialog.dismiss();
            }
        });

        Button dismiss = (Button) alertLayout.findViewById(R.id.bt_network_error_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                networkErrorDialog.dismiss();
            }
        });

        networkErrorDialog = new AlertDialog.Builder(this).create();
        networkErrorDialog.setView(alertLayout);
        // The window exists once create has run, so the background is set before the dialog is
        // first shown.
        networkErrorDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.connection_error_background));
    }

    void buildServerErrorDialog()
    {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.network_error_popup, null);
        View connectionIssueContainer = alertLayout.findViewById(R.id.ll_connection_issue_container);
        TextView connectionIssueInformation = (TextView) connectionIssueContainer.findViewById(R.id.tv_connection_issue_info);

        connectionIssueInformation.setText(  getResources().getString( R.string.pop_up_server_not_reachable_description_full_description ) );

        ImageButton close = (ImageButton) alertLayout.findViewById(R.id.ib_close_no_connection_error_popup);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                serverErrorDialog.dismiss();
            }
        });

        Button dismiss = (Button) alertLayout.findViewById(R.id.bt_network_error_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                serverErrorDialog.dismiss();
            }
        });

        serverErrorDialog = new AlertDialog.Builder(this).create();
        serverErrorDialog.setView(alertLayout);
        serverErrorDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.connection_error_background));
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_main;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    }

    /**
     * The work is posted to the UI thread, so this can be called from any thread; a null visible
     * throws on unboxing inside the posted Runnable.
     */
    public void setLoaderVisible(final Boolean visible)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (visible)
                {
                    ImageView ivLoader = (ImageView)loaderLayout.findViewById(R.id.ivLoader);
                    // The fan drawable is loaded again on every show, and both the image and its
                    // container are brought to the front so they draw above sibling views.
                    AppServiceLocator.getInstance().getResourceManager(appContext).loadResource(appContext, R.drawable.fan, ivLoader);
                    ivLoader.bringToFront();
                    loaderLayout.setVisibility(View.VISIBLE);
                    loaderLayout.bringToFront();
                }
                else
                {
                    loaderLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    public void toggleKeyboard( final Boolean open ) {
        // The Thread is used only as a Runnable: runOnUiThread calls its run on the UI thread, and
        // no separate thread is started.
        Thread openKeyboardThread = new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                // toggleSoftInput flips the keyboard, so each branch acts only when softInputShown
                // says the keyboard is in the other state. This method never updates that flag, so
                // callers must keep it current.
                if( open ) {
                    if( !softInputShown ) {
                        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                } else {
                    if (softInputShown) {
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                }
            }
        });

        runOnUiThread(openKeyboardThread);
    }

    private void subscribeCartCount()
    {
        // Dropping the old subscriptions first keeps one subscriber per subject, since this runs
        // both from onResume and from onCreateOptionsMenu.
        if (cartCountSubscription != null) cartCountSubscription.unsubscribe();
        if (cartErrorSubscription != null) cartErrorSubscription.unsubscribe();
        if (cartUnauthSubscription != null) cartUnauthSubscription.unsubscribe();

        cartCountSubscription = appService.cartCountSubject.subscribe( new rx.functions.Action1<Object>()
        {
            @Override
            public void call(Object value)
            {
                // Emissions that arrive while activity is null are dropped; otherwise the count
                // and badge update run on the UI thread.
                if (activity != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Unchecked cast: a non-Integer emission throws ClassCastException on
                            // the UI thread.
                            cartCount = (Integer)value;
                            updateCartBadge();
                        }
                    });
                }
            }
        });

        // Cart count failures and unauthorized errors are only logged under these tags, and the
        // badge keeps its last count.
        cartErrorSubscription = appService.cartCountErrorSubject.subscribe( new rx.functions.Action1() {
            @Override
            public void call(Object value)
            {
                onCartError((Throwable)value);
            }

            public void onCartError(Throwable throwable)
            {
                appLogger.log("cartItemCount/Failure", 'e', throwable.getMessage());
            }
        });

        cartUnauthSubscription = appService.connectionErrorSubject.subscribe( new rx.functions.Action1() {
            @Override
            public void call(Object value)
            {
                onCartUnauthorized((Throwable) value);
            }

            public void onCartUnauthorized(Throwable throwable)
            {
                appLogger.log("cartItemCount/Failure/Unauthorized", 'e', throwable.getMessage());
            }
        });
    }

    protected void updateCartBadge() {
        // cartItem is null until the menu is bound, and stays null when menuHidden is set, so the
        // badge is skipped then; the cart icon must be a LayerDrawable or the cast throws.
        if (cartItem != null) {
            LayerDrawable icon = (LayerDrawable) cartItem.getIcon();
            AppUtils.setBadgeCount(getApplicationContext(), icon, cartCount);
        }
    }
}
