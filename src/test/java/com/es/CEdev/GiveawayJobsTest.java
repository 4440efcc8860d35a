/*
 * Runs the daily giveaway from Home through the test backend: the Home card and its shop link, the
 * profile form, the giveaway page with bonus entries and daily prizes, the Home banner cards, and
 * the leaderboard. Each test starts with home(), which goes through first-run onboarding and
 * declines the contest popup. Most tests then reach the giveaway page through enter(), which fills
 * and saves the profile form. Checks read screen text through Host. They compare the number of
 * bodies that backend.posted(kind) returns before and after an action, so posts recorded earlier
 * do not skew them. The banner test edits backend.db and restores it in a finally block.
 */
package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.activities.DailyGiveawayActivity;
import com.es.CEdev.activities.DuctulatorActivity;
import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.activities.landingPages.DailyGiveawayPageActivity;
import com.es.CEdev.activities.landingPages.LeaderBoardPageActivity;
import com.es.CEdev.customViews.InputText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import host.Host;

/** Daily giveaway and leaderboard, from Home's giveaway card. */
@Config(qualifiers = "h2000dp") // a tall screen, so that Home and the giveaway page lay out all their cards
public class GiveawayJobsTest extends AppHost {

    /** Onboards as a first run does; Home opens with the contest popup, which is put off. */
    private static Activity home() {
        Activity home = firstRun();
        // Declining here matters to the last test, which expects the popup to stay away after a
        // restart.
        Host.click(home, "Not at this time");
        return home;
    }

    private static EditText field(View form, int id) {
        // Each field is an InputText wrapper, and the text lives in its inner EditText, so reads
        // and writes both go through inputEditText.
        return ((InputText) form.findViewById(id)).inputEditText;
    }

    /** Enters the giveaway through the profile form and lands on the giveaway page. */
    private static Activity enter(Activity home, String firstName) {
        Host.click(home, "Enter to win");
        Activity profile = Host.next();
        View form = profile.findViewById(R.id.frame_body);
        // Every text field gets a valid value so the form's checks pass; the first test expects
        // this same email in the posted profile.
        field(form, R.id.daily_giveaway_email).setText("pat@cool.example");
        field(form, R.id.daily_giveaway_first).setText(firstName);
        field(form, R.id.daily_giveaway_last).setText("Lee");
        field(form, R.id.daily_giveaway_company).setText("Cool Co");
        // Index 1 in each dropdown; the first test shows what it becomes: role "owner" and trucks
        // "1-5" in the posted body, "Owner" and "0-5 years" when the form is shown again.
        for (int spinner : new int[]{R.id.daily_giveaway_company_role, R.id.daily_giveaway_qty_trucks, R.id.daily_giveaway_qty_years, R.id.daily_giveaway_purchase_role}) {
            ((Spinner) form.findViewById(spinner)).setSelection(1);
        }
        // A Spinner delivers its selection callback later on the main looper, so settling lets it
        // run before Save reads the form.
        Host.settle();
        Host.click(profile, "Save");
        Activity page = Host.next();
        // Saving has to lead straight to the giveaway page; otherwise the calling test fails here.
        assertTrue(page instanceof DailyGiveawayPageActivity);
        return page;
    }

    @Test
    public void homeCardShowsTodaysPrizeAndEnteringSavesTheProfile() {
        Activity home = home();
        // The screen text also serves as the assertion message, so a failure prints everything
        // that was shown.
        String card = Host.text(home);
        assertTrue(card, card.contains("Digital manifold gauge with hoses"));
        Host.click(home, "SHOP GAUGECO");
        Activity shop = Host.next();
        assertTrue(shop instanceof WebViewActivity);
        assertEquals("https://www.shop.example/gaugeco", shop.getIntent().getStringExtra("urlString"));

        // The form checks its fields first: nothing typed, nothing sent.
        Host.click(home, "Enter to win");
        Activity profile = Host.next();
        assertTrue(profile instanceof DailyGiveawayActivity);
        // Counting before Save keeps the check independent of any profile bodies already recorded.
        int before = backend.posted("giveaway_profile").size();
        Host.click(profile, "Save");
        assertTrue(Host.text(profile).contains("Enter a valid email."));
        assertEquals(before, backend.posted("giveaway_profile").size());
        // Dismiss the error dialog before entering for real.
        Host.click(profile, "OK");

        enter(home, "Pat");
        List<JsonObject> sent = backend.posted("giveaway_profile");
        assertEquals(before + 1, sent.size());
        // The new body sits at index before, the first one after those already recorded.
        JsonObject profileSent = sent.get(before);
        assertEquals("pat@cool.example", profileSent.get("email").getAsString());
        assertEquals("owner", profileSent.get("company_role").getAsString());
        assertEquals("1-5", profileSent.get("trucks").getAsString());

        // The next visit loads the saved profile, dropdowns included.
        Host.click(home, "Enter to win");
        View form = Host.next().findViewById(R.id.frame_body);
        assertEquals("Cool Co", field(form, R.id.daily_giveaway_company).getText().toString());
        assertEquals("Owner", ((Spinner) form.findViewById(R.id.daily_giveaway_company_role)).getSelectedItem().toString());
        assertEquals("0-5 years", ((Spinner) form.findViewById(R.id.daily_giveaway_qty_years)).getSelectedItem().toString());
    }

