/*
 * Drives the inventory screens from the drawer's Scan & Stock page: counting and ordering a stock
 * list, scanning an item, truck jobs, warehouse requests with picking and receiving, manual picks,
 * and the report export. Every test signs in through stockPage() and moves between screens with
 * Host.click and Host.next. Text goes in through type(), which presses Done and advances the clock
 * so the field's save runs. Checks read two places: last(kind) returns the newest body the app
 * posted, while listItem() and lastRequest() read the stored data in backend.db. Tests that change
 * stored data set it back, some in finally blocks, so later tests start from the values they
 * expect.
 */
package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.StockPageActivity;
import com.es.CEdev.customViews.SimpleDateFieldForm;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import host.Host;

/** Stock lists, counts and orders, truck lists, jobs, warehouse requests, manual pick and export. */
public class InventoryJobsTest extends AppHost {

    private static Activity stockPage() {
        // Signs in with the address that has stock lists; stockCardHiddenWithoutLists passes one
        // that has none.
        return stockPage("pat@company.example");
    }

    /** The user signed in after the first-run onboarding, then the drawer's Scan & Stock page. */
    private static Activity stockPage(String email) {
        firstRun();
        // The Home returned by onboarding is not kept; the drawer is opened on the screen returned
        // by signIn.
        Activity home = Host.signIn(null, email);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, then settling lays out its items so they can be
        // clicked.
        Host.settle();
        Host.click(home, "Scan & Stock");
        return Host.next();
    }

    private static Activity open(Activity screen, String text) {
        // Clicks the text and returns whatever screen that click started.
        Host.click(screen, text);
        return Host.next();
    }

    /** Types into a field and presses Done; leaving the field saves it. */
    private static void type(View field, String text) {
        // The cast requires field to be an EditText; after Done fires the editor action, the 500
        // ms advance lets posted work run before the test reads backend posts.
        EditText edit = (EditText) field;
        edit.requestFocus();
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.advance(500);
    }

    /** The list on screen scrolled to its end. */
    private static void scrollDown(Activity screen) {
        // Jumps to the last item of the first shown list, so controls below the rows, such as
        // Order items, get laid out for clicking.
        RecyclerView list = list(screen.getWindow().getDecorView());
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Host.settle();
    }

