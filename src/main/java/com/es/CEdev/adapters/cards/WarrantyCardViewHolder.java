/*
 * View holder for a warranty navigation card. The constructor finds the title, description, icon
 * and container views, sets the regular Roboto face, attaches the caller's click listener to the
 * container and fills the card through bind.
 */
package com.es.CEdev.adapters.cards;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.utils.RobotoTypefaces;

public class WarrantyCardViewHolder extends RecyclerView.ViewHolder
{
    private TextView descriptionText;
    private TextView titleText;
    private LinearLayout containerLayout;
    private ImageView iconView;

    public WarrantyCardViewHolder( View itemView, Context context, int drawable, String title, String description, View.OnClickListener
            onClickListener )
    {
        super( itemView );

        descriptionText = ( TextView ) itemView.findViewById( R.id.tv_warranty_navigation_card_text );
        descriptionText.setTypeface( RobotoTypefaces.getRegular( context ) );

        titleText = ( TextView ) itemView.findViewById( R.id.tv_warranty_navigation_card_title );
        titleText.setTypeface( RobotoTypefaces.getRegular( context ) );

        iconView = itemView.findViewById( R.id.iv_warranty_card_icon );
        containerLayout = itemView.findViewById( R.id.ll_warranty_navigation_card_container );
        containerLayout.setOnClickListener( onClickListener );
        bind( drawable, title, description );

    }

    /**
     * Can be called again to show other content; drawable is a resource id. The click listener
     * stays the one passed to the constructor.
     */
    public void bind( int drawable, String title, String description )
    {
        descriptionText.setText( description );
        titleText.setText( title );
        iconView.setImageResource( drawable );
    }
}
