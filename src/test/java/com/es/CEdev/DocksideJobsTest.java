/*
 * Exercises dockside pickup on Home and on the pickup screen: checking in, the status card's queue
 * positions, ticket, calling and cancelling, and the refusals for location, opening hours,
 * notification choice, distance and GPS. Before each test, the queue holds only another customer's
 * old check-in, which queued replaces with the signed-in user's own orders when a test needs them.
 * The app's idea of now is steered by at, which saves a preview date. Its RxJava computation
 * timers follow the TestScheduler field once a test installs it, and the @After reset removes that
 * hook. Position comes from Robolectric's LocationManager shadow through standAt and granted
 * permissions.
 */
package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.es.Baker.R;
import com.es.CEdev.utils.AppServiceLocator;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import host.Host;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * Sets a taller screen than the default so more of the layout fits, and the first test raises it
 * further.
 */
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
public class DocksideJobsTest extends AppHost {

    /** The clock of the app's timers (RxJava's computation scheduler), moved by the test. */
    private final TestScheduler clock = new TestScheduler();

    @After
    public void resetClock() {
        // Clears every RxJava plugin hook, including a computation-scheduler handler a test
        // installed, so the test clock does not carry into the next test.
        RxJavaPlugins.reset();
    }

    /** The branch's queue as the data has it: another customer's order, waiting since long ago. */
    @org.junit.Before
    public void queue() {
        // backend is the base class's test backend. The queue is emptied in place, then given a
        // single order under a customer id different from the one queued uses.
        com.google.gson.JsonArray q = backend.db.getAsJsonArray("dockside_queue");
        while (q.size() > 0) q.remove(0);
        q.add(com.google.gson.JsonParser.parseString("{\"branch_id\": \"1001\", \"order_id\": \"S6990001\", \"customer_id\": 40777, "
                + "\"ticket_number\": \"T099\", \"checked_in\": \"2024-06-03T08:00:00Z\"}"));
    }

    /** Home's Dockside card: check in, allowing the location. */
    private static Activity checkIn(Activity home) {
        // Check in first shows an in-app prompt, and Allow there leads to the permission request,
        // which is then granted.
        Host.click(home, "Check in");
        Host.click(home, "Allow");
        Host.permit(home, true);
        return Host.next();
    }

    /** The app's preview date (the debug panel's setting for "now"): today at that hour. */
    private static void at(int hour) {
        // Only the hour changes, so minutes and seconds keep their current values. For example, if
        // the time now is 14:37, at(12) saves today at 12:37.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        // The pattern writes a literal Z after the local clock fields, with no time zone
        // conversion.
        AppServiceLocator.getInstance().getSessionManager().savePreviewDate(RuntimeEnvironment.getApplication(),
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(c.getTime()));
    }

