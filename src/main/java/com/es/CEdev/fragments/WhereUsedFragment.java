/*
 * Collects a part number, and optionally a model number, and runs a where-used search through
 * SearchController. While empty, the part field offers recent searches; from three characters on
 * it offers suggestions; and a ScannerActivity result can fill it. Each submitted search is saved
 * in the "historyWhereUsedSearch" list together with its model number. A non-empty response is
 * passed on through resultSubject, while an empty one or an error shows the inline error message.
 * onResume subscribes to entitlement and history events, and onPause turns off the flashlight
 * unless the scanner is being opened.
 */
package com.es.CEdev.fragments;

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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.es.Baker.R;
import com.es.CEdev.activities.ScannerActivity;
import com.es.CEdev.adapters.suggestion.LocationSuggestAdapter;
import com.es.CEdev.adapters.suggestion.SearchHistoryAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.enums.SearchType;
import com.es.CEdev.models.partlookup.PartSearchResponse;
import com.es.CEdev.models.service.contract.WarrantyResponse;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AppUtils2;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

public class WhereUsedFragment extends BaseFragment {

    private View rootView;
    private TextView errorTitleText, errorMessageText, modelNumberText, optionalTagText, infoTitleText;
    private EditText modelNumberInput;
    private AutoCompleteTextView partNumberInput;
    private Button submitButton;
    private LinearLayout errorMessageContainer;
    private ImageButton barcodeReaderButton, flashlightButton, errorButton, cleanPartButton, cleanModelButton;

    /**
     * The shared loading popup: show() is called before a search starts and showCurrent() when a
     * result or error arrives.
     */
    private EntitlementWaitingPopup entitlementPopup;
    private LocationSuggestAdapter suggestAdapter; // autocomplete result set
    private SearchHistoryAdapter historyAdapter; // used recently search
    private SearchController searchController;
    private AppPreferences preferences;

    /**
     * flashlightOn mirrors the torch as the button toggles it. returnedFromScanner is set when the
     * scanner is launched so the next onPause leaves the torch on, and onResume clears it.
     */
    private boolean flashlightOn = false, returnedFromScanner = false;
    /**
     * Stays BARCODE only while the text keeps the scanned length; any edit that changes the length
     * switches it to STANDARD. The type decides whether the history entry gets the "Scan:" prefix.
     */
    private SearchType searchType = SearchType.STANDARD;
    private int scannedLength = 0;

    public rx.subjects.PublishSubject<Object> searchSubject;
    /**
     * Receives each where-used response that has at least one item.
     */
    public rx.subjects.PublishSubject<PartSearchResponse> resultSubject;

    rx.Subscription
            entitlementSubscription,
            unreachableSubscription,
            entitlementErrorSubscription,
            removeSubscription,
            selectSubscription,
            whereUsedSubscription,
            whereUsedErrorSubscription;

    private ResponseListener callback;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        entitlementPopup = AppServiceLocator.getInstance().getMenuService(getActivity());

        resultSubject = rx.subjects.PublishSubject.create();
        callback = (ResponseListener) getActivity();
        searchSubject = rx.subjects.PublishSubject.create();
        preferences = AppServiceLocator.getInstance().getSessionManager();

        // Starts with the sorted history and is refreshed through setItems whenever the stored
        // list changes.
        historyAdapter = new SearchHistoryAdapter(getActivity().getApplicationContext(),
                R.layout.fragment_entitlement_search,
                R.id.tv_row_serial_number_text,
                loadSearchHistory());

