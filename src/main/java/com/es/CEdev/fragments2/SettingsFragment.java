/*
 * Inflates the settings page, sets the notifications row in Roboto regular, and publishes that
 * row's view id on clickSubject when it is tapped. Resume and pause pass this fragment's tag to
 * the host's callbacks.
 */
package com.es.CEdev.fragments2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.utils.RobotoTypefaces;

/**
 * Settings list. A tap on the notifications row is sent on clickSubject; the host listens while
 * the screen is shown (resolveColor on resume, onFailure on pause).
 */
public class SettingsFragment extends BaseFragment {

	public rx.subjects.PublishSubject<Object> clickSubject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subject is created in onCreate, which runs before onCreateView, so the click
		// listener always has it; subscribers can attach only after onCreate.
		clickSubject = rx.subjects.PublishSubject.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(getLayoutId(), container, false);
		TextView notifications = rootView.findViewById(R.id.tv_settings_notifications);
		notifications.setTypeface(RobotoTypefaces.getRegular(getActivity()));
		notifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value emitted is the tapped view's int id, so subscribers can compare it
				// with R.id.tv_settings_notifications.
				clickSubject.onNext(v.getId());
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// BaseFragment.onAttach sets callbacks only when the activity implements ResponseListener,
		// so the host must implement it.
		callbacks.resolveColor(getTag());
	}

	@Override
	public void onPause() {
		super.onPause();
		callbacks.onFailure(getTag());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.settings_page;
	}
}
