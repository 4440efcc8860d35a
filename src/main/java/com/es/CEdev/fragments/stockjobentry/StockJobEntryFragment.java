/*
 * Collects a job's name, technician count, hours, date, notes and address for a stock list, then
 * creates or updates that job through the inventory repository. onCreate either unparcels a
 * pending Job from the arguments or builds a new one for the given list. The views are then bound,
 * and RxBinding streams copy each field edit into the shared `job` object. initLocation fills
 * defaults and reverse-geocodes a position to fill the address and a static map. A typed address
 * is forward-geocoded through the search controller's result streams, and the flags
 * addressLookupPending and submitPending hold a save back until that lookup reports. Save
 * subscribes to the repository's success and error streams before firing the request, then
 * navigates based on the outcome.
 */
package com.es.CEdev.fragments.stockjobentry;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.es.Baker.R;
import com.es.CEdev.activities.ScanAndStockFragmentActivity;
import com.es.CEdev.adapters.suggestion.PlacesAutocompleteAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.customViews.DateTimePickerDialog;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.inventory.job.Job;
import com.es.CEdev.models.geocode.GeocodeResult;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.CustomLocationManager;
import com.es.CEdev.utils.RobotoTypefaces;
import com.google.android.libraries.places.compat.Places;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StockJobEntryFragment extends BaseFragment {
    /**
     * Passed as the log tag to every logger call and also handed to the host's resolveColor and
     * onFailure callbacks.
     */
    public static String TAG = "c";
    /**
     * Set in onCreate by casting the host activity, so a host that does not implement
     * ResponseListener fails there with a ClassCastException.
     */
    public ResponseListener hostCallbacks;
    /**
     * Reassigned on every fetchAddresses call; it wraps one reverse-geocode request for the
     * current coordinates.
     */
    Observable<List<Address>> addressObservable;
    private InventoryRepository stockRepository;
    private SearchController jobService;
    /**
     * The single model that every watcher, click listener, geocode callback and submit reads and
     * writes; onCreate must run before any of them.
     */
    private Job job;
    private Logger logger;
    private AutoCompleteTextView addressField;
    private EditText descriptionField;
    private EditText techsField;
    private EditText hoursField;
    private EditText notesField;
    private EditText dateField;
    private ImageView minusTechsButton;
    private ImageView plusTechsButton;
    private ImageView minusHoursButton;
    private ImageView plusHoursButton;
    private ImageView staticMapView;
    /**
     * stockListId, stockListName and stockListType are read only on the new-job path in onCreate;
     * on the pending-job path they stay null and go into the post-create intent as null extras.
     */
    private Integer stockListId;
    private String stockListName;
    private String stockListType;
    private Typeface typeface;
    private View rootView;
    private Button saveButton;
    private Location lastLocation;
    private CustomLocationManager locationProvider;
    /**
     * Defaults to 0 when the argument is absent, and a job id of 0 is what makes submitJob create
     * rather than update.
     */
    private Integer jobId;
    /**
     * Each success stream is paired with an error stream below; both members of a pair are
     * subscribed before the request and dropped together once either one fires.
     */
    private Subscription locationSubscription;
    private Subscription addressSubscription;
    private Subscription addressErrorSubscription;
    private Subscription submitSubscription;
    private Subscription submitFailSubscription;
    private Subscription updateSubscription;
    private Subscription updateFailSubscription;
    /**
     * Chooses the post-create navigation: restart the scan screen when false, or report the new id
     * back and pop this screen when true.
     */
    private boolean fromNeedItems;
    /**
     * Serves two purposes. onCreate sets it for an unparcelled job, and focusWatcher later
     * overwrites it with the inverse of the address field's focus. A lookup starts only while it
     * is false. A geocode result rewrites the field text only while it is true. locateDevice uses
     * it to choose stored job coordinates over the device position.
     */
    private boolean hasPendingJob = false;
    /**
     * The debounced address stream can emit after the fragment is gone, so addressChangeListener
     * checks this before starting a lookup.
     */
    private boolean attached = false;
    // Set while a typed address is being geocoded; a save requested meanwhile is deferred until it finishes
    private boolean addressLookupPending = false;
    /**
     * True while a save click is waiting on an address lookup; cleared by retryPendingSubmit and
     * by onResume.
     */
    private boolean submitPending = false;
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDatePicker();
        }
    };
    /**
     * Receives the hours text after the string mapping. An empty field stores 0; otherwise the
     * parsed number is stored, for example "12" gives 12.
     */
    private Action1<String> hoursWatcher = new Action1<String>() {
        @Override
        public void call(String value) {
            int hrs = value.isEmpty() ? 0 : Integer.parseInt(value);

            job.hours = hrs;
        }
    };
    /**
     * Same rule as hoursWatcher, applied to the technician count: "" stores 0 and "3" stores 3.
     */
    private Action1<String> techsWatcher = new Action1<String>() {
        @Override
        public void call(String value) {
            int techs = value.isEmpty() ? 0 : Integer.parseInt(value);

            job.techs = techs;
        }
    };
    /**
     * Drops address text shorter than three characters, so "ab" never reaches the lookup while
     * "abc" does.
     */
    private Func1<String, Boolean> addressLengthFilter = new Func1<String, Boolean>() {
        @Override
        public Boolean call(String s) {
            return s.length() >= 3;
        }
    };
    /**
     * Lets the text streams be filtered, compared and parsed as plain Strings.
     */
    private Func1<CharSequence, String> charSequenceToString = new Func1<CharSequence, String>() {
        @Override
        public String call(CharSequence charSequence) {
            return charSequence.toString();
        }
    };
    /**
     * Empty text clears job.notes.
     */
    private Action1<CharSequence> notesWatcher = new Action1<CharSequence>() {
        @Override
        public void call(CharSequence value) {
            if (value.toString().equals("")) {
                job.notes = "";
                return;
            }

            String notes = value.toString();
            job.notes = notes;
        }
    };
    /**
     * Empty text clears job.jobName, so the save check sees the name as missing.
     */
    private Action1<CharSequence> descriptionWatcher = new Action1<CharSequence>() {
        @Override
        public void call(CharSequence value) {
            if (value.toString().equals("")) {
                job.jobName = "";
                return;
            }

            String description = value.toString();
            job.jobName = description;
        }
    };
    /**
     * Inverts the address field's focus: gaining focus sets hasPendingJob to false, which lets
     * typed text start lookups, and losing focus sets it to true.
     */
    private Action1<Boolean> focusWatcher = new Action1<Boolean>() {
        @Override
        public void call(Boolean value) {
            hasPendingJob = !value;
        }
    };
    /**
     * Runs once typing pauses. It needs the field focused (hasPendingJob false), non-empty text
     * and an attached fragment.
     */
    private Action1<String> addressChangeListener = new Action1<String>() {
        @Override
        public void call(String address) {
            if (!hasPendingJob && !address.isEmpty() && attached) {
                // Set before the request so that a save clicked before either lookup callback runs
                // is deferred instead of submitting a stale address.
                addressLookupPending = true;
                lookupAddress(address);
            }
        }
    };
    @NonNull
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (job.jobName == null || job.jobName.isEmpty()) {
                showMustEnterNameError();
            } else if (!addressLookupPending) {
                submitJob();
            } else {
                // The button stays disabled through the deferred submit, which disables it again
                // itself; onResume re-enables it if the wait is abandoned.
                saveButton.setEnabled(false);
                submitPending = true;
            }
        }
    };
    /**
     * Reads the current field value, treating empty as 0, and decrements only above zero, so the
     * button never takes the count below 0: "1" becomes "0", and "0" stays unchanged.
     */
    @NonNull
    private View.OnClickListener techsMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int textValue = 0;

            if (!techsField.getText().toString().isEmpty()) {
                textValue = Integer.parseInt(techsField.getText().toString());
            }

            if (textValue > 0) {
                textValue = textValue - 1;
                job.techs = textValue;

                // setText also emits through the techs text stream, so techsWatcher writes the
                // same value into job.techs; setSelection moves the cursor to the end.
                techsField.setText(String.valueOf(textValue));
                techsField.setSelection(techsField.getText().length());
            }
        }
    };
    /**
     * Increments from the field value, treating empty as 0, so "" becomes "1" and "4" becomes "5",
     * and writes the result to both the job and the field.
     */
    @NonNull
    private View.OnClickListener techsPlusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int textValue = 0;

            if (!techsField.getText().toString().isEmpty()) {
                textValue = Integer.parseInt(techsField.getText().toString());
            }

            textValue = textValue + 1;
            job.techs = textValue;

            techsField.setText(String.valueOf(textValue));
            techsField.setSelection(techsField.getText().length());
        }
    };
    /**
     * Same decrement-above-zero rule as the technician minus button, applied to hours: "2" becomes
     * "1", and "0" is left alone.
     */
    @NonNull
    private View.OnClickListener hoursMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int textValue = 0;

            if (!hoursField.getText().toString().isEmpty()) {
                textValue = Integer.parseInt(hoursField.getText().toString());
            }

            if (textValue > 0) {
                textValue = textValue - 1;
                job.hours = textValue;

                hoursField.setText(String.valueOf(textValue));
                hoursField.setSelection(hoursField.getText().length());
            }
        }
    };
    /**
     * Same increment rule as the technician plus button, applied to hours: "" becomes "1".
     */
    @NonNull
    private View.OnClickListener hoursPlusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int textValue = 0;

            if (!hoursField.getText().toString().isEmpty()) {
                textValue = Integer.parseInt(hoursField.getText().toString());
            }

            textValue = textValue + 1;
            job.hours = textValue;

            hoursField.setText(String.valueOf(textValue));
            hoursField.setSelection(hoursField.getText().length());
        }
    };
    /**
     * Success handler for the forward lookup, subscribed to jobService.geocodeResult in
     * lookupAddress; it writes the formatted address and coordinates into the job.
     */
    private Action1 addressLookupCallback = new Action1<GeocodeResult.GeocodeResultItem>() {

        @Override
        public void call(GeocodeResult.GeocodeResultItem object) {
            // A result missing any link down to lat or lng counts as not found. The lookup flag is
            // still cleared and a deferred save still runs, with whatever address the job already
            // had.
            if (object == null || object.geometry == null || object.geometry.location == null
                    || object.geometry.location.lat == null || object.geometry.location.lng == null
            ) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.error_branch_lookup_not_found),
                        Toast.LENGTH_LONG).show();
                addressLookupPending = false;
                if (submitPending) retryPendingSubmit();
                return;
            }

            String adressLineOne = formatStreet(object.addressComponents);
            String city = formatCity(object.addressComponents);
            String state = formatState(object.addressComponents);
            String zipcode = formatPostal(object.addressComponents);
            // Builds a two-line address of the form "<street>\n<city>, <state> <zip>, <country>"
            // from the result's components.
            String address = adressLineOne + "\n" + city + ", " + state + " " + zipcode + ", " + formatCountry(object.addressComponents);
            job.jobAddress = address;
            double lat = object.geometry.location.lat.doubleValue();
            double lng = object.geometry.location.lng.doubleValue();
            // The job keeps coordinates as strings, which hasCoordinates and locateDevice later
            // check and parse back.
            job.latitude = String.valueOf(lat);
            job.longitude = String.valueOf(lng);

            // Rewrites the field only after it has lost focus, so text the user is still typing is
            // not replaced. While unfocused, addressChangeListener ignores the echo from this
            // setText.
            if (hasPendingJob) {
                addressField.setText(address);
            }
            // Cleared before the retry so the resumed submit and any later save click are not
            // deferred again.
            addressLookupPending = false;
            // When a save was waiting, it submits instead of rendering the map, since the submit
            // callbacks leave this screen.
            if (submitPending) {
                retryPendingSubmit();
            } else {
                renderStaticMap(lat, lng, adressLineOne, city, state, zipcode);
            }
        }
    };
    /**
     * Error handler subscribed to jobService.geocodeError. It logs the payload, shows the same
     * not-found toast, and releases a deferred save just as the failure branch above does.
     */
    private Action1<Object> addressLookupErrorCallback = new Action1<Object>() {

        @Override
        public void call(Object object) {
            logger.log(TAG, 'e', "Failed to get valid Address for Job Entry: " + object.toString(), true);
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.error_branch_lookup_not_found),
                    Toast.LENGTH_LONG).show();
            addressLookupPending = false;
            if (submitPending) retryPendingSubmit();
        }
    };
    /**
     * Consumes both the down and up events of the Search and Enter keys so the field's default
     * handling does not run, and hides the keyboard on key up. Other keys pass through.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SEARCH:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        hideKeyboard();
                    }
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        hideKeyboard();
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostCallbacks = (ResponseListener) getActivity();

        typeface = RobotoTypefaces.getRegular(getActivity());
        locationProvider = AppServiceLocator.getInstance().getAppSettings(getActivity());
        logger = AppServiceLocator.getInstance().getAnalyticsService(getActivity());
        jobService = AppServiceLocator.getInstance().getProductService(getActivity());
        stockRepository = AppServiceLocator.getInstance().getRegistrationService(getActivity());

        fromNeedItems = getArguments().getBoolean("fromNeedItems", false);

        // The presence of a parcelled pending job selects edit mode. Otherwise a fresh Job is
        // created from the list id and the optional job id.
        if (getArguments().get("stockListPendingJobKey") != null) {
            job = getArguments().getParcelable("stockListPendingJobKey");
            hasPendingJob = true;
        } else {
            stockListId = getArguments().getInt("stockListIdKey");
            stockListName = getArguments().getString("stockListNameKey");
            stockListType = getArguments().getString("stockListTypeKey");

            jobId = getArguments().getInt("stockListJobIdKey", 0);

            job = new Job(jobId);
            job.listId = stockListId;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        bindViews();
        return rootView;
    }

    /**
     * Finds and styles each view, attaches the place suggestion adapter to the address field,
     * binds listeners, and only then runs initLocation.
     */
    private void bindViews() {
        descriptionField = (EditText) rootView.findViewById(R.id.et_job_entry_description);
        descriptionField.setTypeface(typeface);

        techsField = (EditText) rootView.findViewById(R.id.et_number_of_techs);
        techsField.setTypeface(typeface);

        hoursField = (EditText) rootView.findViewById(R.id.et_number_of_job_hours);
        hoursField.setTypeface(typeface);

        notesField = (EditText) rootView.findViewById(R.id.et_notes_job_entry);
        notesField.setTypeface(typeface);

        dateField = (EditText) rootView.findViewById(R.id.et_date_job_entry);
        dateField.setTypeface(typeface);

        addressField = (AutoCompleteTextView) rootView.findViewById(R.id.et_location_address);
        addressField.setOnKeyListener(keyListener);
        addressField.setSingleLine(true);
        addressField.setHorizontallyScrolling(false);
        addressField.setMaxLines(2);
        // Suggestions for the address field come from the Places GeoDataClient, built on the
        // application context.
        PlacesAutocompleteAdapter adapter = new PlacesAutocompleteAdapter(getActivity(), Places.getGeoDataClient(getActivity().getApplicationContext()), true);
        addressField.setAdapter(adapter);
        addressField.setTypeface(typeface);

        minusTechsButton = (ImageView) rootView.findViewById(R.id.iv_minus_techs);
        plusTechsButton = (ImageView) rootView.findViewById(R.id.iv_plus_techs);
        minusHoursButton = (ImageView) rootView.findViewById(R.id.iv_minus_job_hours);
        plusHoursButton = (ImageView) rootView.findViewById(R.id.iv_plus_job_hours);
        staticMapView = (ImageView) rootView.findViewById(R.id.iv_static_map_view);
        saveButton = (Button) rootView.findViewById(R.id.btn_save_job_entry);
        saveButton.setTypeface(typeface);

        // Listeners are bound before initLocation so the values it sets on the fields also flow
        // through the watchers into the job.
        bindListeners();


        descriptionField.setFocusableInTouchMode(true);
        descriptionField.setFocusable(true);

        // A new Geocoder in the default locale is built here; locateDevice hands it to
        // fetchAddresses for reverse geocoding.
        initLocation(AppServiceLocator.getInstance().getAppSettings(getActivity()), new Geocoder(getActivity(), Locale.getDefault()));
    }

    /**
     * A new job gets one technician, one hour and today's date, then a reverse geocode of the
     * device position if location is available. A pending job gets its stored values shown and its
     * address resolved.
     */
    private void initLocation(CustomLocationManager locationManager, Geocoder geocoder) {
        if (!hasPendingJob) {
            techsField.setText("1");
            hoursField.setText("1");
            job.techs = 1;
            job.hours = 1;

            setDefaultDateNow();

            if (locationManager.isLocationAvailable()) {
                locateDevice(locationManager, geocoder, false);
            }  else {
                Toast.makeText(getActivity(), "Please turn on location services to show current location.", Toast.LENGTH_LONG).show();
            }
        } else {
            populateFields(job);
            resolveAddress(job, locationManager, geocoder);
        }
    }

    /**
     * Substitutes defaults for null job values. Because the watchers are already bound, these
     * setText calls write back into the job: a null techs value shows "0", and techsWatcher then
     * stores 0.
     */
    private void populateFields(Job aJob) {
        //Show the pending Job data on the screen
        String jobName = aJob.jobName != null ? aJob.jobName : "";
        descriptionField.setText(jobName);

        Integer techsNum = aJob.techs != null ? aJob.techs : 0;
        techsField.setText(String.valueOf(techsNum));

        Integer jobHours = aJob.hours != null ? aJob.hours : 0;
        hoursField.setText(String.valueOf(jobHours));

        // A null job date is replaced with now, which also overwrites job.jobDate through
        // setDefaultDateNow.
        String jobDate = aJob.jobDate != null ? AppUtils.formatApiDateTimeUtc(getActivity(), aJob.jobDate) : "";
        if (jobDate.isEmpty()) {
            setDefaultDateNow();
        } else {
            dateField.setText(jobDate);
        }

        String jobNotes = aJob.notes != null ? aJob.notes : "";
        notesField.setText(jobNotes);
    }

    /**
     * Address plus coordinates reverse-geocodes for the map but keeps the stored text. Coordinates
     * alone take the geocoded address. Address alone is forward-looked-up, without setting
     * addressLookupPending. Neither shows a toast.
     */
    private void resolveAddress(Job aJob, CustomLocationManager locationManager, Geocoder geocoder) {
        //If there is already a full pending job address, we should not fetch a geolocated address to replace it
        if (hasAddressAndCoordinates(aJob)) {
            locateDevice(locationManager, geocoder, true);
        } else if (hasCoordinates(aJob)) {
            locateDevice(locationManager, geocoder, false);
        } else if (aJob.jobAddress != null && !aJob.jobAddress.isEmpty()) {
            lookupAddress(aJob.jobAddress);
        } else {
            Toast.makeText(getActivity(), "No Address was entered when the job was created.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when both coordinate strings are non-null and non-empty; locateDevice relies on
     * this before parsing them.
     */
    private boolean hasCoordinates(Job aJob) {
        return aJob.latitude != null && !aJob.latitude.isEmpty() && aJob.longitude != null && !aJob.longitude.isEmpty();
    }

    private boolean hasAddressAndCoordinates(Job aJob) {
        return aJob.jobAddress != null && !aJob.jobAddress.isEmpty() && aJob.latitude != null && !aJob.latitude.isEmpty() && aJob.longitude != null && !aJob.longitude.isEmpty();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    /**
     * The job stores an ISO timestamp from formatIsoTimestamp while the field shows a locally
     * formatted date, so the two formats must be updated together.
     */
    private void setDefaultDateNow() {
        Calendar locCal = Calendar.getInstance();
        Date nowDate = locCal.getTime();
        job.jobDate = AppUtils.formatIsoTimestamp(getActivity(), locCal);
        String displayDate = AppUtils.formatLocalDateTime(getActivity(), nowDate);
        dateField.setText(displayDate);
    }

    /**
     * RxBinding streams emit the current text or focus on subscribe, and each skip(1) drops that
     * first emission so only real changes reach the watchers.
     */
    private void bindListeners() {
        minusTechsButton.setOnClickListener(techsMinusListener);
        plusTechsButton.setOnClickListener(techsPlusListener);
        minusHoursButton.setOnClickListener(hoursMinusListener);
        plusHoursButton.setOnClickListener(hoursPlusListener);
        saveButton.setOnClickListener(saveClickListener);
        // Typing "Ma", "Mai", "Main" drops "Ma", then passes only "Main" after one quiet second;
        // identical consecutive strings are dropped. debounce without a scheduler emits on
        // RxJava's computation scheduler.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(addressField)
                .skip(1)
                .map(charSequenceToString)
                .filter(addressLengthFilter)
                .distinctUntilChanged()
                .debounce(1L, TimeUnit.SECONDS)
                .subscribe(addressChangeListener);
        // Feeds focusWatcher, which keeps hasPendingJob in step with the address field's focus.
        com.jakewharton.rxbinding.view.RxView.focusChanges(addressField)
                .skip(1)
                .subscribe(focusWatcher);
        dateField.setOnClickListener(dateClickListener);
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(descriptionField)
                .skip(1)
                .subscribe(descriptionWatcher);
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(notesField)
                .skip(1)
                .subscribe(notesWatcher);
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(techsField)
                .skip(1)
                .map(charSequenceToString)
                .subscribe(techsWatcher);
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(hoursField)
                .skip(1)
                .map(charSequenceToString)
                .subscribe(hoursWatcher);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    /**
     * These public helpers delegate to GeocodeResult's static extractors and are used to assemble
     * the forward-lookup address.
     */
    public String formatStreet(List<GeocodeResult.AddressComponent> components) {
        return GeocodeResult.buildStreetAddress(components);
    }
    public String formatCity(List<GeocodeResult.AddressComponent> components) {
        return GeocodeResult.extractCity(components);
    }
    public String formatState(List<GeocodeResult.AddressComponent> components) {
        return GeocodeResult.extractState(components);
    }
    public String formatPostal(List<GeocodeResult.AddressComponent> components) {
        return GeocodeResult.extractPostalCode(components);
    }
    public String formatCountry(List<GeocodeResult.AddressComponent> components) {
        return GeocodeResult.extractCountry(components);
    }

    /**
     * Drops the previous lookup's subscriptions so only the newest callbacks are attached. It
     * subscribes to both result streams before starting the search, so the callbacks are in place
     * when the search reports.
     */
    private void lookupAddress(String address) {
        if (addressSubscription != null) {
            addressSubscription.unsubscribe();
        }
        if (addressErrorSubscription != null) {
            addressErrorSubscription.unsubscribe();
        }
        addressSubscription = jobService.geocodeResult
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(addressLookupCallback);
        addressErrorSubscription = jobService.geocodeError
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(addressLookupErrorCallback);
        jobService.searchAddressForLatLong(address);
    }

    /**
     * Clears the flag before submitting so a later save is not treated as deferred.
     */
    public void retryPendingSubmit() {
        submitPending = false;
        submitJob();
    }

    /**
     * A job id of 0, the value given to a new Job when no id argument exists, creates; any other
     * id updates.
     */
    private void submitJob() {
        if (job.jobId == 0) {
            submitNewJob();
        } else {
            submitExistingJob();
        }
    }

    /**
     * Subscribes to the error and success streams before sending the update. It calls show on the
     * menu service, which unsubscribeUpdate hides again, and disables the button against a second
     * submit.
     */
    private void submitExistingJob() {
        subscribeJobUpdateFailure();
        subscribeJobUpdated();
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        saveButton.setEnabled(false);
        stockRepository.updateInventoryJob(job);
    }

    /**
     * Same order as the update path: subscribe to both outcome streams, call show on the menu
     * service, disable save, then send the create request.
     */
    private void submitNewJob() {
        subscribeJobCreateFailure();
        subscribeJobCreated();
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        saveButton.setEnabled(false);
        stockRepository.createInventoryJob(job);
    }

    /**
     * On a non-null result it casts to Job for the new id. Without fromNeedItems it restarts the
     * scan-and-stock activity for that list and job; with it, it pushes the id to quantitySubject,
     * sets loading and goes back. A null result shows the failure toast and goes back.
     */
    private void subscribeJobCreated() {
        submitSubscription = stockRepository.inventoryJobSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        unsubscribeCreate();
                        if (o != null) {
                            Job result = (Job) o;
                            Integer createdJobId = result.jobId;
                            if (!fromNeedItems) {
                                Intent i = new Intent(getActivity(), ScanAndStockFragmentActivity.class);
                                // CLEAR_TASK with NEW_TASK replaces the whole task, so the new
                                // scan screen becomes the root and back cannot return to this
                                // form.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("currentFragment", "scanAndStock");
                                i.putExtra("stockListIdKey", stockListId);
                                i.putExtra("stockListNameKey", stockListName);
                                i.putExtra("stockListTypeKey", stockListType);
                                i.putExtra("stockListJobIdKey", createdJobId);
                                startActivity(i);
                            } else {
                                stockRepository.quantitySubject.onNext(createdJobId);
                                stockRepository.loadingSubject.onNext(true);
                                getActivity().onBackPressed();
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.scan_truck_request_failure_submission), Toast.LENGTH_SHORT).show();
                            getActivity().onBackPressed();
                        }
                    }
                });
    }

    /**
     * Any error emission unsubscribes both create streams, shows the failure toast, sends false to
     * loadingSubject and leaves the screen.
     */
    private void subscribeJobCreateFailure() {
        submitFailSubscription = stockRepository.inventoryJobErrorSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        unsubscribeCreate();
                        Toast.makeText(getActivity(), getString(R.string.scan_truck_request_failure_submission), Toast.LENGTH_SHORT).show();
                        stockRepository.loadingSubject.onNext(false);
                        getActivity().onBackPressed();

                    }
                });
    }

    /**
     * Any emission counts as success and the payload is ignored; loading is set true before going
     * back.
     */
    private void subscribeJobUpdated() {
        updateSubscription = stockRepository.updateJobSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        unsubscribeUpdate();
                        stockRepository.loadingSubject.onNext(true);
                        getActivity().onBackPressed();
                    }
                });
    }

    /**
     * Mirrors the create failure path for updates: it clears both subscriptions, turns loading
     * off, shows a toast and goes back.
     */
    private void subscribeJobUpdateFailure() {
        updateFailSubscription = stockRepository.updateJobErrorSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        unsubscribeUpdate();
                        stockRepository.loadingSubject.onNext(false);
                        Toast.makeText(getActivity(), getString(R.string.scan_truck_request_failure_submission), Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    }
                });
    }

    /**
     * Both fields are assigned in submitExistingJob before the request, so by the time either
     * callback calls this, neither is null; it also hides what submit showed.
     */
    private void unsubscribeUpdate() {
        updateFailSubscription.unsubscribe();
        updateSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }

    /**
     * Same pairing as unsubscribeUpdate, for the create streams assigned in submitNewJob.
     */
    private void unsubscribeCreate() {
        submitFailSubscription.unsubscribe();
        submitSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.parseApiDate(getActivity(), "stock truck job");
        hostCallbacks.resolveColor(TAG);
        locationSubscription = locationProvider.locationSubject
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        onLocation((Location) o);
                    }

                    public void onLocation(Location location) {
                        lastLocation = location;
                    }
                });

        // onPause dropped the lookup subscriptions, so a lookup started before it can never report
        // back. Resetting here keeps a later save from being deferred forever, and the button
        // disabled for a deferred save is enabled again.
        if (submitPending && saveButton != null) {
            saveButton.setEnabled(true);
        }
        addressLookupPending = false;
        submitPending = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stockRepository.loadingSubject.onNext(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        hostCallbacks.onFailure(TAG);
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }

        if (addressErrorSubscription != null) {
            addressErrorSubscription.unsubscribe();
        }

        if (addressSubscription != null) {
            addressSubscription.unsubscribe();
        }
    }

    public void locateDevice(CustomLocationManager locationManager, Geocoder geocoder, boolean isUsingJobAddress) {
        // Only a new job with no known location asks the device. A pending job uses its stored
        // coordinates; the pending-job callers reach this only after checking they are
        // non-empty.
        if (!hasPendingJob) {
            // Asks the manager only when the location stream has not already cached a position; if
            // both are empty, lastLocation stays null and fetchAddresses falls back.
            if (lastLocation == null) lastLocation = locationManager.getLastLocation();
        } else {
            // Builds a Location from the job's stored coordinate strings, using the job name as
            // the provider string.
            lastLocation = new Location(job.jobName);
            lastLocation.setLongitude(Double.parseDouble(job.longitude));
            lastLocation.setLatitude(Double.parseDouble(job.latitude));
        }
        try {
            fetchAddresses(geocoder, isUsingJobAddress);
        } catch (IOException ioException) {
            logger.log(TAG, 'e', ioException.toString(), true);
            Log.e(TAG, "Not getting location", ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            logger.log(TAG, 'e', illegalArgumentException.toString(), true);
            Log.e(TAG, "latitude and longitude are not value." +
                    "Latitude = " + lastLocation.getLatitude() +
                    ", Longitude = " + lastLocation.getLongitude(), illegalArgumentException);
        }
    }

    /**
     * Picks coordinates once, then runs a blocking reverse-geocode request for up to ten results
     * on the io scheduler and delivers them on the main thread. Only the first result is used.
     */
    private void fetchAddresses(final Geocoder geocoder, final boolean isUsingJobAddress) throws IOException {
        BranchInformationController branchInformationController = AppServiceLocator.getInstance().getCartService(getActivity());
        // Fallback order: lastLocation, then the saved branch's coordinates, then fixed constants.
        final double latitude = latitudeOf(lastLocation, branchInformationController);
        final double longitude = longitudeOf(lastLocation, branchInformationController);

        addressObservable = Observable.defer(new Func0<Observable<List<Address>>>() {
            @Override
            public Observable<List<Address>> call() {
                try {
                    // defer postpones the blocking geocoder call until subscription, so it runs on
                    // the io thread rather than while the stream is built; an IOException becomes
                    // an error emission.
                    return Observable.just(geocoder.getFromLocation(latitude, longitude, 10));
                } catch (IOException e) {
                    return Observable.error(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        addressObservable.subscribe(new Subscriber<List<Address>>() {
            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/addressListObservable");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
            }

            @Override
            public void onNext(List<Address> addressList) {

                handleAddresses(addressList);

            }

            public void handleAddresses(List<Address> addressList) {
                // Keeps the first address line up to its first comma, so "<number> <street>,
                // <city>, <state>" gives "<number> <street>".
                String addressLineOne = addressList.get(0).getAddressLine(0).split(",")[0];
                String adminArea = addressList.get(0).getLocality();
                String state = addressList.get(0).getAdminArea();
                String postCode = addressList.get(0).getPostalCode();

                // Fills the four values into the job_address string resource.
                String address = getResources().getString(R.string.job_address, addressLineOne, adminArea, state, postCode);
                // When the stored job address is kept, only the field shows it and the geocoded
                // text goes only to the map. Either setText also feeds the address stream, which
                // can start a forward lookup if the field is treated as focused.
                if (!isUsingJobAddress) {
                    job.jobAddress = address;
                    addressField.setText(address);
                } else {
                    addressField.setText(job.jobAddress);
                }
                // The map image URL needs the view's size, which is only known once the view has
                // been laid out.
                waitForMapLayout(latitude, longitude, addressLineOne, adminArea, state, postCode);
            }
        });
    }

    /**
     * Falls back to the saved branch longitude, then to a fixed constant, when no location is
     * known; latitudeOf below applies the same order to latitude.
     */
    private double longitudeOf(Location location, BranchInformationController branchInformationController) {
        if (location != null) return location.getLongitude();
        return branchInformationController.hasBranch()
                ? branchInformationController.getSavedBranchModel().longitude
                : -81.526969;
    }

    private double latitudeOf(Location location, BranchInformationController branchInformationController) {
        if (location != null) return location.getLatitude();
        return branchInformationController.hasBranch()
                ? branchInformationController.getSavedBranchModel().latitude
                : 30.137115;
    }

    /**
     * Registers a one-shot layout listener that removes itself on the first layout and then
     * renders, so the map is drawn once with the real width and height. The removal call is chosen
     * by API level, since removeOnGlobalLayoutListener exists only from Jelly Bean on.
     */
    private void waitForMapLayout(final double latitude, final double longitude, final String adressLineOne, final String adminArea, final String state, final String postCode) {
        staticMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    staticMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    staticMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                renderStaticMap(latitude, longitude, adressLineOne, adminArea, state, postCode);
            }
        });
    }

    /**
     * Returns early when detached. Otherwise it builds the static map URL from the coordinates,
     * address parts, current view size and orientation, loads it into the image view, and makes
     * the image open a map app.
     */
    private void renderStaticMap(double latitude, double longitude, String adressLineOne, String adminArea, String state, String postCode) {
        if (getActivity() == null) return;

        boolean showJobPin = true;
        BranchInformationController branchInformationController = AppServiceLocator.getInstance().getCartService(getActivity());
        String staticMapImageUrl = branchInformationController.buildStaticMapUrlForCoords(
                latitude, longitude, adressLineOne, adminArea, state, postCode,
                staticMapView.getWidth(), staticMapView.getHeight(),
                getActivity().getResources().getConfiguration().orientation,
                showJobPin
        );
        AppServiceLocator.getInstance().getResourceManager((Context) getActivity()).loadUrl(getActivity(), staticMapImageUrl, staticMapView);
        openMapOnClick(adressLineOne, latitude, longitude);
    }

    /**
     * For latitude 1.5, longitude 2.5 and line "A B", the intent data is "geo:1.5,2.5?q=A%20B";
     * the chooser lets the user pick which app handles it.
     */
    private void openMapOnClick(final String addressLineOne, final double latitude, final double longitude) {
        staticMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(addressLineOne)));
                Intent chooser = Intent.createChooser(intent, "");
                getActivity().startActivity(chooser);
            }
        });
    }

    /**
     * Uses the root view's window token, so it works whichever field currently holds focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Opens the picker on the job's stored date, or on now if none is set, with time selection
     * off. On confirm it stores the ISO timestamp in the job and shows the local format in the
     * field; dismissing changes nothing.
     */
    void showDatePicker() {
        Calendar calendar = job.jobDate != null ? AppUtils.parseApiDate(getActivity(), job.jobDate) : Calendar.getInstance();
        new DateTimePickerDialog(getActivity(), new DateTimePickerDialog.OnDateTimeSetListener() {
            @Override
            public void onDateTimeSet(Dialog dialog, Calendar calendar, Date dateSelected, int year, String monthFullName, String monthShortName, int monthNumber, int dayOfMonth, String weekDayFullName, String weekDayShortName, int hourOfDay, int minute, int hoursInMillis, int minutesInMillis, String ampm) {
                String displayDate = AppUtils.formatLocalDateTime(getActivity(), dateSelected);
                job.jobDate = AppUtils.formatIsoTimestamp(getActivity(), calendar);

                dateField.setText(displayDate);
            }

            @Override
            public void onDismissed() {

            }
        }).setShowTime(false).setCalendar(calendar).show();
    }

    /**
     * Shown when save is pressed without a job name; the dialog only offers a dismiss button.
     */
    void showMustEnterNameError() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(R.string.must_enter_job_name))
                .setNegativeButton(R.string.pop_up_network_not_reachable_button1, null)
                .show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.scan_and_stock_job_entry;
    }
}
