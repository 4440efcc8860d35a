/*
 * Runs a warranty entitlement lookup screen. The user enters a serial number by typing it, picking
 * it from the search history, or scanning it with the camera, optionally adds a last name, and
 * picks one of two manufacturers. Those inputs become a query map that is passed to the
 * presenter's searchEntitlement. Results return asynchronously through presenter subjects, which
 * are subscribed in onResume and released in onPause. A success is packed into a map and pushed to
 * detailSubject. Error strings appear in an inline banner, and an unprocessable response either
 * opens a model picker that resubmits with a model number or shows a dialog.
 */
package com.es.CEdev.fragments2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.activities.ScannerActivity;
import com.es.CEdev.adapters.TextSpinnerAdapter;
import com.es.CEdev.adapters.suggestion.SearchHistoryAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.enums.SearchType;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.service.contract.WarrantyResponse;
import com.es.CEdev.models.errors.ErrorResponse;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AppUtils2;
import com.es.CEdev.utils.BundleUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Supplies its layout through getLayoutId and relies on the hosting activity implementing
 * ResponseListener. Shared state such as searchType and manufacturerId is written by view
 * callbacks and read when a query is built.
 */
public class EntitlementSearchFragment extends BaseFragment {

    /*subscriptions*/
    rx.Subscription resultSubscription;
    /**
     * Handles to the presenter and history-adapter streams. They are assigned in
     * subscribeToPresenter each time the fragment resumes.
     */
    rx.Subscription errorSubscription;
    rx.Subscription unprocessableSubscription;
    rx.Subscription messageSubscription;
    rx.Subscription historySelectSubscription;
    rx.Subscription historyClickSubscription;
    public rx.subjects.PublishSubject<Object> resultSubject;
    /**
     * Carries one map per successful lookup, with the keys entitlementResult,
     * detailManufacturerKey and sentLastName. It is public so that the host can subscribe to it.
     */
    public rx.subjects.PublishSubject<Object> detailSubject;

    //ui elements
    private TextView serialNumberLabel;
    private AutoCompleteTextView serialInput;
    private EditText lastNameInput;
    private TextView warrantyTitleText;
    private TextView warrantyDescriptionText;
    private TextView errorMessageText;
    private TextView lastNameLabel;
    private TextView lastNameOptionalTag;
    private Button searchButton;
    private ImageButton errorCloseButton;
    private ImageButton barcodeButton;
    private ImageButton flashlightButton;
    private ImageButton clearSerialButton;
    private ImageButton clearLastNameButton;
    private Spinner manufacturerSpinner;
    private View rootView;
    private LinearLayout errorMessageContainer;



    //data members
    private SearchController presenter;
    /**
     * Holds two display strings, with the last saved brand first. Spinner positions 0 and 1 index
     * straight into this list.
     */
    private ArrayList<String> manufacturers;

    MaterialDialog progressDialog;
    private SearchHistoryAdapter historyAdapter;

    /**
     * Sent as manufacturer_id in each typed or argument-driven search. It starts at
     * AppConfig.ManufacturerIds.first and is then overwritten by the spinner listener.
     */
    private String manufacturerId;

    /**
     * Reflects only toggles made from this screen's flashlight button. turnOffFlashlight does
     * nothing while it is false.
     */
    private boolean flashlightOn = false;
    /**
     * Set when the scanner activity is launched, so that the pause it causes does not turn the
     * torch off. onResume clears it again.
     */
    private boolean scanPending = false;

    private String initialSerialNumber;
    private boolean initialWarranty;
    private AppPreferences sessionManager;
    private ResponseListener callbacks;


