/*
 * Renders a leaderboard tile in one of two modes, chosen from the host activity. On
 * DailyGiveawayPageActivity it requests 5 leaders and shows a header message, compact rows and a
 * show-more link. Anywhere else it requests 50 leaders and shows numbered rows. load binds a
 * provisional header, subscribes to the controller's leaderboardLoaded and leaderboardError
 * streams, shows the menu service and requests the participants. Whichever stream fires calls
 * unsubscribeAll, which ends both subscriptions and calls showCurrent on the menu service. On
 * success the header, show-more link and rows are then bound from the response summary, and the
 * row collapses to zero height when there are no leaders.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.DailyGiveawayPageActivity;
import com.es.CEdev.activities.landingPages.LeaderBoardPageActivity;
import com.es.CEdev.controller.DailyGiveawayController;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.models.giveaway.LeaderboardEntry;
import com.es.CEdev.models.giveaway.LeaderboardResponse;
import com.es.CEdev.models.giveaway.LeaderboardSummary;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.GiveawayHelper;
import com.es.CEdev.utils.RobotoTypefaces;
import rx.Subscription;
import rx.functions.Action1;

import java.util.List;

/**
 * Leader board view holder
 *
 * Used for displaying the leader board in the daily giveaway experience
 */
public class LeaderBoardViewHolder extends RecyclerView.ViewHolder {

    private TextView headerMessageView;
    private TextView showMoreView;
    private LinearLayout rowsContainer;
    private Activity activity;
    private View itemRoot;
    /**
     * Fixed at construction, this flag decides the request limit, the row layout, whether
     * positions are shown, and whether the header and show-more are bound.
     */
    private boolean isDailyGiveaway;
    /**
     * Both subscriptions stay null until subscribeLoads runs. unsubscribeAll dereferences them
     * without a check, so it requires load to have been called first.
     */
    private Subscription boardSubscription;
    private Subscription userSubscription;
    private Typeface regularTypeface;
    private Typeface boldTypeface;

    /**
     * Opens the full leaderboard page. LEADER_BOARD is stored under "landingTypeKey" inside a
     * Bundle, and that Bundle is nested under "bundleKey" in the intent.
     */
    @NonNull
    private View.OnClickListener showMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, LeaderBoardPageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("landingTypeKey", LandingType.LEADER_BOARD);
            intent.putExtra("bundleKey", bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    };

