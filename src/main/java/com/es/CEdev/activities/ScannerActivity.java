/*
 * Runs a camera barcode scanner that either hands the scanned text back to its caller or, in
 * scan-and-stock mode, opens a follow-up screen and stays open to show that screen's outcome in a
 * top banner. The launching intent picks the mode and carries the stock list details, and a
 * matching result returned under request code 4 is shown by showErrorMessage. User preferences for
 * sound, torch, Auto/Manual scanning and the visual-inspect/inventory toggle are read at start,
 * read again on every resume, and saved whenever the user changes them. CaptureManager and
 * DecoratedBarcodeView are driven together through the activity lifecycle callbacks.
 */
package com.es.CEdev.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.enums.ScanMode;
import com.es.CEdev.models.inventory.job.Job;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class ScannerActivity extends Activity implements DecoratedBarcodeView.TorchListener {
	private DecoratedBarcodeView barcodeView;
	private LinearLayout errorContainer;
	private TextView errorMessageText;
	private ImageButton closeButton;
	private ImageButton flashButton;
	private ImageButton soundButton;
	private boolean torchOn;
	private boolean soundEnabled;
	private AppPreferences settings;
	private boolean tapToScanRequired;
	private RelativeLayout tapToScanContainer;
	private FloatingActionButton tapToScanButton;
	/**
	 * Guards against delivering more than one result: decodeContinuous keeps calling barcodeResult
	 * for later frames, so after the first accepted scan the rest are dropped until onResume
	 * clears this flag on return from the follow-up screen.
	 */
	private boolean resultDelivered = false;
	private BarcodeCallback callback = new BarcodeCallback() {
		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {
		}

		@Override
		public void barcodeResult(BarcodeResult result) {
			// In manual mode scans are ignored until the user taps to scan
			if (!tapToScanRequired) {
				// Default mode returns the decoded text to the caller under "text_result" with
				// RESULT_OK and closes the scanner.
				if (scanMode == ScanMode.DEFAULT && !resultDelivered) {
					playBeepSound();
					resultDelivered = true;
					Intent intent = new Intent();
					intent.putExtra("text_result", result.getResult().getText());
					setResult(RESULT_OK, intent);
					finish();
				} else if (scanMode == ScanMode.SCAN_AND_STOCK && !resultDelivered) {
					playBeepSound();
					resultDelivered = true;
					// Scan-and-stock mode keeps the scanner open and starts the confirmation
					// screen. Here "scanerModekey" carries the scanned text, while onCreate reads
					// that same key as a ScanMode. The stock list fields are passed on exactly as
					// onCreate read them.
					Intent intent = new Intent(activity, ScanAndStockFragmentActivity.class);
					intent.putExtra("scanerModekey", result.getResult().getText());
					intent.putExtra("currentFragment", "scanConfirmation");
					intent.putExtra("stockListTypeKey", stockListType);
					Bundle bundle = new Bundle();
					bundle.putParcelable("stockListPendingJobKey", pendingJob);
					intent.putExtra("commonBundleForAllScanAndStockItems", bundle);
					intent.putExtra("stockListIdKey", stockListId);
					intent.putExtra("stockListJobIdKey", stockListJobId);
					intent.putExtra("fromManualPick", fromManualPick);

					// Request code 4 has to match the check in onActivityResult, or the returned
					// message is never shown.
					activity.startActivityForResult(intent, 4);
				}
			}
		}
	};
	private Button allProductsButton;
	private Button inStoreButton;
	private CaptureManager captureManager;
	private Activity activity;

	private ScanMode scanMode;
	private String stockListType;
	private Job pendingJob;
	private Integer stockListId;
	private Integer stockListJobId;
	private boolean fromManualPick;
	private LinearLayout toggleLayout;
	private LinearLayout visualInspectLayout;
	private LinearLayout inventoryLayout;
	private TextView visualInspectText;
	private ImageView visualInspectIcon;
	private TextView inventoryText;
	private ImageView inventoryIcon;
	private Typeface typeface;

	@Override
	protected void onCreate(Bundle intentBundle) {
		super.onCreate(intentBundle);
		setContentView(R.layout.activity_scan_stock_scanner);

		settings = AppServiceLocator.getInstance().getSessionManager();

		// The saved scanner-mode flag means Auto. When it is false (Manual), a scan is ignored
		// until the tap-to-scan button is pressed.
		tapToScanRequired = !settings.isScannerMode(this);

		scanMode = ScanMode.DEFAULT;
		activity = this;
		typeface = RobotoTypefaces.getRegular(activity);

		// Without a "scanerModekey" extra the mode stays DEFAULT and the stock list fields are
		// left unset. With it, Bundle.getInt gives 0 for a missing id, so stockListId and
		// stockListJobId are never null after this block.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("scanerModekey")) {
				scanMode = (ScanMode) getIntent().getExtras().get("scanerModekey");
				stockListType = getIntent().getExtras().getString("stockListTypeKey");
				Bundle commonBundle = getIntent().getBundleExtra("commonBundleForAllScanAndStockItems");
				if (commonBundle != null) {
					pendingJob = commonBundle.getParcelable("stockListPendingJobKey");
				}
				stockListId = getIntent().getExtras().getInt("stockListIdKey");
				stockListJobId = getIntent().getExtras().getInt("stockListJobIdKey");
				fromManualPick = getIntent().getBooleanExtra("fromManualPick", false);
			}
		}

		toggleLayout = (LinearLayout) findViewById(R.id.ll_ss_toggle);
		visualInspectLayout = (LinearLayout) findViewById(R.id.ll_ss_visual_inspect);
		inventoryLayout = (LinearLayout) findViewById(R.id.ll_ss_inventory);
		visualInspectText = (TextView) findViewById(R.id.tv_ss_visual_inspect);
		visualInspectIcon = (ImageView) findViewById(R.id.iv_ss_visual_inspect);
		inventoryText = (TextView) findViewById(R.id.tv_ss_inventory);
		inventoryIcon = (ImageView) findViewById(R.id.iv_ss_inventory);

		// The toggle is styled from the saved choice even when it is about to be hidden, so its
		// look is always in step with the preference.
		boolean savedToggleState = AppServiceLocator.getInstance().getSessionManager().isVisualInspect(activity);
		applyToggleState(savedToggleState);

		// The visual-inspect/inventory toggle appears only in scan-and-stock mode when the list
		// type is not a replenishment list.
		if (scanMode == ScanMode.SCAN_AND_STOCK && !ReplenishmentList.isReplenishmentType(stockListType)) {
			toggleLayout.setVisibility(View.VISIBLE);

			visualInspectLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The choice is saved before the halves are repainted, so onResume restores
					// the same selection.
					AppServiceLocator.getInstance().getSessionManager().saveVisualInspect(activity, true);
					applyToggleState(true);
				}
			});

			inventoryLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppServiceLocator.getInstance().getSessionManager().saveVisualInspect(activity, false);
					applyToggleState(false);
				}
			});
		} else {
			toggleLayout.setVisibility(View.GONE);
		}

		barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
		// The torch listener must be attached before the torch is set below, so that the
		// onTorchOn/onTorchOff callbacks record the initial state.
		barcodeView.setTorchListener(this);
		// Continuous decoding calls the callback for every frame that decodes. Filtering happens
		// in the callback through tapToScanRequired, scanMode and resultDelivered.
		barcodeView.decodeContinuous(callback);

		soundEnabled = settings.isSoundStateForScanner(this);
		torchOn = settings.isFlashOnForScanner(this);

		// CaptureManager is set up from the intent and any saved state. It then gets onResume,
		// onPause, onDestroy and onSaveInstanceState forwarded from this activity's own callbacks.
		captureManager = new CaptureManager(this, barcodeView);
		captureManager.initializeFromIntent(getIntent(), intentBundle);

		errorContainer = (LinearLayout) findViewById(R.id.ll_top_error_message_bar_container);
		errorContainer.setVisibility(View.GONE);
		errorMessageText = (TextView) findViewById(R.id.tv_error_message);

		closeButton = (ImageButton) findViewById(R.id.ib_close_screen);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView title = (TextView) findViewById(R.id.tv_scanner_top_bar_title);
		title.setTypeface(typeface);
		title.setText(scanMode == ScanMode.SCAN_AND_STOCK ? getResources().getString(R.string.scan_and_stock_list_page_title) : "Scanner");

		// flashButton must be assigned before the torch is applied further down, since the torch
		// callbacks recolor it.
		flashButton = (ImageButton) findViewById(R.id.ab_flash);
		flashButton.setColorFilter(AppUtils.getColorCompat(activity, torchOn ? R.color.contractor_color_accent : R.color.gray_claims_forms_indicators));
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// torchOn changes only in onTorchOn() and onTorchOff(), so this reads the state they last stored
				// rather than flipping it here.
				if (torchOn) {
					barcodeView.setTorchOff();
				} else {
					barcodeView.setTorchOn();
				}
			}
		});

		soundButton = (ImageButton) findViewById(R.id.ab_sound);
		soundButton.setColorFilter(AppUtils.getColorCompat(activity, soundEnabled ? R.color.contractor_color_accent : R.color.gray_claims_forms_indicators));
		// Sound is kept only in soundEnabled and the saved preference. playBeepSound reads the
		// field at each scan, so a toggle applies to the next scan.
		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				soundEnabled = !soundEnabled;
				soundButton.setColorFilter(AppUtils.getColorCompat(activity, soundEnabled ? R.color.contractor_color_accent : R.color.gray_claims_forms_indicators));
				settings.saveSoundStateForScanner(activity, soundEnabled);
			}
		});

		// This applies the saved torch state. The library then calls onTorchOn or onTorchOff,
		// which set torchOn again and save it.
		if (torchOn) {
			barcodeView.setTorchOn();
		} else {
			barcodeView.setTorchOff();
		}

		tapToScanContainer = (RelativeLayout) findViewById(R.id.ll_vertical_center_tap_to_scan_container);
		tapToScanButton = (FloatingActionButton) findViewById(R.id.fb_tap_to_scan);
		// Unlocks scanning without changing the saved mode, which stays Manual. For example, after
		// a tap, a scan, and a return from the follow-up screen, onResume sets tapToScanRequired
		// back to true and shows the button again.
		tapToScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tapToScanRequired = false;
				tapToScanContainer.setVisibility(View.GONE);
				settings.saveScannerMode(activity, false);
			}
		});

		setupTabs(settings.isScannerMode(this));
	}

	/**
	 * Paints the two halves of the toggle as opposites: the selected half gets the accent
	 * background with white text and icon, and the other half gets white with accent text and
	 * icon.
	 */
	private void applyToggleState(boolean isVisualInspect) {
		if (isVisualInspect) {
			visualInspectLayout.setBackground(getResources().getDrawable(R.drawable.shape_ss_left_accent));
			visualInspectText.setTextColor(getResources().getColor(R.color.white));
			visualInspectIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_visual_inspect_white));
			inventoryLayout.setBackground(getResources().getDrawable(R.drawable.shape_ss_right_white));
			inventoryText.setTextColor(getResources().getColor(R.color.contractor_color_accent));
			inventoryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_inv_count_accent));
		} else {
			visualInspectLayout.setBackground(getResources().getDrawable(R.drawable.shape_ss_left_white));
			visualInspectText.setTextColor(getResources().getColor(R.color.contractor_color_accent));
			visualInspectIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_visual_inspect_accent));
			inventoryLayout.setBackground(getResources().getDrawable(R.drawable.shape_ss_right_accent));
			inventoryText.setTextColor(getResources().getColor(R.color.white));
			inventoryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_inv_count_white));
		}
	}

	/**
	 * Called from onCreate and again on every onResume, so the tab listeners are set anew each
	 * time. Auto saves scanner mode true and unlocks scanning; Manual saves false and requires a
	 * tap.
	 */
	private void setupTabs(boolean isScannerMode) {
		View tabContainer = findViewById(R.id.ll_two_tabs_container);
		tabContainer.setVisibility(View.VISIBLE);

		allProductsButton = (Button) findViewById(R.id.bt_filter_all_products);
		allProductsButton.setTypeface(RobotoTypefaces.getRegular(activity));
		allProductsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateTabSelection(true);
				tapToScanContainer.setVisibility(View.GONE);
				tapToScanRequired = false;
				settings.saveScannerMode(activity, true);
			}
		});

		inStoreButton = (Button) findViewById(R.id.bt_filter_in_store);
		inStoreButton.setText(getResources().getString(R.string.ahri_outdoor_models_filters_in_store) + " " + getResources().getString(R.string.bu_store_branch_flavor));
		inStoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateTabSelection(false);
				tapToScanContainer.setVisibility(View.VISIBLE);
				tapToScanRequired = true;
				settings.saveScannerMode(activity, false);
			}
		});

		updateTabSelection(isScannerMode);
	}

	private void updateTabSelection(boolean isScannerMode) {
		// These labels replace any text given to the buttons in setupTabs, including the in-store
		// label built there.
		allProductsButton.setText("Auto");
		inStoreButton.setText("Manual");

		if (isScannerMode) {
			allProductsButton.setSelected(true);
			allProductsButton.setTextColor(AppUtils.getColorCompat(this, R.color.contractor_color_accent));
			allProductsButton.setAlpha(1f);

			inStoreButton.setSelected(false);
			inStoreButton.setTextColor(AppUtils.getColorCompat(this, R.color.black));
			inStoreButton.setAlpha(0.54f);
			tapToScanContainer.setVisibility(View.GONE);
		} else {
			inStoreButton.setSelected(true);
			inStoreButton.setTextColor(AppUtils.getColorCompat(this, R.color.contractor_color_accent));
			inStoreButton.setAlpha(1f);

			allProductsButton.setSelected(false);
			allProductsButton.setTextColor(AppUtils.getColorCompat(this, R.color.black));
			allProductsButton.setAlpha(0.54f);
			tapToScanContainer.setVisibility(View.VISIBLE);
		}

		tapToScanContainer.setVisibility(tapToScanRequired ? View.VISIBLE : View.GONE);
	}

	private void playBeepSound() {
		// Plays only when sound is on. The sound is looked up through RingtoneManager from an
		// android.resource URI built on this app's package name.
		if (soundEnabled) {
			Uri notification = Uri.parse("android.resource://" + activity.getPackageName() + "/2131755009");
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
		}
	}

	/**
	 * Shows a banner with messageText followed by linkText colored by a link-color resource
	 * through an HTML font tag. errorType 2 and any value not listed get the same info styling.
	 */
	private void showErrorMessage(String messageText, String linkText, int errorType) {
		String htmlText = messageText + "<font color=" + getResources().getString(R.string.bu_color_link_html) + "> " + linkText + "</font> ";
		AppUtils.setHtmlText(errorMessageText, htmlText);
		errorMessageText.setTypeface(RobotoTypefaces.getRegular(activity));
		errorContainer.setVisibility(View.VISIBLE);

		ImageView errorImage = (ImageView) errorContainer.findViewById(R.id.iv_error_message);
		errorImage.setImageResource(R.drawable.error_info);
		errorImage.setVisibility(View.VISIBLE);

		ImageButton closeErrorButton = (ImageButton) errorContainer.findViewById(R.id.ib_error_message);
		closeErrorButton.setImageResource(R.drawable.cancel_info);
		closeErrorButton.setVisibility(View.VISIBLE);

		// 0 = error, 1 = warning, anything else = info
		switch (errorType) {
			case 0:
				errorContainer.setBackgroundColor(AppUtils.getColorCompat(this, R.color.error_message_container_error));
				errorMessageText.setTextColor(AppUtils.getColorCompat(this, R.color.error_message_container_error_text));
				errorImage.setColorFilter(AppUtils.getColorCompat(this, R.color.error_message_container_error_text));
				closeErrorButton.setColorFilter(AppUtils.getColorCompat(this, R.color.error_message_container_error_text));
				break;
			case 1:
				errorContainer.setBackgroundColor(AppUtils.getColorCompat(this, R.color.yellow_warning_pop_ups));
				errorMessageText.setTextColor(AppUtils.getColorCompat(this, R.color.error_message_container_warning_text));
				errorImage.setColorFilter(AppUtils.getColorCompat(this, R.color.error_message_container_warning_text));
				closeErrorButton.setColorFilter(AppUtils.getColorCompat(this, R.color.error_message_container_warning_text));
				break;
			case 2:
				errorContainer.setBackgroundColor(AppUtils.getColorCompat(this, R.color.contractor_color_primary));
				errorMessageText.setTextColor(AppUtils.getColorCompat(this, R.color.gray_for_connection_error_popup_info_text));
				errorImage.setColorFilter(AppUtils.getColorCompat(this, R.color.gray_for_connection_error_popup_info_text));
				closeErrorButton.setColorFilter(AppUtils.getColorCompat(this, R.color.gray_for_connection_error_popup_info_text));
				break;
			default:
				errorContainer.setBackgroundColor(AppUtils.getColorCompat(this, R.color.contractor_color_primary));
				errorMessageText.setTextColor(AppUtils.getColorCompat(this, R.color.gray_for_connection_error_popup_info_text));
				errorImage.setColorFilter(AppUtils.getColorCompat(this, R.color.gray_for_connection_error_popup_info_text));
				closeErrorButton.setColorFilter(AppUtils.getColorCompat(this, R.color.gray_for_connection_error_popup_info_text));
				break;
		}

		// Dismissing the banner also resumes CaptureManager and the barcode view.
		closeErrorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorContainer.setVisibility(View.GONE);
				captureManager.onResume();
				barcodeView.resume();
			}
		});

		// A listener that does nothing makes the banner clickable, so taps on it are consumed and
		// do not reach the views beneath.
		errorContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on the confirmation screen's request code in scan-and-stock mode, and only
		// when "message", "action" and "type" are all present. Other results are ignored.
		if (requestCode == 4 && scanMode == ScanMode.SCAN_AND_STOCK) {
			if (data != null
					&& data.getExtras() != null
					&& data.getExtras().containsKey("message")
					&& data.getExtras().containsKey("action")
					&& data.getExtras().containsKey("type")) {

				errorContainer.setVisibility(View.GONE);
				// The job id comes back from the follow-up screen. A missing key reads as 0.
				stockListJobId = data.getExtras().getInt("stockListJobIdKey");
				String message = (String) data.getExtras().get("message");
				String action = (String) data.getExtras().get("action");
				int errorType = (Integer) data.getExtras().get("type");

				// The result is passed on with result code 4, so whoever started the scanner
				// receives it once the scanner finishes.
				setResult(4, data);

				showErrorMessage(message, action, errorType);
			}
		}
	}

	/**
	 * Preferences are read again on each resume so that changes saved while another screen was in
	 * front take effect here. Clearing resultDelivered last allows the next scan to be delivered.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		captureManager.onResume();
		barcodeView.resume();

		tapToScanRequired = !settings.isScannerMode(this);
		setupTabs(settings.isScannerMode(this));
		applyToggleState(AppServiceLocator.getInstance().getSessionManager().isVisualInspect(activity));
		resultDelivered = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		captureManager.onPause();
		barcodeView.pause();
		// The banner is hidden on pause, so a message from onActivityResult is shown only until
		// the activity next leaves the foreground.
		errorContainer.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		captureManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		captureManager.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The barcode view gets the key first. With the library's handling of the volume keys, the
		// torch can be switched that way, and the torch callbacks below then save the new state.
		return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	/**
	 * torchOn is changed only here and in onTorchOff, so the torch state, the flash button color
	 * and the saved preference stay in step however the torch was switched.
	 */
	@Override
	public void onTorchOn() {
		torchOn = true;
		flashButton.setColorFilter(AppUtils.getColorCompat(activity, R.color.contractor_color_accent));
		settings.saveFlashStateForScanner(activity, true);
	}

	@Override
	public void onTorchOff() {
		torchOn = false;
		flashButton.setColorFilter(AppUtils.getColorCompat(activity, R.color.gray_claims_forms_indicators));
		settings.saveFlashStateForScanner(activity, false);
	}
}