        searchController = AppServiceLocator.getInstance().getProductService(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        bindViews();
        hideErrorMessage();
        // Devices without a flash get no flashlight button. Otherwise the button starts with the
        // off icon whatever the stored torch state is; onResume restores the torch itself
        // separately.
        if (!AppServiceLocator.getInstance().getHistoryService(getActivity()).hasFlash()) {
            flashlightButton.setVisibility(View.GONE);
        } else {
            flashlightButton.setVisibility(View.VISIBLE);
            flashlightButton.setImageResource(R.drawable.search_flashlight_off);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.presentPopup(getActivity(), "WhereUsedFragment");

        // restore the stored flashlight state
        AppServiceLocator.getInstance().getHistoryService(getActivity()).setTorch(getActivity(), AppServiceLocator.getInstance().getHistoryService(getActivity()).torchOn);

        // Cleared on every resume, so a later pause turns the flashlight off again unless the
        // scanner is opened anew.
        returnedFromScanner = false;
        // The subscriptions are made after onCreateView has bound the views their handlers touch.
        subscribeToEvents();

        callback.resolveColor("WhereUsedFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Opening the scanner pauses this fragment, and skipping turnOffFlashlight in that case
        // keeps the torch running for the scan.
        if (!returnedFromScanner) {
            turnOffFlashlight();
        }
        callback.onFailure("WhereUsedFragment");
        unsubscribeAll();
    }

    private void unsubscribeAll() {
        if (whereUsedSubscription != null) whereUsedSubscription.unsubscribe();
        if (whereUsedErrorSubscription != null) whereUsedErrorSubscription.unsubscribe();
    }

    private void bindViews() {
        // -- error message container
        errorMessageText = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorMessageContainer = (LinearLayout) rootView.findViewById(R.id.ll_error_message_container);
        errorMessageText.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        // The error icon is hidden, so only the message text shows in the container.
        errorMessageContainer.findViewById(R.id.iv_error_message).setVisibility(View.GONE);

        modelNumberText = rootView.findViewById(R.id.tv_where_used_model_number);
        modelNumberText.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        optionalTagText = rootView.findViewById(R.id.tv_where_used_optional_tag);
        optionalTagText.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        infoTitleText = rootView.findViewById(R.id.tv_where_used_info_title);
        infoTitleText.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        errorButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        // Tapping this button hides the whole error container again.
        errorButton.setOnClickListener(hideErrorListener);

        errorTitleText = (TextView) rootView.findViewById(R.id.tv_where_used_part_number);
        errorTitleText.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        modelNumberInput = (EditText) rootView.findViewById(R.id.et_where_used_model_number);
        modelNumberInput.setTypeface(RobotoTypefaces.getRegular(getActivity()));

        // -- reader container
        barcodeReaderButton = (ImageButton) rootView.findViewById(R.id.ib_where_used_barcode_reader);
        barcodeReaderButton.setOnClickListener(barcodeClickListener);
        flashlightButton = (ImageButton) rootView.findViewById(R.id.ib_where_used_flashlight);
        flashlightButton.setOnClickListener(flashlightClickListener);

        // clean button -> empties textview
        cleanPartButton = (ImageButton) rootView.findViewById(R.id.ib_where_used_clean_text);
        // The click only clears the text. Hiding the button and disabling submit follow from the
        // part field's watcher seeing length 0.
        cleanPartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                partNumberInput.setText("");
            }
        });

        // -- autocomplete container
        partNumberInput = (AutoCompleteTextView) rootView.findViewById(R.id.et_where_used_part_number);
        partNumberInput.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        // Starts with an empty list. setTextView links the adapter to the part field, and it
        // becomes the field's adapter once three characters are typed.
        suggestAdapter = new LocationSuggestAdapter(getActivity(),
                android.R.layout.simple_list_item_1,
                new ArrayList<String>());

        suggestAdapter.setTextView(partNumberInput);

