/*
 * Exercises branch features through the running app: Home's nearest-branch card, the lookup list
 * with ZIP search, the map with its pins, and the details screen with directions, calling and
 * setting My Branch. Most tests start with firstRun, which onboards with ZIP 32256, so the nearest
 * branch is Jacksonville Southside. Outgoing intents are read from Robolectric's record of started
 * activities; chosen unwraps one sent through the system chooser. Setting a branch is checked both
 * in the cart service and in the backend's installs record.
 */
package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.utils.AppServiceLocator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Host;

/** Branch lookup (list, map, my branch) and branch details from Home's nearest-branch card. */
public class BranchJobsTest extends AppHost {

    /** The intent the app handed to the system chooser last. */
    static Intent chosen() {
        // getNextStartedActivity takes the oldest unread started intent off Robolectric's list, so
        // chosen must follow the tap that opened the chooser before any other start.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent the user acts on is wrapped in the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void nearestBranchCardOpensItsDetails() {
        Activity home = firstRun();
        Host.click(home, "Jacksonville Southside");
        Activity details = Host.next();
        assertTrue(details instanceof BranchInformationActivity);
        String shown = AhriJobsTest.shown(details.getWindow().getDecorView());
        // The header runs name, street, city, state with ZIP, distance and the My Branch mark as
        // consecutive shown lines.
        assertTrue(shown, shown.contains("Jacksonville Southside\n8550 Baymeadows Rd\nJacksonville\nFL 32256\n0.44 miles away\nMy Branch"));
        assertTrue(shown, shown.contains("Monday\n07:00 AM - 05:00 PM"));
        assertTrue(shown, shown.contains("Saturday\n08:00 AM - 12:00 PM"));

        details.findViewById(R.id.ll_branch_details_get_direction_button).performClick();
        Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Directions leave as a geo URI of the branch's coordinates, with its street as the query,
        // percent-encoded.
        assertEquals("geo:30.22,-81.55?q=8550%20Baymeadows%20Rd", directions.getData().toString());
        details.findViewById(R.id.tv_phone_list_info_row2).performClick();
        // The phone row goes through the chooser with a dial intent instead of placing a call.
        Intent dial = chosen();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9045550101", dial.getData().toString());
    }

    /** A device in French writes decimals with a comma; the nearest-branch card still shows the distance. */
    @Test
    @Config(qualifiers = "fr-h2000dp")
    public void nearestBranchCardShowsTheDistanceOnAFrenchDevice() {
        Activity home = firstRun();
        // Asserting the period form checks that the distance text doesn't take the French locale's
        // decimal comma.
        assertTrue(Host.text(home), Host.text(home).contains("0.44 miles away"));
    }

    @Test
    public void nearestBranchCardWithoutABranchStaysOnHomeWhenTapped() {
        Host.launch();
        Activity onboard = Host.next();
        Host.click(onboard, "Continue");
        Host.click(onboard, "Skip");
        // Skipping the ZIP step instead of entering one leaves the first run without a branch.
        Host.click(onboard, "Skip");
        Host.click(onboard, "Continue");
        Activity home = Host.next();
        home.findViewById(R.id.tv_nearest_branch_name).performClick();
        home.findViewById(R.id.iv_static_map_view).performClick();
        // Settle lets any posted work run before the check that neither tap started an activity.
        Host.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void lookupByZipListsBranchesAndSetsMyBranch() {
        Activity home = firstRun();
        home.findViewById(R.id.image_cog_card_view_nearest_branches_card).performClick();
        Activity lookup = Host.next();
        ListView list = lookup.findViewById(R.id.lv_branch_lookup_results);
        String rows = SearchJobsTest.rows(list);
        // The list opens with the my-branch section, its title, a Change control and the current
        // branch, above the nearby results.
        assertTrue(rows, rows.startsWith("My default branch\nChange\nJacksonville Southside"));
        assertTrue(rows, rows.contains("Jacksonville Westside"));

        EditText field = lookup.findViewById(R.id.actv_search_bar);
        field.setText("30303");
        // Enter is sent as a down and an up key event, as a hardware keyboard sends it; the 500 ms
        // advance lets the results arrive.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Host.advance(500);
        rows = SearchJobsTest.rows(list);
        assertTrue(rows, rows.contains("Change\nJacksonville Southside"));
        // After searching 30303 the my-branch row still holds the current branch, while the
        // results are reordered so the Atlanta branch precedes Westside.
        assertTrue(rows, rows.indexOf("Atlanta Midtown") < rows.indexOf("Jacksonville Westside"));

        // The title of the my-branch row is no result: a tap there stays on the list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The row at position 1 opens branch details.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity details = Host.next();
        Host.advance(300);
        assertTrue(Host.text(details), Host.text(details).contains("60 Peachtree St"));
        details.findViewById(R.id.bt_branch_detail_header_button).performClick();
        Host.advance(500);
        // The header button makes this branch My Branch: the cart service then holds id 2001.
        assertEquals("2001", AppServiceLocator.getInstance().getCartService(details).getSavedBranchId());
        // The choice also reaches the backend, whose installs record carries branch_id 2001.
        assertTrue(backend.db.get("installs").toString(), backend.db.get("installs").toString().contains("\"branch_id\":\"2001\""));
    }

    @Test
    public void lookupListShowsEveryBranchFound() {
        Activity home = firstRun();
        home.findViewById(R.id.image_cog_card_view_nearest_branches_card).performClick();
        Activity lookup = Host.next();
        String rows = SearchJobsTest.rows(lookup.findViewById(R.id.lv_branch_lookup_results));
        // Branches in other cities are listed too, not only the nearest.
        assertTrue(rows, rows.contains("Orlando Downtown") && rows.contains("Atlanta Midtown"));
    }

    @Test
    public void mapShowsNearbyBranchesAndOpensOne() {
        Activity home = firstRun();
        home.findViewById(R.id.image_cog_card_view_nearest_branches_card).performClick();
        Activity lookup = Host.next();
        Host.click(lookup, "Map");
        ViewGroup map = lookup.findViewById(R.id.map);
        String pins = AhriJobsTest.shown(map);
        // The map group draws the pins as child views; shown reads their titles, starting with the
        // two Jacksonville branches.
        assertTrue(pins, pins.startsWith("Jacksonville Southside\nJacksonville Westside\n"));

        // Tapping the second child opens its info window with that branch's name and street.
        map.getChildAt(1).performClick();
        String window = AhriJobsTest.shown(map);
        assertTrue(window, window.contains("Jacksonville Westside\n120 Cassat Ave"));
        // The info window is the map's last child; tapping it opens that branch's details.
        map.getChildAt(map.getChildCount() - 1).performClick();
        Activity details = Host.next();
        assertTrue(Host.text(details), Host.text(details).contains("Jacksonville Westside\n120 Cassat Ave"));
    }
}
