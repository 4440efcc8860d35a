/*
 * Drives the greeting card at the top of a RecyclerView list. It reflects the user's login state,
 * greeting text and account or region choices, and routes taps to the sign-in, account,
 * region-switch and password-reset flows. subscribeToUpdates wires three Rx subscriptions (login
 * state, greeting and token events) to the UserController session and the gift service.
 * Login-state changes go through applyLoginState, which picks the guest, commerce or profile
 * layout, and through updateErrorMessage, which handles the warning banner. The card subscribes
 * once in the constructor, drops its subscriptions when its view detaches and subscribes again
 * when it reattaches.
 */
package com.es.CEdev.adapters.cards;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.models.thirdparty.UserProfile;
import com.es.CEdev.utils.AccountRegionHelper;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.LoginNavigator;
import com.es.CEdev.utils.RobotoTypefaces;

import rx.Subscription;
import rx.functions.Action1;

public class GreetingCardViewHolder extends RecyclerView.ViewHolder
{
    private static String TAG = "GreetingCardViewHolder";

    /**
     * Shared controller from the service locator. Nearly every method reads login state, user
     * type, greeting and cached customer info from it.
     */
    private UserController session;
    private Activity activity;
    private Typeface initialsTypeface, textTypeface;
    private TextView multipleAccountsText;
    private TextView multipleRegionsText;
    private TextView profileInitials;
    private TextView greetingText;
    private FrameLayout accountTabArea;
    private TextView myAccountText;
    private FrameLayout userInfoTabArea;
    private TextView signInText;
    private TextView accountChangeLink;
    /**
     * Non-null while subscribed. It is also the only flag the attach listener checks, so the
     * greeting and token subscriptions are treated as live exactly when this one is.
     */
    private Subscription accountSubscription;
    private Subscription greetingSubscription;
    private Subscription tokenSubscription;
    /**
     * Set only by showCommerceCard, so it is filled only for e-commerce users.
     */
    private UserProfile accountInfo;