        // Returns false so the touch still reaches the field's normal handling after the history
        // drop-down opens.
        partNumberInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // show the search history while the field is empty
                if ((partNumberInput.getText().length() == 0)) {
                    // The drop-down opens only when at least one search is stored.
                    if (historyAdapter.getCount() > 0) {
                        partNumberInput.setAdapter(historyAdapter);
                        partNumberInput.showDropDown();
                    }
                }
                return false;
            }
        });

        partNumberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // disable search button when search box is empty
                if (s.length() == 0) {

                    // An empty field reloads the history from preferences, so entries added or
                    // removed since then appear, and makes the history the field's adapter again.
                    historyAdapter.setItems(loadSearchHistory());
                    partNumberInput.setAdapter(historyAdapter);

                    // The drop-down is shown here only when the text was set by choosing a
                    // completion.
                    if (partNumberInput.isPerformingCompletion()) {
                        partNumberInput.showDropDown();
                    }

                    submitButton.setEnabled(false);
                    cleanPartButton.setVisibility(View.GONE);
                } else {
                    // length > 0
                    if (s.length() > 0 && s.length() < 3) {
                        partNumberInput.dismissDropDown();
                    }
                    submitButton.setEnabled(true);
                    cleanPartButton.setVisibility(View.VISIBLE);

                    if (s.length() >= 3) { // suggestions only from 3 characters on
                        partNumberInput.setAdapter(suggestAdapter);
                    } else {
                        partNumberInput.setAdapter(null);
                    }
                }

                // A scan of "ABC123" sets searchType to BARCODE and scannedLength to 6 before
                // setText, so this check sees length 6 and keeps BARCODE. Typing a seventh
                // character makes it STANDARD. It then stays STANDARD even if the length returns
                // to 6, because the check also requires BARCODE.
                if (searchType == SearchType.BARCODE && scannedLength == s.toString().length()) {
                    searchType = SearchType.BARCODE;
                } else {
                    searchType = SearchType.STANDARD;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Enter key-down is consumed while submit is enabled, so it causes no newline or other
        // default action; with submit disabled the key passes through. Enter does not start a
        // search here.
        modelNumberInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {

                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                        (i == KeyEvent.KEYCODE_ENTER)) {

                    if (submitButton.isEnabled()) {
                        return true; // the Enter key is consumed
                    }
                }
                return false;
            }
        });

        modelNumberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only shows the button. After the first character it stays visible until clicked,
                // even if the text is deleted by hand.
                if (s.length() > 0) {
                    cleanModelButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Assigned after the watcher above is registered. That works because the watcher reads
        // this field only when the text changes, which is after bindViews has finished.
        cleanModelButton = (ImageButton) rootView.findViewById(R.id.ib_where_used_model_number_clean_text);
        cleanModelButton.setVisibility(View.GONE);
        cleanModelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modelNumberInput.setText("");
                cleanModelButton.setVisibility(View.GONE);
            }
        });

        // The history is the initial adapter, so tapping the empty field can show recent searches
        // right away.
        partNumberInput.setAdapter(historyAdapter); // shows search history when opened

        // -- submit button container
        submitButton = (Button) rootView.findViewById(R.id.btn_where_used_submit);
        submitButton.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        // Submit starts disabled, and the part field's watcher enables it once the text is
        // non-empty.
        submitButton.setEnabled(false);

        submitButton.setOnClickListener(submitClickListener);
    }

    private void showErrorMessage(String message) {
        errorMessageText.setText(message);
        errorMessageContainer.setVisibility(View.VISIBLE);
    }

    private void hideErrorMessage() {
        errorMessageContainer.setVisibility(View.GONE);
    }

    /**
     * Returns the stored recent searches, sorted by the session manager. The same key is used when
     * entries are added and removed.
     */
    private List<String> loadSearchHistory() {
        return AppServiceLocator.getInstance().getSessionManager()
                .getItemsSorted(getActivity(), true, "historyWhereUsedSearch");
    }

    public void openBarcodeScanner() {
        Intent intent = new Intent(getActivity(), ScannerActivity.class);
        // Request code 4 is what onActivityResult receives, and that method checks only the result
        // code.
        startActivityForResult(intent, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled scan leaves the fields as they were.
        if (resultCode == Activity.RESULT_OK) {
            String textResult = data.getStringExtra("text_result");
            String partNumber = AppServiceLocator.getInstance().getBannerService(getActivity()).normalizeBarcode(textResult);
            // searchType and scannedLength are set before setText because setText runs the text
            // watcher, which keeps BARCODE only if both already match.
            searchType = SearchType.BARCODE;
            scannedLength = partNumber.length();
            partNumberInput.setText(partNumber);
            // Hidden after setText, since the watcher made it visible for the non-empty text.
            cleanPartButton.setVisibility(View.GONE);

            modelNumberInput.requestFocus();
        }
    }

    private void submitSearch() {
        turnOffFlashlight();

        // Holds the trimmed part number. It serves as the history entry and as the key for the
        // saved model number.
        String serialNumber = partNumberInput.getText().toString().trim();

        // The length is checked after trimming. For example, "  AB " becomes "AB", which is two
        // characters, so the error shows and nothing is searched or stored.
        if (serialNumber.length() < 3) {
            showErrorMessage(getActivity().getResources().getString(R.string.claims_supersedes_enter_more_char));
            return;
        }

        // scanned entries are stored in the history with a marker prefix
        if (searchType == SearchType.BARCODE) {
            // For example, a scanned "ABC123" is stored as "Scan:ABC123", and the history select
            // handler strips this prefix again.
            serialNumber = "Scan:" + serialNumber;
        }

        // Stores the entry and refreshes the adapter so the drop-down lists it next time.
        preferences.addRecentItem(getActivity(), serialNumber, "historyWhereUsedSearch");
        historyAdapter.setItems(loadSearchHistory());
        hideErrorMessage();
        // A model number is saved only when one was typed, keyed by the history entry.
        if (modelNumberInput.getText().length() > 0) {
            preferences.saveModelNameByNumber(getActivity(), serialNumber, modelNumberInput.getText().toString());
        }

        // Only the first line of the trimmed text is searched; for example, "A1\nB2" searches
        // "A1".
        String[] partNumbers = partNumberInput.getText().toString().trim().split("\n");
        String partNumber = (partNumbers.length > 0)?partNumbers[0]:"";

        performSearch(partNumber, modelNumberInput.getText().toString().trim());
    }

    private void performSearch(String partNumber, String modelNumber) {
        // The result and error handlers are attached before searchWhereUsedPartsModels is called,
        // so they are in place when it responds. Each call creates new subscriptions and
        // overwrites these fields.
        whereUsedSubscription = searchController.whereUsedPartsResult
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        entitlementPopup.showCurrent();
                        PartSearchResponse partSearchResponse = (PartSearchResponse) object;
                        // An empty items list shows the not-found message instead of emitting on
                        // resultSubject.
                        if (partSearchResponse.items.size() > 0) {
                            resultSubject.onNext(partSearchResponse);
                        } else {
                            showErrorMessage(getActivity().getResources().getString(R.string.not_found_error_message_for_whereused_search));
                        }
                    }
                });

        whereUsedErrorSubscription = searchController.whereUsedPartsError
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object s) {
                        entitlementPopup.showCurrent();
                        showErrorMessage(getActivity().getResources().getString(R.string.error_generic));
                    }
                });

        // The popup opens before the request, and both handlers above call showCurrent when an
        // answer arrives.
        entitlementPopup.show(getActivity());
        searchController.searchWhereUsedPartsModels(partNumber, modelNumber);
    }

    private void hideLoading() {
        AppServiceLocator.getInstance().getMenuService(getActivity()).showCurrent();
    }

    private void subscribeToEvents() {

        entitlementSubscription = searchController.entitlementResult
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        hideLoading();

                        WarrantyResponse warraResponse = (WarrantyResponse) object;
                        ArrayMap<String, String> data = new ArrayMap<>();
                        data.put("entitlementResult", AppUtils2.toJson(warraResponse));
                        data.put("sentLastName", modelNumberInput.getText().toString());
                    }
                });


        // Server-unreachable and entitlement-error events both carry their message as a String,
        // which is shown in the error container.
        unreachableSubscription = searchController.entitlementServerUnreachable
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        hideLoading();

                        showErrorMessage((String) object);
                    }
                });

        entitlementErrorSubscription = searchController.entitlementError.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object object) {
                hideLoading();

                showErrorMessage((String) object);
            }
        });

        // Removing a history entry deletes it from the stored list, reloads the adapter and
        // reopens the drop-down so the shortened list stays in view.
        removeSubscription = historyAdapter.removeSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object object) {
                String serialNumber = (String) object;
                preferences.removeItemFromList(getActivity(), serialNumber, "historyWhereUsedSearch");
                historyAdapter.setItems(loadSearchHistory());

                partNumberInput.showDropDown();
            }
        });

        selectSubscription = historyAdapter.selectSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object object) {
                String serialNumber = (String) object;

                // History entries from scans carry the "Scan:" marker, which is removed before the
                // text goes into the field.
                if (serialNumber.contains("Scan:")) {
                    serialNumber = serialNumber.replace("Scan:", "");
                    searchType = SearchType.BARCODE;
                }

                partNumberInput.setText(serialNumber);
                // The cursor goes to the start of the part number, and the clean button is hidden
                // even though the field now has text.
                partNumberInput.setSelection(0);
                cleanPartButton.setVisibility(View.GONE);

                // getting model number
                String modelName = preferences.getModelNameByNumber(getActivity(), serialNumber);
                modelNumberInput.setText(modelName);

                // focus model number
                modelNumberInput.requestFocus();
                // cursor to the end of the model number
                modelNumberInput.setSelection(modelNumberInput.getText().length());
            }
        });
    }

    private void turnOffFlashlight() {
        // Acts only while flashlightOn is true and does not change the flag; the click listener
        // flips it afterwards.
        if (flashlightOn) {
            AppServiceLocator.getInstance().getHistoryService(getActivity()).setTorch(getActivity(), false);
            flashlightButton.setImageResource(R.drawable.search_flashlight_off);
        }
    }

    private View.OnClickListener barcodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without camera permission, this click only makes the request, with code 4, and does
            // not open the scanner. With permission, the scanner opens and returnedFromScanner is
            // set.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA}, 4);
            } else {
                openBarcodeScanner();
                returnedFromScanner = true;
            }
        }
    };

    private View.OnClickListener flashlightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The flag flips after either branch, so it follows the icon: off to on turns the
            // torch on, and on to off goes through turnOffFlashlight.
            if (flashlightOn) {
                turnOffFlashlight();
            } else {
                AppServiceLocator.getInstance().getHistoryService(getActivity()).setTorch(getActivity(), true);
                flashlightButton.setImageResource(R.drawable.search_flashlight_on);
            }
            flashlightOn = !flashlightOn;
        }
    };

    private View.OnClickListener hideErrorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideErrorMessage();
        }
    };

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The keyboard is hidden using the submit button's window token before the search
            // runs.
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            submitSearch();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.where_used_fragment;
    }
}
