/*
 * Lists claims in a RecyclerView with a text filter above it. loadClaims builds list items off the
 * main thread from stored claims when the intent's "results_locally" extra is true. It then
 * installs a fresh adapter on the UI thread and, when "results_remotelly" is true, subscribes to
 * the controller's userClaimsSubject to append claims as they arrive. toClaimsItems turns each
 * Claim into a ClaimsItem of display strings. A refreshSubject assigned before onCreate triggers
 * reloads, and item clicks are republished through itemSubject.
 */
package com.es.CEdev.fragments2;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.adapters.ClaimsAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.ClaimsController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.claims.Claim;
import com.es.CEdev.models.claims.ClaimsItem;
import com.es.CEdev.models.claims.ClaimsModelData;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;
import com.urbanairship.UAirship;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class ViewClaimsFragment extends BaseFragment implements ClaimsAdapter.ClaimSelectionListener {
	/**
	 * The hosting activity, cast in onCreate, so the activity must implement ResponseListener; it
	 * receives the screen name on resume and on pause.
	 */
	public ResponseListener screenTracker;
	/**
	 * Must be assigned by the owner before onCreate runs; each emission reruns loadClaims. If it
	 * is still null at onCreate, no reload subscription is made.
	 */
	public PublishSubject<Object> refreshSubject;
	Subscription refreshSubscription;
	Subscription remoteSubscription;
	private ClaimsAdapter.ClaimSelectionListener itemListener = this;
	/**
	 * Publishes every clicked ClaimsItem from onItemClick to outside subscribers.
	 */
	public PublishSubject<Object> itemSubject = PublishSubject.create();
	private View rootView;
	private ClaimsAdapter claimsAdapter;
	private RecyclerView recyclerView;
	private AutoCompleteTextView searchBar;
	private ImageButton gpsButton;
	private Typeface typeface;
	private boolean remoteResults;
	private boolean localResults;
	private ClaimsController claimsRepository;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		screenTracker = (ResponseListener) getActivity();
		typeface = RobotoTypefaces.getRegular(getActivity());
		// Both flags come from the launching intent's extras; a missing key reads as false, but
		// the extras bundle itself must exist.
		remoteResults = getActivity().getIntent().getExtras().getBoolean("results_remotelly");
		localResults = getActivity().getIntent().getExtras().getBoolean("results_locally");
		// The returned ClaimsController supplies both the stored claims and the remote
		// userClaimsSubject.
		claimsRepository = AppServiceLocator.getInstance().getFavoriteService(getActivity());

		if (refreshSubject != null) {
			refreshSubscription = refreshSubject.subscribe(new Action1<Object>() {
				public void call(Object whatever) {
					loadClaims();
				}
			});
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.claim_view_claims_fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);
		setupViews();
		// setupViews runs first so the search bar exists; loadClaims fills the RecyclerView inside
		// rootView later, from another thread.
		loadClaims();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		screenTracker.resolveColor("ViewClaimsFragment");
	}

	@Override
	public void onPause(){
		super.onPause();
		screenTracker.onFailure("ViewClaimsFragment");
	}

	/**
	 * Each call builds a new adapter, so filter text typed earlier is not reapplied to the new
	 * list. With remote results on, it also assigns a new remoteSubscription.
	 */
	private void loadClaims() {
		new Thread(new Runnable() {
			public void run() {
				List<ClaimsItem> items = new ArrayList<>();

				// With local results off, the list starts empty and only remote emissions fill it.
				if (localResults) {
					items = toClaimsItems(claimsRepository.getClaims());
				}

				final List<ClaimsItem> finalItems = items;
				// Adapter and view setup run on the UI thread; the background thread only does the
				// repository read and the conversion.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						claimsAdapter = new ClaimsAdapter(getActivity(), finalItems, itemListener);
						recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_list_of_claims);
						LinearLayoutManager layoutManager = new LinearLayoutManager(UAirship.getApplicationContext());
						recyclerView.setLayoutManager(layoutManager);
						DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
						recyclerView.setItemAnimator(itemAnimator);
						recyclerView.setAdapter(claimsAdapter);

						if (remoteResults) {
							// Each emission is cast to ClaimsModelData, and its claimModelList is
							// converted and appended to the current adapter, after any local
							// items.
							remoteSubscription = claimsRepository.userClaimsSubject.subscribe(new Action1<Object>() {
								public void call(Object whatever) {
									ClaimsModelData data = (ClaimsModelData) whatever;
									List<ClaimsItem> items = toClaimsItems(data.claimModelList);
									claimsAdapter.addClaims(items);
								}
							});
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Returns an empty list for null or empty input; otherwise it makes one item per claim, in
	 * input order, and keeps the source Claim in item.claim.
	 */
	private List<ClaimsItem> toClaimsItems(List<Claim> claims) {
		List<ClaimsItem> result = new ArrayList<>();
		if (claims != null && claims.size() > 0) {
			for (Claim claim : claims) {
				// Status becomes null, not an empty string, when it is missing or empty.
				String claimStatus = (claim != null && claim.claimDetails != null && claim.claimDetails.status != null && !claim.claimDetails.status.isEmpty()) ? claim.claimDetails.status : null;
				// The sort key falls back in order: a non-empty company name, then a non-empty
				// last name, then the unit serial number (empty if null), and an empty string for
				// a null claim. For example, a claim with an empty company name and a filled-in
				// last name sorts by the last name.
				String sortCriteria = (claim != null && claim.customerDetails != null && claim.customerDetails.companyName != null && !claim.customerDetails.companyName.isEmpty()) ? claim.customerDetails.companyName : (claim != null && claim.customerDetails != null && claim.customerDetails.lastName != null && !claim.customerDetails.lastName.isEmpty()) ? claim.customerDetails.lastName : claim != null ? claim.unitDetails.serialNumber == null ? "" : claim.unitDetails.serialNumber : "";
				String title = (claim != null && claim.claimDetails != null && claim.claimDetails.claimNum != null) ? claim.claimDetails.claimNum : "";
				String address = (claim != null && claim.customerDetails != null && claim.customerDetails.address != null && claim.customerDetails.address.address1 != null) ? claim.customerDetails.address.address1 : "";
				// The date is formatted only while the fragment has an activity; otherwise, or
				// without a completion date, it is empty.
				String dateCompleted = (claim != null && claim.serviceDetails != null && claim.serviceDetails.serviceCompleteDate != null && getActivity() != null) ? AppUtils.formatApiDate(getActivity(), claim.serviceDetails.serviceCompleteDate) : "";
				ClaimsItem claimsItem = new ClaimsItem(claimStatus, sortCriteria, title, address, dateCompleted);
				claimsItem.claim = claim;
				result.add(claimsItem);
			}
		}
		return result;
	}

	private void setupViews() {
		searchBar = (AutoCompleteTextView) rootView.findViewById(R.id.actv_search_bar);
		searchBar.setHint(getActivity().getResources().getString(R.string.view_claim_search_hint));
		searchBar.setTypeface(typeface);

		// textChanges emits the current text as soon as it is subscribed; skip(1) drops that first
		// value, so filtering starts with the first real edit.
		com.jakewharton.rxbinding.widget.RxTextView.textChanges(searchBar).skip(1).subscribe(new Action1<CharSequence>() {
			public void call(CharSequence query) {
				applyFilter(query);
			}

			private void applyFilter(CharSequence search) {
				// Filtering goes to whichever adapter loadClaims last installed.
				claimsAdapter.getFilter().filter(search);
			}
		});

		gpsButton = (ImageButton) rootView.findViewById(R.id.ib_search_bar_gps_location);
		// The button only shows a gray-tinted search icon; no click handler is attached here.
		gpsButton.setImageResource(R.drawable.abc_ic_search_api_mtrl_alpha);
		gpsButton.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.gray));
	}

	@Override
	public void onItemClick(ClaimsItem item) {
		itemSubject.onNext(item);
	}
}