    /**
     * BARCODE is set only by a scan result or by a history entry with the "Scan:" prefix. The
     * serial text watcher keeps it only while the field length equals barcodeLength.
     */
    private SearchType searchType = SearchType.STANDARD;
    private int barcodeLength = 0;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session manager must be set before setupManufacturers, which reads the saved brand
        // through it.
        sessionManager = AppServiceLocator.getInstance().getSessionManager();
        setupManufacturers(sessionManager.getWarrantyBrandSearch(getActivity()));
        // The cast throws ClassCastException if the host activity does not implement
        // ResponseListener.
        callbacks = (ResponseListener) getActivity();
        detailSubject = rx.subjects.PublishSubject.create();
        resultSubject = rx.subjects.PublishSubject.create();
        // Created before the views exist so that bindViews can attach it to serialInput.
        historyAdapter = new SearchHistoryAdapter(getActivity().getApplicationContext(), R.layout.fragment_entitlement_search, R.id.tv_row_serial_number_text, loadSearchHistory());
        presenter = AppServiceLocator.getInstance().getProductService(getActivity());
        manufacturerId = AppConfig.ManufacturerIds.first;
    }

    /**
     * Puts the saved brand first. If firstBrand matches icp_brands ignoring case, the list is
     * [icp_brands, rheem]; any other value gives [rheem, icp_brands]. firstBrand must be non-null,
     * since equalsIgnoreCase is called on it.
     */
    private void  setupManufacturers(String firstBrand){
        manufacturers = new ArrayList<String>();
        if(firstBrand.equalsIgnoreCase(getString(R.string.icp_brands))){
            manufacturers.add(getString(R.string.icp_brands));
            manufacturers.add(getString(R.string.rheem));
        }else {
            manufacturers.add(getString(R.string.rheem));
            manufacturers.add(getString(R.string.icp_brands));
        }
    }

    @Override
    public void onResume() {
        // Subscriptions are recreated on every resume because onPause releases them.
        super.onResume();
        AppUtils.presentPopup(getActivity(),"entitlement search");
        subscribeToPresenter();
        // Re-applies the service's own torchOn value so that the torch matches the service state
        // after returning, for example from the scanner.
        AppServiceLocator.getInstance().getHistoryService(getActivity()).setTorch(getActivity(),AppServiceLocator.getInstance().getHistoryService(getActivity()).torchOn);
        scanPending = false;
        callbacks.resolveColor("entitlementSearch");
    }

    @Override
    public void onPause() {
        // Torch shutdown is skipped when this pause was caused by launching the scanner. The
        // presenter subscriptions are always released here.
        super.onPause();
        if(!scanPending){
           turnOffFlashlight();
        }
        unsubscribeAll();
        callbacks.onFailure("entitlementSearch");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(),container,false);
        progressDialog = new MaterialDialog.Builder(getActivity())
                .title(getActivity().getResources().getString(R.string.entitlement_pop_up_waiting_for_title))
                .content(getActivity().getResources().getString(R.string.entitlement_pop_up_waiting_for_text))
                .progress(true, 0)
                .build();
        bindViews();
        if (getArguments() != null) {
            Bundle args = this.getArguments();
            initialSerialNumber = args.getString("serialNumberFromProductSearch");
            initialWarranty = args.getBoolean("warrantyFromProductSearch");
            // Runs before the spinner has reported a selection, so it uses the manufacturerId that
            // onCreate set. It also runs before onResume has subscribed to the presenter.
            searchBySerial(manufacturerId, initialSerialNumber);
        }
        hideError();
        // Hides the flashlight button when the service reports no flash. Later text changes in the
        // serial field set it visible again regardless.
        if(!AppServiceLocator.getInstance().getHistoryService(getActivity()).hasFlash()){
            flashlightButton.setVisibility(View.GONE);
        }else{
            flashlightButton.setVisibility(View.VISIBLE);
            flashlightButton.setImageResource(R.drawable.search_flashlight_off);
        }
        return rootView;
    }
    /**
     * Must run after rootView is inflated. The serial text watcher and the last-name key listener
     * use searchButton and clearLastNameButton, which are bound further down. This works because
     * those callbacks only fire on later user input.
     */
    private void bindViews(){
        //Error Messages
        errorMessageText = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorMessageContainer = (LinearLayout) rootView.findViewById(R.id.ll_error_message_container);
        errorMessageText.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        View errorIcon = errorMessageContainer.findViewById(R.id.iv_error_message);
        // The banner's icon stays hidden for every message shown by showError.
        errorIcon.setVisibility(View.GONE);
        lastNameLabel = (TextView) rootView.findViewById(R.id.tv_entitlement_last_name);
        lastNameLabel.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        lastNameOptionalTag = (TextView) rootView.findViewById(R.id.tv_entitlement_last_name_optional_tag);
        lastNameOptionalTag.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        warrantyTitleText = (TextView) rootView.findViewById(R.id.tv_search_warranty_info_title);
        warrantyTitleText.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        warrantyDescriptionText = (TextView) rootView.findViewById(R.id.tv_search_warranty_info_description);
        warrantyDescriptionText.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorCloseButton.setOnClickListener(dismissErrorListener);
        //Model Serial Form
        serialNumberLabel = (TextView) rootView.findViewById(R.id.tv_entitlement_serial_number);
        serialNumberLabel.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        lastNameInput = (EditText) rootView.findViewById(R.id.et_entitlement_customer_last_name);
        lastNameInput.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        barcodeButton = (ImageButton) rootView.findViewById(R.id.ib_entitlement_barcode_reader);
        barcodeButton.setOnClickListener(barcodeClickListener);
        flashlightButton = (ImageButton) rootView.findViewById(R.id.ib_entitlement_flashlight);
        flashlightButton.setOnClickListener(flashlightClickListener);
        clearSerialButton = (ImageButton) rootView.findViewById(R.id.ib_entitlement_clean_text);
        clearSerialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serialInput.setText("");
            }
        });

        serialInput = (AutoCompleteTextView) rootView.findViewById(R.id.et_entitlement_model_serial);
        serialInput.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        // With a threshold this high, typing never opens the suggestions on its own. History
        // appears only through the explicit showDropDown calls on touch and after an entry is
        // removed.
        serialInput.setThreshold(1000);
        serialInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the history only when the field is empty and at least one entry exists.
                // Returning false lets the normal touch handling (focus, cursor, keyboard)
                // continue.
                if (serialInput.getText().length() == 0 && historyAdapter.getCount() > 0) {
                    serialInput.showDropDown();
                }
                return false;
            }
        });


        warrantyTitleText.setText(getActivity().getResources().getString(R.string.warranty_lookup_california_title));
        warrantyDescriptionText.setText(getActivity().getResources().getString(R.string.warranty_lookup_california_description));
        serialInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after)  {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field disables search and offers the scan and flashlight buttons. Any
                // text enables search and swaps those buttons for the clear button.
                if (s.length() == 0) {
                    if (serialInput.isPerformingCompletion()) {
                        serialInput.showDropDown();
                    }
                    searchButton.setEnabled(false);
                    clearSerialButton.setVisibility(View.GONE);
                    barcodeButton.setVisibility(View.VISIBLE);
                    flashlightButton.setVisibility(View.VISIBLE);
                } else {
                    serialInput.dismissDropDown();
                    searchButton.setEnabled(true);
                    clearSerialButton.setVisibility(View.VISIBLE);
                    barcodeButton.setVisibility(View.GONE);
                    flashlightButton.setVisibility(View.GONE);
                }
                // Example: a scan of "ABC123" sets BARCODE and barcodeLength 6 before setText, so
                // this watcher sees length 6 and keeps BARCODE. Typing a seventh character gives 7
                // ≠ 6 and switches to STANDARD. Deleting back to six characters does not restore
                // BARCODE, because the previous value is no longer BARCODE.
                searchType = ((searchType == SearchType.BARCODE && barcodeLength == s.toString().length())) ? SearchType.BARCODE : SearchType.STANDARD ;
            }
        });
        lastNameInput.setOnKeyListener(new View.OnKeyListener(){
            public boolean onKey(View v,int keyCode,KeyEvent event){
                // Only the key-down half of Enter triggers a search, and only while the search
                // button is enabled, meaning the serial field is non-empty. It returns true to
                // consume the key.
                if(event.getAction() == event.ACTION_DOWN){
                    if(keyCode == KeyEvent.KEYCODE_ENTER && searchButton.isEnabled()){
                        search();
                        return true;
                    }
                }
                return false;
            }
        });

        lastNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only shows the clear button. It is hidden again in the clear button's own click
                // handler.
                if(s.length() > 0){
                    clearLastNameButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clearLastNameButton = (ImageButton) rootView.findViewById(R.id.ib_entitlement_lastname_clean_text);
        clearLastNameButton.setVisibility(View.GONE);
        clearLastNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastNameInput.setText("");
                clearLastNameButton.setVisibility(View.GONE);
            }
        });


        serialInput.setAdapter(historyAdapter);
        searchButton = (Button) rootView.findViewById(R.id.btn_entitlement_search_action);
        searchButton.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        // Search starts disabled and is enabled by the serial text watcher once the field has
        // text.
        searchButton.setEnabled(false);

        searchButton.setOnClickListener(searchClickListener);

        manufacturerSpinner = (Spinner) rootView.findViewById(R.id.entitlement_spinner_manufacturer);
        // The adapter is built over the same manufacturers list, so spinner positions match the
        // list indices used in onManufacturerSelected.
        TextSpinnerAdapter customAdapter = new TextSpinnerAdapter(getActivity(), manufacturers);
        manufacturerSpinner.setAdapter(customAdapter);

        setupManufacturerSpinner();
    }


    private void setupManufacturerSpinner(){
        manufacturerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Passes the item at position 0 rather than the selected one.
                // onManufacturerSelected uses it to tell which order setupManufacturers chose. A
                // Spinner also reports its initial selection, so this runs once after layout
                // without user action.
                String selection = parent.getItemAtPosition(0).toString();
                onManufacturerSelected(position, selection);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Maps a spinner position to a manufacturer id, based on which brand sits first. For example,
     * with [icp_brands, rheem], position 1 selects the "rheem_manufacturing" literal and saves
     * rheem. Position 0 selects AppConfig.ManufacturerIds.first, saves icp_brands and shows the
     * optional tag. The saved brand becomes first the next time onCreate runs. Positions other
     * than 0 and 1 change nothing.
     */
    private void  onManufacturerSelected(int position, String firstBrand){

        if(firstBrand.equalsIgnoreCase(getString(R.string.icp_brands))){
            if(position == 1){
                manufacturerId = "rheem_manufacturing";
                sessionManager.saveWarrantyBrandSearch(getActivity(), manufacturers.get(1));
            }else if(position == 0){
                rootView.findViewById(R.id.tv_entitlement_last_name_optional_tag).setVisibility(View.VISIBLE);
                manufacturerId = AppConfig.ManufacturerIds.first;
                sessionManager.saveWarrantyBrandSearch(getActivity(), manufacturers.get(0));
            }
        }else {
            if(position == 0){
                manufacturerId = "rheem_manufacturing";
                sessionManager.saveWarrantyBrandSearch(getActivity(), manufacturers.get(0));
            }else if(position == 1){
                rootView.findViewById(R.id.tv_entitlement_last_name_optional_tag).setVisibility(View.VISIBLE);
                manufacturerId = AppConfig.ManufacturerIds.first;
                sessionManager.saveWarrantyBrandSearch(getActivity(), manufacturers.get(1));
            }
        }

    }


    /**
     * The banner stays visible until the close button is tapped or a new search calls hideError.
     */
    private void showError(String errorMessage) {
        errorMessageText.setText(errorMessage);
        errorMessageContainer.setVisibility(View.VISIBLE);
    }
    private void hideError() {
        errorMessageContainer.setVisibility(View.GONE);
    }

    /**
     * Reads the sorted history list under "historyEntitlementSearch", the same key used by
     * addRecentItem and removeItemFromList in this class.
     */
    private List<String> loadSearchHistory(){
        return  AppServiceLocator.getInstance().getSessionManager().getItemsSorted(getActivity(),true, "historyEntitlementSearch");
    }

    public void startBarcodeScanner(){
        Intent scanner = new Intent(getActivity(), ScannerActivity.class);
        // Uses request code 4. onActivityResult checks only the result code, not this value.
        startActivityForResult(scanner, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode == Activity.RESULT_OK){
            // The raw scanner text under "text_result" is normalized by the banner service before
            // it is used.
            String serialNumber = data.getStringExtra("text_result");
            String result = AppServiceLocator.getInstance().getBannerService(getActivity()).normalizeBarcode(serialNumber);
            // searchType and barcodeLength must be set before setText so that the text watcher,
            // which fires inside setText, keeps BARCODE mode.
            searchType = SearchType.BARCODE;
            barcodeLength = result.length();
            serialInput.setText(result);
            // Hides the clear button that the text watcher has just made visible, then moves focus
            // to the last-name field.
            clearSerialButton.setVisibility(View.GONE);
            lastNameInput.requestFocus();
        }
    }


    /*  event handlers */
    private View.OnClickListener barcodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without camera permission, a click only requests it (request code 4) and does not
            // launch the scanner. The scanner opens on a click made while permission is held.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 4);
            } else {
                startBarcodeScanner();
                // Marks the scan as pending so that the pause caused by the scanner activity
                // leaves the torch alone.
                scanPending = true;
            }
        }
    };

    private View.OnClickListener flashlightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // turnOffFlashlight acts here because flashlightOn is still true. The flag is flipped
            // only after either branch has run.
            if (flashlightOn) {
                turnOffFlashlight();
            } else {
                AppServiceLocator.getInstance().getHistoryService(getActivity()).setTorch(getActivity(),true);
                flashlightButton.setImageResource(R.drawable.search_flashlight_on);
            }
            flashlightOn = !flashlightOn;
        }
    };

    private View.OnClickListener dismissErrorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideError();
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the soft keyboard before the search starts.
            InputMethodManager imm = (InputMethodManager)  getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            search();
        }
    };

    /*  search functionality */
    private void searchBySerial(String manufacturerId,String serialNumber){
        Map<String, String> query = new ArrayMap<>();
        query.put("manufacturer_id",manufacturerId);
        query.put("serial_num",serialNumber);
        query.put("include","claim_history");
        query.put("search_type",searchType.toString());
        sessionManager.addRecentItem(getActivity(), serialNumber, "historyEntitlementSearch");
        historyAdapter.setItems(loadSearchHistory());
        submitSearch(query);
    }

    private void search(){
        turnOffFlashlight();
        String serialString = serialInput.getText().toString().trim();
        // The "Scan:" prefix is added only to the history entry. The query below sends the field
        // text untrimmed and unprefixed. For example, scanning "ABC" stores "Scan:ABC" in history
        // and sends serial_num "ABC".
        if(searchType == SearchType.BARCODE){
            serialString = "Scan:"+serialString;
        }
        sessionManager.addRecentItem(getActivity(), serialString, "historyEntitlementSearch");
        historyAdapter.setItems(loadSearchHistory());
        hideError();
        Map<String, String> query = new ArrayMap<>();
        query.put("manufacturer_id",manufacturerId);
        query.put("serial_num", serialInput.getText().toString());
        query.put("include","claim_history");
        query.put("search_type",searchType.toString());

        if(lastNameInput.getText().length() > 0 ){
            query.put("last_name",lastNameInput.getText().toString());
            // The last name is stored under the same prefixed history string. Picking that history
            // entry later can then restore it through getModelNameByNumber.
            sessionManager.saveModelNameByNumber(getActivity(), serialString, lastNameInput.getText().toString());
        }

        submitSearch(query);
    }

    /**
     * Shows the loading indicator before handing off the query. Every presenter handler in
     * subscribeToPresenter hides it again.
     */
    private void submitSearch(Map<String, String> query){
        showLoading();
        presenter.searchEntitlement(query);
    }

    /**
     * Opens a non-cancelable single-choice list with nothing preselected (-1). A selection
     * resubmits with model_num.
     */
    private void showModelPicker(List<String> options) {
        String dialogTitle = getActivity().getResources().getString(R.string.entitlement_pop_up_title);
        new MaterialDialog.Builder(getActivity())
                .title(dialogTitle)
                .items(options)
                .cancelable(false)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        Map<String, String> query = new ArrayMap<>();
                        // Uses AppConfig.ManufacturerIds.first regardless of the spinner, and adds
                        // no search_type key.
                        query.put("manufacturer_id", AppConfig.ManufacturerIds.first);
                        // Falls back to the serial passed in the arguments when the field is
                        // empty, for example for a picker raised by the argument-driven search.
                        if (serialInput.length() == 0){
                            query.put("serial_num", initialSerialNumber);
                        }else{
                            query.put("serial_num",serialInput.getText().toString());
                        }
                        query.put("include", "claim_history");
                        query.put("model_num", text.toString());
                        if (lastNameInput.getText().length() > 0 ) {
                            query.put("last_name", lastNameInput.getText().toString());
                        }
                        submitSearch(query);
                        return true;
                    }
                })
                .show();
    }

    private void showLoading(){
        // Loading is shown and hidden through the menu service, not through progressDialog.
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
    }
    private void hideLoading(){
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }

    /**
     * Clearing the serial field fires its text watcher. That disables search and resets searchType
     * to STANDARD.
     */
    private void clearInputs(){
        serialInput.setText("");
        lastNameInput.setText("");
    }

    private void subscribeToPresenter(){
        // Handles the success stream: it serializes the WarrantyResponse to JSON and packages it
        // with the manufacturer key and the last name.
        resultSubscription = presenter.entitlementResult.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object result) {
                hideLoading();
                WarrantyResponse warrantyObject = (WarrantyResponse)result;
                Map<String, String> searchResult = new ArrayMap<>();
                searchResult.put("entitlementResult", AppUtils2.toJson(warrantyObject));
                // When the screen was opened with warrantyFromProductSearch, the key is
                // AppConfig.ManufacturerIds.second. Otherwise it is the spinner's display text,
                // not manufacturerId.
                if(initialWarranty){
                    searchResult.put("detailManufacturerKey", AppConfig.ManufacturerIds.second);
                }else{
                    searchResult.put("detailManufacturerKey", manufacturerSpinner.getSelectedItem().toString());

                }
                // The last name is read before clearInputs empties the field. Swapping these steps
                // would send an empty sentLastName.
                searchResult.put("sentLastName",lastNameInput.getText().toString());
                detailSubject.onNext(searchResult);
                clearInputs();
            }
        });
        // Plain error messages from the presenter arrive as Strings and go to the inline banner.
        messageSubscription = presenter.entitlementError.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object result) {
                hideLoading();
                String responseMessage = (String)result;
                showError(responseMessage);
            }
        });

        // Handled the same way as entitlementError: the loading indicator is hidden and the String
        // is shown in the banner.
        errorSubscription = presenter.entitlementServerUnreachable.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object result) {
                hideLoading();
                String responseMessage = (String)result;
                showError(responseMessage);
            }
        });
        unprocessableSubscription = presenter.entitlementAuthError.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object unprocessableResponse) {
                hideLoading();
                ErrorResponse eResponse = (ErrorResponse) unprocessableResponse;
                FragmentActivity context = getActivity();
                // If BundleUtils reports an error code, the model list from the first error's meta
                // is offered in the picker. Otherwise the first error's detail is shown in a
                // dialog, but only while an activity and its fragment manager are available. If
                // neither check passes, only the loading indicator is hidden.
                if(BundleUtils.hasErrorCode(eResponse)){
                    List<String> modelOptions = eResponse.errors.get(0).meta.models;
                    showModelPicker(modelOptions);
                }else if(context != null && context.getSupportFragmentManager() != null && BundleUtils.hasErrorMessage(eResponse)){
                    String errorAlertMessage = eResponse.errors.get(0).detail;
                    UnprocessableEntityDialog uDialog =  UnprocessableEntityDialog.newInstance(errorAlertMessage);
                    uDialog.show(context.getSupportFragmentManager(), "unprocessableEntityDialog");
                }
            }
        });

        // Handles removal of a history entry. It deletes the entry from storage, reloads the
        // adapter and reopens the dropdown so the list stays visible.
        historySelectSubscription = historyAdapter.removeSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object result) {
                String selection = (String)result;
                AppServiceLocator.getInstance().getSessionManager().removeItemFromList(getActivity(),selection,"historyEntitlementSearch");
                historyAdapter.setItems(loadSearchHistory());
                serialInput.showDropDown();
            }
        });

        historyClickSubscription = historyAdapter.selectSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object result) {
                String selection = (String)result;
                // The last name is looked up with the stored entry, prefix included, before the
                // prefix is stripped. This matches the key used in search.
                String modelName = sessionManager.getModelNameByNumber(getActivity(), selection);
                // For example, with "Scan:ABC123", searchType is set to BARCODE before setText.
                // The watcher then keeps it only if barcodeLength is 6 from a scan made in this
                // fragment instance; otherwise it falls back to STANDARD. replace removes every
                // occurrence of the prefix.
                if(selection.contains("Scan:")){
                    selection = selection.replace("Scan:","");
                    searchType = SearchType.BARCODE;
                }
                serialInput.setText(selection);
                // Hides the clear button that the text watcher just showed. Focus and cursor then
                // move to the end of the restored last name.
                clearSerialButton.setVisibility(View.GONE);
                lastNameInput.setText(modelName);
                lastNameInput.requestFocus();
                lastNameInput.setSelection(lastNameInput.getText().length());
            }
        });
    }

    /**
     * Releases the four presenter subscriptions made in subscribeToPresenter, so that presenter
     * events arriving while paused are not handled here.
     */
    private void unsubscribeAll(){
        resultSubscription.unsubscribe();
        errorSubscription.unsubscribe();
        unprocessableSubscription.unsubscribe();
        messageSubscription.unsubscribe();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_entitlement_search;
    }
    /**
     * Acts only when flashlightOn is true, and leaves the flag unchanged. The flashlight click
     * handler flips the flag after calling this.
     */
    private void turnOffFlashlight(){
        if(flashlightOn){
            AppServiceLocator.getInstance().getHistoryService(getActivity()).setTorch(getActivity(),false);
            flashlightButton.setImageResource(R.drawable.search_flashlight_off);
        }
    }

}
