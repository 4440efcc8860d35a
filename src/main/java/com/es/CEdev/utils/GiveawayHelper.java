/*
 * Runs the giveaway countdown and builds the listeners used by the giveaway screens.
 * updateCountdown picks a target date, where a cached preview date from the session manager wins
 * over the argument, turns it into milliseconds left and passes that to startCountdown.
 * startCountdown keeps one CountDownTimer per seconds view, writes zero-padded days, hours,
 * minutes and seconds on each tick, and stops or restarts the timer as that view leaves or rejoins
 * the window. The other methods return listeners that start the daily giveaway activity, open the
 * giveaway page or share a referral link, and attach them to buttons.
 */
package com.es.CEdev.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.activities.DailyGiveawayActivity;
import com.es.CEdev.activities.landingPages.DailyGiveawayPageActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.utils.giveaway.ArgumentsHelper;
import com.es.CEdev.utils.giveaway.ArgumentsListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GiveawayHelper {
    /**
     * Holds the running timer for each seconds TextView. Each start removes and cancels the view's
     * previous entry, so a view bound many times has at most one ticking timer.
     */
    private static final Map<TextView, CountDownTimer> countdownTimers = new HashMap<>();

    public static void updateCountdown(
            String giveawayTimestamp,
            String logTag,
            Context context,
            TextView daysTv,
            TextView hoursTv,
            TextView minutesTv,
            TextView secondsTv,
            Logger logger) {
        // A null timestamp returns before the cache is read, so a cached preview date takes effect
        // only when some timestamp was passed in.
        if (giveawayTimestamp == null) {
            return;
        }

        //Retrieve the cached value;
        String cachedGiveawayLandingFlowTimeStamp = AppServiceLocator.getInstance().getSessionManager().getPreviewDate(context);

        //Use the cached value when present
        if (cachedGiveawayLandingFlowTimeStamp != null && !cachedGiveawayLandingFlowTimeStamp.isEmpty()) {
            giveawayTimestamp = cachedGiveawayLandingFlowTimeStamp;
        }

        //Calculate remaining time
        Locale locale = AppUtils.getLocale(context);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
        // A blank target starts nothing, and any earlier timer on these views keeps running.
        if (!giveawayTimestamp.trim().equalsIgnoreCase("")) { // Checking if is empty|blank string
            try {
                // The pattern has no time part, so the target is midnight at the start of that day
                // in the default time zone. Example: at 18:00 the day before, remainingTime is 6
                // h, which is 21,600,000 ms.
                Date dateObj = simpleDateFormat.parse(giveawayTimestamp);
                Date currentDate = new Date();
                long remainingTime = dateObj.getTime() - currentDate.getTime();
                startCountdown(remainingTime, daysTv, hoursTv, minutesTv, secondsTv);

            } catch (ParseException e) {
                logger.log(logTag, 'e', e.toString());
            } catch (Exception e) {
                // Any other failure, including a runtime exception while starting the timer, is
                // logged the same way instead of being thrown to the caller.
                logger.log(logTag, 'e', e.toString());
            }
        }
    }

    private static void startCountdown(long remainingTime, final TextView daysTv, final TextView hoursTv, final TextView minutesTv, final TextView secondsTv) {
        // The old timer is removed and cancelled before the time check, so even a past target
        // stops a countdown already bound to this view.
        CountDownTimer previousTimer = countdownTimers.remove(secondsTv);
        if (previousTimer != null) {
            previousTimer.cancel();
        }
        // Targets of 1000 ms or less, including dates already past, start nothing and leave the
        // digits showing whatever they last held.
        if (remainingTime > 1000) {
            // The end is pinned to elapsedRealtime, a clock that wall-clock changes don't move, so
            // a restart after detaching works out the time still left from this fixed point.
            final long endTime = SystemClock.elapsedRealtime() + remainingTime;
            final CountDownTimer timer = new CountDownTimer(remainingTime, 1000) {
                @Override
                public void onTick(long millsUntilFinished) {
                    String days;
                    String hours;
                    String minutes;
                    String seconds;

                    // Calculate days
                    long oDays = AppUtils.toDays(millsUntilFinished);
                    // Each unit is subtracted from remainingTime before the next one is computed,
                    // so hours, minutes and seconds hold only the remainder below the larger unit.
                    long remainingTime = millsUntilFinished - AppUtils.daysToMillis(oDays);
                    days = padTime(oDays);
                    daysTv.setText(days);

                    // Calculate hours
                    long oHours = AppUtils.toHours(remainingTime);
                    remainingTime = remainingTime - AppUtils.hoursToMillis(oHours);
                    hours = padTime(oHours);
                    hoursTv.setText(hours);

                    // Calculate minutes
                    long oMinutes = AppUtils.toMinutes(remainingTime);
                    remainingTime = remainingTime - AppUtils.minutesToMillis(oMinutes);
                    minutes = padTime(oMinutes);
                    minutesTv.setText(minutes);

                    // Calculate seconds
                    long oSeconds = AppUtils.toSeconds(remainingTime);
                    seconds = padTime(oSeconds);
                    secondsTv.setText(seconds);
                }

                @Override
                public void onFinish() {
                }
            };
            // start() returns the timer itself, so the map keeps the running instance that the
            // detach listener compares against.
            countdownTimers.put(secondsTv, timer.start());
            // A detached view stops its timer; a card shown again without a new bind (a recycled
            // row scrolled back) starts it again for the time left.
            secondsTv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                // Set once this listener has cancelled the timer on detach; only then does a later
                // attach restart the countdown.
                private boolean stopped;

                @Override
                public void onViewAttachedToWindow(View v) {
                    if (stopped) {
                        v.removeOnAttachStateChangeListener(this);
                        // The listener removes itself first because the restart registers a fresh
                        // listener for the new timer. endTime minus now gives the time still left,
                        // and a value of one second or less ends the countdown.
                        startCountdown(endTime - SystemClock.elapsedRealtime(), daysTv, hoursTv, minutesTv, secondsTv);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // If the map now holds a different timer, the view was bound again and that
                    // timer owns it, so this listener only unregisters and cancels nothing.
                    if (countdownTimers.get(v) == timer) {
                        countdownTimers.remove(v).cancel();
                        stopped = true;
                    } else {
                        v.removeOnAttachStateChangeListener(this);
                    }
                }
            });
        }
    }

    /**
     * Clamps negatives to zero and pads single digits: 7 gives 07, -3 gives 00, 12 stays 12, and
     * 125 gives 125 without truncation.
     */
    private static String padTime(long time) {
        //If the received time is less than 0, set it to 0
        if (0 > time) {
            time = 0;
        }

        String hiddenZero = "";

        if (time < 10) {
            hiddenZero = "0";
        }

        return hiddenZero + time;
    }

    public static View.OnClickListener createEnterListener(final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = DailyGiveawayActivity.createBaseIntent(context);
                context.startActivity(intent);
            }
        };
    }

    public static View.OnClickListener createOpenPageListener(final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGiveawayPage(context);
            }
        };
    }

    /**
     * With the invite flag set, the button is relabeled and shares the referral link; otherwise it
     * keeps its existing text and starts the daily giveaway activity.
     */
    public static void bindInviteButton(Button btn, final Activity activity, boolean showInviteButton) {
        if (showInviteButton) {
            String txtInvite = activity.getResources().getString(R.string.weekly_giveaway_tell_a_friend);
            btn.setText(txtInvite);
            btn.setOnClickListener(createShareListener(activity));
        } else {
            btn.setOnClickListener(createEnterListener(activity));
        }
    }

    public static View.OnClickListener createShareListener(final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The referral link is built at click time and sent through a system chooser as
                // the plain-text body, under the share subject string.
                String link = ReferralLinks.buildReferralLink(context);
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                String shareBody = link;
                String shareSubject = context.getResources().getString(R.string.weekly_giveaway_share_message_subject);
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                sharingIntent.setType("text/plain");
                Intent chosenIntent = Intent.createChooser(sharingIntent, "");
                context.startActivity(chosenIntent);
            }
        };
    }

    public static void openGiveawayPage(Context context) {
        DailyGiveawayPageActivity.launch(context);
    }

    public static void bindGiveawayDetails(final Activity activity,
                                           final Bundle data,
                                           final ArgumentsHelper args,
                                           final ArgumentsListener argumentsListener,
                                           int prize,
                                           int days,
                                           int entries) {
        // Configures the arguments helper with the bundle and the prize and day counts, then
        // attaches it with the entry count. The listener then gets the regular Roboto face and the
        // analytics logger before its own attach.
        args.setArguments(data);
        args.setCounts(prize, days);
        args.attach(activity, entries);

        Typeface robotoRegular = RobotoTypefaces.getRegular(activity);
        argumentsListener.setTypeface(robotoRegular);
        argumentsListener.setLogger(AppServiceLocator.getInstance().getAnalyticsService(activity));
        argumentsListener.attach(activity);
    }

    public static String getStartsInText(String countDown, Context context) {
        String startsInTxt = context.getResources().getString(R.string.weekly_game_starts_in_placeholder, countDown);
        return startsInTxt;
    }
}
