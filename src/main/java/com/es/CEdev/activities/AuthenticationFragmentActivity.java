/*
 * Runs the sign-in, sign-up, profile confirmation, forgot-password and reset-password screens
 * inside one frame. The first screen comes either from a data URI containing "LaunchBK" (reset or
 * sign-in confirmation links) or from the "currentFragment" Intent extra. Each screen is a
 * fragment created fresh by createFragments and placed by showFragment. When resolveColor is
 * called with a fragment's tag, the activity subscribes its listeners to that fragment's Rx
 * subjects and hands it sessionManager and loadingDialog; onFailure releases those subscriptions
 * for the same tag. The listeners move between screens and, after a sign-in, load customer info to
 * decide whether to finish, sign in again or report failure.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.fragments2.SignInWithPasswordFragment;
import com.es.CEdev.fragments2.confirmation.ForgotPasswordFragment;
import com.es.CEdev.fragments2.confirmation.ProfileConfirmationFragment;
import com.es.CEdev.fragments2.confirmation.ProfileEmailFragment;
import com.es.CEdev.fragments2.confirmation.ResetPasswordFragment;
import com.es.CEdev.fragments2.confirmation.SignInFragment;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.thirdparty.UserResponse;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;

import rx.Subscription;
import rx.functions.Action1;

public class AuthenticationFragmentActivity extends MainActivity implements ResponseListener {
    private View frameBody;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    public SignInFragment signInFragment;
    public ProfileEmailFragment signUpFragment;
    public SignInWithPasswordFragment profileFragment;
    public ProfileConfirmationFragment userConfirmationFragment;
    private ResetPasswordFragment resetPasswordFragment;
    private ForgotPasswordFragment forgotPasswordFragment;
    /**
     * Email and password pair from the latest sign-up, confirmation or resend event; copied into
     * deep-link extras and into the confirmation fragment's emailPasswordPair.
     */
    private Pair<String, String> userCredentials;
    private Logger logger;
    /**
     * Counts automatic re-sign-ins after a password-changed response: 0 allows one retry, and any
     * higher value makes the next such response finish the activity.
     */
    private int passwordChangeCount;
    private EntitlementWaitingPopup loadingDialog;
    /**
     * Tag last passed to resolveColor, onFailure or updateTitle; the fragment itself is looked up
     * by this tag each time rather than stored.
     */
    private String currentFragmentTag;
    /**
     * Screen key, one of "signIn", "signUp", "profileUserConfirmation" or "resetPassword", set
     * from the extra or from a deep link.
     */
    private String fragmentToShow;

    /**
     * Handles for subscriptions to fragment subjects, kept so onFailure and the one-shot listeners
     * can unsubscribe them; several are reassigned whenever another fragment is wired.
     */
    private Subscription signUpSubscription;
    private Subscription profileSubscription;
    private Subscription profileConfirmSubscription;
    private Subscription profileCreatedSubscription;
    private Subscription userConfirmSubscription;
    private Subscription confirmationSubscription;
    private Subscription forgotPasswordSubscription;
    private Subscription resetPasswordSubscription;
    private Subscription emailConfirmSubscription;
    private Subscription signInSubscription;
    private Subscription accountSubscription;
    private Subscription ecommerceLoginSubscription;
    private Subscription ecommerceSignInSubscription;
    private Subscription ecommerceFailureSubscription;

    private Toolbar toolbar;

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }

    @Override
    public void onSignInStateChanged(Boolean isUserSignedIn) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        menuHidden = true;

        toolbar = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar);
        // Shows the home button with the cancel_white drawable in place of the default up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.cancel_white);

        // Both services come from the AppServiceLocator singleton; loadingDialog is later handed
        // to fragments as their loading indicator or progress helper.
        logger = AppServiceLocator.getInstance().getAnalyticsService(this);
        loadingDialog = AppServiceLocator.getInstance().getMenuService(this);

        // A "LaunchBK" URI picks the screen from its text: "resetpw" opens reset password, and
        // "signin" opens confirmation or sign-in. A LaunchBK URI matching neither shows no screen,
        // and without such a URI the "currentFragment" extra decides.
        if (isLaunchBKIntent(getIntent())) {
            Uri uri = getIntent().getData();
            if (uri.toString().contains("resetpw")) {
                handleResetPasswordLink(uri);
            } else if (uri.toString().contains("signin")) {
                handleConfirmationLink(uri);
            }
        } else {
            showGuestHeader();
        }

        passwordChangeCount = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handles links delivered to a running instance. Unlike onCreate, "signin" is tested first
        // and the reset path must contain "resetpw/", so a URI containing both words goes to
        // confirmation.
        if (isLaunchBKIntent(intent)) {
            Uri uri = intent.getData();
            if (uri.toString().contains("signin")) {
                handleConfirmationLink(uri);
            } else if (uri.toString().contains("resetpw/")) {
                handleResetPasswordLink(uri);
            }
        }
    }

    /**
     * True only when the Intent has a data URI whose text contains "LaunchBK"; a null URI gives
     * false, so callers can read the URI afterwards without a null check.
     */
    private boolean isLaunchBKIntent(Intent intent) {
        Uri uri = intent.getData();
        return uri != null && uri.toString().contains("LaunchBK");
    }

    private void handleResetPasswordLink(Uri uri) {
        // Takes everything after the first "resetpw/". Example: ".../resetpw/abc123" splits into
        // [".../", "abc123"], giving "abc123". ".../resetpw/" splits into one element because
        // split drops trailing empty strings, giving "", and so does a URI with "resetpw" but no
        // slash.
        String resetPasswordCode = uri.toString().split("resetpw/").length > 1 ? uri.toString().split("resetpw/")[1] : "";
        // The code reaches the reset screen through the activity's Intent extras under
        // "sent_verification_code", not through fragment arguments.
        getIntent().putExtra("sent_verification_code", resetPasswordCode);
        fragmentToShow = "resetPassword";

        // Fresh fragment instances replace any held in the fields before one is shown.
        createFragments();
        // Shown as a non-base fragment, so showFragment first runs onDone and clears the back
        // stack.
        showFragment(resetPasswordFragment, "ResetPasswordFragment", false);
    }

    private void handleConfirmationLink(Uri uri) {
        // A sign-in link without "conf_code=" just opens the sign-in screen.
        if (!uri.toString().contains("conf_code=")) {
            fragmentToShow = "signIn";
            createFragments();
            showSignedInHeader();
        } else {
            createFragments();
            // Example: "...signin?conf_code=XYZ" yields "XYZ", and nothing after the marker yields
            // "". Everything after the first marker is kept, including any later query text.
            String confirmationCode = uri.toString().split("conf_code=").length > 1 ? uri.toString().split("conf_code=")[1] : "";
            fragmentToShow = "profileUserConfirmation";
            getIntent().putExtra("sent_verification_code", confirmationCode);
            // Credentials exist only if a sign-up, confirmation or resend listener ran earlier in
            // this instance; when launched straight from a link, both extras are null.
            getIntent().putExtra("sent_user_email", userCredentials != null && userCredentials.first != null ? userCredentials.first : null);
            getIntent().putExtra("sent_user_password", userCredentials != null && userCredentials.second != null ? userCredentials.second : null);
            showFragment(userConfirmationFragment, "UserConfirmationFragment", true);
        }
    }

    /**
     * Places the sign-in fragment as a base fragment, so the back stack is kept.
     */
    private void showSignedInHeader() {
        showFragment(signInFragment, "SignInFragment", true);
    }

    @SuppressLint("CommitTransaction")
    private void showGuestHeader() {
        // The Intent must carry extras that include "currentFragment"; otherwise the error is
        // logged and IllegalArgumentException is thrown from onCreate, stopping the activity from
        // starting.
        if (getIntent().getExtras().isEmpty()) {
            logger.log("AuthenticationFragmentActivity", 'e', "Authentication Activity Intent Extras were empty.");
            throw new IllegalArgumentException("Activity can not find extras");
        }
        if (getIntent().getExtras().getString("currentFragment") == null) {
            logger.log("AuthenticationFragmentActivity", 'e', "Authentication Activity could not find currentFragment in Intent Extras.");
            throw new IllegalArgumentException("Activity extras does not include currentFragment");
        } else {
            fragmentToShow = getIntent().getExtras().getString("currentFragment");
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        createFragments();

        // Matching ignores case. Reset password is shown as non-base (back stack cleared first),
        // while the other three are shown as base fragments.
        if(fragmentToShow.equalsIgnoreCase("signIn")) {
            showSignedInHeader();
        } else if (fragmentToShow.equalsIgnoreCase("signUp")) {
            showFragment(signUpFragment, "SignUpFragment", true);
        } else if (fragmentToShow.equalsIgnoreCase("profileUserConfirmation")) {
            showFragment(userConfirmationFragment, "UserConfirmationFragment", true);
        } else if (fragmentToShow.equalsIgnoreCase("resetPassword")){
            showFragment(resetPasswordFragment, "ResetPasswordFragment", false);
        } else {
            logger.log("AuthenticationFragmentActivity", 'e', "Authentication Activity fragmentToShow returned unexpected string.");
            throw new IllegalArgumentException("fragmentToShow returned unexpected string");
        }

        // frameBody is only assigned on this path, so onDone does nothing for instances started
        // from a deep link.
        frameBody = findViewById(R.id.frame_body);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard check runs on every pause.
        onDone();
    }

    public void onDone() {
        if (frameBody != null) {
            // A large gap between the root view and the body frame is taken as the on-screen
            // keyboard. Example: root 2000 px and frame 1100 px give 900 px; if dpToPx turns 200
            // into 600, the keyboard counts as shown and toggleKeyboard(false) is called.
            int heightDiff = frameBody.getRootView().getHeight() - frameBody.getHeight();
            if (heightDiff > AppUtils.dpToPx(getApplicationContext(), 200.0F)) {
                softInputShown = true;
                toggleKeyboard(false);
            } else {
                softInputShown = false;
            }
        }
    }

    @Override
    public void resolveColor(String currentFragmentTag) {
        // The title is updated before wiring. The fragment's type then decides which listeners are
        // subscribed, but the subjects are read from the activity's own fragment fields, so the
        // tagged fragment is expected to be the instance held in the matching field.
        updateTitle(currentFragmentTag);
        this.currentFragmentTag = currentFragmentTag;
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(this.currentFragmentTag);

        if (currentFragment instanceof SignInFragment) {
            signUpSubscription =  signInFragment.resumeSubject.subscribe(signUpListener);
            userConfirmSubscription = signInFragment.successSubject.subscribe(userConfirmationListener);
            profileCreatedSubscription = signInFragment.eventSubject.subscribe(profileCreatedListener);
            ecommerceLoginSubscription = signInFragment.signInSuccessSubject.subscribe(ecommerceSignInListener);
            // Calling this again for the same tag subscribes the listeners again and overwrites
            // the stored handles.
            signInFragment.accountManager = sessionManager;
            signInFragment.loadingIndicator = loadingDialog;
            forgotPasswordSubscription = signInFragment.emailSubject.subscribe(forgotPasswordListener);
            signInSubscription = signInFragment.startSubject.subscribe(fragmentSwitchListener);
        } else if (currentFragment instanceof  SignInWithPasswordFragment) {
            profileFragment.signInManager = sessionManager;
            profileFragment.progressHelper = loadingDialog;
            confirmationSubscription = profileFragment.resultSubject.subscribe(closeListener);
            profileFragment.signInSubject.subscribe(fragmentSwitchListener);
            accountSubscription = profileFragment.confirmSubject.subscribe(ecommerceSignInListener);
        } else if (currentFragment instanceof ProfileEmailFragment) {
            profileSubscription = signUpFragment.alreadyUserClicks.subscribe(signInListener);
            profileConfirmSubscription = signUpFragment.continueClicks.subscribe(profileListener);
            profileCreatedSubscription = signUpFragment.existingProfileClicks.subscribe(profileCreatedListener);
            signUpFragment.userProfile = sessionManager;
        } else if (currentFragment instanceof ProfileConfirmationFragment) {
            confirmationSubscription = userConfirmationFragment.confirmSubject.subscribe(closeListener);
            userConfirmationFragment.authService = sessionManager;
            userConfirmationFragment.signInSubject.subscribe(fragmentSwitchListener);
            userConfirmationFragment.loadingIndicator = loadingDialog;
            accountSubscription = userConfirmationFragment.postSignInSubject.subscribe(ecommerceSignInListener);
        } else if (currentFragment instanceof ForgotPasswordFragment) {
            resetPasswordSubscription = forgotPasswordFragment.emailSubject.subscribe(resetPasswordListener);
            emailConfirmSubscription = forgotPasswordFragment.resendSubject.subscribe(emailConfirmListener);
        } else if (currentFragment instanceof ResetPasswordFragment) {
            resetPasswordFragment.presenter = sessionManager;
            resetPasswordFragment.navigateSubject.subscribe(fragmentSwitchListener);
        }
    }

    @Override
    public void onFailure(String currentFragmentTag) {
        // Mirrors resolveColor by fragment type. The handle fields must already hold subscriptions
        // from a matching resolveColor call for the same fragment type.
        this.currentFragmentTag = currentFragmentTag;
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(this.currentFragmentTag);

        if (currentFragment instanceof SignInFragment) {
            signUpSubscription.unsubscribe();
            profileCreatedSubscription.unsubscribe();
            ecommerceLoginSubscription.unsubscribe();
            forgotPasswordSubscription.unsubscribe();
            signInSubscription.unsubscribe();
        } else if (currentFragment instanceof  ProfileEmailFragment) {
            profileSubscription.unsubscribe();
            profileConfirmSubscription.unsubscribe();
            profileCreatedSubscription.unsubscribe();
        } else if (currentFragment instanceof ProfileConfirmationFragment) {
            confirmationSubscription.unsubscribe();
            accountSubscription.unsubscribe();
        } else if (currentFragment instanceof ForgotPasswordFragment) {
            resetPasswordSubscription.unsubscribe();
        } else if (currentFragment instanceof SignInWithPasswordFragment) {
            confirmationSubscription.unsubscribe();
            accountSubscription.unsubscribe();
        }
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack the default handling runs; otherwise the top entry is popped
        // through the fragmentManager field set by showFragment or showGuestHeader.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Maps the fragment type found under the tag to a toolbar string; other types, including
     * SignInWithPasswordFragment, keep the current title.
     */
    public void updateTitle(String currentFragmentTag) {
        this.currentFragmentTag = currentFragmentTag;
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(this.currentFragmentTag);

        if (currentFragment instanceof SignInFragment) {
            setToolbarTitle(getResources().getString(R.string.greeting_sign_in));
        } else if (currentFragment instanceof ProfileEmailFragment) {
            setToolbarTitle(getResources().getString(R.string.create_profile_title));
        } else if (currentFragment instanceof ProfileConfirmationFragment) {
            setToolbarTitle(getResources().getString(R.string.profile_confirm_header));
        } else if (currentFragment instanceof ForgotPasswordFragment) {
            setToolbarTitle(getResources().getString(R.string.forgot_password_enter_email));
        } else if (currentFragment instanceof ResetPasswordFragment) {
            setToolbarTitle(getResources().getString(R.string.reset_password));
        }
    }

    private void setupMessageCenter() {
        fragmentManager = getSupportFragmentManager();
        // popBackStack is asynchronous, so the entry count stays fixed during the loop and one pop
        // is queued per entry.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++){
            fragmentManager.popBackStack();
        }
    }

    /**
     * Each call replaces all six fragment fields with new instances, so subjects, arguments and
     * values set on earlier instances do not carry over.
     */
    private void createFragments(){
        resetPasswordFragment = new ResetPasswordFragment();
        forgotPasswordFragment = new ForgotPasswordFragment();
        signInFragment = new SignInFragment();
        profileFragment = new SignInWithPasswordFragment();
        signUpFragment = new ProfileEmailFragment();
        userConfirmationFragment = new ProfileConfirmationFragment();
    }

    @SuppressLint("CommitTransaction")
    private void showFragment(BaseFragment fragment, String tag, boolean isBaseFragment) {
        // Non-base fragments first run the keyboard check and clear the back stack, while base
        // fragments keep it; the flag is also passed on to replaceFragment.
        if (!isBaseFragment) {
            onDone();
            setupMessageCenter();
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        replaceFragment(fragmentTransaction, fragment, isBaseFragment, tag, R.id.frame_body);
    }

    private void showFragmentWithArguments(BaseFragment fragment, String tag, boolean isRootFragment, Bundle bundle){
        // Arguments are set before the transaction that adds the fragment is begun.
        fragment.setArguments(bundle);
        showFragment(fragment, tag, isRootFragment);
    }

    private void handleSignInFailure() {
        // Reached when customer info has neither a branch email nor an e-commerce account: shows
        // the failure message through the gift service and closes the activity.
        logger.log(TAG, 'i', "CALLED AFTER ECOMMERCE CUSTOMER CALL SIGN IN. CUSTOMER INFORMATION WITH NO BRANCH EMAIL AND NO ECOMMERCE ACCOUNT.");
        AppServiceLocator.getInstance().getGiftService(getApplicationContext()).showMessage(getResources().getString(R.string.greeting_sign_in_failure));
        finish();
    }

    private void handlePasswordChanged() {
        logger.log(TAG, 'i', "CALLED AFTER ECOMMERCE CUSTOMER CALL SIGN IN. PASSWORD CHANGED.");
        // The first password-changed response signs in again with signInFragment's credentials and
        // bumps the counter; a second one finishes the activity. The credentials always come from
        // signInFragment, whichever screen started the sign-in.
        if (passwordChangeCount == 0) {
            String email = signInFragment.getCredentials().first;
            String password = signInFragment.getCredentials().second;
            sessionManager.signIn(email, password);
            passwordChangeCount++;
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    /**
     * Listeners wired by resolveColor. Many unsubscribe the handle they were stored under after
     * navigating, so a repeated emission is ignored until the fragment is wired again.
     */
    private Action1<Object> signUpListener = new Action1<Object>() {
        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            showFragment(signUpFragment, "SignUpFragment", false);
            signUpSubscription.unsubscribe();
        }
    };

    private Action1<Object> signInListener = new Action1<Object>() {
        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            showSignedInHeader();
            // Both sign-up screen handles are dropped once sign-in is shown.
            profileSubscription.unsubscribe();
            profileConfirmSubscription.unsubscribe();
        }
    };

    private Action1<Object> profileListener = new Action1<Object>() {
        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            // Sign-in takes the new address on (sign-up and its verification code).
            sessionManager.setIdToken(sessionManager.getEmailAddress());
            showSignedInHeader();
            profileSubscription.unsubscribe();
            profileConfirmSubscription.unsubscribe();
        }
    };

    private Action1<Object> userConfirmationListener = new Action1<Object>() {
        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            // The emitted value must be a Pair, or a ClassCastException is thrown; its element
            // types are not checked at runtime.
            userCredentials = (Pair<String, String>) o;
            userConfirmationFragment.emailPasswordPair = userCredentials;
            showFragment(userConfirmationFragment, "UserConfirmationFragment", false);
            userConfirmSubscription.unsubscribe();
        }
    };

    private Action1<Object> closeListener = new Action1<Object>() {
        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            // Only drops the subscription; no screen change happens.
            confirmationSubscription.unsubscribe();
        }
    };

    private Action1<Object> profileCreatedListener = new Action1<Object>() {
        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            // The email held by sessionManager is trimmed and stored before it is used in the
            // credentials pair sent to the confirmation screen.
            sessionManager.setEmailAddress(sessionManager.email.trim());
            userCredentials = new Pair<>(sessionManager.email, sessionManager.password);
            userConfirmationFragment.emailPasswordPair = userCredentials;
            showFragment(userConfirmationFragment, "UserConfirmationFragment", false);
            profileCreatedSubscription.unsubscribe();
        }
    };

    private Action1<Object> emailConfirmListener = new Action1<Object>() {
        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            // Same handling as userConfirmationListener, but for the forgot-password resend event.
            userCredentials = (Pair<String, String>) o;
            userConfirmationFragment.emailPasswordPair = userCredentials;
            showFragment(userConfirmationFragment, "UserConfirmationFragment", false);
            emailConfirmSubscription.unsubscribe();
        }
    };

    private Action1 fragmentSwitchListener = new Action1() {
        @Override
        public void call(Object o) {
            // Messages are screen keys: "signIn" (case-sensitive) shows sign-in, and
            // "resetPassword" (any case) shows reset password. Other strings are ignored, and a
            // non-string throws ClassCastException.
            String message = (String) o;

            if (message.equals("signIn")) {
                showSignedInHeader();
            } else if (message.equalsIgnoreCase("resetPassword")) {
                showFragment(resetPasswordFragment, "ResetPasswordFragment", false);
            }
        }
    };

    private Action1 forgotPasswordListener = new Action1() {
        @Override
        public void call(Object o) {
            Bundle bundle = new Bundle();
            // The emitted value is the email string, passed as the "signInEmail" argument; lookups
            // by this tag still match on the fragment's type.
            bundle.putString("signInEmail", (String) o);
            showFragmentWithArguments(forgotPasswordFragment, "ForgotPasswordFragmentStart", false, bundle);
        }
    };

    private Action1 resetPasswordListener = new Action1() {
        @Override
        public void call(Object o) {
            // Marks the reset screen as needing confirmation and passes the emitted string as its
            // "resetPasswordTopMessage" argument.
            resetPasswordFragment.confirmationRequired = true;
            Bundle bundle = new Bundle();
            bundle.putString("resetPasswordTopMessage", (String) o);
            showFragmentWithArguments(resetPasswordFragment, "ResetPasswordFragment", false, bundle);
        }
    };

    private Action1 ecommerceSignInListener = new Action1() {
        @Override
        public void call(Object o) {
            // Both handlers are attached before getCustomerInfo is called. Whichever fires first
            // unsubscribes both, so only one outcome per sign-in attempt is handled.
            ecommerceSignInSubscription = sessionManager.customerInfoLoaded.subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    ecommerceSignInSubscription.unsubscribe();
                    ecommerceFailureSubscription.unsubscribe();
                    loadingDialog.showCurrent();
                    UserResponse response = (UserResponse) o;

                    // A password change is checked before the account flags. Either a branch email
                    // or an e-commerce account is enough to store the customer info, mark the
                    // session authenticated, sync tags and close.
                    if (response.data.hasPasswordChanged) {
                        handlePasswordChanged();
                    } else if (response.data.hasBranchEmail || response.data.hasEcommerceAccount) {
                        sessionManager.setCustomerInfo(response.data);
                        AppServiceLocator.getInstance().getSessionManager().saveAuthenticated(getApplicationContext(), true);
                        AppServiceLocator.getInstance().getStoreService(getApplicationContext()).syncUserTags();
                        finish();
                    } else {
                        handleSignInFailure();
                    }
                }
            });

            ecommerceFailureSubscription = sessionManager.customerInfoErrors.subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    ecommerceFailureSubscription.unsubscribe();
                    ecommerceSignInSubscription.unsubscribe();
                    loadingDialog.showCurrent();
                    logger.log(TAG, 'i', "CALLED AFTER ECOMMERCE CUSTOMER CALL SIGN IN. FAILURE HANDLER.");
                    // An error keeps the activity open and shows the message on signInFragment.
                    signInFragment.showError(getResources().getString(R.string.error_authentication_failure_500));
                }
            });

            sessionManager.getCustomerInfo(true, null);
        }
    };
}
