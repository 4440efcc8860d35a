package com.es.CEdev.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.es.CEdev.logging.Logger;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.text.DateFormat;
import java.util.Date;

/**
 * Location events reach callers only through the subjects created in initDependencies; instances
 * are tied to one Activity, which is used for listener scoping and the settings dialog.
 */
public class CustomLocationManager implements com.google.android.gms.common.api.ResultCallback<com.google.android.gms.location.LocationSettingsResult>, com.google.android.gms.location.LocationListener {
    private static String TAG = CustomLocationManager.class.getSimpleName();
    /**
     * Starts null and is only ever set to false in this class, after updates stop or settings
     * cannot be fixed.
     */
    public Boolean locationEnabled;
    public rx.subjects.BehaviorSubject<Location> locationSubject;
    public rx.subjects.BehaviorSubject<Status> settingsStatusSubject;
    public rx.subjects.BehaviorSubject<Object> settingsSatisfiedSubject;
    public rx.subjects.BehaviorSubject<Object> permissionSubject;
    private Logger logger;
    private LocationManager locationManager;

    private Activity activity;
    private PermissionChecker permissionChecker;
    protected Location currentLocation;
    protected String lastUpdateTime;

    /**
     * Constant used in the location settings dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Provides access to the Fused Location Provider API.
     */
    private com.google.android.gms.location.FusedLocationProviderClient fusedLocationClient;

    /**
     * Provides access to the Location Settings API.
     */
    private com.google.android.gms.location.SettingsClient settingsClient;

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    protected LocationRequest locationRequest;

    /**
     * Stores the types of location services the client is interested in using. Used for checking
     * settings to determine if the device has optimal location settings.
     */
    protected com.google.android.gms.location.LocationSettingsRequest settingsRequest;

    /**
     * Callback for location events.
     */
    private com.google.android.gms.location.LocationCallback locationCallback;

    public CustomLocationManager(Activity activity) {
        this.activity = activity;
        // Must run first: the subjects, logger and permissionChecker it creates are used by the
        // later steps and by every callback.
        initDependencies();
        createLocationRequest();
        // Has to follow createLocationRequest, because the settings builder reads locationRequest
        // and would otherwise get null.
        buildSettingsRequest();
        // The callback is created once and kept, so the same instance is passed when starting and
        // when stopping updates.
        createLocationCallback();
        settingsClient = com.google.android.gms.location.LocationServices.getSettingsClient(activity);
        fusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(activity);
    }