    /**
     * Attached only in the header's not-logged-in branch, where the header view is also enabled.
     */
    private View.OnClickListener signInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtils.startAuthentication(activity,"signIn");
        }
    };

    /**
     * Unsubscribing first means a second emission cannot rebind this holder. The header and
     * show-more exist only in daily mode, but rows are bound in both modes.
     */
    private Action1<LeaderboardResponse> boardLoadListener = new Action1<LeaderboardResponse>() {
        @Override
        public void call(LeaderboardResponse leaderboardResponse) {
            unsubscribeAll();
            LeaderboardSummary summary = leaderboardResponse.summary;
            if (isDailyGiveaway) {
                bindHeader(summary);
                bindShowMore(leaderboardResponse);
            }
            bindLeaders(summary);

        }
    };
    /**
     * After an error the header keeps the provisional text bound by load, and the rows are left
     * untouched.
     */
    private Action1<Object> boardErrorListener = new Action1<Object>() {
        @Override
        public void call(Object error) {
            unsubscribeAll();
            Toast.makeText(activity, activity.getString(R.string.bad_request_error_message), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Constructor
     * @param itemView The root view
     * @param activity Calling activity - Used to check if this is a DailyGiveawayPageActivity
     */
    public LeaderBoardViewHolder(@NonNull View itemView, Activity activity) {
        super(itemView);
        this.itemRoot = itemView;
        this.activity = activity;
        this.isDailyGiveaway = activity instanceof DailyGiveawayPageActivity;
        this.regularTypeface = RobotoTypefaces.getRegular(activity);
        // The bold fallback typeface is used for row positions and entry counts. Names and the
        // invite button use the regular typeface.
        this.boldTypeface = RobotoTypefaces.getBoldFallback(activity);
        bindViews(itemView);
    }

    private void bindViews(View itemView){
        this.headerMessageView = itemView.findViewById(R.id.daily_give_away_feature_leader_board_header_message_text_view);
        this.showMoreView = itemView.findViewById(R.id.daily_give_away_feature_leader_board_show_more_text_view);
        this.rowsContainer = itemView.findViewById(R.id.daily_give_away_leader_board_rows_container);
    }

    /**
     * Method used to query and display the leader board details
     */
    public void load() {
        // The header is bound from a fresh summary so it shows a message before the network
        // response arrives.
        LeaderboardSummary emptySummary = new LeaderboardSummary();
        if (isDailyGiveaway) {
            bindHeader(emptySummary);
        }
       subscribeLoads();
    }

    /**
     * Method used to bind the leader board entries into the leader board
     * @param summary LeaderboardSummary which is managed and displayed based on state of the leader board using the page
     */
    private void bindLeaders(final LeaderboardSummary summary) {
        // A null leaders list throws here. An empty list clears the previous rows and collapses
        // the row.
        int size = summary.leaders.size();
        if (size > 0) {
            addLeaderRows(summary.leaders);
        } else {
            rowsContainer.removeAllViews();
        }
        // For example, size 3 sets the row to WRAP_CONTENT and size 0 collapses it to height 0.
        setListHeight(size);
    }

    /**
     * Adds leader rows to the linear layout using RowsContainer
     * @param leaders List of leaders that need to be displayed as rows
     */
    private void addLeaderRows(List<LeaderboardEntry> leaders) {
        // Old rows are cleared first so that a second response replaces the rows instead of
        // appending to them.
        rowsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        for (int i = 0; i < leaders.size(); i++) {
            LeaderboardEntry leader = leaders.get(i);
            // Inflated with no parent, so the row layout's root layout params are not applied
            // until addView.
            View leaderRow = inflater.inflate(
                    isDailyGiveaway ? R.layout.daily_giveaway_leaderboard_item_row : R.layout.daily_giveaway_leaderboard_page_item_row
                    , null, false);
            // Positions appear only on the full page and are one-based. For example, index 0 is
            // shown as "1.".
            if (!isDailyGiveaway) {
                TextView positionTextView = leaderRow.findViewById(R.id.daily_giveaway_leader_text_view_position);
                positionTextView.setTypeface(this.boldTypeface);
                positionTextView.setText(String.format("%s.", String.valueOf(i + 1)));
            }
            TextView nameTextView = leaderRow.findViewById(R.id.daily_giveaway_leader_name_text_view);
            nameTextView.setTypeface(this.regularTypeface);
            Button inviteButton = leaderRow.findViewById(R.id.daily_giveaway_invite_button);
            inviteButton.setTypeface(this.regularTypeface);
            TextView entriesNumber = leaderRow.findViewById(R.id.daily_giveaway_leader_entries);
            entriesNumber.setTypeface(this.boldTypeface);
            nameTextView.setText(leader.name);
            // A leader with no entry count gets its count hidden and an invite button that shares
            // via GiveawayHelper instead.
            if (leader.entries != null) {
                entriesNumber.setText(activity.getString(R.string.weekly_giveaway_number_of_entries, leader.entries));
            } else {
                entriesNumber.setVisibility(View.GONE);
                inviteButton.setVisibility(View.VISIBLE);
                inviteButton.setOnClickListener(GiveawayHelper.createShareListener(this.activity));
            }
            rowsContainer.addView(leaderRow);
        }
    }

    /**
     * Binds the message at the top of the leader board Landing Page
     * @param summary the leader board summary
     */
    private void bindHeader(LeaderboardSummary summary) {
        // Login is checked first: a logged-out user sees the sign-in prompt whatever the summary
        // holds. A null registered flag counts as not registered.
        boolean isAuthenticated = AppServiceLocator.getInstance().getTokenService(activity).isLoggedIn();
        boolean isRegistered = summary.registered != null? summary.registered : false;
        if (!isAuthenticated) {
            headerMessageView.setText(this.activity.getResources().getString(R.string.weekly_giveaway_leader_board_not_authenticated_user_message));
            headerMessageView.setTextColor(ContextCompat.getColor(this.activity, R.color.contractor_color_accent));
            headerMessageView.setOnClickListener(this.signInClickListener);
            headerMessageView.setEnabled(true);

        } else if (isRegistered) {
            // A null entryCount is shown as 0. The formatted string is then parsed as HTML, so
            // markup in the resource is rendered.
            int entries = summary.entryCount != null? summary.entryCount : 0;
            String registeredMessage = this.activity.getResources().getString(R.string.weekly_giveaway_leader_board_registered_user_message, entries);
            Spanned html;
            // FROM_HTML_MODE_LEGACY exists only from API 24 (N). Older devices use the
            // single-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                html = Html.fromHtml(registeredMessage, Html.FROM_HTML_MODE_LEGACY);
            } else {
                html = Html.fromHtml(registeredMessage);
            }
            headerMessageView.setText(html);
            headerMessageView.setTextColor(ContextCompat.getColor(this.activity, R.color.daily_giveaway_blue));
            // Only the not-logged-in header stays enabled. The registered and not-registered
            // messages are disabled text.
            headerMessageView.setEnabled(false);
        } else {
            headerMessageView.setText(this.activity.getResources().getString(R.string.weekly_giveaway_leader_board_not_registered_user_message));
            headerMessageView.setTextColor(ContextCompat.getColor(this.activity, R.color.daily_giveaway_blue));
            headerMessageView.setEnabled(false);
        }
    }

    /**
     * Binds clickable message directing the user to the leader board Landing Page for a list of the
     * more old entries
     * @param leaderboardResponse the loaded leader board response
     */
    private void bindShowMore(LeaderboardResponse leaderboardResponse) {
        // Shown only when exactly 5 leaders came back, which equals the daily limit requested in
        // subscribeLoads. For example, 4 leaders hides the link and 5 shows it.
        boolean showMore = activity instanceof DailyGiveawayPageActivity &&
                leaderboardResponse.summary.leaders.size() == 5;
        showMoreView.setVisibility(showMore ? View.VISIBLE : View.GONE);
        showMoreView.setOnClickListener(showMoreClickListener);
    }

    // sets the height of this row to wrap its content, or collapses it when there are no entries
    private void setListHeight(final int size) {
        // The subscriptions here set no scheduler, so the listener may run off the main thread.
        // The layout change is therefore posted to the UI thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cast requires the item view to carry RecyclerView.LayoutParams, which means
                // it must already be laid out by a RecyclerView.
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemRoot.getLayoutParams();
                layoutParams.height = size == 0 ? 0 : RecyclerView.LayoutParams.WRAP_CONTENT;
                itemRoot.setLayoutParams(layoutParams);
            }
        });
    }

    // subscribes to the leader board result and error streams
    // and requests the leader board participants
    private void subscribeLoads() {
        DailyGiveawayController controller = AppServiceLocator.getInstance().getInventoryService(this.activity);
        // The menu service is shown before the request. unsubscribeAll calls showCurrent on the
        // same service when either stream fires.
        AppServiceLocator.getInstance().getMenuService(this.activity).show(this.activity);
        // The limits are 5 rows for the daily tile and 50 for the full page. The 5 must stay in
        // step with the check in bindShowMore.
        Integer leaderBoardLimit = isDailyGiveaway ? 5 : 50;
        // Both listeners subscribe before the request is made, so a fast response is not missed.
        boardSubscription = controller.leaderboardLoaded.subscribe(boardLoadListener);
        userSubscription = controller.leaderboardError.subscribe(boardErrorListener);
        // An empty token is sent as null. getThirdPartyUserToken must return non-null here,
        // because isEmpty is called on its result.
        controller.getLeaderBoardParticipants(leaderBoardLimit, !AppServiceLocator.getInstance().
                getSessionManager().getThirdPartyUserToken(this.activity).isEmpty()? AppServiceLocator.getInstance().
                getSessionManager().getThirdPartyUserToken(this.activity) : null);
    }

    // unsubscribing from Actions
    public void unsubscribeAll() {
        // This is public, but it relies on load having set both subscriptions. Both listeners call
        // it before doing anything else.
        AppServiceLocator.getInstance().getMenuService(this.activity).showCurrent();
        userSubscription.unsubscribe();
        boardSubscription.unsubscribe();
    }

}
