/*
 * Abstract fragment base that holds a widget's display settings (position index, title, subtitle,
 * label map, typeface, gravity, padding, margin, enabled flag) along with a logger and a context.
 * Each of these is written through a plain setter, and subclasses read them when they build their
 * views. No setter checks or copies its argument. Padding, margin and the enabled flag start at 0,
 * 0 and false until they are set.
 */
package com.es.CEdev.fragments3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.ViewGroup;

import com.es.CEdev.logging.Logger;
import com.es.CEdev.utils.GlideImageLoader;

import java.util.HashMap;

public abstract class BaseWidget extends BaseFragment
{
    protected int index;

    protected Context context;

    protected String title;
    protected String subtext;

    /**
     * setLabels stores the caller's map itself, so any later change the caller makes to that map
     * is seen here, and null is accepted.
     */
    protected HashMap<String, Integer> labels;

    protected GlideImageLoader imLoader;
    protected Logger logger;
    protected ViewGroup container;

    /**
     * A boxed Boolean that starts as false; setEnabledFlag boxes its primitive argument, so the
     * field becomes null only if a subclass assigns null directly.
     */
    protected Boolean enabled = false;

    protected Typeface typeface;

    protected int gravity;
    protected int padding = 0;
    protected int margin = 0;

    public void setIndex(int index)
    {
        this.index = index;
    }

    public Resources getAppResources()
    {
        return getResources();
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setSubTitle(String subText)
    {
        this.subtext = subText;
    }

    public void setGravity(int gravity)
    {
        this.gravity = gravity;
    }

    public void setPadding(int padding)
    {
        this.padding = padding;
    }

    public void setMargin(int margin)
    {
        this.margin = margin;
    }

    public void setLabels(HashMap<String, Integer> labelMap)
    {
        this.labels = labelMap;
    }

    public void setTypeface(Typeface typeface)
    {
        this.typeface = typeface;
    }

    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void setEnabledFlag(boolean v)
    {
        this.enabled = v;
    }
}
