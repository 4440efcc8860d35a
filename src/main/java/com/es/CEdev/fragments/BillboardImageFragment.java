/*
 * Shows one banner image using fields inherited from BaseBannerFragment, such as imageUrl,
 * linkUrl, the image sizes and bannerIndex. onCreate gives the fragment arguments to an
 * ArgumentsHelper, with this fragment as its listener, and attaches the helper to the activity at
 * this banner's index. onCreateView loads either a bundled drawable or the remote image and fits
 * the view to the screen width. A tap on a remote image logs an event and then opens the link in a
 * browser, as a deep link, or in an in-app web view.
 */
package com.es.CEdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.es.Baker.R;
import com.es.CEdev.fragments3.BaseBannerFragment;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.NavigationHelper;
import com.es.CEdev.utils.giveaway.ArgumentsHelper;
import com.es.CEdev.utils.giveaway.ArgumentsListener;

/**
 * Fragment class used to display an image from URL imageUrl
 */
public class BillboardImageFragment extends BaseBannerFragment implements ArgumentsListener {
    private ImageView imageView;
    ArgumentsHelper argsHelper;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The helper is created and given its arguments before setCounts and attach are called, so
        // it has its data when it joins the activity.
        argsHelper = new ArgumentsHelper(this);
        Bundle arguments = getArguments();
        argsHelper.setArguments(arguments);

        argsHelper.setCounts(imageWidth, imageWidth);
        argsHelper.attach(getActivity(), bannerIndex);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) layoutInflater.inflate(getLayoutId(), container, false);
        imageView = (ImageView) rootView.findViewById(R.id.iv_billboard_image_display);
        imageLoader = new GlideImageLoader(getActivity());

        // The value "-1" selects the bundled wifi_card drawable instead of a download. Only the
        // remote image gets the click listener, so tapping the local drawable does nothing.
        if (imageUrl.equals("-1")) {
            imageLoader.loadResourceSafe(getActivity().getApplicationContext(), R.drawable.wifi_card, imageView);
        } else {
            imageLoader.loadUrlWithWidth(getActivity().getApplicationContext(),imageUrl,imageView,displayWidth);
            imageView.setOnClickListener(clickListener);
        }

        // This runs after the load is started, in both branches, so the view is sized from
        // imageWidth and imageHeight whichever image it shows.
        AppUtils.fitViewToScreenWidth(getActivity(), imageView, imageWidth, imageHeight);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.billboard_image_display;
    }

    /**
     * The checks run in order: an empty or null link stops before anything is logged.
     * opensInBrowser takes priority over deep-link detection, so a launch link with opensInBrowser
     * set still opens in the browser. Any other link goes to the banner web view.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (linkUrl == null || linkUrl.isEmpty()) {
                return; // Do nothing if there's no URL set.
            }
            // The event is logged before navigation, so every tap with a link is recorded
            // whichever route it then takes.
            AppServiceLocator.getInstance().getAddressService(getActivity()).logEvent(getActivity().toString(), "Banner", linkUrl);
            if (opensInBrowser) {
                NavigationHelper.openInBrowser(getActivity(), linkUrl );
            } else if (NavigationHelper.isLaunchBkLink(linkUrl)) {
                    NavigationHelper.launchDeepLink(linkUrl, getActivity());
            } else {
                NavigationHelper.openBannerWebView(getActivity(), linkUrl);
            }
        }
    };
}