    private static RecyclerView list(View v) {
        // Depth-first, children in index order; a RecyclerView only counts when it has an adapter
        // and is shown, so lists on hidden pages are skipped. Returns null when the subtree has
        // none.
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null && v.isShown()) return (RecyclerView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void tab(Activity screen, String title) {
        Host.click(screen, title);
        // A tab click starts a ViewPager scroll; ten computeScroll calls 50 ms apart, 500 ms in
        // all, step it to the chosen page before its contents are read.
        for (int k = 0; k < 10; k++) {
            screen.findViewById(R.id.viewpager).computeScroll();
            Host.advance(50);
        }
    }

    private static JsonObject last(String kind) {
        List<JsonObject> posted = backend.posted(kind);
        // An empty result fails with the kind in the message instead of an index error.
        assertTrue("nothing posted as " + kind, !posted.isEmpty());
        return posted.get(posted.size() - 1);
    }

    /** The request the backend stored last. */
    private static JsonObject lastRequest() {
        // Reads stored requests, not posted bodies; the newest is last in the array.
        com.google.gson.JsonArray requests = backend.db.getAsJsonArray("requests");
        return requests.get(requests.size() - 1).getAsJsonObject();
    }

    private static JsonObject listItem(int listId, int itemId) {
        // Searches lists by list_id, then that list's items by list_item_id; an unknown pair ends
        // the test with an AssertionError naming both.
        for (com.google.gson.JsonElement l : backend.db.getAsJsonArray("lists"))
            if (l.getAsJsonObject().get("list_id").getAsInt() == listId)
                for (com.google.gson.JsonElement it : l.getAsJsonObject().getAsJsonArray("items"))
                    if (it.getAsJsonObject().get("list_item_id").getAsInt() == itemId) return it.getAsJsonObject();
        throw new AssertionError("no item " + itemId + " on list " + listId);
    }

    private static void assertShows(Activity screen, String... texts) {
        String shown = Host.text(screen);
        // Each missing text fails with the whole screen text in the message.
        for (String t : texts) assertTrue("\"" + t + "\" not on screen:\n" + shown, shown.contains(t));
    }

    @Test
    public void stockListCountedOrderedAndSubmittedFromTheSummary() {
        Activity stock = stockPage();
        assertShows(stock, "Stock lists", "Shop Stock", "Truck lists", "Truck 12");

        Activity list = open(stock, "Shop Stock");
        String shown = Host.text(list);
        // Only the relative order of the two part numbers is checked, by their positions in the
        // screen text.
        assertTrue(shown, shown.indexOf("P291-4554RS") < shown.indexOf("HN52TC008"));
        assertShows(list, "Min: 4", "Max: 12");
        // The first row on the list; it is looked up again after the save instead of reusing this
        // reference.
        View row = list.findViewById(R.id.ll_stock_list_item_container);
        // The left field is the count on hand; leaving it posts a stock_count with qty_in_stock 2.
        type(row.findViewById(R.id.et_editable_left_field), "2");
        assertEquals(2, last("stock_count").get("qty_in_stock").getAsInt());
        row = list.findViewById(R.id.ll_stock_list_item_container);
        // The right field is the quantity to order, checked in the stored item (list 501, item 1)
        // instead of a posted body.
        type(row.findViewById(R.id.et_editable_right_field), "7");
        assertEquals(7, listItem(501, 1).get("qty_ordered").getAsInt());

        Host.click(list, "Process your order");
        // Price times quantity: 7 × $34.20 = $239.40, the total shown for the one item from the
        // single supplier.
        assertShows(list, "Order summary", "BK (1 item)", "$34.20 each", "$239.40");
        scrollDown(list);
        // The first attempt has no PO number and is refused with a dialog.
        Host.click(list, "Order items");
        assertShows(list, "Please enter a PO number.");
        Host.click(list, "OK");
        type(list.findViewById(R.id.et_po_number), "SHOP-0601");
        Host.click(list, "Auto approve");
        Host.click(list, "Order items");
        // The order post carries the approval flag and, for each supplier, its PO number and
        // supplier id.
        JsonObject order = last("ror");
        assertTrue(order.get("approved").getAsBoolean());
        assertEquals("SHOP-0601", order.getAsJsonArray("suppliers").get(0).getAsJsonObject().get("po_number").getAsString());
        JsonObject placed = lastRequest();
        assertEquals("Placed", placed.get("order_status").getAsString());
        assertEquals("BK", order.getAsJsonArray("suppliers").get(0).getAsJsonObject().get("supplier_id").getAsString());
        assertEquals(7, order.getAsJsonArray("order_items").get(0).getAsJsonObject().get("qty_ordered").getAsInt());
        // After ordering, the stored item's qty_ordered is back to 0.
        assertEquals(0, listItem(501, 1).get("qty_ordered").getAsInt());
        // Ordering returns to the Scan & Stock page.
        assertTrue(Host.next() instanceof StockPageActivity);
    }

    /** The n-th view (from 0, in layout order) with that id on screen. */
    private static View nth(Activity screen, int id, int n) {
        // Visits the tree in pre-order, so index 0 is the first shown view with the id; get(n)
        // throws when fewer than n + 1 are shown.
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        collect(screen.getWindow().getDecorView(), id, found);
        return found.get(n);
    }

    private static void collect(View v, int id, List<View> found) {
        // Children of a hidden view are still visited, but isShown is false for them too, so none
        // of them is added.
        if (v.getId() == id && v.isShown()) found.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
    }

    @Test
    public void summaryQuantitySavedWithTheStockOfItsOwnItem() {
        Activity list = open(stockPage(), "Shop Stock");
        // Ordering 7 of the first item and 3 of the second puts both in the summary, with stock
        // levels 12 and 20.
        type(nth(list, R.id.et_editable_right_field, 0), "7");
        type(nth(list, R.id.et_editable_right_field, 1), "3");
        Host.click(list, "Process your order");
        assertShows(list, "Order summary", "12 in stock", "20 in stock");
        // Setting the first summary quantity to 8 posts a stock_count that carries that item's own
        // stock level, 12, not the second item's 20.
        type(nth(list, R.id.et_summary_qty_field, 0), "8");
        JsonObject count = last("stock_count");
        // The other tests of this class start from lists with nothing ordered.
        listItem(501, 1).addProperty("qty_ordered", 0);
        listItem(501, 2).addProperty("qty_ordered", 0);
        // count was read before the reset; its fields are what the summary save posted.
        assertEquals(1, count.get("list_item_id").getAsInt());
        assertEquals(8, count.get("qty_ordered").getAsInt());
        assertEquals(12, count.get("branch_inventory_level").getAsInt());
    }

    @Test
    public void uncountedItemTappedAndLeftShowsNoError() {
        // Blanks the second item's stored stock count for this test; the original element goes
        // back in finally.
        JsonObject item = listItem(501, 2);
        com.google.gson.JsonElement stocked = item.get("qty_in_stock");
        item.add("qty_in_stock", com.google.gson.JsonNull.INSTANCE);
        try {
            Activity list = open(stockPage(), "Shop Stock");
            // Focus enters the blank count field and then leaves it, which triggers the left
            // field's save; with a null count, no error message may appear.
            nth(list, R.id.et_editable_left_field, 1).requestFocus();
            Host.advance(500);
            nth(list, R.id.et_editable_right_field, 1).requestFocus();
            Host.advance(500);
            String shown = Host.text(list);
            assertTrue(shown, !shown.contains("Something went wrong"));
        } finally {
            item.add("qty_in_stock", stocked);
        }
    }

    @Test
    public void stockCardHiddenWithoutLists() {
        // For an address with no stock lists, the page shows other content such as the FAQ and no
        // list card.
        Activity stock = stockPage("sam@company.example");
        String shown = Host.text(stock);
        assertTrue(shown, shown.contains("FAQ") && !shown.contains("Stock lists") && !shown.contains("Shop Stock"));
    }

    @Test
    public void scannedItemIsConfirmedAndATappedOneShowsPriceAndStock() {
        Activity list = open(stockPage(), "Shop Stock");
        // The toolbar's barcode item opens the scanner, and Host.scan feeds it the part number as
        // a scanned code.
        Host.menu(list, R.id.i_barcode_reader);
        Activity scanner = Host.next();
        Host.scan(scanner, "HN52TC008");
        Activity confirm = Host.next();
        assertShows(confirm, "Id: HN52TC008", "Contactor 30 Amp");
        ((EditText) confirm.findViewById(R.id.tv_scan_confirmation_inventory_count)).setText("6");
        // Confirming posts the entered count for the matching list item, 2, and closes the confirm
        // screen.
        Host.click(confirm, "Confirm");
        JsonObject count = last("stock_count");
        assertEquals(2, count.get("list_item_id").getAsInt());
        assertEquals(6, count.get("qty_in_stock").getAsInt());
        assertTrue(confirm.isFinishing());

        Host.back();
        // Two back presses return to the stock list, and the second one's result is used as the
        // list from here on.
        list = Host.back();
        // Tapping an item's name shows its price and stock level.
        Host.click(list, "Run Capacitor 45/5 MFD");
        assertShows(list, "Run Capacitor 45/5 MFD", "$34.20", "12 in stock");
    }

    @Test
    public void truckListPendingJobFinishedAndANewJobCreatedWithItsItems() {
        Activity truck = open(stockPage(), "Truck 12");
        assertShows(truck, "Usage", "Requests", "Rivera AC repair", "Request from warehouse");

        Activity job = open(truck, "Rivera AC repair");
        assertShows(job, "P291-4554RS", "Quantity used", "Finish job");
        // Typing the quantity used, then Finish job, posts the job's items under job_id 1 and
        // closes the screen.
        type(job.findViewById(R.id.quantity_to_be_pick_edit_text_truck_usage_list), "2");
        Host.click(job, "Finish job");
        JsonObject items = last("job_items");
        assertEquals(1, items.get("job_id").getAsInt());
        assertTrue(job.isFinishing());

        truck = Host.back();
        Activity entry = open(truck, "New job");
        // Saving an empty new job is refused with a dialog, which is dismissed as the latest
        // dialog.
        entry.findViewById(R.id.btn_save_job_entry).performClick();
        Host.settle();
        assertShows(entry, "Enter a job description.");
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) entry.findViewById(R.id.et_job_entry_description)).setText("Nguyen furnace");
        ((EditText) entry.findViewById(R.id.et_location_address)).setText("12 Oak St, Jacksonville");
        // The 1.5 s advance falls between typing the address and saving; the check below expects
        // the posted address to hold a state that the typed text lacks.
        Host.advance(1500);
        // One tap on the plus icon; the created job is expected to carry 2 techs.
        entry.findViewById(R.id.iv_plus_techs).performClick();
        ((EditText) entry.findViewById(R.id.et_notes_job_entry)).setText("Igniter");
        entry.findViewById(R.id.btn_save_job_entry).performClick();
        Host.advance(1000);
        JsonObject created = last("job");
        assertEquals("Nguyen furnace", created.get("job_name").getAsString());
        assertEquals(2, created.get("techs").getAsInt());
        assertTrue(created.get("job_address").getAsString(), created.get("job_address").getAsString().contains("Jacksonville, FL"));

