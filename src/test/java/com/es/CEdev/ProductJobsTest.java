/*
 * Robolectric tests that drive the product screens the way a user would and check screen text,
 * started intents and what the backend received. Each test starts from a first run, optionally
 * signs in, then moves through screens with Host taps, drawer entries and the search helpers of
 * SearchJobsTest, taking each newly started screen from Host.next and each screen returned to from
 * Host.back. The private helpers build on each other: signedIn feeds details, and modelDocuments
 * chains drawer and the documents search. The tall screen qualifier applies to every test in the
 * class.
 */
package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.activities.DocumentViewingActivity;
import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.activities.WhereUsedActivity;
import com.es.CEdev.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Host;

/** Product details, add to cart, parts list, documents, supersedes, where used. */
@Config(qualifiers = "w411dp-h2000dp")
public class ProductJobsTest extends AppHost {

    /** Home after the first run, signed in as the shop user (account 40001, branch 1001). */
    private static Activity signedIn() {
        // Sign-in runs after the first-run setup, and the screen it returns is what callers use as
        // Home.
        firstRun();
        return Host.signIn(null, "pat@company.example");
    }

    /** Searches from Home's search bar for a query with one product: its details. */
    private static Activity details(Activity home, String query) {
        // Submitting rather than only typing sends the query, and the screen it starts is taken as
        // the details because the query matches one product.
        SearchJobsTest.type(SearchJobsTest.productSearch2(home), query, true);
        Activity details = Host.next();
        // The Host clock moves on 500 ms before returning, so callers read a details screen that
        // has loaded.
        Host.advance(500);
        return details;
    }

