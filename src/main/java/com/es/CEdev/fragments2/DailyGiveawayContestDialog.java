/*
 * Shows a titleless dialog with a contest image and three buttons, and records in preferences how
 * the user turned it away. newInstance packs the image URL and game id into arguments, onCreate
 * unpacks them, and onCreateView loads the image and wires the buttons. The "do not show" button
 * sets one of two suppression flags and clears the other. The "not now" button and the toolbar
 * navigation arrow do the reverse, so after any of them exactly one flag is set. onCreateView must
 * run before any click, since it assigns prefs and toolbar.
 */
package com.es.CEdev.fragments2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.es.Baker.R;
import com.es.CEdev.activities.DailyGiveawayActivity;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.GlideImageLoader;

public class DailyGiveawayContestDialog extends DialogFragment {
    private static final String TAG = "l";
    private GlideImageLoader imageLoader;
    private AppPreferences prefs;
    private String imageUrl;
    private Toolbar toolbar;
    private String gameId;

    /**
     * Opens DailyGiveawayActivity through its force-home intent; this handler does not dismiss the
     * dialog.
     */
    View.OnClickListener enterClickListener = view -> {
        Intent intent = DailyGiveawayActivity.createForceHomeIntent(getActivity(), true);
        startActivity(intent);
    };


    /**
     * Chooses suppression until the next game and stores the current gameId with it, then clears
     * the 48-hour flag so the two choices are never both set.
     */
    View.OnClickListener doNotShowClickListener = view -> {
        prefs.saveDailyGiveawayDontShowUntilNextGame(getActivity(), true);
        prefs.saveDailyGiveawayGameId(getActivity(), gameId);
        if(prefs.isDailyGiveawayDontShow48h(getActivity())) {
            prefs.saveDailyGiveawayDontShow48h(getActivity(), false);
        }
        dismiss();
    };

    View.OnClickListener notNowClickListener = view -> {
        markDismissed();
        dismiss();
    };

    public static DailyGiveawayContestDialog newInstance(String url, String gameId) {
        Bundle args = new Bundle();
        args.putString("dailyGiveawayPopupImage", url);
        args.putString("dailyGiveawayPopupGameId", gameId);

        DailyGiveawayContestDialog fragment = new DailyGiveawayContestDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or keys fall back to "", so imageUrl and gameId are never null after
        // onCreate.
        imageUrl = getArguments() != null ? getArguments().getString("dailyGiveawayPopupImage", "") : "";
        gameId = getArguments() != null ? getArguments().getString("dailyGiveawayPopupGameId", "") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.daily_giveaway_contest, container, false);
        ImageView enterContestImage = (ImageView) view.findViewById(R.id.daily_giveaway_enter_contest_image);
        imageLoader = new GlideImageLoader(getActivity());
        // prefs is assigned here rather than in onCreate, so every click listener depends on this
        // view having been created first.
        prefs = AppServiceLocator.getInstance().getSessionManager();

        // An empty URL skips the load, leaving the image view as the layout defines it.
        if(!imageUrl.isEmpty()) {
            imageLoader.loadUrl(getActivity(), imageUrl, enterContestImage);
        }

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        Button shareButton = (Button) view.findViewById(R.id.daily_giveaway_enter_contest_button);
        shareButton.setOnClickListener(enterClickListener);

        Button doNotShowButton = (Button) view.findViewById(R.id.daily_giveaway_enter_do_not_show_button);
        doNotShowButton.setOnClickListener(doNotShowClickListener);

        Button mNotNowButton = (Button) view.findViewById(R.id.daily_giveaway_enter_not_at_this_time_button);
        mNotNowButton.setOnClickListener(notNowClickListener);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the window's title bar so only the inflated layout is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // toolbar was found in onCreateView, which runs before this callback; the navigation arrow
        // behaves exactly like the "not now" button.
        toolbar.setNavigationOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markDismissed();
                dismiss();
            }
        });
    }

    /**
     * Sets the 48-hour flag and clears the until-next-game flag, the mirror of
     * doNotShowClickListener; it reads prefs, so the view must already have been created.
     */
    public void markDismissed() {
        prefs.saveDailyGiveawayDontShow48h(getActivity(), true);
        if(prefs.isDailyGiveawayDontShowUntilNextGame(getActivity())){
            prefs.saveDailyGiveawayDontShowUntilNextGame(getActivity(), false);
        }
    }
}
