/*
 * Shows a product's specification list. onCreate reads the Product parcel from the intent, asks
 * the specifications controller to load that product's specs and shows a waiting popup. onResume
 * then subscribes to the controller's specs and error subjects. When specs arrive, they are parsed
 * into an ordered map and handed, with the product's title and image URL, to a
 * ProductSpecsFragment placed in the body frame, and showCurrent is called on the popup. An error
 * shows a toast instead. onPause drops the error subscription and swaps in a fresh specs subject.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.fragments.availability.ProductSpecsFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.utils.AppServiceLocator;

import rx.Subscription;
import rx.functions.Action1;

import java.util.LinkedHashMap;

/**
 * This class shows the specifications of a product.
 */
public class SpecificationsFragmentActivity extends MainActivity implements ResponseListener {
    /**
     * The toolbar for the activity
     */
    private Toolbar toolbar;

    /**
     * The Activity instance
     */
    private Activity activity5;

    /**
     * Popup shown while the specifications are loading.
     */
    private EntitlementWaitingPopup pageController;

    /**
     * Handler for the Product Specifications
     */
    private ProductDetailsController specificationsManager;

    /**
     * The cancel menu item
     */
    private MenuItem cancelItem;

    /**
     * The product whose specifications are shown
     */
    Product productInfo;
    /**
     * RXJava subscription for the product specifications.
     */
    Subscription productSubscription;
    /**
     * RXJava subscription for errors with {@link ProductDetailsController#specsErrorSubject}
     */
    Subscription errorSubscription;
    /**
     * Fragment for displaying the Specifications
     */
    private ProductSpecsFragment specificationsFragment;
    /**
     * FragmentManager for managing the ProductSpecsFragment
     */
    private FragmentManager fragmentManager;
    /**
     * FragmentTransaction for setting the location of the ProductSpecsFragment
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * String pairs kept in insertion order; starts empty and is replaced by the map parsed from
     * each specs emission before it is handed to the fragment.
     */
    private LinkedHashMap<String, String> specifications;

    @SuppressLint("CommitTransaction")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The waiting popup comes from the service locator's menu service; it is shown once the
        // specs request is sent, and showCurrent is called on it when data or an error arrives.
        pageController = AppServiceLocator.getInstance().getMenuService(this);
        activity = this;
        menuHidden = true;
        toolbar = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar);
        setupDrawer(false);
        //initialize back navigation(X for cancel in white)
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.cancel_white);
        activity5 = this;
        // specificationsManager must be set here, before onResume, because onDone subscribes to
        // its subjects.
        specificationsManager = AppServiceLocator.getInstance().getOrderService(this);
        dataService = AppServiceLocator.getInstance().getAnalyticsService(this);
        specifications = new LinkedHashMap<>();
        fragmentManager = getSupportFragmentManager();
        // This transaction is only stored; showGuestHeader begins a new one when the fragment is
        // actually placed.
        fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment is created before any data exists so that showGuestHeader can fill its
        // fields later; a recreated activity also gets a new, empty instance.
        setupMessageCenter();
        // A fresh launch with empty extras throws, while a recreated activity returns early
        // without reading extras or sending a new request. Example: empty extras with a null
        // savedInstanceState throws; present extras with a non-null savedInstanceState just
        // returns.
        if (getIntent().getExtras().isEmpty() || savedInstanceState != null) {
            if (getIntent().getExtras().isEmpty() && savedInstanceState == null) {
                dataService.log("SpecificationsFragmentActivity", 'e', "Activity Intent Extras were empty.");
                throw new IllegalArgumentException("Activity can not find extras");
            }

            return;
        }
        // The product arrives as a Parcelable under "productInfo"; when it is missing, the failure
        // is only logged, no request is made and the popup is not shown.
        productInfo = getIntent().getExtras().getParcelable("productInfo");
        if (productInfo != null) {
            specificationsManager.requestProductDetailSpecs(productInfo.getProductId());
            pageController.show(this);
        } else {
            dataService.log("SpecificationsFragmentActivity", 'e', "Activity could not find Product ID in Intent Extras.");
        }
    }

    /**
     * Called from every onResume. A new BehaviorSubject replaces the controller's specs subject
     * before subscribing, so this subscription sees only values emitted into the new subject, not
     * anything held by an earlier one.
     */
    private void onDone() {
        specificationsManager.specsSubject = rx.subjects.BehaviorSubject.create();
        productSubscription = specificationsManager.specsSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object data) {

                // Each emission rebuilds the map and places the fragment again, so a later
                // emission replaces the displayed specs.
                specifications = specificationsManager.parseDataToMap(data);
                showGuestHeader();
                pageController.showCurrent();
            }
        });
        // Each error item is cast to Throwable and its message is shown as a short toast;
        // showCurrent is then called on the popup, as in the success path.
        errorSubscription = specificationsManager.specsErrorSubject.subscribe(new Action1() {
            @Override
            public void call(Object data) {
                onError((Throwable) data);
            }

            public void onError(Throwable throwable) {
                Toast.makeText(activity5, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                pageController.showCurrent();
            }
        });
    }

    /**
     * Replaces the specifications subject with a new one.
     */
    private void showSignedInHeader() {
        specificationsManager.specsSubject = rx.subjects.BehaviorSubject.create();
    }

    @SuppressLint("CommitTransaction")
    private void showGuestHeader() {
        // A fresh transaction is begun for every placement rather than reusing the one from
        // onCreate; the fragment's fields are set before replaceFragment attaches it.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        specificationsFragment.specs = specifications;
        // productInfo must be non-null here, since it supplies the title and image URL shown by
        // the fragment.
        specificationsFragment.pageTitle = productInfo.getTitle();
        specificationsFragment.imageUrl = productInfo.getImageUrl();
        //adds the fragment to the body frame
        replaceFragment(fragmentTransaction, specificationsFragment, true, "AhriSpecifications", R.id.frame_body);
    }

    @Override
    public void onPause() {
        // Only the error subscription is cancelled here; the specs subject is then replaced, and
        // onDone replaces it again on the next resume.
        super.onPause();
        if (errorSubscription != null) {
            errorSubscription.unsubscribe();
        }
        showSignedInHeader();
    }

    @Override
    public void onDestroy() {
        finish();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        onDone();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cancel menu is inflated and bindMenuItems hides its cancel item; returning true
        // displays the menu.
        getMenuInflater().inflate(R.menu.cancel_menu, menu);
        bindMenuItems(menu);
        return true;
    }

    /**
     * Finds the cancel menu item and hides it.
     *
     * @param menu
     */
    private void bindMenuItems(Menu menu) {
        cancelItem = menu.findItem(R.id.cancel_action);
        cancelItem.setVisible(false);
    }

    @Override
    public void onBackPressed() {
        // With no back-stack entries, the default back handling runs; otherwise the most recent
        // back-stack entry is popped instead of leaving the activity.
        int count = getSupportFragmentManager().getBackStackEntryCount();

        if (count == 0) {
            super.onBackPressed();
        } else {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Initializes any fragments used by this.
     */
    private void setupMessageCenter() {
        specificationsFragment = new ProductSpecsFragment();
    }

    @Override
    public void onSignInStateChanged(Boolean isSignedIn) {

    }

    @Override
    public void resolveColor(String color) {
        // The color argument is ignored; the toolbar title is always set to the specifications
        // string.
        setToolbarTitle(getResources().getString(R.string.specifications));
    }

    @Override
    public void onFailure(String message) {

    }

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }
}
