/*
 * Builds the onboarding carousel's fragments once, at construction, and serves them by index. Each
 * page is an OnboardingPageFragment whose arguments bundle holds an image resource under "image"
 * and two strings under "header" and "information". On devices below Android M (API 23) the second
 * page is left out. Example: on API 22 the pages are first and third and getCount returns 2; on
 * API 23 or later it returns 3.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.es.Baker.R;
import com.es.CEdev.fragments.OnboardingPageFragment;

import java.util.ArrayList;

/**
 * Content pages for the onboarding carousel
 */

public class OnboardingPagerAdapter extends FragmentPagerAdapter {
    /**
     * Filled once by addPages; getItem and getCount both read this list, so its order is the
     * carousel order.
     */
    public ArrayList<OnboardingPageFragment> pages;
    private Context context;

    public OnboardingPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        // Must be set before addPages runs, because each page builder reads its strings through
        // this context.
        this.context = context;

        pages = new ArrayList<>();

        addPages();
    }

    @Override
    public Fragment getItem(int i) {
        // Returns the same prebuilt fragment each time; the index must lie between 0 and
        // getCount() - 1.
        return pages.get(i);
    }

    private void addPages() {
        pages.add(buildFirstPage());

        // The version check only decides whether the middle page is added; the first and third
        // pages appear on every device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pages.add(buildThirdPage());
        } else {
            pages.add(buildSecondPage());
            pages.add(buildThirdPage());
        }
    }

    private OnboardingPageFragment buildFirstPage() {
        Bundle args = new Bundle();
        args.putInt("image", R.drawable.onboard_img_1);
        args.putString("header",
                context.getResources().getString(R.string.text_onboarding_firts_header));
        args.putString("information",
                context.getResources().getString(R.string.text_onboarding_firts_information));

        OnboardingPageFragment page = new OnboardingPageFragment();
        page.setArguments(args);

        return page;
    }

    private OnboardingPageFragment buildSecondPage() {
        // This string becomes the page's "information" text, as the other builders do with theirs.
        final String barcode = context.getResources()
                .getString(R.string.text_onboarding_second_information);

        Bundle args = new Bundle();

        args.putInt("image", R.drawable.onboard_img_2);
        args.putString("header",
                context.getResources().getString(R.string.text_onboarding_second_header));
        args.putString("information", barcode);

        OnboardingPageFragment page = new OnboardingPageFragment();
        page.setArguments(args);

        return page;
    }

    private OnboardingPageFragment buildThirdPage() {
        Bundle args = new Bundle();

        args.putInt("image", R.drawable.onboard_img_3);
        args.putString("header",
                context.getResources().getString(R.string.text_onboarding_third_header));
        args.putString("information",
                context.getResources().getString(R.string.text_onboarding_third_information));

        OnboardingPageFragment page = new OnboardingPageFragment();
        page.setArguments(args);

        return page;
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
