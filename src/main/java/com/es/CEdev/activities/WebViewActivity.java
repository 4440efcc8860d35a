/*
 * Shows a URL in a WebViewFragment and keeps its own back and forward history of visited URLs.
 * backStack is filled by urlAddListener from the fragment's sessionSubject, which resolveColor
 * creates and subscribes to. Back moves the newest URL to forwardStack and loads the one below it,
 * and the forward item pops forwardStack and loads it. Each onResume rebuilds the fragment from
 * the launch extras; on later resumes it starts at the top of backStack. The subscription ends in
 * onStop, and finish refreshes the cart count.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.fragments2.WebViewFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.utils.AppServiceLocator;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

import java.util.ArrayList;

public class WebViewActivity extends MainActivity implements ResponseListener {

    private Context context;
    /**
     * Set in the constructor. It skips URLs already present, so visiting A, B, A leaves backStack
     * as [A, B].
     */
    private Action1<String> urlAddListener;
    private WebViewFragment webViewFragment;
    private FragmentManager fragmentManager;
    private Subscription urlSubscription;
    private FragmentTransaction fragmentTransaction;
    private MenuItem refreshItem;
    private MenuItem forwardItem;
    private MenuItem shareItem2;
    private String currentUrl;
    /**
     * Both lists are used as stacks, with the last element as the top.
     */
    private ArrayList<String> forwardStack,backStack;
    private static String TAG8 = "WebViewActivity";


    public WebViewActivity() {
        urlAddListener = new Action1<String>() {
            @Override
            public void call(String s) {
                if (!backStack.contains(s))
                    backStack.add(s);
            }
        };

    }

    /**
     * Adds a redirect extra; "source" is always "card webview".
     */
    public static void start(Context context, String url,String redirect) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("urlString", url);
        intent.putExtra("urlRedirect",redirect);
        intent.putExtra("source", "card webview");
        context.startActivity(intent);
    }

    /**
     * Same as the overload above, but with no "urlRedirect" extra.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("urlString", url);
        intent.putExtra("source", "card webview");
        context.startActivity(intent);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        // The lists are created before any subscription can feed urlAddListener, which would
        // otherwise add to null.
        backStack = new ArrayList<String>();
        forwardStack = new ArrayList<String>();
        toolbar2 = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar2);
        setupDrawer(false);
        // The up button shows a cancel icon, and onOptionsItemSelected finishes the activity when
        // it is tapped.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.cancel_white);
        // Registers an EntitlementWaitingPopup bound to this activity as the locator's menu
        // service.
        AppServiceLocator.getInstance().putMenuService(new EntitlementWaitingPopup(this));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        // false is returned even after handling home, so the selection is not marked as consumed.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_webview_menu, menu);

        refreshItem = menu.findItem(R.id.i_refresh);
        refreshItem.setOnMenuItemClickListener(refreshClickListener);

        forwardItem = menu.findItem(R.id.i_forward);
        forwardItem.setOnMenuItemClickListener(forwardClickListener);

        shareItem2 = menu.findItem(R.id.i_share);
        shareItem2.setOnMenuItemClickListener(shareClickListener);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume webViewFragment is still null and currentUrl stays null. Later
        // resumes reopen the newest URL in backStack.
        if (webViewFragment != null) {
            currentUrl = onDone();
        }
        fragmentManager = getSupportFragmentManager();
        // A new fragment replaces the old one on every resume, not only the first.
        setupMessageCenter();
    }

    /**
     * Only looks at the newest backStack entry without removing it, and returns null when the list
     * is empty or missing.
     */
    private String onDone() {
        String url = null;
        if (backStack != null && backStack.size() > 0) {
            url = backStack.get(backStack.size() - 1);
        }
        return url;
    }

    private MenuItem.OnMenuItemClickListener refreshClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Reloads the page's original URL, meaning the one first requested before any
            // redirects.
            webViewFragment.webView.loadUrl(webViewFragment.webView.getOriginalUrl());

            return false;
        }
    };

    // moves the last visited url onto the forward stack
    private void showSignedInHeader() {
        // For example, back [A, B, C] with forward [] becomes back [A, B] with forward [C].
        if (backStack != null && backStack.size() > 0) {
            forwardStack.add(backStack.get(backStack.size() - 1));
            backStack.remove(backStack.size() - 1);
        }
    }

    /**
     * Pops and returns the newest forwardStack URL, or null when there is none.
     */
    private String showGuestHeader() {
        if (forwardStack != null && forwardStack.size() > 0) {
            String url = forwardStack.get(forwardStack.size() - 1);
            forwardStack.remove(forwardStack.size() - 1);
            return url;
        }
        return null;
    }

    private MenuItem.OnMenuItemClickListener forwardClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            String url = showGuestHeader();
            // An empty forward history returns null, so the tap does nothing.
            if (url != null)
                webViewFragment.webView.loadUrl(url);
            return false;
        }
    };

    private MenuItem.OnMenuItemClickListener shareClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Shares the web view's current URL as plain text through a chooser with an empty
            // title.
            sendIntent.putExtra(Intent.EXTRA_TEXT, webViewFragment.webView.getUrl());
            sendIntent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(sendIntent, "");
            context.startActivity(shareIntent);

            return false;
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers a stop that happens before resolveColor ever subscribed.
        if (urlSubscription != null)
            urlSubscription.unsubscribe();

    }

    @SuppressLint("CommitTransaction")
    private void setupMessageCenter() {
        webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(getIntent().getExtras());
        // null on the first create. Once set, it is the page the rebuilt fragment shows in place
        // of the launch URL.
        webViewFragment.url = currentUrl;
        webViewFragment.host = this;
        fragmentTransaction = fragmentManager.beginTransaction();
        replaceFragment(fragmentTransaction, webViewFragment, true, "WebViewFragment", R.id.frame_body);
    }

    @Override
    public void onBackPressed() {
        // For example, [A, B, C] moves C to forward and loads B. With a single entry, it moves
        // that entry to forward and finishes. With an empty backStack, neither branch runs and
        // back is ignored.
        if (backStack.size() > 1) {
            showSignedInHeader();
            String url = onDone();
            webViewFragment.webView.loadUrl(url);
        } else if (backStack.size() == 1) {
            showSignedInHeader();
            finish();
        }
    }

    @Override
    public void finish() {
        // The cart count is refreshed on every close, whether through home, back or any other path.
        AppServiceLocator.getInstance().getOrderService(context).updateShoppingCartItemsCount();
        super.finish();
    }

    // region container
    //callBack method
    @Override
    public void resolveColor(String object) {
        // Each call installs a fresh subject on the fragment, subscribes urlAddListener to it, and
        // overwrites the stored subscription.
        webViewFragment.sessionSubject = BehaviorSubject.create();
        urlSubscription = webViewFragment.sessionSubject.subscribe(urlAddListener);
    }

    @Override
    public void onFailure(String object) {

    }
    // endregion

    @Override
    protected int getToolbarResId() {
        // MainActivity uses this id to find the toolbar in onCreate.
        return R.id.default_toolbar;
    }

    @Override
    public void onSignInStateChanged(Boolean isSignIn) {
    }
}
