/*
 * Drives a warranty navigation card that shows how many claims the user has and decides where a
 * tap on it leads. The constructor finds the views, then bind sets the title and icon and calls
 * loadCounts, which subscribes to the claims repository's success and error subjects before asking
 * it for user claims. A success counts remote claims on a background thread, adds the locally held
 * claims, and back on the UI thread writes the total and picks the click action; an error shows an
 * unavailable message and makes a tap retry the load.
 */
package com.es.CEdev.adapters.cards;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.activities.ClaimsFragmentActivity;
import com.es.CEdev.controller.ClaimsController;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.models.claims.ClaimsModelData;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ViewClaimsCardHolder extends RecyclerView.ViewHolder {

    private LinearLayout containerView;

    private TextView titleView;
    private TextView subtitleView;

    private ImageView iconView;

    /**
     * Both subscriptions are one-shot: each callback unsubscribes, and loadCounts drops any left
     * from a previous call before subscribing again.
     */
    Subscription claimsSubscription;
    Subscription warrantySubscription;

    private Activity activity;
    private ClaimsController claimsRepository;

    private EntitlementWaitingPopup serviceHelper;

    /**
     * Written on the background counting thread and read by claimsClickListener to tell the claims
     * screen where results exist.
     */
    private boolean hasRemoteClaims;
    private boolean hasLocalClaims;

    public ViewClaimsCardHolder(View view, Activity activity, int iconResId, String title) {
        super(view);
        this.activity = activity;
        this.claimsRepository = AppServiceLocator.getInstance().getFavoriteService(activity);
        this.serviceHelper = AppServiceLocator.getInstance().getMenuService(activity);

        TextView mainTitle = (TextView)view.findViewById(R.id.tv_warranty_navigation_card_text);
        mainTitle.setVisibility(View.GONE);

        this.subtitleView = (TextView)view.findViewById(R.id.tv_warranty_navigation_card_text2);
        this.subtitleView.setTypeface(RobotoTypefaces.getRegular(activity));
        this.subtitleView.setVisibility(View.VISIBLE);

        this.titleView = (TextView)view.findViewById(R.id.tv_warranty_navigation_card_title);
        this.titleView.setTypeface(RobotoTypefaces.getRegular(activity));

        this.iconView = (ImageView) view.findViewById(R.id.iv_warranty_card_icon);
        this.containerView = (LinearLayout)view.findViewById(R.id.ll_warranty_navigation_card_container);
        // claimsClickListener is a field initializer, which Java runs after super(view) and before
        // this body, so it is already set here.
        this.containerView.setOnClickListener(this.claimsClickListener);
        this.bind(iconResId, title);
    }

    /**
     * Can be called again to rebind; each call starts a fresh claims request.
     */
    public void bind(int iconResId, String title) {
        this.titleView.setText(title);
        this.iconView.setImageResource(iconResId);
        this.loadCounts();
    }

    public void loadCounts() {
        /* loads claims count */
        if (claimsSubscription != null) {
            claimsSubscription.unsubscribe();
            claimsSubscription = null;
        }
        if (warrantySubscription != null) {
            warrantySubscription.unsubscribe();
            warrantySubscription = null;
        }
        // Listener #1, if request sucessfully received #
        claimsSubscription = claimsRepository.userClaimsSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object result) {
                // Unsubscribing both ends this round, so a later error publication does not
                // overwrite the count.
                if (claimsSubscription != null) {
                    claimsSubscription.unsubscribe();
                }
                if (warrantySubscription != null) {
                    warrantySubscription.unsubscribe();
                }

                serviceHelper.showCurrent();

                // thread for filter data - avoid blocking main thread
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        ClaimsModelData data = (ClaimsModelData)result;

                        final int remoteClaimsCount;
                        // A null result or a null list counts as zero remote claims.
                        if (data != null && data.claimModelList != null) {
                            remoteClaimsCount = data.claimModelList.size();
                        } else {
                            remoteClaimsCount = 0;
                        }

                        hasRemoteClaims = remoteClaimsCount > 0;
                        hasLocalClaims = claimsRepository.getClaims().size() > 0;

                        // getClaims is read again for the total; e.g. 2 remote and 1 local claim
                        // give the subtitle 3 followed by the available-claims text.
                        final int claimsCount = remoteClaimsCount + claimsRepository.getClaims().size();

                        activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                String title = String.valueOf(claimsCount) + " " + activity.getResources().getString(R.string.service_bench_view_claims_availables);
                                subtitleView.setText(title);
                                subtitleView.setVisibility(View.VISIBLE);

                                // With no claims a tap only shows an info dialog instead of
                                // opening the claims screen.
                                if (claimsCount == 0) {
                                    containerView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            new MaterialDialog.Builder(activity)
                                                    .title(activity.getResources().getString(R.string.service_bench_transfer_claim_go_back_popup_title))
                                                    .content(activity.getResources().getString(R.string.no_claims_to_show))
                                                    .positiveText(R.string.button_ok)
                                                    .show();
                                        }
                                    });
                                } else {
                                    containerView.setOnClickListener(claimsClickListener);
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        // Listener #2, if request with error
        warrantySubscription = claimsRepository.userClaimsErrorSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object error) {
                if (warrantySubscription != null) {
                    warrantySubscription.unsubscribe();
                }

                serviceHelper.showCurrent();

                subtitleView.setText(activity.getResources().getString(R.string.service_bench_view_service_unavailable));
                subtitleView.setVisibility(View.VISIBLE);

                // A tap after an error retries: warrantyClickListener calls show on the helper and
                // runs loadCounts again.
                containerView.setOnClickListener(warrantyClickListener);
            }
        });

        // Both listeners are subscribed above before the request fires, so they are in place when
        // its result is published.
        List<String> causes = new ArrayList<String>();
        causes.add("carrier");

        // Fires #1 request for claims
        claimsRepository.requestUserClaims(causes);
    }

    private View.OnClickListener claimsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, ClaimsFragmentActivity.class);
            intent.putExtra("currentFragment", "claimsViewClaims");
            intent.putExtra("results_remotelly", hasRemoteClaims);
            intent.putExtra("results_locally", hasLocalClaims);
            // Starts the claims screen for a result with request code 100, so the hosting activity
            // receives it in onActivityResult.
            activity.startActivityForResult(intent, 100);
        }
    };

    private View.OnClickListener warrantyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            serviceHelper.show(activity);
            loadCounts();
        }
    };

}
