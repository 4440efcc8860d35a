/*
 * Builds an editable list of part rows for a claim, one row per entry in claim.partsDetailsList,
 * and writes each row's fields back into its ClaimPartsDetails as the user types. Every field
 * change runs statusCallback, which checks all rows and reports COMPLETED, EMPTY or INCOMPLETE for
 * the PARTS section on statusSubject. The owner must set claim, statusSubject and editableSubject
 * before onCreateView, because building rows reads the claim and subscribes to or emits on those
 * subjects. Input from outside arrives through extraFieldsCallback, autoFillCallback and
 * editableSubject, while partsCountSubject and partFieldChanged fan changes out to every row.
 */
package com.es.CEdev.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.es.Baker.R;
import com.es.CEdev.adapters.TextSpinnerAdapter;
import com.es.CEdev.adapters.suggestion.TypeaheadAdapter;
import com.es.CEdev.controller.PartsRepository;
import com.es.CEdev.enums.ClaimSection;
import com.es.CEdev.enums.ClaimSectionState;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.claims.Claim;
import com.es.CEdev.models.supersession.ProductResponse;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class PartsTabModel extends BaseFragment {
    private static final String TAG = PartsTabModel.class.toString();
    private View rootView;
    private LayoutInflater inflater;
    private Activity activity;
    private LinearLayout partsContainer;
    private ScrollView scrollView;

    /**
     * Owner-supplied sink for section status; each emission is a Pair of ClaimSection.PARTS and a
     * ClaimSectionState. It must be set before onCreateView, since RxTextView.textChanges emits
     * the current text on subscribe, so statusCallback already runs while rows are being built.
     */
    public rx.subjects.PublishSubject<Object> statusSubject;
    /**
     * Owner-supplied source of HashMap events; a map with the key "isEditable" enables or disables
     * every view in the parts container. It must be non-null before rows are built, as each row
     * subscribes to it.
     */
    public rx.subjects.PublishSubject<Object> editableSubject;
    /**
     * True hides the failed part number, the failed serial and the add button in every row and
     * forces the extra section open; false shows those fields again. It is fed by the
     * unit-exchange dialog and by autoFillCallback.
     */
    public rx.subjects.PublishSubject<Object> partFieldChanged = rx.subjects.PublishSubject.create();
    public Claim claim;
    /**
     * Created anew in onCreateView before any row is built; each row subscribes to it to toggle
     * its date and price fields.
     */
    private rx.subjects.PublishSubject<Boolean> extraFieldsSubject;
    /**
     * Carries the row count after an add or remove, so every row can refresh its title, hint,
     * remove button and divisor.
     */
    private rx.subjects.PublishSubject<Integer> partsCountSubject;
    /**
     * Number of live rows, raised by addPartRow and lowered by removePartRow. A row knows it is
     * first when the value is 1 right after its own increment, and removal is refused unless the
     * count exceeds 1.
     */
    private int partsCount = 0;
    /**
     * Holds the supersedes lookups and each row's editable and partFieldChanged subscriptions;
     * cleared when the view is rebuilt.
     */
    private rx.subscriptions.CompositeSubscription rowSubscriptions = new rx.subscriptions.CompositeSubscription();
    public boolean userVisible = false;
    /**
     * Re-emits every visibility hint from setUserVisibleHint; each TypeaheadAdapter is handed this
     * subject.
     */
    public rx.subjects.PublishSubject<Boolean> visibilitySubject = rx.subjects.PublishSubject.create();
    /**
     * 1 while the optional date and price fields are shown, 0 otherwise. When it is 1,
     * isAllComplete also requires a date and a nonzero price, and isAllEmpty also counts them.
     */
    private int priceFieldsEnabled = 0;
    /**
     * Replacement input of the first row built; autoFillCallback writes into it.
     */
    public AutoCompleteTextView firstReplacementView;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        visibilitySubject.onNext(isVisibleToUser);
    }

    private Typeface typeface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.activity = getActivity();
        this.rootView = inflater.inflate(getLayoutId(), container, false);
        this.typeface = RobotoTypefaces.getRegular(getActivity());
        this.partsContainer = rootView.findViewById(R.id.ll_claim_parts_tab_container);
        scrollView = rootView.findViewById(R.id.ll_claim_parts_tab_scroll);
        this.extraFieldsSubject = rx.subjects.PublishSubject.create();
        this.partsCountSubject = rx.subjects.PublishSubject.create();
        rowSubscriptions.clear();
        partsCount = 0;
        loadParts();
        return this.rootView;
    }

    /**
     * Ignores its argument and derives the section state again from the whole claim. Completion is
     * tested first, then emptiness. For example, a single row holding only a failed serial number
     * is not complete, since it has no failed part number, and not empty, so the state is
     * INCOMPLETE.
     */
    private rx.functions.Action1<Object> statusCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object o) {
            if (isAllComplete()) {
                statusSubject.onNext(new Pair<>(ClaimSection.PARTS, ClaimSectionState.COMPLETED));
            } else {
                if (isAllEmpty()) {
                    statusSubject.onNext(new Pair<>(ClaimSection.PARTS, ClaimSectionState.EMPTY));
                } else {
                    statusSubject.onNext(new Pair<>(ClaimSection.PARTS, ClaimSectionState.INCOMPLETE));
                }
            }
        }
    };

    /**
     * Builds one row per stored detail, or a single blank row whose new detail is appended to the
     * claim's list.
     */
    private void loadParts() {
        if (this.claim.partsDetailsList != null && this.claim.partsDetailsList.size() > 0) {
            for (Claim.ClaimPartsDetails claimPartsDetail : this.claim.partsDetailsList) {
                addPartRow(claimPartsDetail);
            }
        } else {
            addPartRow((Claim.ClaimPartsDetails) null);
        }
        // A row added here also emits the new count, so earlier rows show their remove buttons and
        // divisors.
        rootView.findViewById(R.id.ll_form_parts_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPartRow((Claim.ClaimPartsDetails) null);
                partsCountSubject.onNext(partsCount);
            }
        });
        // Posted after every row's own scroll-to-bottom post, so it runs last and the tab opens
        // scrolled to the top.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
    }

    /**
     * The owner pushes true or false to show or hide the optional date and price fields in every
     * row. The value is relayed to extraFieldsSubject, which exists only once onCreateView has
     * run.
     */
    public rx.functions.Action1<Boolean> extraFieldsCallback = new rx.functions.Action1<Boolean>() {
        @Override
        public void call(Boolean showHideCallback) {
            extraFieldsSubject.onNext(showHideCallback);
        }
    };

    /**
     * Inflates one row, binds each field both ways to partDetails and wires the row to the shared
     * subjects. A null argument creates a new detail and appends it to claim.partsDetailsList, so
     * rows and list entries stay in the same order.
     */
    private void addPartRow(Claim.ClaimPartsDetails details) {
        partsCount++;
        final Claim.ClaimPartsDetails partDetails = details != null ? details : new Claim.ClaimPartsDetails();
        if (details == null) {
            this.claim.partsDetailsList.add(partDetails);
        }
        final LinearLayout layout = new LinearLayout(this.activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        final View itemView = inflater.inflate(R.layout.claim_fragment_tab_parts_item, layout, false);

        //Failed part number
        final View failedPartView = itemView.findViewById(R.id.ll_form_parts_failed);
        final AutoCompleteTextView failedInput = createSuggestField(failedPartView,
                true, getString(R.string.claim_form_parts_fail_number),
                getString(R.string.claim_form_parts_fail_number));
        final TextView failedTitle = failedPartView.findViewById(R.id.tv_claim_autcomplete_title);
        // The first row, at count 1, gets the primary title and hint. Later rows get the
        // additional variants until partsCountSubject reassigns them by list index.
        failedTitle.setText(partsCount == 1 ? R.string.claim_form_parts_fail_number : R.string.claim_form_parts_additional_fail_number);
        failedInput.setHint(partsCount == 1 ? R.string.claim_form_parts_fail_number_hint : R.string.claim_form_parts_additional_fail_number_hint);
        failedInput.setText(partDetails.failedItemMpn != null ? partDetails.failedItemMpn : "");
        failedInput.setSelection(failedInput.getText().length());
        // On focus loss the text is passed through AppUtils.getPrimaryLabel and written back. This
        // also fires the text-change handler below, which hides any old suggestion before a new
        // supersedes lookup starts.
        failedInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    partDetails.failedItemMpn = AppUtils.getPrimaryLabel(failedInput.getText().toString());
                    failedInput.setText(partDetails.failedItemMpn);
                    failedInput.setSelection(failedInput.getText().length());
                    if (partDetails.failedItemMpn != null && !partDetails.failedItemMpn.isEmpty()){
                        PartsRepository partsRepository = AppServiceLocator.getInstance().getNotificationService(getActivity());
                        // The subject replays the previous lookup's result; only this lookup's is taken.
                        rx.subjects.BehaviorSubject<Object> history = partsRepository.supersedesHistorySubject;
                        // The subscription is made before requestSupersedesHistory, so the answer
                        // cannot arrive unobserved, and take(1) ends it after one result.
                        rowSubscriptions.add(history.skip(history.hasValue() ? 1 : 0).take(1).subscribe(new rx.functions.Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                ProductResponse newDetails = (ProductResponse) o;
                                // Only the first supersededBy entry is offered, and only while the
                                // fragment is attached and the failed field still has text.
                                if (getActivity() != null && newDetails.data.supersededBy.size() > 0) {
                                    if (!failedInput.getText().toString().isEmpty()) {
                                        String suggestedProduct = newDetails.data.supersededBy.get(0).replacementProductNum;
                                        ((TextView) itemView.findViewById(R.id.ll_form_parts_replacement_number)
                                                .findViewById(R.id.ll_suggested_supersedes)
                                                .findViewById(R.id.tv_suggested_superseded_info)).setText(getActivity().getResources().
                                                getString(R.string.claims_supersedes_suggested_link_use)+ " " + suggestedProduct);
                                        itemView.findViewById(R.id.ll_form_parts_replacement_number)
                                                .findViewById(R.id.ll_suggested_supersedes).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }));
                        partsRepository.requestSupersedesHistory(partDetails.failedItemMpn);
                    }
                }
            }
        });
        // Every edit stores the processed text and hides the suggestion, so a suggestion does not
        // outlive the part number it was fetched for.
        RxTextView.textChanges(failedInput).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                partDetails.failedItemMpn = AppUtils.getPrimaryLabel(charSequence.toString());
                itemView.findViewById(R.id.ll_form_parts_replacement_number)
                        .findViewById(R.id.ll_suggested_supersedes).setVisibility(View.GONE);
            }
        });
        // Each field also drives statusCallback. Because textChanges emits the current text on
        // subscribe, this runs once while the row is built.
        RxTextView.textChanges(failedInput).subscribe(statusCallback);

        TypeaheadAdapter failedInputAdapter = new TypeaheadAdapter(this.activity, android.R.layout.simple_list_item_1,
                new ArrayList(), visibilitySubject);
        failedInputAdapter.setTextView(failedInput);
        failedInput.setAdapter(failedInputAdapter);

        //Failed date
        final View failedDateView = itemView.findViewById(R.id.ll_form_parts_failed_date);
        EditText failedDateInput =  createDateField(failedDateView,
                true, getString(R.string.claim_form_parts_fail_date),
                getString(R.string.claim_form_general_date_hint));
        failedDateInput.setText(partDetails.failedPartInstallDate != null ? AppUtils.formatApiDate(this.getActivity(),partDetails.failedPartInstallDate) : "");
        RxTextView.textChanges(failedDateInput).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                // The shown date is converted to the API form; an empty result stores null, so
                // isAllComplete and isAllEmpty treat the date as missing.
                String installDate = AppUtils.convertLocalToApiDate(getActivity(), charSequence.toString());
                partDetails.failedPartInstallDate = installDate.length() > 0 ? installDate : null;
            }
        });
        RxTextView.textChanges(failedDateInput).subscribe(statusCallback);

        //Replacement part price
        final View replacementPartPriceView =  itemView.findViewById(R.id.ll_form_parts_price);
        final EditText replacementPartPriceInput =  createTextField(replacementPartPriceView,
                true, getString(R.string.claim_form_parts_price),
                getString(R.string.claim_form_parts_price));
        replacementPartPriceInput.setText(partDetails.replacementPartPrice != null ?
                String.valueOf(partDetails.replacementPartPrice) : "");
        // Numeric keyboard that also allows a decimal point.
        replacementPartPriceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        RxTextView.textChanges(replacementPartPriceInput).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                try {
                    // Empty text stores null. Text that Double.valueOf rejects is caught, and the
                    // price keeps its last parsed value. For example, "12.50" stores 12.5, while a
                    // lone "." leaves the price as it was.
                    partDetails.replacementPartPrice = charSequence.toString().length() > 0 ?
                            Double.valueOf(charSequence.toString()) : null;
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        });
        RxTextView.textChanges(replacementPartPriceInput).subscribe(statusCallback);
        // Every row subscribes, so one extraFieldsCallback value updates each row's visibility,
        // sets priceFieldsEnabled and runs statusCallback again, since the completion rules have
        // changed.
        extraFieldsSubject.subscribe(new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean showHideCallback) {
                priceFieldsEnabled = showHideCallback ? 1 : 0;
                statusCallback.call("");
                failedDateView.setVisibility(showHideCallback ? View.VISIBLE : View.GONE);
                replacementPartPriceView.setVisibility(showHideCallback ? View.VISIBLE : View.GONE);
            }
        });
        // The optional fields start hidden whatever priceFieldsEnabled holds. A row added after
        // they were shown stays hidden until extraFieldsCallback fires again.
        failedDateView.setVisibility(View.GONE);
        replacementPartPriceView.setVisibility(View.GONE);
        //end of optional fields

        //Replacement part number
        final View replacementPartView = itemView.findViewById(R.id.ll_form_parts_replacement_number);
        final AutoCompleteTextView replacementInput = createSuggestField(replacementPartView,
                true, getString(R.string.claim_form_parts_replacement),
                getString(R.string.claim_form_parts_replacement));
        replacementInput.setText(partDetails.replacementPartMpn != null ? partDetails.replacementPartMpn : "");
        // On focus loss, if the replacement part equals the unit's model number ignoring case and
        // the warranty type does not contain "unit", the user is asked to confirm a unit exchange.
        // Yes emits true on partFieldChanged, which hides the failed-part fields in every row.
        // claim.generalDetails.warrantyType must be non-null when this check is reached.
        replacementInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    partDetails.replacementPartMpn = AppUtils.getPrimaryLabel(replacementInput.getText().toString());
                    replacementInput.setText(partDetails.replacementPartMpn);
                    replacementInput.setSelection(replacementInput.getText().length());
                    if (claim.unitDetails.modelNumber != null && !claim.unitDetails.modelNumber.isEmpty()) {
                        if (claim.unitDetails.modelNumber.equalsIgnoreCase(partDetails.replacementPartMpn)
                                && !claim.generalDetails.warrantyType.contains("unit")) {
                            new MaterialDialog.Builder(getActivity())
                                    .title("")
                                    .content(getActivity().getResources().getString(R.string.claim_form_unit_exchange))
                                    .positiveText(getActivity().getResources().getString(R.string.pop_up_yes))
                                    .negativeText(getActivity().getResources().getString(R.string.pop_up_no))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                                            partFieldChanged.onNext(true);
                                        }
                                    })
                                    .canceledOnTouchOutside(true)
                                    .show();
                        }
                    }
                }
            }
        });
        // Only the first row built becomes the autoFillCallback target; nothing here reassigns it
        // when that row is removed.
        if (partsCount == 1) {
            this.firstReplacementView = replacementInput;
        }
        RxTextView.textChanges(replacementInput).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                partDetails.replacementPartMpn = AppUtils.getPrimaryLabel(charSequence.toString());
            }
        });
        RxTextView.textChanges(replacementInput).subscribe(statusCallback);

       ((TextView)replacementPartView.findViewById(R.id.tv_suggested_superseded_label)).setTypeface(this.typeface);
        final TextView suggestedSupersededInfo = ((TextView)replacementPartView.findViewById(R.id.tv_suggested_superseded_info));
        suggestedSupersededInfo.setTypeface(this.typeface);
        // The suggestion reads as the prefix string, a space and the product number. Stripping the
        // prefix and trimming leaves the number: with prefix P and product X100, "P X100" becomes
        // " X100" and then "X100". It goes into the replacement field, whose text handler stores
        // it.
        suggestedSupersededInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String replacement = suggestedSupersededInfo.getText().toString().replace(getActivity().getResources().
                        getString(R.string.claims_supersedes_suggested_link_use),"");
                replacementInput.setText(replacement.trim());
                replacementInput.setSelection(replacementInput.getText().length());
            }
        });

        TypeaheadAdapter replacementInputAdapter = new TypeaheadAdapter(this.activity, android.R.layout.simple_list_item_1,
                new ArrayList(), visibilitySubject);
        replacementInputAdapter.setTextView(replacementInput);
        replacementInput.setAdapter(replacementInputAdapter);

        //Replacement invoice
        final View replacementInvoiceView = itemView.findViewById(R.id.ll_form_parts_replacement_invoice);
        EditText replacementInvoiceInput = createTextField(replacementInvoiceView,
                true, getString(R.string.claim_form_parts_invoice),
                getString(R.string.claim_form_parts_invoice));
        replacementInvoiceInput.setText(partDetails.replacementInvoiceNumber != null ?
                partDetails.replacementInvoiceNumber : "");
        RxTextView.textChanges(replacementInvoiceInput).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                partDetails.replacementInvoiceNumber = charSequence.toString();
            }
        });
        RxTextView.textChanges(replacementInvoiceInput).subscribe(statusCallback);

        //Failed serial number
        final View failedSerialView = itemView.findViewById(R.id.ll_form_parts_serial);
        EditText failedSerialInput = createTextField(failedSerialView,
                false, getString(R.string.claim_form_parts_fail_serial_number),
                getString(R.string.claim_form_parts_fail_serial_number));
        failedSerialInput.setText(partDetails.failedSerialNumber != null ?
                partDetails.failedSerialNumber : "");
        RxTextView.textChanges(failedSerialInput).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                partDetails.failedSerialNumber = charSequence.toString();
            }
        });
        RxTextView.textChanges(failedSerialInput).subscribe(statusCallback);

        //Replacement serial number
        final View replacementSerialView = itemView.findViewById(R.id.ll_form_parts_replacement_serial);
        EditText replacementSerialInput = createTextField(replacementSerialView,
                false, getString(R.string.claim_form_parts_replace_serial_number),
                getString(R.string.claim_form_parts_replace_serial_number));
        replacementSerialInput.setText(partDetails.replacementSerialNumber != null ?
                partDetails.replacementSerialNumber : "");
        RxTextView.textChanges(replacementSerialInput).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                partDetails.replacementSerialNumber = charSequence.toString();
            }
        });
        RxTextView.textChanges(replacementSerialInput).subscribe(statusCallback);

        //Quantity picker
        final View qtyPicker = itemView.findViewById(R.id.ll_form_parts_qty_picker);
        final TextView qtyTitle = qtyPicker.findViewById(R.id.tv_claim_spinner_title);
        qtyTitle.setText(R.string.claim_form_parts_qty);
        qtyTitle.setTypeface(typeface);
        ArrayList<String> qty = new ArrayList<>();
        qty.addAll(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"));
        TextSpinnerAdapter qtyAdapter = new TextSpinnerAdapter(this.activity, qty);
        Spinner spinner = qtyPicker.findViewById(R.id.sp_claim_spinner);
        spinner.setAdapter(qtyAdapter);
        // Spinner index is quantity minus one, so a stored failedQty of 3 selects index 2, the
        // entry "3". With no stored quantity, index 0 is chosen.
        spinner.setSelection(partDetails.failedQty != null ? partDetails.failedQty - 1 : 0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A selection at index i stores i + 1 in both quantities, so any selection makes
                // them equal; index 4 stores 5.
                partDetails.replacementPartQty = Integer.valueOf(String.valueOf(i)) + 1;
                partDetails.failedQty = Integer.valueOf(String.valueOf(i)) + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                partDetails.replacementPartQty = 1;
                partDetails.failedQty = 1;
            }
        });
        // Both quantities are set to 1 when the row is built without a stored quantity. Only a
        // later spinner selection changes them.
        if (partDetails.failedQty == null) {
            partDetails.replacementPartQty = 1;
            partDetails.failedQty = 1;
        }
        final View divisor = itemView.findViewById(R.id.ll_form_parts_divisor);
        View removeButton = itemView.findViewById(R.id.claim_tabs_field_parts_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal is offered only while more than one row exists, so the last remaining
                // row cannot be removed here.
                if (partsCount > 1)
                    confirmRemovePart(layout, partDetails);
            }
        });
        // On every count change the title and hint are chosen by the row's current list position,
        // so after the first row is removed, the next row takes the primary title.
        partsCountSubject.subscribe(new rx.functions.Action1<Integer>() {
            @Override
            public void call(Integer newCount) {
                failedTitle.setText(claim.partsDetailsList.indexOf(partDetails) == 0 ? R.string.claim_form_parts_fail_number : R.string.claim_form_parts_additional_fail_number);
                failedInput.setHint(claim.partsDetailsList.indexOf(partDetails) == 0 ? R.string.claim_form_parts_fail_number_hint : R.string.claim_form_parts_additional_fail_number_hint);
                removeButton.setVisibility(newCount > 1 ? View.VISIBLE : View.GONE);
                divisor.setVisibility(newCount > 1 ? View.VISIBLE : View.GONE);
            }
        });

        // The remove button reflects partsCount at build time. No count is emitted while stored
        // rows load, so earlier rows keep this state until the next add or remove.
        removeButton.setVisibility(partsCount > 1 ? View.VISIBLE : View.GONE);
        // During the initial load the list already holds every stored detail, so the divisor also
        // shows on the first row when more than one detail is stored.
        divisor.setVisibility(partsCount > 1 || claim.partsDetailsList.size() > 1 ? View.VISIBLE : View.GONE);

        final LinearLayout extraFieldsLayout = itemView.findViewById(R.id.ll_claim_tab_parts_extra_fields);
        extraFieldsLayout.setVisibility(View.GONE);
        final View showHidePart = itemView.findViewById(R.id.ll_form_parts_show_hide);
        final TextView showHidePartTitle = showHidePart.findViewById(R.id.tv_claim_hide_show_title);
        final ImageView showHidePartIcon = showHidePart.findViewById(R.id.iv_claim_hide_show);
        showHidePartIcon.setImageResource(R.drawable.chevron_expand);
        // Toggles the row's extra-fields section and swaps the title and chevron to match.
        showHidePart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (extraFieldsLayout.getVisibility() == View.GONE) {
                    showHidePartTitle.setText(R.string.claim_form_hide);
                    showHidePartIcon.setImageResource(R.drawable.chevron_collapse);
                    extraFieldsLayout.setVisibility(View.VISIBLE);
                } else {
                    showHidePartTitle.setText(R.string.claim_form_show);
                    showHidePartIcon.setImageResource(R.drawable.chevron_expand);
                    extraFieldsLayout.setVisibility(View.GONE);
                }
            }
        });

        layout.addView(itemView);

        partsContainer.addView(layout);
        // Each row adds its own subscription but acts on the whole partsContainer, so one event
        // sets the enabled state of all rows, repeated once per row.
        rowSubscriptions.add(editableSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                HashMap editable = (HashMap) o;
                if (editable.containsKey("isEditable")) {
                    AppUtils.setEnabledRecursive((Boolean) editable.get("isEditable"), partsContainer);
                }
            }
        }));
        rowSubscriptions.add(this.partFieldChanged.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                // True hides the failed-part fields and the add button and opens the extra
                // section; false restores the fields but leaves the section as it is.
                failedPartView.setVisibility(((Boolean) o) ? View.GONE : View.VISIBLE);
                failedSerialView.setVisibility(((Boolean) o) ? View.GONE : View.VISIBLE);
                rootView.findViewById(R.id.ll_form_parts_add).setVisibility(((Boolean) o) ? View.GONE : View.VISIBLE);
                if (((Boolean) o)) {
                    showHidePartTitle.setText(R.string.claim_form_hide);
                    showHidePartIcon.setImageResource(R.drawable.chevron_collapse);
                    extraFieldsLayout.setVisibility(View.VISIBLE);
                }
            }
        }));
        // Scrolls to the bottom after layout, so a newly added row is in view.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Sets up a plain field from the shared field layout: required marker, title, hint, upper-case
     * filter, typeface and clear button. The clear button shows only when the text is non-empty
     * and the field has focus. This is checked on each text change, so focusing the field alone
     * does not reveal it.
     */
    private EditText createTextField(View fieldView,
                                     boolean isRequired, String title, String hint) {
        final EditText textInput = fieldView.findViewById(R.id.edt_claim_edit_text);
        ImageView required = fieldView.findViewById(R.id.iv_claim_required);
        required.setVisibility(isRequired ? View.VISIBLE : View.GONE);
        TextView fieldTitle = fieldView.findViewById(R.id.tv_claim_edit_text_title);
        fieldTitle.setText(title);
        textInput.setHint(hint);
        textInput.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        applyTypeface(fieldTitle, textInput);
        final ImageButton clearImage = fieldView.findViewById(R.id.ib_clean_text);
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textInput.setText("");
            }
        });
        RxTextView.textChanges(textInput).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                clearImage.setVisibility(charSequence.toString().length() > 0 && textInput.isFocused() ? View.VISIBLE : View.GONE);
            }
        });
        return textInput;
    }

    /**
     * Same setup as createTextField for the autocomplete layout, except that no all-caps filter is
     * applied.
     */
    private AutoCompleteTextView createSuggestField(View fieldView,
                                     boolean isRequired, String title, String hint) {
        final AutoCompleteTextView textInput = fieldView.findViewById(R.id.edt_claim_auto_complete);
        ImageView required = fieldView.findViewById(R.id.iv_claim_required);
        required.setVisibility(isRequired ? View.VISIBLE : View.GONE);
        TextView fieldTitle = fieldView.findViewById(R.id.tv_claim_autcomplete_title);
        fieldTitle.setText(title);
        textInput.setHint(hint);
        applyTypeface(fieldTitle, textInput);
        final ImageButton clearImage = fieldView.findViewById(R.id.ib_clean_text);
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textInput.setText("");
            }
        });
        RxTextView.textChanges(textInput).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                clearImage.setVisibility(charSequence.toString().length() > 0 && textInput.isFocused() ? View.VISIBLE : View.GONE);
            }
        });
        return textInput;
    }

    /**
     * Date fields get no clear button; tapping one opens a picker through dateTouchListener.
     */
    private EditText createDateField(View fieldView,
                                     boolean isRequired, String title, String hint) {
        final EditText textInput = fieldView.findViewById(R.id.edt_claim_date);
        ImageView required = fieldView.findViewById(R.id.iv_claim_required);
        required.setVisibility(isRequired ? View.VISIBLE : View.GONE);
        TextView fieldTitle = fieldView.findViewById(R.id.tv_claim_date_title);
        fieldTitle.setText(title);
        textInput.setHint(hint);
        applyTypeface(fieldTitle, textInput);
        textInput.setOnTouchListener(this.dateTouchListener);
        return textInput;
    }

    /**
     * Opens a picker on ACTION_UP and returns false, so the touch is not consumed and the field
     * still receives it.
     */
    View.OnTouchListener dateTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    createDatePicker(v).show();
                    break;
            }
            return false;
        }
    };

    /**
     * On yes, the detail leaves claim.partsDetailsList before the row is collapsed, so the count
     * broadcast and status check that follow see the shortened list.
     */
    private void confirmRemovePart(final LinearLayout layout, final Claim.ClaimPartsDetails partDetails) {
        new MaterialDialog.Builder(activity)
                .title("")
                .cancelable(true)
                .content(R.string.claim_form_parts_pop_up)
                .negativeText(R.string.pop_up_no)
                .positiveText(R.string.pop_up_yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                        claim.partsDetailsList.remove(partDetails);
                        removePartRow(layout);
                    }
                })
                .show();
    }

    /**
     * Lowers the count, animates the row to zero height, then broadcasts the count and runs the
     * status check again.
     */
    private void removePartRow(LinearLayout viewToRemove) {
        partsCount--;
        AppUtils.animateHeight(viewToRemove, 0);
        partsCountSubject.onNext(partsCount);
        statusCallback.call("");
    }

    /**
     * A non-null part number fills the first row's replacement field and emits true on
     * partFieldChanged; null emits false, which restores the failed fields in every row.
     */
    public rx.functions.Action1<String> autoFillCallback = new rx.functions.Action1<String>() {
        @Override
        public void call(String o) {
            if (firstReplacementView != null && o != null) {
                firstReplacementView.setText(o);
                firstReplacementView.setSelection(o.length());
            }
            partFieldChanged.onNext(o != null);
        }
    };

    private void applyTypeface(TextView fieldTitle, EditText editField) {
        fieldTitle.setTypeface(this.typeface);
        editField.setTypeface(this.typeface);
    }

    /**
     * Root layout inflated in onCreateView; it must contain the container, the scroll view and the
     * add button looked up there.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.claim_fragment_tab_parts;
    }

    /**
     * The dialog opens on today's date. Calendar and DatePicker both count months from zero, so
     * monthOfYear passes straight to Calendar.set, and the time of day stays the current time. The
     * chosen date is written into the target through AppUtils.formatDate.
     */
    private DatePickerDialog createDatePicker(final View target) {
        Calendar cal = Calendar.getInstance();
        return new DatePickerDialog(this.activity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,
                                          int year, int monthOfYear, int dayOfMonth) {
                        Calendar selectedDate = Calendar.getInstance();
                        selectedDate.set(year, monthOfYear, dayOfMonth);
                        if (target instanceof EditText) {
                            ((EditText) target).setText(AppUtils.formatDate(selectedDate));
                        } else {
                            if (target instanceof TextView) {
                                ((TextView) target).setText(AppUtils.formatDate(selectedDate));
                            }
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A row is complete when the failed part, the replacement part and the invoice are non-blank.
     * With price fields on, it also needs a non-blank install date and a nonzero price. Serial
     * numbers are not required. One incomplete row fails the whole list, and an empty list returns
     * true.
     */
    private boolean isAllComplete() {
        for (Claim.ClaimPartsDetails partDetails : this.claim.partsDetailsList) {
            if (partDetails.failedItemMpn == null || partDetails.failedItemMpn.trim().isEmpty()
                    || partDetails.replacementPartMpn == null || partDetails.replacementPartMpn.trim().isEmpty()
                    || partDetails.replacementInvoiceNumber == null || partDetails.replacementInvoiceNumber.trim().isEmpty()
                    || (this.priceFieldsEnabled == 1 && (partDetails.failedPartInstallDate == null
                    || partDetails.failedPartInstallDate.trim().isEmpty()
                    || partDetails.replacementPartPrice == null
                    || partDetails.replacementPartPrice == 0))
                    ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false as soon as any row has any non-blank text, serial numbers included, or, with
     * price fields on, a date or a price above zero. For example, with price fields off, a row
     * holding only a price of 12.5 still counts as empty.
     */
    private boolean isAllEmpty() {
        for (Claim.ClaimPartsDetails partDetails : this.claim.partsDetailsList) {
            if ((partDetails.failedItemMpn != null && partDetails.failedItemMpn.trim().length() > 0)
                    || (partDetails.replacementPartMpn != null && partDetails.replacementPartMpn.trim().length() > 0)
                    || (partDetails.replacementInvoiceNumber != null && partDetails.replacementInvoiceNumber.trim().length() > 0)
                    || (partDetails.failedSerialNumber != null && partDetails.failedSerialNumber.trim().length() > 0)
                    || (partDetails.replacementSerialNumber != null && partDetails.replacementSerialNumber.trim().length() > 0)
                    || (this.priceFieldsEnabled == 1 && ((partDetails.failedPartInstallDate != null
                     && partDetails.failedPartInstallDate.trim().length() > 0)
                    || (partDetails.replacementPartPrice != null
                    && partDetails.replacementPartPrice > 0)))
                    ) {
                return false;
            }
        }
        return true;
    }
}
