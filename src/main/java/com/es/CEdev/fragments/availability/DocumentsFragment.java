/*
 * Shows a searchable, grouped list of documents for one item identified by a criteria key from the
 * fragment arguments, with a header that floats over the list and sticks below the tabs while
 * scrolling. Documents come from a response or error message bundled in the arguments, or else
 * from a request to the order service whose documents subjects are subscribed in onResume and
 * released in onPause. showResults turns a response into rows through buildItems and a
 * DocumentListAdapter, which the search field's text changes then filter. adjustHeaderSpacing and
 * the scroll listener share the header, placeholder and tab sizes to keep the floating header
 * aligned, and a keyboard visibility callback collapses the header area.
 */
package com.es.CEdev.fragments.availability;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.transition.TransitionManager;

import com.es.Baker.R;
import com.es.CEdev.adapters.DocumentListAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.PartsRepository;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.enums.ListHost;
import com.es.CEdev.enums.Region;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.documents.DocumentInfo;
import com.es.CEdev.models.documents.DocumentListItem;
import com.es.CEdev.models.documents.DocumentResponse;
import com.es.CEdev.models.documents.IconListItem;
import com.es.CEdev.models.documents.ListItem;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;
import com.google.android.material.tabs.TabLayout;

import rx.Subscription;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DocumentsFragment extends BaseFragment {
    /**
     * Emits the criteria key each time the parts link is tapped; it is created in onCreate, so
     * subscribers must attach after that.
     */
    public rx.subjects.PublishSubject<Object> documentSelected;

    /**
     * The host activity is cast in onCreate, so a host that does not implement ResponseListener
     * fails there with a ClassCastException.
     */
    private ResponseListener callbacks;

    private Typeface regularTypeface;
    private Typeface boldTypeface;

    private View rootView;

    private ListView listView;
    private DocumentListAdapter adapter;

    private RelativeLayout inventoryHeader;
    /**
     * Spacer inside the list header view; adjustHeaderSpacing sizes it to the floating header's
     * height so the first rows start below the header, and its top position drives where the
     * header floats.
     */
    private View stickyPlaceholder;

    private TextView modelInfo;
    private TextView partDescription;

    private ImageView productIcon;
    private ImageView docsIcon;
    private TextView docsLabel;

    private EditText searchField;
    private ImageView clearButton;
    private ImageView barcodeButton;
    rx.Observable<CharSequence> searchObservable;
    private RelativeLayout documentsLinkContainer;
    private LinearLayout collapsableSection;

    private LinearLayout errorMessageContainer;
    private ImageView errorIcon;
    private TextView errorText;
    private ImageButton errorButton;

    private Space topSpace;
    private TabLayout tabLayout;

    /**
     * Read from the "documentsCriteriaKey" argument; used in the header text, in the documents and
     * parts requests and as the value emitted on documentSelected.
     */
    public String criteriaKey;
    public String description;
    private String imageUrl;
    /**
     * When non-null this prefetched response is shown directly and no documents request is made.
     */
    private DocumentResponse warrantyData;
    private String warrantyError;
    /**
     * Gates the parts link in setDocsVisible and selects the formula in getHeaderOffset; defaults
     * to false when the argument is absent.
     */
    private boolean documentsVisible;

    private ProductDetailsController dataSource;
    private Subscription partsSubscription;
    private Subscription errorSubscription;
    private Logger dataManager;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is captured once here and reused as the context for services, colors,
        // drawables and inflation in the later lifecycle steps.
        context = getActivity();
        dataManager = AppServiceLocator.getInstance().getAnalyticsService(context);
        callbacks = (ResponseListener) getActivity();
        dataSource = AppServiceLocator.getInstance().getOrderService(context);
        documentSelected = rx.subjects.PublishSubject.create();

        regularTypeface = RobotoTypefaces.getRegular(getActivity());
        boldTypeface = RobotoTypefaces.getBold(getActivity());

        // Arguments must be set before the fragment is created; a missing bundle throws a
        // NullPointerException here, while missing keys just yield null.
        criteriaKey = getArguments().getString("documentsCriteriaKey");
        description = getArguments().getString("documentsDescription");
        imageUrl = getArguments().getString("documentsImageUrl");
        warrantyData = getArguments().getParcelable("documentsFromWarranty");
        warrantyError = getArguments().getString("documentsErrorFromWarranty");
        documentsVisible = getArguments().getBoolean("documentsVisibility", false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.documents_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the framework adds the returned view
        // itself.
        rootView = inflater.inflate(getLayoutId(), container, false);

        errorMessageContainer = rootView.findViewById(R.id.ll_error_message_container);
        errorMessageContainer.setBackgroundColor(AppUtils.getColorCompat(context, R.color.error_message_container_warning));
        // The error container starts hidden and is shown only by showResults when the response has
        // no documents.
        errorMessageContainer.setVisibility(View.GONE);
        errorIcon = rootView.findViewById(R.id.iv_error_message);
        errorText = rootView.findViewById(R.id.tv_error_message);
        errorText.setTextColor(AppUtils.getColorCompat(context, R.color.error_message_container_warning_text));
        
        errorButton = rootView.findViewById(R.id.ib_error_message);
        // INVISIBLE rather than GONE, so the button still occupies its layout space beside the
        // message.
        errorButton.setVisibility(View.INVISIBLE);

        listView = rootView.findViewById(R.id.lv_documents_list_view);

        inventoryHeader = rootView.findViewById(R.id.rl_inventory_header_holder);
        inventoryHeader.setClickable(true);

        LayoutInflater headerInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listHeader = headerInflater.inflate(R.layout.parts_list_header, null);
        stickyPlaceholder = listHeader.findViewById(R.id.stickyViewPlaceholder);

        // The header row is added here, before showResults sets any adapter on the list.
        listView.addHeaderView(listHeader);

        modelInfo = rootView.findViewById(R.id.tv_parts_list_model_info);
        partDescription = rootView.findViewById(R.id.tv_parts_list_part_description);

        productIcon = rootView.findViewById(R.id.iv_product_icon);
        productIcon.setVisibility(View.GONE);

        documentsLinkContainer = rootView.findViewById(R.id.ll_documents_link_container);
        documentsLinkContainer.setVisibility(View.GONE);

        docsIcon = rootView.findViewById(R.id.iv_parts_list_docs_icon);
        docsLabel = rootView.findViewById(R.id.tv_parts_list_docs);
        docsLabel.setText(getResources().getString(R.string.product_details_parts));
        docsIcon.setImageDrawable(AppUtils.getDrawableCompat(context, R.drawable.parts_));

        // Resets the parts repository's subjects before requesting the part list for the same key,
        // then emits the key so subscribers of documentSelected can react.
        documentsLinkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartsRepository dataController = AppServiceLocator.getInstance().getNotificationService(context);
                dataController.resetSubjects();
                dataController.requestPartList(criteriaKey);
                documentSelected.onNext(criteriaKey);
            }
        });

        docsLabel.setVisibility(View.GONE);
        searchField = rootView.findViewById(R.id.et_parts_list_search);
        searchField.setHint(getResources().getString(R.string.documents_list_search_place_holder));

        clearButton = rootView.findViewById(R.id.ib_entitlement_clean_text);
        barcodeButton = rootView.findViewById(R.id.ib_entitlement_barcode_reader);
        clearButton.setVisibility(View.GONE);
        barcodeButton.setVisibility(View.VISIBLE);

        // setupSearchField assigns collapsableSection, which the scroll listener installed below
        // reads on every scroll, so it must run first.
        setupSearchField();
        setupSearch();

        bindHeader(criteriaKey, description);

        // A prefetched response wins over a prefetched error; with neither, the menu service's
        // view is shown and later hidden by resultAction or errorAction when the request
        // completes.
        if (warrantyData != null) {
            showResults(warrantyData);
        } else if (warrantyError != null) {
            showError(warrantyError);
        } else {
            AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
            AppServiceLocator.getInstance().getOrderService(getActivity()).requestProductDocuments(criteriaKey);
        }

        setupScrollListener();
        adjustHeaderSpacing();

        return rootView;
    }

    private void bindHeader(String criteriaKey, String description) {
        // The region is compared case-insensitively with the enum's text; the ECM region uses the
        // common manufacturer label, others the regional one, each followed by a space and the
        // key.
        if (AppConfig.region.equalsIgnoreCase(Region.ECM.toString())) {
            modelInfo.setText(getActivity().getResources().getString(R.string.product_details_mfr_number_common) + " " + criteriaKey);
        } else {
            modelInfo.setText(getActivity().getResources().getString(R.string.product_details_mfr_number) + " " +
                    criteriaKey);
        }

        partDescription = (TextView) rootView.findViewById(R.id.tv_parts_list_part_description);
        partDescription.setText(description);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.parseApiDate(getActivity(), "document results");
        // Pairs with unsubscribeFromData in onPause, so each resume holds one subscription to each
        // documents subject.
        subscribeToData();

        // The tag is passed to the host only when one was set.
        if (getTag() != null) {
            callbacks.resolveColor(getTag());
        }
    }

    @Override
    public void onPause() {
        // Notifies the host with a fixed name string before the fragment finishes pausing.
        callbacks.onFailure("ProductDetailsDocsFragment");
        super.onPause();
        unsubscribeFromData();
    }

    private void setupScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Adjusts positions only while the list header row is the first visible row; after
                // it scrolls away the floating header keeps its last Y.
                if (listView.getFirstVisiblePosition() == 0) {
                    View firstChild = listView.getChildAt(0);
                    int topY = 0;
                    if (firstChild != null) {
                        topY = firstChild.getTop();
                    }
                    int heroTopY = stickyPlaceholder.getTop();
                    // Example: placeholder top 300 and the list scrolled by 250 give topY -250 and
                    // 50, so with an offset of 120 the header stops at 120 instead of scrolling
                    // under the tabs.
                    inventoryHeader.setY(Math.max(getHeaderOffset(), heroTopY + topY));
                    // The collapsable section follows the list scroll exactly, with no lower
                    // limit.
                    collapsableSection.setY(topY);
                }
            }
        });
    }

    private int getHeaderOffset() {
        if (documentsVisible) {
            // adjustHeaderSpacing sets the placeholder height to the header height, so once it has
            // run this usually returns 100.
            return 100 + (stickyPlaceholder.getHeight() - inventoryHeader.getHeight());
        } else {
            // tabLayout is assigned only in adjustHeaderSpacing's posted runnable, so before that
            // the offset is 0.
            return (tabLayout != null ? tabLayout.getHeight() : 0);
        }
    }

    private void setupSearch() {
        partDescription.setTypeface(regularTypeface);
        searchField.setTypeface(regularTypeface);
        searchObservable = com.jakewharton.rxbinding.widget.RxTextView.textChanges(searchField);
        searchObservable.subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(final CharSequence charSequence) {
                // textChanges emits the current text on subscribe, and any change before
                // showResults creates the adapter, is ignored.
                if (adapter != null) {

                    // Whitespace-only text counts as empty, but non-blank text is filtered
                    // untrimmed; collapsed categories are saved before filtering and restored when
                    // the text is cleared.
                    if (charSequence.toString().trim().length() > 0) {
                        adapter.saveCollapsed();
                        adapter.getFilter().filter(charSequence.toString());
                        clearButton.setVisibility(View.VISIBLE);
                        barcodeButton.setVisibility(View.GONE);
                    } else {
                        adapter.showAllItems();
                        adapter.restoreCollapsed();
                        adapter.notifyDataSetChanged();
                        clearButton.setVisibility(View.GONE);
                        barcodeButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setupSearchField() {
        searchField = rootView.findViewById(R.id.et_parts_list_search);
        // Sets only the no-suggestions flag, so the keyboard offers no word suggestions.
        searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text goes through the textChanges path with empty text, which
                // restores the full list and swaps back to the barcode button.
                searchField.setText("");
            }
        });

        collapsableSection = rootView.findViewById(R.id.ll_documents_collapsable_section);
        // Brought to front so it draws above the list while the scroll listener moves it.
        collapsableSection.bringToFront();

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done hides the keyboard and consumes the action; any other action returns false
                // so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }

                return handled;
            }
        });

    }

    private void showResults(DocumentResponse response) {
        // An empty document list shows the no-documents message and hides product info and search;
        // a non-empty one builds a new adapter on each response.
        if (response.getData().documents.size() == 0) {
            String noDocsMessage = getResources().getString(R.string.error_no_docs_list);
            errorText.setText(noDocsMessage);
            errorMessageContainer.setVisibility(View.VISIBLE);

            hideProductInfo();
        } else {
            adapter = new DocumentListAdapter(context, buildItems(response));

            // The link and label depend on the response's hasPartsList flag.
            setDocsVisible(response.getData().hasPartsList);

            listView.setAdapter(adapter);
        }
    }

    private void hideProductInfo() {
        rootView.findViewById(R.id.ll_parts_list_product_info_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_parts_list_search_component_container).setVisibility(View.GONE);
    }

    private void showError(String message) {
        // The error message replaces the model line and the description is hidden.
        modelInfo.setText(message);
        partDescription.setVisibility(View.GONE);

        setDocsVisible(false);

        rootView.findViewById(R.id.ll_parts_list_search_component_container).setVisibility(View.GONE);
    }

    private void setDocsVisible(boolean docsVisible) {
        // The link needs both the response flag and the documentsVisible argument, while the label
        // follows only the response flag; spacing is recomputed since the header height may
        // change.
        documentsLinkContainer.setVisibility(docsVisible && documentsVisible ? View.VISIBLE : View.GONE);
        docsLabel.setVisibility(docsVisible ? View.VISIBLE : View.GONE);

        adjustHeaderSpacing();
    }

    @SuppressWarnings("unchecked")
    private void subscribeToData() {
        partsSubscription = dataSource.documentsSubject
                .subscribe(resultAction);

        errorSubscription = dataSource.documentsErrorSubject.subscribe(errorAction);

        // Delivers a boolean to visibilityAction on each keyboard visibility change.
        AppUtils.observeKeyboardVisibility(getActivity(), visibilityAction);
    }

    private void unsubscribeFromData() {
        // Null checks cover a pause that happens before any subscription was made.
        if (partsSubscription != null) {
            partsSubscription.unsubscribe();
        }

        if (errorSubscription != null) {
            errorSubscription.unsubscribe();
        }
    }

    // Groups documents by category name (sorted); uncategorized documents are appended at the end.
    private ArrayList<ListItem> buildItems(DocumentResponse data) {
        ArrayList<ListItem> collectedItems = new ArrayList<ListItem>();
        // Insertion order of this map does not matter because the entries are copied into a
        // TreeMap below.
        Map<String, ArrayList<DocumentInfo>> categories = new ArrayMap<>();
        ArrayList<DocumentInfo> others = new ArrayList<>();
        for (DocumentInfo docInfo : data.getData().getDocuments()) {
            // Only an exactly empty name counts as uncategorized; any other name, even blank,
            // becomes its own category.
            if (!docInfo.getName().equals("")) {
                if (categories.containsKey(docInfo.getName())) {
                    categories.get(docInfo.getName()).add(docInfo);
                } else {
                    ArrayList<DocumentInfo> array = new ArrayList<>();
                    array.add(docInfo);
                    categories.put(docInfo.getName(), array);
                }
            } else {
                others.add(docInfo);
            }
        }

        // TreeMap orders names by natural String order, which is case-sensitive, so uppercase
        // names sort before lowercase ones.
        Map<String, ArrayList<DocumentInfo>> sortedCategories = new TreeMap<>(categories);

        if (sortedCategories.size() > 0) {
            Iterator it = sortedCategories.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ArrayList<DocumentInfo>> entry =
                        (Map.Entry<String, ArrayList<DocumentInfo>>) it.next();
                ArrayList<DocumentInfo> array = entry.getValue();
                // Example: names "Manuals", "", "Diagrams", "Manuals" give Diagrams (count 1) and
                // its document, Manuals (count 2) and its two documents, then the uncategorized
                // document.
                IconListItem categoryHeader =
                        new IconListItem(ListHost.CATEGORY, array.size(), entry.getKey().toString(), false);
                collectedItems.add(categoryHeader);
                for (DocumentInfo docInfo : array) {
                    DocumentListItem item = new DocumentListItem(ListHost.RESULT, docInfo);
                    // Each row subscribes to its header's chevron state so toggling the header
                    // shows or hides it; rows start hidden, so every category starts collapsed.
                    categoryHeader.chevronState.subscribe(item.toggleAction);
                    item.visible = false;
                    collectedItems.add(item);
                }
            }
        }

        if (others.size() > 0) {
            for (DocumentInfo docInfo : others) {
                // Uncategorized rows have no header and keep their default visibility.
                DocumentListItem item = new DocumentListItem(ListHost.RESULT, docInfo);
                collectedItems.add(item);
            }
        }

        return collectedItems;
    }

    private void adjustHeaderSpacing() {
        // Posted so views are measured first; heights read before layout would be 0.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // The tabs are searched from the window's root view since they can lie outside
                // this fragment's own layout.
                tabLayout = rootView.getRootView().findViewById(R.id.sliding_tabs);
                int tabsHeight = (tabLayout != null) ? tabLayout.getHeight() : 0;
                LinearLayout LL = rootView.findViewById(R.id.ll_parts_list_collapsable_container);
                ViewGroup.MarginLayoutParams tModelLayoutMargins;
                // The cast needs the container's parent to be a LinearLayout, or a
                // ClassCastException is thrown.
                tModelLayoutMargins = (LinearLayout.LayoutParams)LL.getLayoutParams();
                tModelLayoutMargins.setMargins(tModelLayoutMargins.leftMargin, tabsHeight, tModelLayoutMargins.rightMargin,
                        tModelLayoutMargins.bottomMargin);
                LL.setLayoutParams(tModelLayoutMargins);

                int containerHeight = LL.getHeight();
                // Example: tabs 48 high and container 200 high make the top space 248, pushing
                // list content below both.
                int spaceHeight = tabsHeight + containerHeight;

                topSpace = rootView.findViewById(R.id.sp_top_space);
                ViewGroup.LayoutParams lp = topSpace.getLayoutParams();
                lp.height = spaceHeight;
                topSpace.setLayoutParams(lp);

                int headerHeight = inventoryHeader.getHeight();
                lp = stickyPlaceholder.getLayoutParams();
                // Matching the placeholder to the header keeps the first list row from sitting
                // under the floating header.
                lp.height = headerHeight;
                stickyPlaceholder.setLayoutParams(lp);
            }
        });
    }

    // Callbacks

    private rx.functions.Action1<Object> resultAction = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object o) {
            AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
            // The cast assumes the documents subject emits DocumentResponse objects.
            DocumentResponse response = (DocumentResponse) o;

            showResults(response);
        }
    };

    private rx.functions.Action1<Throwable> errorAction = new rx.functions.Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
            // The throwable's message is shown through showError in the model line.
            showError(throwable.getMessage());
        }
    };

    private rx.functions.Action1 visibilityAction = new rx.functions.Action1() {
        @Override
        public void call(Object a) {
            // The emitted value is unboxed to a boolean; a non-Boolean value would throw a
            // ClassCastException.
            boolean visible = (boolean) a;
            ViewGroup transitionsContainer = rootView.findViewById(R.id.fl_product_documents_container);
            // Animates the visibility and margin changes made below within the documents
            // container.
            TransitionManager.beginDelayedTransition(transitionsContainer);

            LinearLayout searchBox = rootView.findViewById(R.id.ll_parts_list_search_component_container);
            if (visible) {
                rootView.findViewById(R.id.ll_parts_list_product_info_container).setVisibility(View.GONE);
                inventoryHeader.setVisibility(View.GONE);
                stickyPlaceholder.setVisibility(View.GONE);
                topSpace.setVisibility(View.GONE);

                LinearLayout resultsContainer = rootView.findViewById(R.id.ll_documents_list_result_container);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) resultsContainer.getLayoutParams();
                // Pushes the results below the search box and tabs while the header area is
                // hidden, so the search box stays above the results.
                lp.setMargins(lp.leftMargin, searchBox.getHeight() + (tabLayout != null ? tabLayout.getHeight() : 0), lp.rightMargin, lp.bottomMargin);
                resultsContainer.setLayoutParams(lp);
            } else {
                rootView.findViewById(R.id.ll_parts_list_product_info_container).setVisibility(View.VISIBLE);
                inventoryHeader.setVisibility(View.VISIBLE);
                stickyPlaceholder.setVisibility(View.VISIBLE);
                topSpace.setVisibility(View.VISIBLE);

                LinearLayout resultsContainer = rootView.findViewById(R.id.ll_documents_list_result_container);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) resultsContainer.getLayoutParams();
                // Restores a zero top margin, since the header, placeholder and top space provide
                // the offset again.
                lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin);
                resultsContainer.setLayoutParams(lp);
            }
        }
    };

}
