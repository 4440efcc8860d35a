/*
 * Shows branches as markers on a Google map and opens a branch's details when a marker's info
 * window is tapped. onCreate takes the saved branch as selectedBranch, onCreateView creates the
 * MapView and requests the map, and onMapReady configures the map and subscribes to the branch
 * controller's subjects. Each lookup result clears the map and redraws it: the saved branch, then
 * the first result with the camera centred on it, then later results up to index 13. Each marker
 * carries its branch as JSON in the snippet and its name as the title, which is used to find the
 * branch on tap. The MapView lifecycle calls are forwarded from the fragment's own callbacks.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.customViews.BranchInfoWindowAdapter;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.PermissionChecker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.util.ArrayList;

public class BranchMapFragment extends BaseFragment implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback
{
    /**
     * Used as the log tag for this fragment's messages.
     */
    public static final String TAG = "g";

    View rootView;

    private MapView mapView;
    private rx.Subscription lookupSubscription;
    private rx.Subscription lookupErrorSubscription;
    private rx.Subscription preferredSubscription;
    private rx.Subscription preferredErrorSubscription;
    private rx.Subscription clearSubscription;
    private Context appContext;
    private Branch selectedBranch;
    private LinearLayout errorContainer;
    private TextView errorMessage;
    private ImageButton errorDismiss;
    private Logger logger;
    private BranchInformationController branchManager;
    /**
     * The latest filtered lookup results; findBranchForMarker searches them.
     */
    private ArrayList<Branch> branches = new ArrayList<>();

    public static BranchMapFragment newInstance()
    {
        return new BranchMapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        logger = AppServiceLocator.getInstance().getAnalyticsService(appContext);
        branchManager = AppServiceLocator.getInstance().getCartService(appContext);
        // Starts as the saved branch; preferredSuccessHandler replaces it with the normalized
        // reply.
        selectedBranch = branchManager.getSavedBranchModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(getLayoutId(), container, false);

        // The map's own state lives in a nested bundle under MapViewBundleKey, written by
        // onSaveInstanceState.
        Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle("MapViewBundleKey") : null;

        mapView = (MapView) rootView.findViewById(R.id.map);
        mapView.onCreate(mapViewSavedInstanceState);
        // onMapReady runs later, and it sets up the subscriptions.
        mapView.getMapAsync(this);

        initErrorViews();
        return rootView;
    }

    private void initErrorViews()
    {
        errorContainer = (LinearLayout) rootView.findViewById(R.id.ll_error_message_container);
        errorContainer.setVisibility(View.GONE);

        errorMessage = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorMessage.setText(getResources().getString(R.string.error_simple));
        errorDismiss = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorDismiss.setOnClickListener(dismissClickListener);
    }

    /**
     * Configures the map type, the info window adapter and its click listener, then subscribes the
     * handlers to the branch results.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setInfoWindowAdapter(new BranchInfoWindowAdapter(getActivity()));
        googleMap.setOnInfoWindowClickListener(this);
        subscribeToBranches(googleMap);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mapView.onResume();
        // After onPause has ended the subscriptions, asking for the map again makes onMapReady
        // subscribe anew; on the first resume the field is still null and the request from
        // onCreateView covers it.
        if (lookupSubscription != null && lookupSubscription.isUnsubscribed())
        {
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Reuses a nested bundle that is already present instead of replacing it.
        Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null)
        {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }
        mapView.onSaveInstanceState(mapViewBundle);
    }

    private void subscribeToBranches(GoogleMap googleMap)
    {
        // A recreated view and onResume can both ask for the map, so earlier subscriptions go first.
        unsubscribe();
        final GoogleMap f_map = googleMap;
        lookupSubscription = branchManager.branchesSubject.subscribe(new rx.functions.Action1<Object>()
        {
            @Override
            public void call(Object o)
            {
                // filter out the branch being returned for the preferred branch
                branches = branchManager.filterOutSavedBranch(((ArrayList<Branch>) o));
                logger.log(TAG, 'd', "lookupSuccessHandler");
                // Clearing first removes markers from the previous result before redrawing.
                f_map.clear();

                Gson gson = new Gson();

                // The saved branch gets its own marker because filterOutSavedBranch has already
                // run on the results.
                if (selectedBranch != null)
                {
                    String selectedBranchStr = gson.toJson(selectedBranch);
                    final LatLng branchPosition = new LatLng(selectedBranch.latitude, selectedBranch.longitude);
                    f_map.addMarker(new MarkerOptions()
                            .position(branchPosition)
                            .title(selectedBranch.branchName)
                            .snippet(selectedBranchStr)
                    );
                }
                if (branches.size() > 0)
                {
                    addBranchMarkers(branches, f_map);
                }
            }
        });
        // These handlers only update state and the error panel; markers are drawn only on lookup
        // results.
        preferredSubscription = branchManager.preferredBranchSubject.subscribe(preferredSuccessHandler);
        clearSubscription = branchManager.preferredBranchFailedSubject.subscribe(clearHandler);
        lookupErrorSubscription = branchManager.branchesErrorSubject.subscribe(lookupErrorHandler);
        preferredErrorSubscription = branchManager.preferredBranchErrorSubject.subscribe(preferredErrorHandler);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onPause()
    {
        // The MapView is paused before the fragment's own pause, mirroring onResume, where it is
        // resumed after.
        mapView.onPause();
        super.onPause();
        unsubscribe();
    }

    private void unsubscribe()
    {
        if (preferredSubscription != null)
        {
            preferredSubscription.unsubscribe();
        }
        if (preferredErrorSubscription != null)
        {
            preferredErrorSubscription.unsubscribe();
        }
        if (lookupErrorSubscription != null)
        {
            lookupErrorSubscription.unsubscribe();
        }
        if (lookupSubscription != null)
        {
            lookupSubscription.unsubscribe();
        }
        if (clearSubscription != null)
        {
            clearSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy()
    {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Adds the marker of the first branch, centres the camera on it and
     * adds the markers of the following branches.
     *
     * @param branchResults list of branches
     * @param googleMap     map to apply markers
     */
    private void addBranchMarkers(ArrayList<Branch> branchResults, GoogleMap googleMap)
    {
        Gson gson = new Gson();

        // The caller only calls this with a non-empty list, so index 0 exists.
        String jsonData = gson.toJson(branchResults.get(0));
        LatLng branchPosition;
        branchPosition = new LatLng(branchResults.get(0).latitude, branchResults.get(0).longitude);

        MarkerOptions pinOptions =
                new MarkerOptions()
                        .position(branchPosition)
                        .title(branchResults.get(0).branchName)
                        .snippet(jsonData);

        googleMap.addMarker(pinOptions);

        // move the camera to center on the initial branch location
        Float zoomId = 7f;

        // Centres on the first result at zoom level 7.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(branchPosition, zoomId));
        addMarkersWithGson(branchResults, googleMap, gson);

        PermissionChecker checker = new PermissionChecker(getActivity());
        // The my-location layer is enabled only when coarse location permission is held.
        boolean hasLocationAccessPermission = checker.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);

        if (hasLocationAccessPermission)
        {
            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Starts at index 1 because the first result is already drawn, and stops before index 14: 20
     * results give indices 1 to 13, 5 results give 1 to 4.
     */
    private void addMarkersWithGson(ArrayList<Branch> branchResults, GoogleMap googleMap, Gson gson)
    {
        LatLng branchPosition;
        int endIndex;
        String jsonData;
        if (branchResults.size() > 14)
        {
            endIndex = 14;
        }
        else
        {
            endIndex = branchResults.size();
        }
        for (int l = 1; l < endIndex; l++)
        {
            jsonData = gson.toJson(branchResults.get(l));
            branchPosition = new LatLng(branchResults.get(l).latitude, branchResults.get(l).longitude);

            MarkerOptions pinOptions =
                    new MarkerOptions()
                            .position(branchPosition)
                            .title(branchResults.get(l).branchName)
                            .snippet(jsonData);

            googleMap.addMarker(pinOptions);

        }
    }

    /**
     * Opens the details of the branch whose marker info window was tapped.
     *
     * @param marker marker that was selected
     */
    @Override
    public void onInfoWindowClick(Marker marker)
    {
        // Looks up the branch by the marker title; if nothing matches, a new empty Branch is sent.
        Branch branch = findBranchForMarker(marker.getTitle(), new Branch());
        Intent i = new Intent(getActivity(), BranchInformationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("currentFragment", "branchDetails");
        i.putExtra("branchDetailsData", branch);
        startActivity(i);
    }

    /**
     * The payload of this subject is an Exception, and its message is shown in the error panel.
     */
    private rx.functions.Action1<Object> lookupErrorHandler = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object o)
        {
            errorContainer.setVisibility(View.VISIBLE);
            Exception e = (Exception) o;
            errorMessage.setText(e.getMessage());
            logger.log(TAG, 'e', "lookupFailureHandler " + e.getMessage(), true);
        }
    };

    /**
     * When the controller reports that the preferred-branch request failed, the saved branch is
     * cleared.
     */
    private rx.functions.Action1<Object> clearHandler = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object o) {
            AppServiceLocator.getInstance().getCartService(appContext).clearBranch();
        }
    };

    @Override
    public int getLayoutId()
    {
        return R.layout.branch_map_view;
    }

    /**
     * Matches names case-insensitively, checking the saved branch before the results and taking
     * the first result with that name; foundBranch is returned unchanged when nothing matches.
     */
    private Branch findBranchForMarker(String id, Branch foundBranch)
    {
        if (selectedBranch != null && id.equalsIgnoreCase(selectedBranch.branchName))
        {
            foundBranch = selectedBranch;
        }
        else
        {
            for (Branch b : branches)
            {
                if (id.equalsIgnoreCase(b.branchName))
                {
                    foundBranch = b;
                    break;
                }
            }
        }
        return foundBranch;
    }

    private View.OnClickListener dismissClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            errorContainer.setVisibility(View.GONE);
        }
    };

    /**
     * The payload of this subject is a String message; the cast fails for any other type.
     */
    private rx.functions.Action1<Object> preferredErrorHandler = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object o)
        {
            errorContainer.setVisibility(View.VISIBLE);
            String errorMsg = (String) o;
            errorMessage.setText(errorMsg);
            logger.log(TAG, 'e', "preferredBranchFailureHandler " + errorMsg, true);
        }
    };

    /**
     * Only replaces selectedBranch; its marker is drawn when the next lookup result arrives.
     */
    private rx.functions.Action1<Object> preferredSuccessHandler = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object o)
        {
            selectedBranch = (Branch) o;
            selectedBranch = branchManager.normalizeBranchName(selectedBranch);
            logger.log(TAG, 'd', "preferredBranchSuccessHandler");
        }
    };
}
