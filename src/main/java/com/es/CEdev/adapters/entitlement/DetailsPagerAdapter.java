/*
 * Supplies a three-page pager of fragments for one entitlement result: a details page, a parts
 * list and a documents page, titled DETAILS, PARTS and DOCS. The constructor keeps the raw result
 * string for the details page and parses it once into a WarrantyResponse whose model fields feed
 * the parts and documents pages. One PartsListFragment is created up front and handed back each
 * time the parts page is requested. Its visibility subscription is cancelled whenever the details
 * or parts page is built. The public warranty and warrantyError fields are read only when the
 * documents page is built.
 */
package com.es.CEdev.adapters.entitlement;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.es.CEdev.fragments2.PartsListFragment;
import com.es.CEdev.fragments.availability.DocumentsFragment;
import com.es.CEdev.fragments2.entitlement.EntitlementResultDetailsFragment;
import com.es.CEdev.models.documents.DocumentResponse;
import com.es.CEdev.models.service.contract.WarrantyResponse;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils2;

import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class DetailsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The page titles. Their count is the page count the pager uses, and each index matches the
     * same case in getItem's switch.
     */
    List<String> tabTitles;
    private Context context;
    private String entitlementResult;
    private WarrantyResponse productInfo;
    private PublishSubject<Object> resultCallback;
    private String lastName;
    private String manufacturerKey;
    /**
     * Created once per adapter and returned for position 1 on every request, rather than a new
     * fragment each time.
     */
    private PartsListFragment subscriptionHolder;
    /**
     * Read only when the documents page is created, so only values assigned before getItem(2) runs
     * reach that fragment.
     */
    public DocumentResponse warranty;
    public String warrantyError;

    public DetailsPagerAdapter(FragmentManager manager, Context context, String result, String manufacturerKey, String lastName, PublishSubject<Object> fragmentInstance) {
        super(manager);
        this.resultCallback = fragmentInstance;
        this.entitlementResult = result;
        this.productInfo = AppUtils2.parseApiResponse(result);
        this.manufacturerKey = manufacturerKey;
        this.lastName = lastName;
        tabTitles = new ArrayList<>();
        tabTitles.add("DETAILS");
        tabTitles.add("PARTS");
        tabTitles.add("DOCS");
        this.context = context;
        this.subscriptionHolder = new PartsListFragment();
    }

    /**
     * Return the Fragment associated with a specified position.
     * @param position
     */
    @Override
    public Fragment getItem(int position) {
        DocumentsFragment documentsFragment;
        switch (position) {
            case 0:
                // Details page: the raw result string, not the parsed object, travels in the
                // arguments together with the manufacturer key and last name.
                Bundle b = new Bundle();
                b.putString("entitlementResultObject", this.entitlementResult);
                b.putString("detailManufacturerKey", manufacturerKey);
                b.putString("sentLastName", lastName);
                EntitlementResultDetailsFragment frag = new EntitlementResultDetailsFragment();
                // The result subject and manufacturer key are set straight on the fragment's
                // fields, beside the arguments bundle.
                frag.resultObservable = this.resultCallback;
                frag.manufacturerKey = this.manufacturerKey;
                frag.setArguments(b);
                // Cancels any visibility subscription the shared parts fragment holds while the
                // details page is built.
                unsubscribe(subscriptionHolder);
                return frag;
            case 1:
                Bundle partsArgs = new Bundle();
                // The parts and documents pages both use getReplacementOrModel() from the parsed
                // response as their lookup key.
                partsArgs.putString("partsListCriteriaKey", productInfo.data.getReplacementOrModel());
                partsArgs.putString("partsListModelDescription", productInfo.data.modelDetails);
                partsArgs.putBoolean("partsListVisibility", false);
                subscriptionHolder.setArguments(partsArgs);

                // Drops the parts fragment's previous visibility subscription before the new
                // part-list request is made.
                unsubscribe(subscriptionHolder);

                // Starts the part-list request for the same key that was put in the arguments.
                AppServiceLocator.getInstance().getNotificationService(context).requestPartList(productInfo.data.getReplacementOrModel());

                return subscriptionHolder;
            case 2:
                documentsFragment = new DocumentsFragment();
                Bundle d = new Bundle();
                d.putString("documentsCriteriaKey", productInfo.data.getReplacementOrModel());
                d.putString("documentsDescription", productInfo.data.modelDetails);
                d.putBoolean("documentsVisibility", false);
                d.putString("documentsImageUrl", "");
                // Passes whatever the public warranty fields hold at this moment, and either may
                // be null.
                d.putParcelable("documentsFromWarranty", warranty);
                d.putString("documentsErrorFromWarranty", warrantyError);
                documentsFragment.setArguments(d);
                return documentsFragment;
            default:
                // Any other position builds a details page from the same three arguments as
                // position 0.
                Bundle defaultArgs = new Bundle();
                defaultArgs.putString("entitlementResultObject", this.entitlementResult);
                defaultArgs.putString("detailManufacturerKey", manufacturerKey);
                defaultArgs.putString("sentLastName", lastName);
                EntitlementResultDetailsFragment defaultFragment = new EntitlementResultDetailsFragment();
                defaultFragment.resultObservable = this.resultCallback;
                defaultFragment.setArguments(defaultArgs);
                return defaultFragment;
        }
    }

    private void unsubscribe(PartsListFragment frag){
        // Does nothing when the fragment has no visibility subscription yet.
        if(frag.visibilitySubscription != null){
            frag.visibilitySubscription.unsubscribe();
        }
    }

    /**
     * This method may be called by the ViewPager to obtain a title string to describe the specified page.
     * @param position
     */
    @Override
    public CharSequence getPageTitle(int position){
        return tabTitles.get(position);
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return tabTitles.size();
    }




}
