package com.es.CEdev.adapters.cards;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.utils.RobotoTypefaces;

import rx.subjects.PublishSubject;

/**
 * Card shown when the page could not be loaded. Its button asks for the page again by emitting
 * the card's position on retrySubject.
 */
public class RetryCardHolder extends RecyclerView.ViewHolder {

    public RetryCardHolder(View v, Activity activity, final PublishSubject retrySubject) {
        super(v);
        TextView message = v.findViewById(R.id.tv_failure_message);
        message.setTypeface(RobotoTypefaces.getRegular(activity));
        Button retryButton = v.findViewById(R.id.btn_retry_action);
        retryButton.setTypeface(RobotoTypefaces.getRegular(activity));
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retrySubject.onNext(getAdapterPosition());
            }
        });
    }
}
