/*
 * Stand-in for the Urban Airship message center list (not served by any registry): lists the
 * inbox's messages, unread ones in bold, and opens a message (marking it read) on a tap.
 */
package com.urbanairship.messagecenter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

import java.util.Collections;

public class MessageCenterFragment extends Fragment implements RichPushInbox.Listener {

    private ArrayAdapter<RichPushMessage> adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        ListView list = new ListView(inflater.getContext());
        TextView empty = new TextView(inflater.getContext());
        empty.setText("No messages");
        empty.setPadding(32, 32, 32, 32);
        root.addView(list);
        root.addView(empty);
        list.setEmptyView(empty);
        adapter = new ArrayAdapter<RichPushMessage>(inflater.getContext(), android.R.layout.simple_list_item_1) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                RichPushMessage message = getItem(position);
                row.setText(message.getTitle());
                row.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            RichPushMessage message = adapter.getItem(position);
            UAirship.shared().getInbox().markMessagesRead(Collections.singleton(message.getMessageId()));
            // A tap marks the message read and shows its title and body in a plain dialog; the
            // Urban Airship message center instead opens the message on its own web view screen.
            new AlertDialog.Builder(requireContext()).setTitle(message.getTitle()).setMessage(message.getBody())
                    .setPositiveButton(android.R.string.ok, null).show();
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        UAirship.shared().getInbox().addListener(this);
        onInboxUpdated();
    }

    @Override
    public void onPause() {
        UAirship.shared().getInbox().removeListener(this);
        super.onPause();
    }

    @Override
    public void onInboxUpdated() {
        adapter.clear();
        adapter.addAll(UAirship.shared().getInbox().getMessages());
    }
}