    /**
     * Attached to the user info tab only when a commerce user has more than one account, region or
     * account region. It hands the session and both text views to AccountRegionHelper.
     */
    private OnClickListener infoClickListener = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            AccountRegionHelper.switchRegion( activity, session, multipleRegionsText, multipleAccountsText );
        }
    };

    /**
     * Used for logged-in users: always on the account tab, and on the user info tab for profile
     * users and single-choice commerce users.
     */
    private OnClickListener accountClickListener = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            LoginNavigator loginNavigator = new LoginNavigator();
            loginNavigator.openLoginPage(activity);
        }
    };

    /**
     * Guest-card tap handler, set on both tab areas by showGuestCard.
     */
    private OnClickListener greetingClickListener = new OnClickListener()
    {
        @Override
        public void onClick( View view )
        {
            // Only an unregistered user whose cached info flags a password change sees the logout
            // notice. The cache is cleared before the dialog is built, so the info is gone even if
            // the dialog is dismissed without pressing Continue.
            if ( session.getCachedCustomerInfo() != null && session.getCachedCustomerInfo().hasPasswordChanged &&
                    !session.isRegistered() )
            {
                session.clearCache();

                new MaterialDialog.Builder( activity )
                        .content( activity.getResources().getString( R.string.logout_popup_information ) )
                        .positiveText( activity.getResources().getString( R.string.button_continue ) ).onPositive( new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick( @NonNull MaterialDialog dialog, @NonNull DialogAction action )
                    {
                        launchAuthentication( "signIn" );
                    }
                } )
                        .show();
            }
            else
            {
                launchAuthentication( "signIn" );
            }
        }
    };

    /**
     * Receives login-state emissions. The payload must be a Boolean, or the cast inside run
     * throws.
     */
    private Action1< Object > loginStateCallback = new Action1< Object >()
    {
        @Override
        public void call( Object state )
        {
            // Posts the work to the UI thread, so views are changed there whatever thread the
            // subject emits on.
            activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Hides the banner first; updateErrorMessage shows it again if its condition
                    // still holds.
                    itemView.findViewById( R.id.ll_error_message_container ).setVisibility( View.GONE );
                    boolean isLoggedIn = (Boolean)state;
                    applyLoginState( isLoggedIn );
                    updateErrorMessage();
                }
            } );
        }
    };

    public GreetingCardViewHolder( View itemView, Activity activity )
    {
        super( itemView );
        this.activity = activity;
        // getTokenService returns the UserController that every method here reads from.
        session = AppServiceLocator.getInstance().getTokenService( activity );

        // Fonts
        textTypeface = RobotoTypefaces.getRegular( activity );
        initialsTypeface = RobotoTypefaces.getBold( activity );

        greetingText = (TextView)itemView.findViewById( R.id.tv_greeting_card_greeting_text );

        greetingText.setTypeface( textTypeface );

        multipleAccountsText = (TextView)itemView.findViewById( R.id.tv_greeting_card_greeting_multiple_accounts );
        multipleAccountsText.setTypeface( textTypeface );

        multipleRegionsText = (TextView)itemView.findViewById( R.id.tv_greeting_card_greeting_multiple_regions );

        profileInitials = (TextView)itemView.findViewById( R.id.iv_greeting_card_profile_icon_initials );
        profileInitials.setTypeface( initialsTypeface );

        accountTabArea = (FrameLayout)itemView.findViewById( R.id.fl_user_account_tab_area );

        myAccountText = (TextView)itemView.findViewById( R.id.tv_my_account_greeting_card );
        myAccountText.setTypeface( textTypeface );

        userInfoTabArea = (FrameLayout)itemView.findViewById( R.id.fl_user_info_tab_area );

        signInText = (TextView)itemView.findViewById( R.id.tv_sign_in_greeting_card );
        signInText.setTypeface( textTypeface );

        accountChangeLink = (TextView)itemView.findViewById( R.id.tv_greeting_account_change_link );
        accountChangeLink.setTypeface( textTypeface );

        // Subscribes right away, so accountSubscription is already set at the first attach and the
        // attach listener does not subscribe a second time.
        subscribeToUpdates();

        // Subscriptions are released when the card leaves the window and restored when it returns.
        itemView.addOnAttachStateChangeListener( new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow( View v )
            {
                if ( accountSubscription == null )
                {
                    subscribeToUpdates();
                }
            }

            @Override
            public void onViewDetachedFromWindow( View v )
            {
                // Only accountSubscription is set back to null, and that is the field
                // onViewAttachedToWindow checks before it resubscribes.
                if ( accountSubscription != null )
                {
                    accountSubscription.unsubscribe();
                    greetingSubscription.unsubscribe();
                    tokenSubscription.unsubscribe();
                    accountSubscription = null;
                }
            }
        } );
    }

    /**
     * Must run on the UI thread, because it applies the current login state to the views directly
     * before any emission arrives.
     */
    private void subscribeToUpdates()
    {
        accountSubscription = session.loggedInSubject.subscribe( loginStateCallback );
        // Applies the current state at once instead of waiting for the next emission on
        // loggedInSubject.
        applyLoginState( session.isLoggedIn() );
        updateErrorMessage();

        greetingSubscription = AppServiceLocator.getInstance().getGiftService( activity ).greetingSubject.subscribe( new Action1< Object >()
        {
            @Override
            public void call( Object o )
            {
                String greeting = (String)o;
                // A null or empty greeting from the gift service falls back to the session's own
                // greeting.
                if ( greeting == null || greeting.equals( "" ) )
                {
                    greeting = session.getGreeting();
                }
                greetingText.setText( greeting );
            }
        } );

        tokenSubscription = session.tokenEvents.subscribe( new Action1< Object >()
        {
            @Override
            public void call( Object o )
            {
                // Each token event rereads the cached customer info to refresh the account label.
                AccountRegionHelper.setAccountText( multipleAccountsText, session.getCachedCustomerInfo(), activity );
            }
        } );
    }

    /**
     * Shows/hides the error message container depending on whether there are errors present.
     * Also applies the styles specific to the error message container.
     */
    private void updateErrorMessage()
    {
        // Local final copy so the click listeners below can capture it. It comes from the same
        // locator call as the field.
        final UserController session = AppServiceLocator.getInstance().getTokenService( activity );
        final LinearLayout errorContainer = (LinearLayout)itemView.findViewById( R.id.ll_error_message_container );
        // The banner shows when isProfileComplete() returns true; otherwise the container is
        // hidden.
        if ( session.isProfileComplete() )
        {
            errorContainer.setBackgroundColor( AppUtils.getColorCompat( activity,
                    R.color.yellow_warning_pop_ups ) );
            errorContainer.setVisibility( View.VISIBLE );
            // get the error textview and set the appropriate text
            TextView errorTextView = itemView.findViewById( R.id.tv_error_message );
            errorTextView.setTypeface( textTypeface );
            errorTextView.setTextColor( AppUtils.getColorCompat( activity, R.color.yellow_warning_pop_ups_text ) );
            ImageView errorIcon = itemView.findViewById( R.id.iv_error_message );
            errorIcon.setImageResource( R.drawable.error_info );
            errorIcon.setVisibility( View.VISIBLE );
            errorIcon.setColorFilter( AppUtils.getColorCompat( activity,
                    R.color.yellow_warning_pop_ups_text ) );
            ImageButton close = itemView.findViewById( R.id.ib_error_message );
            close.setVisibility( View.VISIBLE );
            close.setColorFilter( AppUtils.getColorCompat( activity, R.color.yellow_warning_pop_ups_text ) );
            // Listeners are attached again on every call, replacing the ones set before.
            close.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Dismissing the banner also turns keep-signed-in off on the session.
                    session.setKeepSignedIn( false );
                    errorContainer.setVisibility( View.GONE );
                }
            } );
            errorContainer.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Banner taps act only when logged in. The credentials are reset to the user
                    // name with a null password, then the reset-password screen opens.
                    if ( session.isLoggedIn() )
                    {
                        String username = session.getUserName();
                        session.setCredentials( username, null );
                        launchAuthentication( "resetPassword" );
                    }
                }
            } );
            // The logged-in message contains HTML markup, so it goes through setHtmlText.
            AppUtils.setHtmlText( errorTextView, buildPasswordChangedMessage() );
        }
        else
        {
            errorContainer.setVisibility( View.GONE );
        }
    }

    /**
     * Builds the message to be displayed based on whether or not the user is
     * logged in or not
     */
    private String buildPasswordChangedMessage()
    {
        // Guest wording is the default. Logged-in users get the authenticated wording plus a bold,
        // link-coloured call to action, producing "<authenticated text> <font color=\"<link
        // color>\"><b><tap text></b></font> ".
        String passwordChangeMessage = activity.getResources().getString( R.string.changed_password_for_guest_users );
        if ( session.isLoggedIn() )
        {
            String passwordResetLink = "<font color=\"" + activity.getResources().getString( R.string.bu_color_link_html ) + "\"><b>" + activity
                    .getResources().getString( R.string.tab_to_reset_your_password ) + "</b></font> ";
            passwordChangeMessage = activity.getResources()
                    .getString( R.string.changed_password_for_authenticated_users ) + " " + passwordResetLink;
        }

        return passwordChangeMessage;
    }

    /**
     * Populates the personal account card with commerce user data
     */
    private void showCommerceCard()
    {
        accountInfo = session.getCachedCustomerInfo();
        signInText.setVisibility( View.GONE );
        myAccountText.setVisibility( View.VISIBLE );
        multipleRegionsText.setVisibility( View.VISIBLE );

        // Three independent checks decide whether the change link shows. Example: one account with
        // two ship-to ids makes hasMultipleRegions true, so the link shows and the tab opens the
        // region switcher. One account with one ship-to id and at most one account region hides
        // the link, and the tab opens the login page.
        boolean hasMultipleAccounts = accountInfo.accounts != null && accountInfo.accounts.size() > 1;
        boolean hasMultipleRegions =
                accountInfo.accounts != null && accountInfo.accounts.size() == 1 && accountInfo.accounts.get( 0 ).shipToIds.size() > 1;
        boolean hasMultipleAccountRegions = accountInfo.accountRegions != null && accountInfo.accountRegions.size() > 1;

        // Account and display-name labels are set in every case, before the link decision.
        AccountRegionHelper.setAccountText( multipleAccountsText, accountInfo, activity );
        AccountRegionHelper.setDisplayName( multipleRegionsText, accountInfo, activity );

        if ( !hasMultipleAccounts && !hasMultipleRegions && !hasMultipleAccountRegions )
        {
            accountChangeLink.setVisibility( View.GONE );
            userInfoTabArea.setOnClickListener( accountClickListener );
        }
        else
        {
            accountChangeLink.setVisibility( View.VISIBLE );
            userInfoTabArea.setOnClickListener( infoClickListener );
        }
    }

    /**
     * Populates the personal account card with profile user data
     */
    private void showProfileCard()
    {
        // Profile users never see the region text or the change link; the account text stays
        // visible.
        multipleRegionsText.setVisibility( View.GONE );
        accountChangeLink.setVisibility( View.GONE );
        signInText.setVisibility( View.GONE );
        multipleAccountsText.setVisibility( View.VISIBLE );
        myAccountText.setVisibility( View.VISIBLE );
        userInfoTabArea.setOnClickListener( accountClickListener );
    }

    /**
     * Populates the personal account card with user agnostic text
     */
    private void showGuestCard()
    {
        // Resets the initials icon to the generic drawable with no text, replacing whatever
        // showProfileInitials set.
        profileInitials.setBackground( ContextCompat.getDrawable( activity, R.drawable.profile_1 ) );
        profileInitials.setText( null );
        multipleAccountsText.setVisibility( View.GONE );
        myAccountText.setVisibility( View.GONE );
        multipleRegionsText.setVisibility( View.GONE );
        accountChangeLink.setVisibility( View.GONE );
        signInText.setVisibility( View.VISIBLE );
        // Both tab areas go to the greeting listener; the logged-in path replaces these listeners.
        accountTabArea.setOnClickListener( greetingClickListener );
        userInfoTabArea.setOnClickListener( greetingClickListener );
    }

    /**
     * Applies the login state to the card
     * @param state - true if the user is logged in
     */
    private void applyLoginState( boolean state )
    {
        // The greeting is refreshed on every state change, before the layout is chosen.
        greetingText.setText( session.getGreeting() );
        if ( state )
        {
            accountTabArea.setOnClickListener( accountClickListener );
            showProfileInitials();
            // A logged-in user whose type is neither E_COMMERCE nor PROFILE gets initials and the
            // account listener. The other views keep the visibilities and info-tab listener they
            // already had.
            if ( session.getUserType() == UserType.E_COMMERCE )
            {
                showCommerceCard();
            }
            else if ( session.getUserType() == UserType.PROFILE )
            {
                showProfileCard();
            }
        }
        else
        {
            showGuestCard();
        }

    }

    /**
     * Initializing the user's first and last name initials
     */
    private void showProfileInitials()
    {
        profileInitials
                .setBackground( ContextCompat.getDrawable( activity, R.drawable.user_profile_icon_circle_light_grey ) );
        // Initials are the first character of getCustomerName and of getCustomerEmail, with case
        // unchanged: "Jane" and "doe" give "Jd".
        String firstName = session.getCustomerName();
        String lastName = session.getCustomerEmail();

        // If either string is empty, the initials text is left as it was.
        if ( !firstName.isEmpty() && !lastName.isEmpty() )
        {
            char fnLetter = firstName.charAt( 0 );
            char lnLetter = lastName.charAt( 0 );
            String initials = String.format( "%s%s", fnLetter, lnLetter );
            profileInitials.setText( initials );
        }
    }

    /**
     * fragmentName, such as "signIn" or "resetPassword", picks the screen
     * AppUtils.startAuthentication opens. In an unsupported market the user gets an untitled
     * notice dialog instead.
     */
    private void launchAuthentication( String fragmentName )
    {
        if ( session.isMarketSupported( activity ) )
        {
            AppUtils.startAuthentication( activity, fragmentName );
        }
        else
        {
            new MaterialDialog.Builder( activity ).title( "" )
                    .content( R.string.error_sign_in_region_unavailable )
                    .positiveText( android.R.string.ok ).show();
        }
    }

}
