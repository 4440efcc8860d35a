/*
 * Shows the Urban Airship message center inbox in frame_body. The fragment is created once in
 * onCreate. Each onResume shows a popup and then commits a replace of the container with that same
 * instance under the tag "message_center".
 */
package com.es.CEdev.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.es.Baker.R;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.utils.AppUtils;
import com.urbanairship.messagecenter.MessageCenterFragment;

public class InboxActivity extends MainActivity {
  private MessageCenterFragment messageCenterFragment;
  private Toolbar toolbar;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.activity = this;

    toolbar = (Toolbar) findViewById(getToolbarResId());
    initToolbar(toolbar);

    setToolbarTitle(getResources().getString(R.string.message_center_title));

    setupDrawer(true);
    menuHidden = true;

    messageCenterFragment = new MessageCenterFragment();
  }

  @Override public void onResume() {
    super.onResume();

    AppUtils.presentPopup(this, "message center");
    // Replacing on every resume reattaches the one instance rather than stacking copies, and the
    // transaction adds nothing to the back stack.
    getSupportFragmentManager().beginTransaction()
            .replace(R.id.frame_body, messageCenterFragment, "message_center")
            .commit();
  }

  @Override protected int getToolbarResId() {
    return R.id.default_toolbar;
  }

  @Override public void onSignInStateChanged(Boolean isSignedIn) {

  }
}
