/*
 * Shows five notification topic switches and a button that opens the system notification settings.
 * Each switch's view tag is both the push tag looked up in the push manager's tag set and the tag
 * that toggling adds or removes through the AirshipController. The button label shows whether
 * notifications are enabled and is refreshed both on setup and on every resume, so it is current
 * after the user returns from system settings.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.AirshipController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.utils.AppServiceLocator;
import com.urbanairship.UAirship;

import java.util.Set;

public class NotificationSettingsFragment extends BaseFragment {

	private View rootView;
	private Context context;

	private SwitchCompat promotionsSwitch, rewardsSwitch, trainingSwitch, newsSwitch,
	miscSwitch;
	private  ResponseListener fragmentShownListener;
	private Button toggleButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host activity must implement ResponseListener; onResume uses it to report the
		// fragment's tag.
		fragmentShownListener = (ResponseListener)getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);
		context = getActivity();

		initViews();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateToggleButton();
		fragmentShownListener.resolveColor(this.getTag());
	}

	private void initViews() {
		LinearLayout genericHeader = rootView.findViewById(R.id.ll_gray_header_general);

		TextView header = genericHeader.findViewById(R.id.tv_setting_gray_header_title);
		header.setText(this.getResources().getString(R.string.notification_general_header));

		LinearLayout promotions = rootView.findViewById(R.id.ll_notif_promotions_row);
		promotionsSwitch = promotions.findViewById(R.id.switch_row);
		// The tag string must match the tag name used by syncSwitches, since switchListener passes
		// it straight on as the push tag.
		promotionsSwitch.setTag("allow_promotions");
		promotionsSwitch.setText(R.string.notification_promotions);
		promotionsSwitch.setOnCheckedChangeListener(switchListener);

		LinearLayout rewards = rootView.findViewById(R.id.ll_notif_rewards_row);
		rewardsSwitch = rewards.findViewById(R.id.switch_row);
		rewardsSwitch.setText(R.string.notification_rewards);
		rewardsSwitch.setTag("allow_rewards");
		rewardsSwitch.setOnCheckedChangeListener(switchListener);

		LinearLayout training = rootView.findViewById(R.id.ll_notif_training_row);
		trainingSwitch = training.findViewById(R.id.switch_row);
		trainingSwitch.setText(R.string.notification_training);
		trainingSwitch.setTag("allow_training");
		trainingSwitch.setOnCheckedChangeListener(switchListener);

		LinearLayout news = rootView.findViewById(R.id.ll_notif_news_row);
		newsSwitch = news.findViewById(R.id.switch_row);
		newsSwitch.setText(R.string.notification_news);
		newsSwitch.setTag("allow_news");
		newsSwitch.setOnCheckedChangeListener(switchListener);

		LinearLayout misc = rootView.findViewById(R.id.ll_notif_misc_row);
		miscSwitch = misc.findViewById(R.id.switch_row);
		miscSwitch.setText(R.string.notification_misc);
		miscSwitch.setTag("allow_miscellaneous");
		miscSwitch.setOnCheckedChangeListener(switchListener);

		// syncSwitches runs after the listeners are attached. Each setChecked that changes a
		// switch fires switchListener, so every tag already in the set is sent to addTag again
		// when the screen opens.
		syncSwitches();

		toggleButton = rootView.findViewById(R.id.btn_notification_on_off);
		toggleButton.setOnClickListener(buttonListener);
		updateToggleButton();
	}

	private void syncSwitches() {
		// Reads the current tag set and checks each switch whose tag is present, so the switches
		// start out matching the push manager.
		Set<String> set = UAirship.shared()
				.getPushManager().getTags();

		promotionsSwitch.setChecked(set.contains("allow_promotions"));
		rewardsSwitch.setChecked(set.contains("allow_rewards"));
		trainingSwitch.setChecked(set.contains("allow_training"));
		newsSwitch.setChecked(set.contains("allow_news"));
		miscSwitch.setChecked(set.contains("allow_miscellaneous"));
	}

	private void updateToggleButton() {

		boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

		// When notifications are enabled the button offers to turn them off, and it is marked
		// selected only while they are disabled.
		String label = notificationsEnabled ? this.getResources().getString(R.string.notification_btn_off)
				: this.getResources().getString(R.string.notification_btn_on);

		toggleButton.setText(label);
		toggleButton.setSelected(!notificationsEnabled);
	}

	private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// One listener serves all five switches and tells them apart only by the string tag on
			// the switch.
			saveTopicPreference((String) buttonView.getTag(), isChecked);
		}
	};

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openNotificationSettings();
		}
	};

	private void saveTopicPreference(String topicName, boolean isSubscribed) {
		AirshipController manager = AppServiceLocator.getInstance().getStoreService(context);
		// A checked switch adds its tag and an unchecked one removes it, so each change is sent at
		// once with no batching.
		if (isSubscribed) {
			manager.addTag(topicName);
		} else {
			manager.removeTag(topicName);
		}
	}

	private void openNotificationSettings() {
		Intent intent = new Intent();

		// Android O and later use the platform package extra; Lollipop through N pass
		// "app_package" and "app_uid"; older versions fall back to the app's details screen,
		// opened by package URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", context.getPackageName());
			intent.putExtra("app_uid", context.getApplicationInfo().uid);
		} else { // all else
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
		}

		context.startActivity(intent);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.notification_page;
	}
}
