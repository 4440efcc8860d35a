/*
 * Renders one onboarding page from its arguments: an image resource under "image", a header under
 * "header" and a description under "information", with both texts in Roboto regular.
 */
package com.es.CEdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.utils.RobotoTypefaces;

public class OnboardingPageFragment extends BaseFragment{


    private ImageView imageView;
    private TextView headerView, descriptionView;
    private String headerText, informationText;
    private int imageResId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults. Image id 0 clears the background, and
        // the null texts show as empty in the TextViews.
        if (args != null) {
            imageResId = args.getInt("image");
            headerText = args.getString("header");
            informationText = args.getString("information");
        }

        // set background image
        imageView = root.findViewById(R.id.iv_onboarding_image_display);
        imageView.setBackgroundResource(imageResId);

        headerView = root.findViewById(R.id.tv_onboarding_page_header);
        headerView.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        headerView.setText(headerText);

        descriptionView = root.findViewById(R.id.tv_onboarding_page_description);
        descriptionView.setTypeface(RobotoTypefaces.getRegular(getActivity()));
        descriptionView.setText(informationText);

        return root;
    }

    /**
     * Both setters use views bound in onCreateView, so they may only be called after the view
     * exists. They change only what is on screen, not the stored fields.
     */
    public void setImage(int resId) {
        imageView.setBackgroundResource(resId);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_page_fragment;
    }

}