        // Creating the job opens its items screen on the truck's list.
        Activity jobItems = Host.next();
        assertShows(jobItems, "Truck 12", "P291-4554RS", "Finish job");
        // The right field here is the quantity for the job; it posts job_items with qty 3 for the
        // first item.
        type(jobItems.findViewById(R.id.et_editable_right_field), "3");
        assertEquals(3, last("job_items").getAsJsonArray("items").get(0).getAsJsonObject().get("qty").getAsInt());

        // Job details reopens the entry form with the saved notes, and saving posts a job_update
        // instead of a new job.
        Activity details = open(jobItems, "Job details");
        EditText notes = details.findViewById(R.id.et_notes_job_entry);
        assertEquals("Igniter", notes.getText().toString());
        notes.setText("Igniter and flame sensor");
        details.findViewById(R.id.btn_save_job_entry).performClick();
        Host.advance(1000);
        assertEquals("Igniter and flame sensor", last("job_update").get("notes").getAsString());
    }

    @Test
    public void itemsRequestedFromTheWarehouse() {
        Activity truck = open(stockPage(), "Truck 12");
        Activity request = open(truck, "Request from warehouse");
        // The request screen lists the truck list's items, and the stored request is expected to
        // hold two of them.
        assertShows(request, "Warehouse request", "P291-4554RS", "HC39GE237");
        scrollDown(request);
        Host.click(request, "Order items");
        JsonObject order = last("ror");
        // The post is an ror with replenishment type J, and the stored request gets status w.
        assertEquals("J", order.get("replenishment_type").getAsString());
        JsonObject requested = lastRequest();
        assertEquals("w", requested.get("status").getAsString());
        assertEquals(2, requested.getAsJsonArray("items").size());
        assertTrue(Host.next() instanceof StockPageActivity);
    }

    @Test
    public void warehouseRequestPickedAndReceivedAndACompletedOrderShown() {
        Activity stock = stockPage();
        Activity truck = open(stock, "Truck 12");
        // Waiting and Manual pick sit on the Requests tab, which tab() scrolls into view.
        tab(truck, "Requests");
        assertShows(truck, "Manual pick", "Waiting");

        Activity pick = open(truck, "Waiting");
        assertShows(pick, "Quantity to pick", "3", "Complete pick");
        // Completing with an unchecked item asks first; No keeps the pick screen open.
        Host.click(pick, "Complete pick");
        assertShows(pick, "Some items are not picked");
        Host.click(pick, "No");
        // Checking the item posts a pick with pick_qty 3, the full quantity to pick, before any
        // completion.
        pick.findViewById(R.id.stock_list_to_be_picked_checkbox).performClick();
        Host.settle();
        assertEquals(3, last("pick").getAsJsonArray("items").get(0).getAsJsonObject().get("pick_qty").getAsInt());
        Host.click(pick, "Complete pick");
        assertTrue(last("pick").get("completed").getAsBoolean());

        truck = Host.back();
        // Stored stock before receiving; receiving adds the 3 picked, so 10 would become 13.
        int stocked = listItem(502, 11).get("qty_in_stock").getAsInt();
        Activity receive = open(truck, "Picked, ready to pick up");
        Host.click(receive, "Received");
        assertEquals("ROR1001", last("received").get("request_id").getAsString());
        assertEquals(stocked + 3, listItem(502, 11).get("qty_in_stock").getAsInt());

        truck = Host.back();
        assertShows(truck, "Picked from warehouse");
        Host.back();
        ((View) stock.findViewById(R.id.iv_dynamic_card_chevron_icon).getParent()).performClick();
        // The click went to the chevron's parent view, the card, which opens the order history.
        Activity history = Host.next();
        assertShows(history, "Shop Stock Orders", "PO STOCK-0520: order Delivered");
        Activity done = open(history, "Delivered");
        assertShows(done, "STOCK-0520", "#S7000950", "Stock order for Shop Stock", "T6PRO");
    }

    @Test
    public void manualPickSavesEachQuantityAndPostsTheBatch() {
        Activity truck = open(stockPage(), "Truck 12");
        tab(truck, "Requests");
        // Stored stock before the manual pick, so the rise below is exactly the 2 typed.
        int stocked = listItem(502, 11).get("qty_in_stock").getAsInt();
        Activity pick = open(truck, "Manual pick");
        type(pick.findViewById(R.id.quantity_to_be_pick_edit_text_truck_usage_list), "2");
        // Each typed quantity is saved on its own as a manual_pick post, before Finish sends the
        // batch.
        assertEquals(2, last("manual_pick").get("qty").getAsInt());
        Host.click(pick, "Finish pick");
        // Finish posts a batch of type M from the signed-in user and raises the stored stock of
        // item 11 on list 502.
        JsonObject batch = last("manual_pick_batch");
        assertEquals("M", batch.get("replenishment_type").getAsString());
        assertEquals("pat@company.example", batch.get("requestor_user_email").getAsString());
        assertEquals(stocked + 2, listItem(502, 11).get("qty_in_stock").getAsInt());
        assertEquals("Your request has been submitted", ShadowToast.getTextOfLatestToast());
    }

    private static void pickDate(Activity screen, int field, Calendar day) {
        // The field's own EditText gets a touch-up event, which opens the date picker; the newest
        // dialog is that picker.
        EditText input = ((SimpleDateFieldForm) screen.findViewById(field)).inputEditText;
        long t = SystemClock.uptimeMillis();
        input.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the fields pass straight
        // through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private static Calendar daysAgo(int days) {
        // daysAgo(0) is now; larger values step back in calendar days across month and year ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    @Test
    public void exportChecksTheDatesAndRequestsTheReport() {
        Activity export = open(stockPage(), "Export");
        assertShows(export, "pat@company.example");
        // With no dates picked, the first check fires.
        Host.click(export, "Generate report");
        assertShows(export, "Enter a start and an end date.");
        Host.click(export, "OK");

        // From 100 days back to yesterday spans 99 days, which is refused as too long; 30 days
        // back is accepted below.
        pickDate(export, R.id.date_picker_from, daysAgo(100));
        pickDate(export, R.id.date_picker_to, daysAgo(1));
        Host.click(export, "Generate report");
        assertShows(export, "The date range is too long.");
        Host.click(export, "OK");
        // Only the start changes: today against an end of yesterday puts the start after the end.
        pickDate(export, R.id.date_picker_from, daysAgo(0));
        Host.click(export, "Generate report");
        assertShows(export, "The start date must be before the end date.");
        Host.click(export, "OK");
        // None of the refused attempts posted a report.
        assertTrue(backend.posted("report").isEmpty());

        // From 30 days back to yesterday, with the end kept, passes both checks.
        pickDate(export, R.id.date_picker_from, daysAgo(30));
        Host.click(export, "Generate report");
        JsonObject report = last("report");
        assertEquals("pat@company.example", report.get("email_address").getAsString());
        // The list ids are sent as one string, here just "501".
        assertEquals("501", report.get("list_ids").getAsString());
        assertTrue(export.isFinishing());
    }

    /** Turning the device rebuilds the export screen: it keeps the address and lists, and a report still closes it. */
    @Test
    public void exportKeepsItsListsWhenTheScreenIsRebuilt() {
        // recreate() replaces the activity, so the reference returned by open() goes stale.
        open(stockPage(), "Export").recreate();
        Host.settle();
        // The live export screen is the resumed activity in the lifecycle registry.
        Activity export = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertShows(export, "pat@company.example");
        pickDate(export, R.id.date_picker_from, daysAgo(30));
        pickDate(export, R.id.date_picker_to, daysAgo(1));
        Host.click(export, "Generate report");
        assertEquals("501", last("report").get("list_ids").getAsString());
        assertTrue(export.isFinishing());
    }

    @Test
    public void jobDetailsSaveClearedNotesAndRefuseAClearedName() {
        // Creates a job as the truck test does, then opens its details from the job items screen.
        Activity entry = open(open(stockPage(), "Truck 12"), "New job");
        ((EditText) entry.findViewById(R.id.et_job_entry_description)).setText("Nguyen furnace");
        ((EditText) entry.findViewById(R.id.et_location_address)).setText("12 Oak St, Jacksonville");
        Host.advance(1500);
        ((EditText) entry.findViewById(R.id.et_notes_job_entry)).setText("Igniter");
        entry.findViewById(R.id.btn_save_job_entry).performClick();
        Host.advance(1000);

        Activity details = open(Host.next(), "Job details");
        ((EditText) details.findViewById(R.id.et_job_entry_description)).setText("");
        // Saving with a cleared job name is refused with the same dialog as a new job.
        details.findViewById(R.id.btn_save_job_entry).performClick();
        Host.settle();
        assertShows(details, "Enter a job description.");
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) details.findViewById(R.id.et_job_entry_description)).setText("Nguyen furnace");
        ((EditText) details.findViewById(R.id.et_notes_job_entry)).setText("");
        // With the name restored, the emptied notes are saved and posted as an empty string
        // instead of being dropped.
        details.findViewById(R.id.btn_save_job_entry).performClick();
        Host.advance(1000);
        assertEquals("", last("job_update").get("notes").getAsString());
    }
}
