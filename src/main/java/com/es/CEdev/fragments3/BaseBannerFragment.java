package com.es.CEdev.fragments3;

import android.os.Bundle;

import com.es.CEdev.utils.GlideImageLoader;

/**
 * Base of the banner pages. The banner's ratio, screen width and browser flag come from the
 * arguments; the image address and the link come in as the card's title and subtitle. A banner
 * without a ratio takes the 8:3 of the banner pager.
 */
public abstract class BaseBannerFragment extends BaseWidget
{
    protected GlideImageLoader imageLoader;
    protected String imageUrl;
    protected String linkUrl;
    protected int bannerIndex;
    protected int imageWidth;
    protected int imageHeight;
    protected int displayWidth;
    protected boolean opensInBrowser;

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        Bundle arguments = getArguments();
        imageWidth = arguments.getInt("aspectWidth");
        imageHeight = arguments.getInt("aspectHeight");
        if (imageWidth == 0 || imageHeight == 0)
        {
            imageWidth = 8;
            imageHeight = 3;
        }
        opensInBrowser = arguments.getBoolean("isBrowserTargeted");
        displayWidth = getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public void setTitle(String title)
    {
        super.setTitle(title);
        this.imageUrl = title;
    }

    @Override
    public void setSubTitle(String subText)
    {
        super.setSubTitle(subText);
        this.linkUrl = subText;
    }
}
