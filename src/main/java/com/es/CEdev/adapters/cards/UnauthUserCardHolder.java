/*
 * Sets up the card shown to a user who is not signed in: a message in the regular Roboto face and
 * two buttons that each start AuthenticationFragmentActivity, sign-in passing currentFragment
 * signIn and register passing signUp.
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
import com.es.CEdev.controller.UserController;
import com.es.CEdev.utils.RobotoTypefaces;

public class UnauthUserCardHolder extends RecyclerView.ViewHolder {
    private TextView messageView;
    private Button signInButton;
    private Button registerButton;

    UserController session;

    /**
     * All setup happens in the constructor and no text is set, so the message comes from the
     * layout and each instance looks the same.
     */
    public UnauthUserCardHolder(View v, final Context context) {
        super(v);

        this.session = new UserController(context);

        this.messageView = (TextView)v.findViewById(R.id.tv_unauthenticated_user_message);
        this.messageView.setTypeface(RobotoTypefaces.getRegular(context));

        this.signInButton = (Button)v.findViewById(R.id.bt_unauthenticated_user_sign_in);
        this.signInButton.setTypeface(RobotoTypefaces.getRegular(context));
        // The listeners capture the constructor's context, so activities start from whatever
        // context created the holder.
        this.signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AuthenticationFragmentActivity.class);
                // The currentFragment extra is the only difference between the two buttons'
                // intents.
                intent.putExtra("currentFragment", "signIn");
                context.startActivity(intent);
            }
        });

        this.registerButton = (Button)v.findViewById(R.id.bt_unauthenticated_user_register);
        this.registerButton.setTypeface(RobotoTypefaces.getRegular(context));
        this.registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AuthenticationFragmentActivity.class);
                intent.putExtra("currentFragment", "signUp");
                context.startActivity(intent);
            }
        });
    }
}
