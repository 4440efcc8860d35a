/*
 * Binds the guest user card, with its message, title and button all in the regular Roboto face.
 * Tapping the button opens AuthenticationFragmentActivity on its sign-up screen.
 */
package com.es.CEdev.adapters.cards;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.utils.RobotoTypefaces;

public class GuestUserCardViewHolder extends RecyclerView.ViewHolder
{
    private Button completeProfileButton;
    private TextView titleText, messageText;

    public GuestUserCardViewHolder( View itemView, final Context context )
    {
        super( itemView );

        messageText = itemView.findViewById( R.id.tv_guest_user_card_message );
        messageText.setTypeface( RobotoTypefaces.getRegular( context ) );

        titleText = itemView.findViewById( R.id.tv_guest_user_card_title );
        titleText.setTypeface( RobotoTypefaces.getRegular( context ) );

        completeProfileButton = itemView.findViewById( R.id.bt_guest_user_complete_profile );

        completeProfileButton.setTypeface( RobotoTypefaces.getRegular( context ) );
        completeProfileButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The "currentFragment" extra selects which screen the authentication activity
                // shows; the context passed to the constructor starts it.
                Intent navigationIntent = new Intent( context, AuthenticationFragmentActivity.class );
                navigationIntent.putExtra( "currentFragment", "signUp" );
                context.startActivity( navigationIntent );
            }
        } );
    }
}