    /** The view of that id that is on screen (list rows and cards hide the ones they don't use). */
    private static View shown(View root, int id) {
        // isShown needs the view and every ancestor to be visible and attached, so hidden copies
        // of the same id in other rows or cards are skipped. The search is depth-first and returns
        // the first match.
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = shown(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        return null;
    }

    /**
     * Each form row holds its own et_input_text, so the row is found by its id first and the text
     * box is searched only inside it.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) shown(a.getWindow().getDecorView(), id).findViewById(R.id.et_input_text)).setText(text);
    }

    /** The queue holds only Pat's orders, checked in minutes ago. */
    private static void queued(int minutesAgo, String... orders) {
        // Removes only index 0, the other customer's order that queue() added, before appending
        // the user's orders.
        backend.db.getAsJsonArray("dockside_queue").remove(0);
        for (String order : orders) {
            JsonObject c = new JsonObject();
            c.addProperty("branch_id", "1001");
            c.addProperty("order_id", order);
            c.addProperty("customer_id", 40001);
            c.addProperty("customer_unique_id", "pat@company.example");
            // The ticket is T2 plus the order's last two characters: S7001001 gives T201 and
            // S7001002 gives T202, which is why manageACheckedInOrder looks for ticket T201.
            c.addProperty("ticket_number", "T2" + order.substring(order.length() - 2));
            // checked_in is ISO-8601 text with an offset, set minutesAgo before the real current
            // time.
            c.addProperty("checked_in", OffsetDateTime.now().minusMinutes(minutesAgo).toString());
            backend.db.getAsJsonArray("dockside_queue").add(c);
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h4000dp") // the signed-in Home's tools lie further down
    public void checkInFromHomeAndTheCardFollowsTheQueue() {
        // The preview hour is set after signing in so the pickup screen sees noon, inside the
        // branch hours shown in the closed-branch case.
        Activity home = signedInHome();
        at(12);
        Activity pickup = checkIn(home);
        Host.click(pickup, "S7001001");
        type(pickup, R.id.dockside_vehicle_type, "Red pickup");
        type(pickup, R.id.dockside_vehicle_location, "Door 3");
        Host.click(pickup, "Confirm pickup");
        // The last check-in post is the one this tap sent. It must carry both typed vehicle fields
        // and only the one chosen order.
        java.util.List<JsonObject> posted = backend.posted("dockside_checkin");
        JsonObject in = posted.get(posted.size() - 1);
        assertEquals("Red pickup", in.get("vehicle_type").getAsString());
        assertEquals("Door 3", in.get("vehicle_location").getAsString());
        assertEquals(1, in.getAsJsonArray("customer_orders").size());
        assertEquals("S7001001", in.getAsJsonArray("customer_orders").get(0).getAsJsonObject().get("order_id").getAsString());

        // The queue's first order has waited long: the card offers to call the branch.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        Host.click(pickup, "OK");
        home = Host.next();
        String text = Host.text(home);
        assertTrue(text, text.contains("Order JOB-RIVERA is 2nd in line.") && text.contains("Call branch"));

        // The branch takes up the queue again; the next poll (a minute on) shows the positions.
        backend.db.getAsJsonArray("dockside_queue").get(0).getAsJsonObject().addProperty("checked_in", OffsetDateTime.now().toString());
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        Host.settle();
        text = Host.text(home);
        assertTrue(text, text.contains("Order JOB-RIVERA is 2nd in line.") && text.contains("Status: Checked in") && !text.contains("Call branch"));

        // The check-in leaves the phone number the user gave (none) as it was.
        Host.click(home, "Tell us what you think of the app.");
        Activity feedback = Host.next();
        // The feedback form's phone field must still be empty after a check-in.
        assertEquals("", ((EditText) feedback.findViewById(R.id.et_feedback_phone_number_body)).getText().toString());
    }

    @Test
    public void manageACheckedInOrder() {
        // Two of the user's orders are queued 20 minutes ago, and location is granted before Home
        // opens, so the card shows them without this test checking in.
        queued(20, "S7001001", "S7001002");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = signedInHome();
        String text = Host.text(home);
        assertTrue(text, text.contains("Order JOB-RIVERA is ready for loading.") && text.contains("Order S7001002 is 2nd in line."));

        // Ticket T201 belongs to S7001001 by the rule in queued, and its dialog must carry a QR
        // drawable.
        Host.click(home, "Show ticket T201");
        android.app.Dialog ticket = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(Host.text(home), Host.text(home).contains("Ticket number T201"));
        assertTrue(((android.widget.ImageView) ticket.findViewById(R.id.qr_code)).getDrawable() != null);
        Host.click(home, "Close");

        Host.click(home, "Call branch");
        assertTrue(Host.text(home), Host.text(home).contains("Call the branch at"));
        Host.click(home, "Call");
        // Choosing Call starts a dial intent with the branch number, not a direct call.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9045550101", dial.getData().toString());

        // The visible cancel image is tapped, the pause lets what it opens appear, and then View
        // order details is tapped.
        shown(home.getWindow().getDecorView(), R.id.dockside_status_cancel_image).performClick();
        Host.advance(500);
        Host.click(home, "View order details");
        Activity details = Host.next();
        assertEquals("ExpressOrderDetailsActivity", details.getClass().getSimpleName());
        assertTrue(Host.text(details), Host.text(details).contains("S7001002") && Host.text(details).contains("Contactor 30 Amp"));
        home = Host.back();

        shown(home.getWindow().getDecorView(), R.id.dockside_status_cancel_image).performClick();
        Host.advance(500);
        Host.click(home, "Cancel dockside pickup");
        // Backing out of the confirmation dialog must send no cancel request; only Yes, cancel
        // does.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().onBackPressed();
        Host.advance(500);
        assertTrue(backend.posted("dockside_cancel").isEmpty());
        shown(home.getWindow().getDecorView(), R.id.dockside_status_cancel_image).performClick();
        Host.advance(500);
        Host.click(home, "Cancel dockside pickup");
        Host.click(home, "Yes, cancel");
        // The single cancel post names the second order. Its branch id, queued as text, is read
        // back as the number 1001.
        JsonObject cancel = backend.posted("dockside_cancel").get(0);
        assertEquals("S7001002", cancel.getAsJsonArray("customer_orders").get(0).getAsJsonObject().get("order_id").getAsString());
        assertEquals(1001, cancel.get("branch_id").getAsInt());
        text = Host.text(home);
        // After cancelling, the first order's ticket is still offered while the second order's
        // line is gone.
        assertTrue(text, text.contains("Show ticket T201") && !text.contains("Order S7001002"));
    }

    @Test
    public void checkInRefusalsClosedBranchAndNotification() {
        Activity home = signedInHome();
        // With no check-in, the same image opens the dockside FAQ page, passed in the urlString
        // extra.
        shown(home.getWindow().getDecorView(), R.id.dockside_status_cancel_image).performClick();
        Activity faq = Host.next();
        assertTrue(faq.getIntent().getStringExtra("urlString").contains("FAQs/dockside_pickup.html"));
        home = Host.back();

        // Location refused: no pickup screen.
        Host.click(home, "Check in");
        Host.click(home, "Not now");
        // peek leaves the queue of started activities untouched, and null means Not now opened
        // nothing.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // The branch is closed: the orders are listed but can't be checked in; the branch can be called.
        at(23);
        Activity pickup = checkIn(home);
        String text = Host.text(pickup);
        assertTrue(text, text.contains("The branch is closed now.") && text.contains("07:00 AM to 05:00 PM")
                && text.contains("Call the branch") && !text.contains("Confirm pickup"));
        Host.back();

        // No notification chosen, then a cash order: the counter dialog.
        at(12);
        // Location was granted at the check-in above, so this time the pickup screen opens right
        // away.
        Host.click(home, "Check in");
        pickup = Host.next();
        Host.menu(pickup, R.id.action_dockside_faq);
        // getNextStartedActivity consumes the FAQ intent, so it is not mistaken for a later start.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("urlString").contains("FAQs/dockside_pickup.html"));
        Host.click(pickup, "S7001002");
        int before = backend.posted("dockside_checkin").size();
        // One tap on Email leaves no notification chosen, and the check-in is refused without a
        // post. A second tap chooses it, so the option toggles and starts out selected.
        Host.click(pickup, "Email");
        Host.click(pickup, "Confirm pickup");
        assertTrue(Host.text(pickup), Host.text(pickup).contains("Please choose how you want to be notified."));
        assertEquals(before, backend.posted("dockside_checkin").size());
        Host.click(pickup, "OK");
        Host.click(pickup, "Email");
        Host.click(pickup, "Confirm pickup");
        assertTrue(Host.text(pickup), Host.text(pickup).contains("Please pay for your order at the counter"));
        // Index before is the first post sent after the count was taken.
        assertEquals("S7001002", backend.posted("dockside_checkin").get(before).getAsJsonArray("customer_orders").get(0).getAsJsonObject().get("order_id").getAsString());
    }

    @Test
    public void noOrdersToPickUp() {
        // Every order is marked not eligible so the pickup screen has nothing to list. The finally
        // block sets them all to true, whatever they held before.
        for (com.google.gson.JsonElement o : backend.db.getAsJsonArray("orders")) o.getAsJsonObject().addProperty("dockside_eligible", false);
        try {
            Activity home = signedInHome();
            at(12);
            Activity pickup = checkIn(home);
            assertTrue(Host.text(pickup), Host.text(pickup).contains("No orders found at Jacksonville Southside (branch 1001)"));
            Host.click(pickup, "Call branch");
            Host.click(pickup, "Call");
            assertEquals("tel:9045550101", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());
            Host.click(pickup, "Order status");
            assertEquals("ExpressOrderActivity", Host.next().getClass().getSimpleName());
        } finally {
            for (com.google.gson.JsonElement o : backend.db.getAsJsonArray("orders")) o.getAsJsonObject().addProperty("dockside_eligible", true);
        }
    }

    /** The device's position, as its location providers report it. */
    private static void standAt(double lat, double lon) {
        // Every provider gets both a last-known fix and a live update stamped with the current
        // time, so whichever one the app reads gives this position.
        android.location.LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class);
        for (String provider : lm.getAllProviders()) {
            android.location.Location l = new android.location.Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(provider, l);
            shadowOf(lm).simulateLocation(l);
        }
    }

    @Test
    public void checkInNeedsGpsAndTheBranchNearby() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = signedInHome();
        at(12);
        // This point is far enough from the branch to be refused with the distance shown, while
        // the second point below is within the limit.
        standAt(30.2187, -81.40);
        Host.click(home, "Check in");
        assertTrue(Host.text(home), Host.text(home).contains("You need to be within 2.0 miles away of the branch")
                && Host.text(home).contains("You are 8.96 miles away from Jacksonville Southside."));
        standAt(30.2187, -81.5573);
        Host.click(home, "Try again");
        assertEquals("DocksidePickupActivity", Host.next().getClass().getSimpleName());
        home = Host.back();
        android.location.LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class);
        // With GPS off, Check in asks to turn it on, and Allow opens the system location settings.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        Host.click(home, "Check in");
        assertTrue(Host.text(home), Host.text(home).contains("Turn on GPS"));
        Host.click(home, "Allow");
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
