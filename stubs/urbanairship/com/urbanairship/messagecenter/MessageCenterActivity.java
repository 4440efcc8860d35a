/*
 * Stand-in for the Urban Airship message center screen (not served by any registry): hosts
 * MessageCenterFragment.
 */
package com.urbanairship.messagecenter;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

public class MessageCenterActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(android.view.View.generateViewId());
        setContentView(frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(frame.getId(), new MessageCenterFragment(), "message_center")
                    .commit();
        }
    }
}
