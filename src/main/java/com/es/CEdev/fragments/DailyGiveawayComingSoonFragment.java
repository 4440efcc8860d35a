package com.es.CEdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.fragments3.BaseWidget;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.utils.GiveawayHelper;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.giveaway.ArgumentsHelper;
import com.es.CEdev.utils.giveaway.ArgumentsListener;

/**
 * Daily Giveaway Coming Soon Fragment
 * Displays a daily giveaway that has not started yet, with a countdown to its start.
 */
public class DailyGiveawayComingSoonFragment extends BaseWidget implements ArgumentsListener {

    /**
     * Countdown Helper Class
     */
    private ArgumentsHelper countdownHelper;

    /**
     * Card Detail View Header Title
     */
    private TextView headerTitle;

    /**
     * Days Text View
     * To display the countdown days
     */
    private TextView daysText;

    /**
     * Hours Text View
     * To display the countdown hours
     */
    private TextView hoursText;

    /**
     * Minutes Text View
     * To display the countdown minutes
     */
    private TextView minutesText;

    /**
     * Seconds Text View
     * To display the countdown seconds
     */
    private TextView secondsText;

    /**
     * Image View
     * To display the image
     */
    private ImageView imageView;

    /**
     * Action Button
     * To display the button to perform an action
     */
    private Button actionButton;

    /**
     * Daily Giveaway Data
     * To display the details of the daily giveaway
     */
    private GameData giveawayData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because bindGiveawayDetails receives it.
        countdownHelper = new ArgumentsHelper(this);
        // getArguments() is used without a null check and must carry "daily_giveaway_data".
        // giveawayData is then dereferenced by every setup step in onCreateView.
        Bundle extras = getArguments();
        giveawayData = extras.getParcelable("daily_giveaway_data");
        GiveawayHelper.bindGiveawayDetails(getActivity(), extras, countdownHelper, this, padding, margin, gravity);
        imLoader = new GlideImageLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        container = (ViewGroup) inflater.inflate(getLayoutId(), parent, false);
        // The countdown views are looked up and given their typeface before startCountdown, which
        // receives them.
        headerTitle = container.findViewById(R.id.daily_give_coming_soon_header_title);
        daysText = container.findViewById(R.id.days);
        daysText.setTypeface(typeface);
        hoursText = container.findViewById(R.id.hours);
        hoursText.setTypeface(typeface);
        minutesText = container.findViewById(R.id.minutes);
        minutesText.setTypeface(typeface);
        secondsText = container.findViewById(R.id.seconds);
        secondsText.setTypeface(typeface);
        // Every step below reads container or its children, so all of them run only after the
        // inflate.
        setHeaderTitle();
        startCountdown();
        loadImage();
        setupActionButton();
        return container;
    }

    /**
     * Sets the header title of the daily giveaway details screen
     */
    private void setHeaderTitle() {
        String startsIn = GiveawayHelper.getStartsInText(giveawayData.gameName, context);
        headerTitle.setText(startsIn);
    }

    /**
     * Starts the countdown for the daily giveaway.
     */
    private void startCountdown() {
        GiveawayHelper.updateCountdown(giveawayData.gameStart,
                "DailyGiveawayComingSoonFragment",
                context,
                daysText,
                hoursText,
                minutesText,
                secondsText,
                logger);
    }

    /**
     * Loads the image of the giveaway
     */
    private void loadImage() {
        ArgumentsHelper.loadImage(context, imLoader, container, imageView, title);
    }

    /**
     * Sets up the action button for this particular giveaway
     */
    private void setupActionButton() {
        actionButton = container.findViewById(R.id.coming_soon_action);
        actionButton.setTypeface(typeface);
        // The invite data comes from the parceled giveaway, so the button depends on those
        // arguments.
        GiveawayHelper.bindInviteButton(actionButton, getActivity(), giveawayData.registered);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.daily_giveaway_coming_soon;
    }
}
