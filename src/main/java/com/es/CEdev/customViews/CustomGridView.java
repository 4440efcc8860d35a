/*
 * Grid view that registers itself as its own item-click listener in the constructor and passes
 * only the clicked position on to an optional ItemClickListener. With no listener set, clicks are
 * dropped.
 */
package com.es.CEdev.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class CustomGridView extends GridView implements AdapterView.OnItemClickListener {
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onPositionClicked(int position);
    }

    public CustomGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView adapter, View view, int position, long arg) {
        if (listener != null) {
            listener.onPositionClicked(position);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