    /** Opens the drawer entry of that title. */
    private static Activity drawer(Activity screen, String title) {
        // Each row is built fresh from the adapter with a null convertView, so entries scrolled
        // out of view are matched too, by the exact text of their text1 view.
        ListView list = screen.findViewById(R.id.navigation_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(title)) {
                // Passing the adapter's item id makes the click reach the list's item-click
                // listener as a real tap would, and the screen it starts is returned.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return Host.next();
            }
        }
        // The failure message lists every row's text, so a renamed title shows what the drawer
        // really holds.
        throw new AssertionError("no drawer entry " + title + " in " + SearchJobsTest.rows(list));
    }

    /**
     * Each text is asserted on its own, with the whole page in the message; with no texts nothing
     * is checked.
     */
    private static void has(String page, String... texts) {
        for (String t : texts) assertTrue(t + " not in:\n" + page, page.contains(t));
    }

    /**
     * The count drawn on the toolbar cart icon is read from the private text field of the badge
     * layer inside the icon's LayerDrawable; a missing field throws, which is why Exception is
     * declared.
     */
    private static String badge(Activity screen) throws Exception {
        androidx.appcompat.widget.Toolbar bar = screen.findViewById(R.id.default_toolbar);
        android.graphics.drawable.LayerDrawable icon = (android.graphics.drawable.LayerDrawable) bar.getMenu().findItem(R.id.shoppingCart).getIcon();
        java.lang.reflect.Field text = com.es.CEdev.utils.BadgeDrawable.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(icon.findDrawableByLayerId(R.id.ic_badge));
    }

    @Test
    public void productDetailsShowPriceStockAssociatedProductsSpecsAndShare() {
        Activity details = details(signedIn(), "CE24ACC636");
        // Waiting for the branch stock line means the stock section has loaded before any other
        // text is checked.
        String page = SearchJobsTest.see(details, "in your branch");
        has(page, "Comfort 3 Ton 13.4 SEER2 Air Conditioner Condenser", "Mfr # 24ACC636A003", "$1,960.00", "Jacksonville Southside",
                "available nearby", "Cased Evaporator Coil 3 Ton Vertical", "3 in your branch");
        // The description is loaded into a WebView as data with a base URL, so the shadow's last
        // loaded data holds its text.
        assertTrue(shadowOf((android.webkit.WebView) details.findViewById(R.id.wv_product_details_description_body))
                .getLastLoadDataWithBaseURL().data.contains("Single-stage 3 ton air conditioner condenser"));

        // Storage permissions are granted first so sharing goes ahead without a runtime permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Host.menu(details, R.id.action_share);
        // Share starts a chooser, and the ACTION_SEND intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());

        details.findViewById(R.id.tv_product_details_stock_view_availability_link).performClick();
        SearchJobsTest.see(details, "Check availability");
        // the total's group (all branches) opens from its header's chevron
        androidx.recyclerview.widget.RecyclerView branches = details.findViewById(R.id.rv_availability_list);
        // Every visible row is scanned, and the last one whose dropdown button is visible is kept;
        // if none is visible the click below fails the test.
        View chevron = null;
        for (int i = 0; i < branches.getChildCount(); i++) {
            View c = branches.getChildAt(i).findViewById(R.id.rl_info_dropdown_action_container);
            if (c != null && c.findViewById(R.id.ib_dropdown_action).getVisibility() == View.VISIBLE) chevron = c;
        }
        chevron.performClick();
        Host.advance(300);
        // The opened group shows the item number, the other branches and their quantities.
        has(Host.text(details), "Item #100001", "1003", "6", "2001");

        // Going back and searching again opens a fresh details screen for the Specifications tab.
        SearchJobsTest.type(Host.back(), "CE24ACC636", true);
        details = Host.next();
        Host.advance(500);
        Host.click(details, "Specifications");
        has(Host.text(details), "Equipment Type", "Straight Cool", "Refrigerant", "R-454B");
    }

    @Test
    public void addToCartPostsTheItemAndUpdatesTheBadge() throws Exception {
        // Details are reached without signing in, so adding to the cart first leads to the account
        // screen.
        Activity details = details(firstRun(), "CE24ACC636");
        details.findViewById(R.id.btn_add_to_chart_button).performClick();
        Activity account = Host.next();
        // Nothing may be posted while signed out.
        assertTrue(backend.posted("cart_item").isEmpty());
        Host.click(account, "Sign In");
        // Signing in from the account screen returns to the same product's details, as the next
        // assertion checks.
        details = Host.signIn(Host.next(), "pat@company.example");
        assertTrue(details + Host.text(details), details instanceof com.es.CEdev.activities.ProductDetailsFragmentActivity);
        ((EditText) details.findViewById(R.id.et_quantity_field)).setText("2");
        details.findViewById(R.id.btn_add_to_chart_button).performClick();
        Host.advance(500);
        // posted returns the JSON bodies sent for cart_item, the first being this add; the typed
        // quantity of 2 reaches both the request and the badge.
        assertEquals("P24ACC636", backend.posted("cart_item").get(0).get("product_id").getAsString());
        assertEquals(2, backend.posted("cart_item").get(0).get("qty").getAsInt());
        assertEquals("2", badge(details));

        // The cart menu opens the web cart page in a WebViewActivity, identified by the URL passed
        // in its urlString extra.
        Host.menu(details, R.id.shoppingCart);
        Activity cart = Host.next();
        assertTrue(cart instanceof WebViewActivity);
        assertTrue(cart.getIntent().getStringExtra("urlString"), cart.getIntent().getStringExtra("urlString").endsWith("/checkout/cart/"));

        // the results list confirms its cart rows once per load, until "never show again"
        Host.back();
        Activity search = Host.back();
        SearchJobsTest.type(search, "capacitor", true);
        Activity results = Host.next();
        // Choosing "Never show again" turns off the stored preference, so the next results screen
        // shows no confirmation.
        Host.click(results, "Never show again");
        assertFalse(new AppPreferences().isShowProductSearchDialog(results));
        search = Host.back();
        SearchJobsTest.type(search, "capacitor", true);
        results = Host.next();
        assertFalse(Host.text(results), Host.text(results).contains("Never show again"));
    }

    @Test
    public void aUserWithoutAShopAccountCannotAddToCart() {
        // This account signs in but has no shop account, so adding is refused with a message and
        // nothing is posted.
        firstRun();
        Activity details = details(Host.signIn(null, "sam@company.example"), "CE24ACC636");
        details.findViewById(R.id.btn_add_to_chart_button).performClick();
        SearchJobsTest.see(details, "You are not allowed to add items to the cart.");
        assertTrue(backend.posted("cart_item").isEmpty());
    }

    @Test
    public void partsListOfAModelShowsCategorisedPartsWithFilterStockAndPrice() {
        Activity parts = drawer(signedIn(), "Parts");
        Host.click(parts, "Search Parts");
        // Typing without submitting lists suggested model numbers; submitting the same text opens
        // the results.
        Activity search = SearchJobsTest.type(Host.next(), "24ACC", false);
        has(Host.text(search), "24ACC636A003", "24ACC624A003");
        SearchJobsTest.type(search, "24ACC", true);
        Activity results = Host.next();
        Host.click(results, "24ACC636A003");
        Activity list = Host.next();
        Host.advance(500);
        // The model's parts list opens with its category groups collapsed until one is tapped.
        has(Host.text(list), "Model # 24ACC636A003", "Critical parts", "Electrical", "Motors");
        Host.click(list, "Electrical");
        has(Host.text(list), "Contactor 1 Pole 30 Amp 24V Coil", "20 in stock", "$19.28");
        ((EditText) list.findViewById(R.id.et_parts_list_search)).setText("motor");
        Host.advance(500);
        String filtered = Host.text(list);
        has(filtered, "Condenser Fan Motor 1/4 HP 1075 RPM", "1 in stock", "$151.20");
        assertFalse(filtered, filtered.contains("Contactor"));
    }

    @Test
    public void documentsOfAModelOpenInTheViewerBehindItsLicence() {
        Activity docs = drawer(signedIn(), "Documents");
        Host.click(docs, "Search documents");
        // The documents search follows the same steps: suggestions, then results listing both
        // models.
        Activity search = SearchJobsTest.type(Host.next(), "24ACC", false);
        has(Host.text(search), "24ACC6");
        SearchJobsTest.type(search, "24ACC", true);
        Activity results = Host.next();
        has(Host.text(results), "24ACC636A003", "24ACC624A003");
        Host.click(results, "24ACC636A003");
        Activity list = Host.next();
        Host.advance(500);
        has(Host.text(list), "Installation", "Product Data");
        ((EditText) list.findViewById(R.id.et_parts_list_search)).setText("data");
        Host.advance(500);
        assertFalse(Host.text(list).contains("24ACC6 Installation Instructions"));
        Host.click(list, "24ACC6 Product Data");
        Activity viewer = Host.next();
        assertTrue(viewer instanceof DocumentViewingActivity);
        // The viewer receives the document's address in its documentUri extra.
        assertEquals("https://docs.example/24acc6-01pd.pdf", viewer.getIntent().getStringExtra("documentUri"));
        Host.advance(1000);
        // the PDF library refuses every licence key: the viewer stays empty, without its share bar
        assertEquals(0, ((ViewGroup) viewer.findViewById(R.id.rl_document_viewer_container)).getChildCount());
    }

    /** The documents of a model, found by a documents search. */
    private static Activity modelDocuments() {
        // Same path as the documents test, but without signing in.
        Activity docs = drawer(firstRun(), "Documents");
        Host.click(docs, "Search documents");
        Activity search = SearchJobsTest.type(Host.next(), "24ACC", false);
        SearchJobsTest.type(search, "24ACC", true);
        Host.click(Host.next(), "24ACC636A003");
        Activity list = Host.next();
        Host.advance(500);
        return list;
    }

    @Test
    public void theDocumentsOfAModelLinkToItsOwnPartsList() {
        Activity list = modelDocuments();
        // The parts list link replaces the content of the same screen, so its text is read from
        // list rather than a new activity.
        Host.click(list, "Parts list");
        Host.advance(500);
        String parts = Host.text(list);
        has(parts, "Model # 24ACC636A003");
        assertFalse(parts, parts.contains("No parts list was found"));
    }

    @Test
    public void aDocumentOpensUnderItsTitleBar() {
        Activity list = modelDocuments();
        ((EditText) list.findViewById(R.id.et_parts_list_search)).setText("data");
        Host.advance(500);
        Host.click(list, "24ACC6 Product Data");
        Activity viewer = Host.next();
        // The viewer's toolbar must be on screen.
        assertTrue(viewer.findViewById(R.id.default_toolbar).isShown());
    }

    @Test
    public void supersedesShowTheChainWithStockAndPrice() {
        // The part searched for sits in the middle of a chain: it supersedes the 40/5 capacitor
        // and is superseded by the 45/5.
        Activity details = details(signedIn(), "P291-4053RS");
        Host.click(details, "Supersedes");
        String chain = SearchJobsTest.see(details, "Superseded by");
        has(chain, "Run Capacitor 45/5 MFD 440V Round", "12 in stock", "$34.20", "Current product", "Run Capacitor 40/5 MFD 370V Round");

        // Turning the device rebuilds the screen, its part header included.
        details.recreate();
        Host.settle();
    }

    @Test
    public void whereUsedListsTheModelsOfAPart() {
        Activity parts = drawer(firstRun(), "Parts");
        Host.click(parts, "Where used");
        Activity whereUsed = Host.next();
        assertTrue(whereUsed instanceof WhereUsedActivity);
        AutoCompleteTextView part = whereUsed.findViewById(R.id.et_where_used_part_number);
        // Three characters are enough for the field's suggestions; after 500 ms the first one
        // starts with the full part number.
        part.setText("P291");
        Host.advance(500);
        assertTrue(String.valueOf(part.getAdapter().getItem(0)).startsWith("P291-4053RS"));
        part.setText("P291-4053RS");
        Host.click(whereUsed, "Search");
        // The search lists the part's description and every model that uses it.
        has(Host.text(whereUsed), "Run Capacitor 40/5 MFD 370V Round", "24ACC636A003", "24ACC624A003");

        // Each case goes back to the Parts screen and opens a new Where used screen, so no typed
        // field carries over.
        whereUsed = Host.back();
        Host.click(whereUsed, "Where used");
        whereUsed = Host.next();
        ((EditText) whereUsed.findViewById(R.id.et_where_used_part_number)).setText("P291-4053RS");
        ((EditText) whereUsed.findViewById(R.id.et_where_used_model_number)).setText("24ACC62");
        Host.click(whereUsed, "Search");
        String one = Host.text(whereUsed);
        has(one, "24ACC624A003");
        assertFalse(one, one.contains("24ACC636A003"));

        whereUsed = Host.back();
        Host.click(whereUsed, "Where used");
        whereUsed = Host.next();
        ((EditText) whereUsed.findViewById(R.id.et_where_used_part_number)).setText("ZZZ");
        Host.click(whereUsed, "Search");
        has(Host.text(whereUsed), "This part was not found in any model.");

        whereUsed = Host.back();
        Host.click(whereUsed, "Where used");
        whereUsed = Host.next();
        // Back with no search done finishes the screen.
        whereUsed.onBackPressed();
        assertTrue(whereUsed.isFinishing());
    }
}
