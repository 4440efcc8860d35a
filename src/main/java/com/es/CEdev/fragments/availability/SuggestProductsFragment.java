/*
 * Lists products associated with another product in a RecyclerView built from serialized fragment
 * arguments, and turns adapter events into navigation or add-to-cart requests. A selection opens
 * product details. A swipe builds a one-item request list, then emits on loginPromptSubject when
 * the user is not logged in, or on requestParamsSubject when the customer has an ecommerce
 * account; otherwise nothing happens. The adapter subscriptions are made in onResume and dropped
 * in onPause. The subjects are created in onCreate, so listeners can subscribe only after that. On
 * each view creation, an authenticated user with a non-empty list is shown an add-to-cart dialog
 * for the first product.
 */
package com.es.CEdev.fragments.availability;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;
import com.es.CEdev.adapters.ProductInfoAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.enums.Region;
import com.es.CEdev.fragments2.AddToCartDialogFragment;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.product2.ProductItem;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.ProductNumberFacade;
import com.urbanairship.UAirship;

import rx.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SuggestProductsFragment extends BaseFragment{

    /**
     * Must be non-null: the adapter receives it, and onCreateView calls isEmpty on it.
     */
    private ArrayList<ProductItem> associatedProducts;
    private LinkedHashMap<String, ItemAvailability> associatedInventory;
    private RecyclerView suggestedProductsList;
    private ProductInfoAdapter suggestedProductsAdapter;
    private View rootView;
    private Subscription productClickSubscription;
    private Subscription addToCartSubscription;
    ResponseListener callbacks;
    public rx.subjects.PublishSubject<Object> loginPromptSubject;
    public rx.subjects.PublishSubject<Object> requestParamsSubject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callbacks = (ResponseListener) getActivity();

        // The argument keys must be spelled exactly as here by whoever builds this fragment's
        // arguments.
        associatedProducts = (ArrayList<ProductItem>) getArguments().getSerializable("producsAssociatedKey");
        associatedInventory = (LinkedHashMap<String, ItemAvailability>) getArguments().getSerializable("producsAssociatedInventoryKey");
        loginPromptSubject = rx.subjects.PublishSubject.create();
        requestParamsSubject = rx.subjects.PublishSubject.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        suggestedProductsList = (RecyclerView) rootView.findViewById(R.id.rv_suggest_products);
        LinearLayoutManager llm = new LinearLayoutManager(UAirship.getApplicationContext());
        suggestedProductsList.setLayoutManager(llm);

        // Inventory is optional. Without it, the adapter is built from the products alone.
        suggestedProductsAdapter = (associatedInventory != null) ?
                new ProductInfoAdapter(getActivity(), associatedProducts, associatedInventory) : new ProductInfoAdapter(getActivity(), associatedProducts);


        suggestedProductsList.setAdapter(suggestedProductsAdapter);

        // The non-empty check guards showAddToCartDialog, which reads index 0.
        if(AppServiceLocator.getInstance().getSessionManager().isAuthenticated(getActivity())
                && !associatedProducts.isEmpty()){
            showAddToCartDialog();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribing here pairs with the unsubscribe in onPause, so events are handled only while
        // the fragment is resumed.
        productClickSubscription = suggestedProductsAdapter.selectSubject.subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object productItem) {
                openProductDetails(((ProductItem) productItem).productId);
            }
        });

        addToCartSubscription = suggestedProductsAdapter.swipeSubject.subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object productItem) {
                // Each swipe sends a list holding a single request map.
                ArrayList<HashMap<String, String>> requestParams = new ArrayList<HashMap<String, String>>();
                requestParams.add(buildRequestParams(productItem));
                handleAddToCart(requestParams);
            }
        });

        callbacks.resolveColor("ProductsAssociatedFragment");
    }

    private void handleAddToCart(ArrayList<HashMap<String, String>> requestParamsList){
        if(!AppServiceLocator.getInstance().getTokenService(getActivity()).isLoggedIn()){
            // Only signals; whoever subscribes to loginPromptSubject decides how to prompt.
            loginPromptSubject.onNext(null);
        } else {
            boolean enabled = AppServiceLocator.getInstance().getTokenService(getActivity()).getCachedCustomerInfo().hasEcommerceAccount;
            if (enabled) {
                requestParamsSubject.onNext(requestParamsList);
            }
        }
    }


    private void openProductDetails(String _id) {
        Intent intent = new Intent(getActivity(), ProductDetailsFragmentActivity.class);
        intent.putExtra("productDetailsHeilerNum", _id);
        intent.putExtra("currentFragment", "productDetails");
        getActivity().startActivity(intent);
    }

    private HashMap<String, String> buildRequestParams(Object productItemObj) {
        // A null item yields an empty map, which is still added to the request list.
        if (productItemObj == null){
            return new HashMap<>();
        }

        ProductItem productItem = (ProductItem) productItemObj;
        HashMap<String, String> params = new HashMap<>();

        // Each swipe requests a quantity of one.
        params.put("qty", "1");
        params.put("product_id", productItem.productId);

        // region_code is added only when the configured region equals Region.CE's string form.
        if (AppConfig.region.equals(Region.CE.toString())) {
            params.put("region_code", AppServiceLocator.getInstance().getTokenService(getActivity()).getRegionCode(true));
        }
        return params;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.suggest_products_fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Assumes onResume has run; both subscriptions are created there.
        productClickSubscription.unsubscribe();
        addToCartSubscription.unsubscribe();
        callbacks.onFailure("ProductsAssociatedFragment");
    }

    private void showAddToCartDialog() {
        // The first product is the one offered in the dialog. The same name is passed to the
        // dialog and used as its fragment tag.
        ProductItem recentlyViewedProduct = associatedProducts.get(0);

        AddToCartDialogFragment addToCartDialog = AddToCartDialogFragment.newInstance(
                ProductNumberFacade.getProductNumber(recentlyViewedProduct),
                recentlyViewedProduct.title, "addToCartAssociatedProductSearch");
        addToCartDialog.show(getActivity().getSupportFragmentManager(), "addToCartAssociatedProductSearch");
    }

}