    @Test
    public void giveawayPageShowsStatisticsPrizesWinnersAndEarnsBonusEntries() {
        // Taken before entering, so the two bonus clicks below show up as exactly bonuses + 2
        // posts.
        int bonuses = backend.posted("bonus_entry").size();
        Activity page = enter(home(), "Pat");
        String shown = Host.text(page);
        for (String part : new String[]{"Grand prize drawing in 12 days", "Truck stock bundle", "Chris M.", "Alex P."}) {
            assertTrue(shown, shown.contains(part));
        }
        assertEquals("1", ((android.widget.TextView) page.findViewById(R.id.weeks_point)).getText().toString());

        // Bonus entries: the sponsor's shop and a feature of the app.
        Host.click(page, "GaugeCo");
        // The sponsor link opens the same shop URL in the web view as the Home card's button.
        assertEquals("https://www.shop.example/gaugeco", Host.next().getIntent().getStringExtra("urlString"));
        Host.click(page, "Size a duct with the Ductulator");
        assertTrue(Host.next() instanceof DuctulatorActivity);
        // Two clicks give two bonus posts; the second, at index bonuses + 1, is the app-feature
        // entry.
        assertEquals(bonuses + 2, backend.posted("bonus_entry").size());
        assertEquals("FEATURE", backend.posted("bonus_entry").get(bonuses + 1).get("entry_id").getAsString());

        // Daily prizes: today's, and yesterday's with its winner.
        Host.click(page, "Daily prizes");
        Activity prizes = Host.next();
        assertTrue(Host.text(prizes).contains("Measure it right"));
        // Date opens a chooser whose rows read weekday, month name and unpadded day in US English,
        // so yesterday's label is built with the same pattern and clicked.
        Host.click(prizes, "Date");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Host.click(prizes, new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(yesterday.getTime()));
        String past = Host.text(prizes);
        assertTrue(past, past.contains("Cordless drill kit with two batteries"));
        assertTrue(past, past.contains("Winner: Chris M."));
    }

    @Test
    public void homeBannerShowsComingSoonAndPrizeGiveawayCards() {
        JsonArray banners = null;
        // Finds the banner module among Home's modules in the backend's stored data; banners stays
        // null if there is none.
        for (JsonElement module : backend.db.getAsJsonObject("modules").getAsJsonArray("home")) {
            if (module.getAsJsonObject().get("module_name").getAsString().equals("banner")) banners = module.getAsJsonObject().getAsJsonArray("banners");
        }
        // Two extra cards, one of each giveaway card type, appended after the existing banners.
        JsonObject card = JsonParser.parseString("{\"banner_id\": \"b2\", \"card_type\": \"dg_coming_soon_card\","
                + " \"data\": {\"game_name\": \"Fall Giveaway\", \"image\": \"https://images.example/dg-fall.png\"}}").getAsJsonObject();
        JsonObject prize = JsonParser.parseString("{\"banner_id\": \"b3\", \"card_type\": \"dg_prize_card\","
                + " \"data\": {\"game_name\": \"Fall prize\", \"prize_date\": \"3\", \"image\": \"https://images.example/dg-fall-prize.png\"}}").getAsJsonObject();
        banners.add(card);
        banners.add(prize);
        // The finally block removes both cards even when an assertion fails, so later tests see
        // the list unchanged.
        try {
            Activity home = home();
            Host.advance(5000); // the banner pager moves on to the next card
            // The coming-soon title is "Starts in " followed by game_name; the prize title only
            // has to begin with its game_name.
            assertEquals("Starts in Fall Giveaway", ((TextView) home.findViewById(R.id.daily_give_coming_soon_header_title)).getText().toString());
            assertTrue(((TextView) home.findViewById(R.id.daily_giveaway_prize_header_title)).getText().toString().startsWith("Fall prize"));
        } finally {
            banners.remove(card);
            banners.remove(prize);
        }
    }

    @Test
    public void bonusEntryBeforeEnteringIsRefusedAndLeaderboardRanksEntrants() {
        Activity home = home();
        // Tapping the prize name opens the giveaway page without entering first.
        Host.click(home, "Digital manifold gauge with hoses");
        Activity page = Host.next();
        assertTrue(page instanceof DailyGiveawayPageActivity);
        int bonuses = backend.posted("bonus_entry").size();
        Host.click(page, "GaugeCo");
        Host.next(); // the sponsor's shop opens all the same
        // The shop still opens, but no bonus post is recorded while the user has not entered.
        assertEquals(bonuses, backend.posted("bonus_entry").size());

        // After entering from the same Home and one bonus click, the board is expected to show 2
        // entries for this entrant.
        page = enter(home, "Sam");
        Host.click(page, "GaugeCo");
        Host.next();
        Host.click(page, "Show more");
        Activity board = Host.next();
        assertTrue(board instanceof LeaderBoardPageActivity);
        String ranking = Host.text(board);
        // Each row reads rank, name and entries on separate lines; the two leaders have 14 and 11
        // entries.
        assertTrue(ranking, ranking.contains("1.\nCoolTech\n14 entries\n2.\nHeatWave\n11 entries"));
        assertTrue(ranking, ranking.contains("Sam\n2 entries"));
        // The entrant with 2 entries is listed below the one with 3, so the board orders by
        // entries, highest first.
        assertTrue(ranking, ranking.indexOf("CoilKing\n3 entries") < ranking.indexOf("Sam"));

        // The contest popup, put off on the first Home, stays away on the next start.
        Host.launch();
        // next() takes the Home that the restart opened; the giveaway card still shows, but the
        // popup's button text does not.
        String next = Host.text(Host.next());
        assertTrue(next, next.contains("DAILY GIVEAWAY") && !next.contains("Do not show again"));
    }
}
