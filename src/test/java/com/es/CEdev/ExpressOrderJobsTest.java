/*
 * Robolectric tests that drive the express order screens through their views: Home's order card,
 * the orders page, order details, the review form, notification settings and orderdetails deep
 * links. The helpers ordersPage, see and scroller reach a screen and scroll its list until a label
 * appears, so that a click by that label can find it. Each new screen is taken with Host.next
 * after the action that starts it, and Host.back returns to the screen before. Tests that need an
 * extra order deep-copy an existing order from backend.db, give the copy a new id and remove it in
 * a finally block, so later tests read the unchanged orders.
 */
package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.ExpressOrderDetailsActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class ExpressOrderJobsTest extends AppHost {

    /** Home's order card → the orders page, its first-visit hint dismissed. */
    private static Activity ordersPage() {
        Activity home = signedInHome();
        // Scrolled first so that the link is in the screen's text when it is clicked by its label.
        see(home, "View more");
        Host.click(home, "View more");
        Activity page = Host.next();
        Host.click(page, "OK");
        return page;
    }

    /** Scrolls the screen's list (or scroll view) down, else up, until the text shows. */
    private static void see(Activity screen, String text) {
        // The first scrolling view found under the window's decor view; every scroll below moves
        // that one view.
        View list = scroller(screen.getWindow().getDecorView());
        // At most 80 passes: the first 40 scroll down by 200 pixels each, and the last 40 scroll
        // back up by 200 each, so text above the starting position is reached too. The loop stops
        // as soon as the text shows; if it never shows, it returns quietly and the caller's
        // assertion or click then fails.
        for (int i = 0; i < 80 && !Host.text(screen).contains(text); i++) {
            list.scrollBy(0, i < 40 ? 200 : -200);
            // Lets the clock run so the list can lay out and bind the rows it scrolled to before
            // the text is read again.
            Host.advance(100);
        }
    }

    /**
     * Depth-first, in child order, so the outermost scrolling view wins over any nested one;
     * returns null when the tree holds none.
     */
    private static View scroller(View v) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView || v instanceof androidx.core.widget.NestedScrollView
                || v instanceof android.widget.ScrollView) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = scroller(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void ordersListAndDetailsWithTrackingProofOfDeliveryAndQuickPickup() {
        Activity home = signedInHome();
        see(home, "#S7001001");
        String card = Host.text(home);
        // Home's card lists S7001002 and S7001001 but not S7000950; the whole text is the failure
        // message, so a miss shows what was on screen.
        assertTrue(card, card.contains("#S7001002") && card.contains("#S7001001") && !card.contains("S7000950"));

        see(home, "View more");
        Host.click(home, "View more");
        Activity page = Host.next();
        Host.click(page, "OK");
        see(page, "STOCK-0520");
        Host.click(page, "STOCK-0520");
        Activity details = Host.next();
        see(details, "J. Ortiz");
        String shown = Host.text(details);
        for (String part : new String[]{"Delivered", "44 Industrial Way, Jacksonville, FL 32205", "Jacksonville Westside", "J. Ortiz"})
            assertTrue(shown, shown.contains(part));
        Host.click(details, "J. Ortiz");
        // Tapping the name opens a popup window, which is dismissed so that the scrolling that
        // follows acts on the details screen.
        assertTrue(shadowOf(details.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(details.getApplication()).getLatestPopupWindow().dismiss();
        see(details, "PRO-88812");
        assertTrue(Host.text(details).contains("Shipped by Branch truck"));
        Host.click(details, "PRO-88812");
        // The tracking number opens a screen whose "urlString" extra is the tracking page for that
        // number.
        assertEquals("https://track.example/PRO-88812", Host.next().getIntent().getStringExtra("urlString"));
        Host.back();
        // Two backs leave the tracking screen and the details screen, so the orders page is
        // current again for the next order.
        Host.back();

        see(page, "#S7001002");
        Host.click(page, "#S7001002");
        details = Host.next();
        // The linked order's number loads that order into the same details screen; no new activity
        // is taken, so details now shows the linked order.
        Host.click(details, "S7001001");
        assertTrue(Host.text(details), Host.text(details).contains("JOB-RIVERA"));
        // Only the shape of the pickup date is checked (three groups of digits separated by
        // slashes), not its value.
        assertTrue(((TextView) details.findViewById(R.id.order_tv_pickup_2_text)).getText().toString().matches("\\d+/\\d+/\\d+"));
        see(details, "QUICK PICKUP");
        assertEquals(View.VISIBLE, details.findViewById(R.id.qr_code).getVisibility());
    }

    @Test
    public void reviewPostsRatingAndFeedbackOnceTheFeedbackIsGiven() {
        Activity page = ordersPage();
        see(page, "STOCK-0520");
        Host.click(page, "STOCK-0520");
        Activity details = Host.next();
        see(details, "Review this order");
        Host.click(details, "Review this order");
        Activity review = Host.next();
        ((RatingBar) review.findViewById(R.id.review_express_order_rating_bar)).setRating(4);
        see(review, "Submit");
        Host.click(review, "Submit");
        assertTrue(Host.text(review), Host.text(review).contains("Please enter a valid email and your feedback."));
        // The refused submit must not have posted anything to the backend.
        assertTrue(backend.posted("order_feedback").isEmpty());

        // Dismisses the error dialog before the feedback text is entered.
        Host.click(review, "OK");
        ((EditText) review.findViewById(R.id.review_express_order_descriptive_feedback).findViewById(R.id.et_input_text)).setText("Fast and complete");
        Host.click(review, "Submit");
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        assertTrue(review.isFinishing());
        // The first and only feedback post; its order number is that of the STOCK-0520 order, and
        // its email address comes from the signed-in account.
        JsonObject sent = backend.posted("order_feedback").get(0);
        assertEquals("S7000950", sent.get("order_num").getAsString());
        assertEquals("pat@company.example", sent.get("email_address").getAsString());
        assertEquals(4.0, sent.get("rating").getAsDouble(), 0);
        assertEquals("Fast and complete", sent.get("comment").getAsString());
    }

    @Test
    public void notificationSettingsAndAnOrdersNotificationsLoadFromAndSaveToTheBackend() {
        Activity page = ordersPage();
        // The container responds to a raw ACTION_DOWN touch rather than to a click, so the event
        // is dispatched directly; settle lets the dialog open.
        page.findViewById(R.id.express_order_notification_container)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The page's text includes the open dialog's labels.
        assertTrue(Host.text(page), Host.text(page).contains("Text message"));
        RecyclerView types = dialog.findViewById(R.id.notification_types);
        types.getChildAt(0).findViewById(R.id.notification_switch).performClick();
        Host.click(page, "Save");
        // This first save from the dialog carries the order number as user_id and the first type
        // switched on.
        JsonObject order = backend.posted("notification_settings").get(0);
        assertEquals("S7001002", order.get("user_id").getAsString());
        assertTrue(order.getAsJsonArray("types").get(0).getAsJsonObject().get("enabled").getAsBoolean());

        see(page, "Order notifications");
        Host.click(page, "Order notifications");
        Activity settings = Host.next();
        String shown = Host.text(settings);
        for (String part : new String[]{"Notify me when", "Ready for Pickup", "Ready for Delivery", "Notify me by", "Text message", "Email"})
            assertTrue(shown, shown.contains(part));
        // Choosing text messages without a phone number must be refused with a toast and no second
        // post, hence the count stays 1.
        Host.click(settings, "Text message");
        Host.click(settings, "Submit");
        assertEquals("Please enter a valid phone number for text notifications.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, backend.posted("notification_settings").size());

        ((EditText) settings.findViewById(R.id.express_order_notifications_phone_number).findViewById(R.id.et_input_text)).setText("904-555-0100");
        // Clicking Ready for Pickup here clears it, so no option is selected and Submit asks for
        // confirmation.
        Host.click(settings, "Ready for Pickup");
        Host.click(settings, "Submit");
        assertTrue(Host.text(settings), Host.text(settings).contains("No notification option is selected. Save anyway?"));
        // Answering No must not save, so the count stays 1.
        Host.click(settings, "No");
        assertEquals(1, backend.posted("notification_settings").size());
        // Selecting it again lets the second submit save and close the screen.
        Host.click(settings, "Ready for Pickup");
        Host.click(settings, "Submit");
        assertEquals("Notification settings saved", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        JsonObject saved = backend.posted("notification_settings").get(1);
        // This save from the settings screen carries the account number as user_id, unlike the
        // dialog's save above.
        assertEquals("40001", saved.get("user_id").getAsString());
        assertTrue(saved.getAsJsonArray("options").get(0).getAsJsonObject().get("selected").getAsBoolean());
        JsonObject sms = saved.getAsJsonArray("types").get(0).getAsJsonObject();
        assertTrue(sms.get("selected").getAsBoolean());
        assertEquals("904-555-0100", sms.get("contact").getAsString());
    }

    @Test
    public void anOrderDetailsLinkOpensTheOrder() {
        signedInHome();
        // An orderdetails link with the order number as q opens the details screen directly,
        // without passing through the orders page.
        Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("LaunchBK://orderdetails?q=S7001001")));
        Activity details = Host.next();
        assertTrue(details instanceof ExpressOrderDetailsActivity);
        // Number, status and job name appear as three consecutive lines of the details text.
        assertTrue(Host.text(details), Host.text(details).contains("S7001001\nReady\nJOB-RIVERA"));
    }

    @Test
    public void aLinkedOrderShowsItsOwnReference() {
        Activity page = ordersPage();
        see(page, "#S7001002");
        Host.click(page, "#S7001002");
        Activity details = Host.next();
        // S7001002 shows no reference section; the section appears only once the linked order
        // S7001001, which has a reference, is loaded.
        assertEquals(View.GONE, details.findViewById(R.id.rl_order_detail_reference_section).getVisibility());
        Host.click(details, "S7001001");
        assertEquals(View.VISIBLE, details.findViewById(R.id.rl_order_detail_reference_section).getVisibility());
        assertEquals("Rivera", ((TextView) details.findViewById(R.id.order_tv_reference)).getText().toString());
    }

    @Test
    public void aPickedUpOrderWithoutAPickupDateOpens() {
        JsonObject pickedUp = null;
        for (JsonElement e : backend.db.getAsJsonArray("orders"))
            if ("S7001001".equals(e.getAsJsonObject().get("order_id").getAsString())) pickedUp = e.getAsJsonObject().deepCopy();
        pickedUp.addProperty("order_id", "S7001003");
        pickedUp.addProperty("original_order_number", "S7001003");
        // Completing the third life-cycle step marks the copy as picked up while its other fields
        // stay as in S7001001.
        pickedUp.getAsJsonArray("life_cycle").get(2).getAsJsonObject().addProperty("completed", true);
        backend.db.getAsJsonArray("orders").add(pickedUp);
        try {
            signedInHome();
            Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("LaunchBK://orderdetails?q=S7001003")));
            Activity details = Host.next();
            assertTrue(Host.text(details), Host.text(details).contains("S7001003"));
            assertEquals(details.getString(R.string.express_orders_status_pickedup), ((TextView) details.findViewById(R.id.order_tv_pickup_2_title)).getText().toString());
        } finally {
            // Removes the same copied object that was added, so the orders list is restored even
            // when an assertion fails.
            backend.db.getAsJsonArray("orders").remove(pickedUp);
        }
    }

    @Test
    public void aBackOrderedItemWithoutAPickupStatusShowsNotAvailable() {
        JsonObject shortOrder = null;
        for (JsonElement e : backend.db.getAsJsonArray("orders"))
            if ("S7001001".equals(e.getAsJsonObject().get("order_id").getAsString())) shortOrder = e.getAsJsonObject().deepCopy();
        shortOrder.addProperty("order_id", "S7001004");
        shortOrder.addProperty("original_order_number", "S7001004");
        // A back-ordered quantity of 2 on the first item, which should be reported as 2 Not
        // Available.
        shortOrder.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("qty_bo", 2);
        backend.db.getAsJsonArray("orders").add(shortOrder);
        try {
            signedInHome();
            Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("LaunchBK://orderdetails?q=S7001004")));
            Activity details = Host.next();
            see(details, "2 Not Available");
            assertTrue(Host.text(details), Host.text(details).contains("2 Not Available"));
        } finally {
            backend.db.getAsJsonArray("orders").remove(shortOrder);
        }
    }
}
