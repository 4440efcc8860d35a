/*
 * Shows the nearest branch in a card fragment: name, address, distance, today's hours and a static
 * map. Taps open branch details, branch lookup or an external maps app. The branch can be set
 * before or after the views exist: setBranch stores it and redraws only once onCreateView has
 * found the views, and onCreateView normalizes any branch already set before drawing it through
 * refreshBranchViews. The branch controller from the service locator formats distance and hours
 * and builds the static map URL, which is loaded into the image view after layout.
 */
package com.es.CEdev.adapters.cards;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.CustomLocationManager;
import com.es.CEdev.utils.RobotoTypefaces;

import java.text.ParseException;
import java.util.Calendar;

public class NearestBranchCardFragment extends BaseFragment
{

    private TextView nameText;

    private TextView addressText;

    private TextView milesAwayText;

    private TextView directionsText;

    private TextView openTimeText;

    private ConstraintLayout infoContainer;

    private TextView storeInfoText;

    private ImageView nearestBranchIcon;

    /**
     * Public, and read at tap time by the click listeners. It may stay null, and then the taps
     * that need it do nothing.
     */
    public Branch branch;

    public BranchInformationController branchService;

    private CustomLocationManager settings;

    private Typeface typeface;

    private ImageView staticMapView;

    private Activity activity;

    private View rootView;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        typeface = RobotoTypefaces.getRegular( getActivity() );
        activity = getActivity();
        // The branch controller is obtained through the locator's getCartService.
        branchService = AppServiceLocator.getInstance().getCartService( activity );
        settings = AppServiceLocator.getInstance().getAppSettings( activity );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        rootView = inflater.inflate( getLayoutId(), container, false );

        infoContainer = rootView.findViewById( R.id.nearest_branch_store_info_container );
        // Shared by the container, name, address and store info views. It reads branch at tap
        // time, so it sends the current branch id, and does nothing if no branch is set.
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if ( branch == null )
                {
                    return;
                }
                Intent intent = new Intent( getActivity(), BranchInformationActivity.class );
                // Here we pass the name of our fragment
                intent.putExtra( "currentFragment", "branchDetails" );
                // Here we pass the branch id of the branch details screen
                intent.putExtra( "branchDetailsId", branch.branchId );
                activity.startActivity( intent );
            }
        };

        infoContainer.setOnClickListener( onClickListener );

        nameText = ( TextView ) rootView.findViewById( R.id.tv_nearest_branch_name );
        nameText.setTypeface( typeface );
        nameText.setOnClickListener( onClickListener );

        addressText = ( TextView ) rootView.findViewById( R.id.tv_nearest_branch_address );
        addressText.setTypeface( typeface );
        addressText.setOnClickListener( onClickListener );

        // Normalizes whatever branch was set before the view was created. It runs before
        // refreshBranchViews so the normalized object is the one displayed.
        branch = branchService.normalizeBranchName( branch );

        milesAwayText = ( TextView ) rootView.findViewById( R.id.tv_nearest_branch_miles_away );
        milesAwayText.setTypeface( typeface );

        directionsText = ( TextView ) rootView.findViewById( R.id.tv_nearest_branch_get_direction_text );
        directionsText.setTypeface( typeface );
        directionsText.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                openMapsIntent();
            }
        } );


        openTimeText = ( TextView ) rootView.findViewById( R.id.tv_nearest_branch_open_time );
        openTimeText.setTypeface( typeface );

        storeInfoText = ( TextView ) rootView.findViewById( R.id.tv_nearest_branch_store_info_text );
        storeInfoText.setTypeface( typeface );
        storeInfoText.setOnClickListener( onClickListener );

        nearestBranchIcon = ( ImageView ) rootView.findViewById(
                R.id.image_cog_card_view_nearest_branches_card );

        // onCardClickListener is a field initializer, so it is already set here even though it is
        // declared further down.
        nearestBranchIcon.setOnClickListener( onCardClickListener );
        staticMapView = rootView.findViewById( R.id.iv_static_map_view );
        staticMapView.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                openMapsIntent();
            }
        } );

        refreshBranchViews();
        return rootView;
    }

    /**
     * Opens a geo URI centred on the branch coordinates, with the encoded full address as the
     * query. For example, latitude 40.5 and longitude -74.2 give "geo:40.5,-74.2?q=" followed by
     * the encoded address.
     */
    private void openMapsIntent()
    {
        if ( branch == null )
        {
            return;
        }
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setData(
                Uri.parse( "geo:" + branch.latitude + "," + branch.longitude + "?q=" + Uri.encode( branch.address.getFullAddress() ) ) );
        try
        {
            activity.startActivity( intent );
        }
        catch ( ActivityNotFoundException e )
        {
            // With no app that handles geo URIs, the exception is logged to analytics and nothing
            // else happens.
            AppServiceLocator.getInstance().getAnalyticsService( activity ).log( "NearestBranchCard", 'e', e.getMessage(), true );
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.cardview_nearest_branches_card_page;
    }

    /**
     * Opens branch lookup; unlike the other taps, it does not need a branch.
     */
    private OnClickListener onCardClickListener = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            Intent intent = new Intent( activity,
                    BranchInformationActivity.class );
            // Here we pass the name of our fragment
            intent.putExtra( "currentFragment", "branchLookup" );
            activity.startActivity( intent );
        }
    };

    /**
     * nameText is null until onCreateView runs, so before that only the field is set, and
     * onCreateView draws the branch later.
     */
    public void setBranch( Branch nearestBranch )
    {
        branch = nearestBranch;

        if ( nameText != null )
        {
            refreshBranchViews();
        }
    }

    /**
     * Needs the views found in onCreateView. With no branch it returns and leaves them as they
     * are.
     */
    private void refreshBranchViews()
    {
        if ( branch == null )
        {
            return;
        }

        nameText.setText( branch.branchName );
        addressText.setText( branch.address.getFullAddress() );

        // Fills the placeholder in the store lookup string with the bold branch flavor string,
        // formatted in the app locale.
        String storeLookUpText = String.format( AppUtils
                .getLocale( activity ), activity.getResources().getString( R.string.nearest_branch_card_store_lookup_button ), activity.getResources().getString( R.string.bu_store_branch_flavor_bold ) );
        storeInfoText.setText( storeLookUpText );
        // Distance text comes wholly from the controller's formatting for this branch.
        milesAwayText.setText( branchService.formatDistanceForBranch( branch ) );

        try
        {
            // Hours are for today's Calendar day of week (1 = Sunday to 7 = Saturday). A parse
            // failure clears the hours text.
            Calendar calendar = Calendar.getInstance();
            openTimeText.setText( branchService.formatHours( activity, calendar.get( Calendar.DAY_OF_WEEK ), branch, true ) );
        }
        catch ( ParseException e )
        {
            openTimeText.setText( "" );
            e.printStackTrace();
        }

        // Waits for a layout pass so the image view has its real width and height before the map
        // URL is built. The listener is never removed, so it runs on every later global layout of
        // the root view, and each refresh adds another.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                String URL = branchService.buildStaticMapUrl( branch, staticMapView.getWidth(),
                        staticMapView.getHeight(), activity.getResources().getConfiguration().orientation, true );
                AppServiceLocator.getInstance().getResourceManager( activity ).loadUrl( activity, URL, staticMapView );
            }
        } );
    }
}
