package com.es.CEdev.adapters.cards.stock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.models.selection.IdLabel;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.RobotoTypefaces;
import com.urbanairship.UAirship;

import rx.functions.Action1;

import rx.subjects.PublishSubject;

import java.util.ArrayList;

/**
 * Grid of tool tiles. Taps are published through clickSubject instead of being handled here.
 */
public class ToolsGridAdapter extends ArrayAdapter<IdLabel> {

    public PublishSubject<Object> clickSubject;
    public ArrayList<IdLabel> items;
    public int layoutResId;
    public Context context;

    // constructor sets the layoutId, context and data
    public ToolsGridAdapter(Context context, int layoutResourceId, ArrayList<IdLabel> data) {
        super(context, layoutResourceId, data);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.items = data;

        this.clickSubject = PublishSubject.create();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ToolViewHolder holder;

        // retrive the view layout
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);
            holder = new ToolViewHolder();
            holder.layout = (LinearLayout) row.findViewById(R.id.ll_tools_cardview_grid_container);
            holder.nameView = (TextView) row.findViewById(R.id.tv_tools_cardview_name);
            holder.nameView.setTypeface(RobotoTypefaces.getRegular(context));
            holder.iconView = (ImageView) row.findViewById(R.id.iv_tools_cardview_image);
            holder.badgeView = (TextView) row.findViewById(R.id.mc_unread_count_badge);

            row.setTag(holder);
        } else {
            holder = (ToolViewHolder) row.getTag();
        }

        IdLabel item = items.get(position);
        holder.nameView.setText(item.label);
        // item.key is used as a drawable resource id and decoded again on every bind.
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), item.key);
        holder.iconView.setImageBitmap(image);

        // The notifications tool shows the unread message count as a badge
        if (item.label.equalsIgnoreCase(context.getString(R.string.navigation_notifications))) {
            int unreadCount = UAirship.shared().getInbox().getUnreadCount();
            holder.badgeView.setText(String.valueOf(unreadCount));
            holder.badgeView.setVisibility((unreadCount <= 0) ? View.GONE : View.VISIBLE);
            AppServiceLocator.getInstance().getStoreService(context).unreadCountSubject.subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    int unreadCount = (Integer) o;
                    holder.badgeView.setText(String.valueOf(unreadCount));
                    holder.badgeView.setVisibility((unreadCount <= 0) ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // Hide badge for all other tools
            holder.badgeView.setVisibility(View.GONE);
            // Unless there is a value selected
            if( item.selected ) {
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.badgeView.setText(String.valueOf(item.index));
                holder.badgeView.setVisibility((item.index <= 0) ? View.GONE : View.VISIBLE);
            }
        }
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is looked up when the tile is tapped, so the current contents of items
                // at that position are sent.
                clickSubject.onNext(items.get(position));
            }
        });

        return row;
    }

    // each data in the list is represented by this ViewHolder
    static class ToolViewHolder {
        LinearLayout layout;
        TextView nameView;
        ImageView iconView;
        TextView badgeView;
    }
}
