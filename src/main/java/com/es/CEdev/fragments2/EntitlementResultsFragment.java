/*
 * Shows an entitlement result, passed as a JSON string in the fragment arguments, across tabbed
 * pages, and fetches the product's documents for that result. onCreateView builds the pager
 * adapter from the JSON and product extras and shows the menu. It then asks the order service for
 * documents by the replacement-or-model key and subscribes to its success and error subjects.
 * Whichever arrives first cancels both subscriptions, hides the menu and stores its outcome on the
 * adapter.
 */
package com.es.CEdev.fragments2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.es.Baker.R;
import com.es.CEdev.adapters.entitlement.DetailsPagerAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.documents.DocumentResponse;
import com.es.CEdev.models.service.contract.WarrantyResponse;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AppUtils2;
import com.es.CEdev.utils.BundleExtras;
import com.google.android.material.tabs.TabLayout;

import rx.Subscription;
import rx.functions.Action1;

public class EntitlementResultsFragment extends BaseFragment {

    /**
     * Created in onCreate, before onCreateView passes it to DetailsPagerAdapter.
     */
    public rx.subjects.PublishSubject<Object> resultSubject;
    private ResponseListener host;
    private Subscription resultSubscription;
    private Subscription errorSubscription;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String resultJson;
    private String productId;
    private String productName;
    private DetailsPagerAdapter pagerAdapter;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultSubject = rx.subjects.PublishSubject.create();
    }

    @Override
    public void onResume() {
        // host is assigned here, before onPause uses it; the activity must implement
        // ResponseListener.
        host = (ResponseListener) getActivity();
        // The same entitlementResult tag goes to resolveColor here and to onFailure in onPause.
        host.resolveColor("entitlementResult");

        AppUtils.presentPopup(getActivity(), "entitlement results");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        host.onFailure("entitlementResult");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(getLayoutId(), container, false);

        Bundle extras = getArguments();
        // Needs arguments that hold an entitlementResultObject string; the same JSON feeds the
        // adapter and is parsed further down.
        resultJson = extras.getString("entitlementResultObject");
        productName = BundleExtras.getSentLastName(extras);
        productId = BundleExtras.getManufacturerKey(extras);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        pagerAdapter = new DetailsPagerAdapter(getChildFragmentManager(),
                getActivity().getBaseContext(), resultJson, productId, productName, resultSubject);
        viewPager.setAdapter(pagerAdapter);
        styleTabs(tabLayout);


        WarrantyResponse warrantyResponse = AppUtils2.parseApiResponse(resultJson);
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());

        // The replacement-or-model value from the parsed response is the key for the document
        // request.
        String criteriaKey = warrantyResponse.data.getReplacementOrModel();
        AppServiceLocator.getInstance().getOrderService(this.getActivity()).requestProductDocuments(criteriaKey);
        // The subscriptions are made after requestProductDocuments is called. Both are kept so either
        // outcome can cancel both.
        resultSubscription = AppServiceLocator.getInstance().getOrderService(this.getActivity()).documentsSubject.subscribe(successAction);
        errorSubscription = AppServiceLocator.getInstance().getOrderService(this.getActivity()).documentsErrorSubject.subscribe(errorAction);

        return rootView;
    }

    private void unsubscribeAll() {
        // Also hides the menu shown in onCreateView, so the menu stays up until documents or an
        // error arrive or the view is destroyed.
        resultSubscription.unsubscribe();
        errorSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }

    private void styleTabs(TabLayout tabLayout) {
        tabLayout.setSelectedTabIndicatorColor(AppUtils.getColorCompat(getActivity(), R.color.contractor_green));
        tabLayout.setSelectedTabIndicatorHeight((int) (3 * getResources().getDisplayMetrics().density));
        tabLayout.setTabTextColors(AppUtils.getColorCompat(getActivity(), R.color.gray_suggestion_footer), AppUtils.getColorCompat(getActivity(), R.color.contractor_green));

        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * A raw Action1, so the value is cast. The document response is stored as
     * pagerAdapter.warranty after both subscriptions have ended.
     */
    private Action1<DocumentResponse> successAction = new Action1() {
        @Override
        public void call(Object o) {
            DocumentResponse response = (DocumentResponse) o;
            onResultLoaded(response);
        }

        public void onResultLoaded(DocumentResponse response) {
            unsubscribeAll();
            pagerAdapter.warranty = response;
        }
    };

    /**
     * On error only the message is kept, in pagerAdapter.warrantyError.
     */
    private Action1<Throwable> errorAction = new Action1() {
        @Override
        public void call(Object o) {
            Throwable throwable = (Throwable) o;
            onResultError(throwable);
        }

        public void onResultError(Throwable throwable) {
            unsubscribeAll();
            pagerAdapter.warrantyError = throwable.getMessage();
        }
    };

    @Override
    public void onDestroyView() {
        // Skips cleanup when a result or an error has already run unsubscribeAll, so the menu is
        // not hidden twice.
        if (!resultSubscription.isUnsubscribed()) {
            unsubscribeAll();
        }
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_entitlement_results;
    }
}
