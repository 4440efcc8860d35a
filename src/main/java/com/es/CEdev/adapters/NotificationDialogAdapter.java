/*
 * Shows a list of NotificationType rows, each a label and a switch, and writes every switch change
 * straight back into that row's enabled field. Each bind first shows the stored state and only
 * then attaches the listener that records changes, so the caller's list objects always hold the
 * user's choices.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.models.notification.NotificationType;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.List;

public class NotificationDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<NotificationType> rows;
    private Typeface typeface;

    public NotificationDialogAdapter(Context context, List<NotificationType> rows) {
        this.rows = rows;
        this.typeface = RobotoTypefaces.getMedium(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_dialog_row, parent, false);
        return new NotificationRowViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Position indexes straight into the caller's list, so the list must not change size
        // without the adapter being told.
        NotificationType item = rows.get(position);
        NotificationRowViewHolder viewHolder = (NotificationRowViewHolder) holder;
        // bindRow must run before bindListener; otherwise the setChecked call in bindRow would
        // fire the new listener and write the displayed value back as a change.
        viewHolder.bindRow(item);
        viewHolder.bindListener(item);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public class NotificationRowViewHolder extends RecyclerView.ViewHolder {
        TextView typeLabel;
        Switch toggle;

        public NotificationRowViewHolder(@NonNull View itemView) {
            super(itemView);
            typeLabel = itemView.findViewById(R.id.notification_type);
            toggle = itemView.findViewById(R.id.notification_switch);
            applyTypeface();
        }

        private void applyTypeface() {
            typeLabel.setTypeface(typeface);
        }

        private void bindRow(NotificationType notificationType) {
            typeLabel.setText(notificationType.label);
            // A recycled switch still carries the listener of the row it showed before; clearing
            // it here stops setChecked from overwriting that earlier item's enabled flag.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(notificationType.enabled);
        }

        private void bindListener(final NotificationType notificationType) {
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The item is changed in place, so whoever owns the list reads the new value
                    // from the same object.
                    notificationType.enabled = isChecked;
                }
            });
        }
    }
}