    /**
     * Sets up the location request with a 2 second update interval, a 1 second fastest interval,
     * a 20 meter minimum displacement and high accuracy priority.
     */
    @SuppressLint("RestrictedApi")
    private void createLocationRequest() {
        locationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        locationRequest.setInterval(2000L);

        locationRequest.setSmallestDisplacement(20.0F);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        locationRequest.setFastestInterval(1000L);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    /**
     * Builds the location settings request that is used for checking
     * if a device's settings are adequate for the location request.
     */
    private void buildSettingsRequest() {
        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        settingsRequest = builder.build();
    }

    public void stopLocationUpdates() {
        // locationEnabled is cleared only when the removal task completes; the listener is bound
        // to the activity.
        fusedLocationClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(activity,
                        new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull com.google.android.gms.tasks.Task<Void> task) {
                                locationEnabled = false;
                            }
                        });
    }


    /**
     * Creates a callback for receiving location events.
     */
    private void createLocationCallback() {
        locationCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // currentLocation and lastUpdateTime are updated before subscribers are notified,
                // so a subscriber reading them sees this result.
                currentLocation = locationResult.getLastLocation();
                // Uses the default locale's time format, giving time of day only with no date.
                lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                Log.d(TAG, "currentLocation Lat = " + currentLocation.getLatitude() + ", Lon = " + currentLocation.getLongitude());
                locationSubject.onNext(currentLocation);
            }
        };
    }

    /**
     * Checks permissions and location settings, then requests the start of location updates.
     */
    public void startLocationUpdates() {
        // Fine permission is checked before the settings check, and coarse permission again once
        // settings pass; both are needed before updates are requested.
        if (!permissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e("Need ACCESS_FINE_LOCATION permissions to get location updates.", "");
        } else {
            settingsClient.checkLocationSettings(settingsRequest)
                    .addOnSuccessListener(activity, new com.google.android.gms.tasks.OnSuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            onLocationSettingsSatisfied((com.google.android.gms.location.LocationSettingsResponse) o);
                        }

                        public void onLocationSettingsSatisfied(
                                com.google.android.gms.location.LocationSettingsResponse locationSettingsResult) {
                            Log.d(TAG, "All location settings are satisfied.");

                            //Check if ACCESS_COARSE_LOCATION permission is granted
                            if (!permissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                Log.e("Need ACCESS_COARSE_LOCATION permissions to get location updates.", "");
                            } else {
                                // Updates are delivered on the looper of the thread that runs this
                                // success listener.
                                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                            }
                        }
                    }).addOnFailureListener(activity, new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Every failure is cast before the switch, so this handler expects only
                    // exceptions of that type.
                    int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();
                    switch (statusCode) {
                        // Resolution required
                        case 6:
                            Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                com.google.android.gms.common.api.ResolvableApiException rae = (com.google.android.gms.common.api.ResolvableApiException) e;
                                // The user's choice comes back to the activity under
                                // REQUEST_CHECK_SETTINGS; nothing in this class reacts to it.
                                rae.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException sie) {
                                Log.e(TAG, "PendingIntent unable to execute request.");
                            }
                            break;
                        // Settings change unavailable
                        case 8502:
                            String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                            Log.e(TAG, errorMessage);

                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();

                            // Only this branch marks location as unavailable; the other failure
                            // codes leave locationEnabled unchanged.
                            locationEnabled = false;
                            break;
                        default:
                            // Unlisted codes are only logged; no subject is notified.
                            Log.e(TAG, "Unrecognized LocationSettingsStatusCodes");
                    }
                }
            });
        }
    }


    public void initDependencies() {
        logger = AppServiceLocator.getInstance().getAnalyticsService(activity);
        locationSubject = rx.subjects.BehaviorSubject.create();
        settingsStatusSubject = rx.subjects.BehaviorSubject.create();
        permissionSubject = rx.subjects.BehaviorSubject.create();
        settingsSatisfiedSubject = rx.subjects.BehaviorSubject.create();
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        permissionChecker = new PermissionChecker(activity);

    }

    public String getBestProvider() {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        // Passing false lets disabled providers be chosen too, so the result may name a provider
        // that is turned off.
        String provider = locationManager.getBestProvider(criteria, false);
        Log.d("Best Provider = ", provider);
        return provider;
    }

    public Location getLastLocation() {
        Location lastLocation = null;

        if (permissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Only a "gps" best provider leads to a read, and that read is from the passive
            // provider; any other provider gives null.
            if (getBestProvider().equals("gps")) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            // Subscribers are notified only when a cached location exists; null is returned
            // without publishing.
            if (lastLocation != null) {
                locationSubject.onNext(lastLocation);
            }
        }
        return lastLocation;
    }


//Interfaces callback methods//

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        locationSubject.onNext(currentLocation);

        logger.log(TAG, 'v', "onLocationChanged :  lat = " + location.getLatitude() + " lon = " + location.getLongitude());
    }

    @Override
    public void onResult(@NonNull com.google.android.gms.location.LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        int responseCode = status.getStatusCode();
        switch (responseCode) {
            // Success
            case 0:
                settingsSatisfiedSubject.onNext(true);
                break;
            // Resolution required
            case 6:
                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                logger.log(TAG, 'e', "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings");
                // The status is passed on so a subscriber can start the resolution dialog itself.
                settingsStatusSubject.onNext(status);
                break;
            // Settings change unavailable
            case 8502:
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                // Unlisted codes fall out of the switch with no log and no event.
                break;
        }

    }

    /**
     * True when either GPS or network is on, which is looser than isLocationAvailable.
     */
    public boolean isAnyProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isLocationAvailable() {
        // Requires coarse permission and GPS in particular; network alone is not enough.
        return permissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && isGpsEnabled();
    }
}
