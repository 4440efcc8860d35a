/*
 * Robolectric tests of the product search screen: suggestions while typing, results with a branch
 * stock filter, search history kept per mode, voice input through the Host.Speech shadow, barcode
 * scans, and the other searches offered when a query finds nothing. The static helpers are also
 * used by ProductJobsTest: productSearch2 opens the search from Home, type sets the query, see
 * waits for text, rows and collect flatten list rows into text, and tapOption picks one of the
 * offered searches.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.es.Baker.R;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;
import com.es.CEdev.activities.SearchActivity;
import com.es.CEdev.activities.SearchDetailFragmentActivity;
import com.es.CEdev.activities.SearchResultsActivity;
import com.es.CEdev.activities.WarrantyFragmentActivity;
import com.es.CEdev.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Host;

/** Product search, voice search, barcode scan, the options of an empty search. */
@Config(shadows = Host.Speech.class)
public class SearchJobsTest extends AppHost {

    /** Home's search bar opens the product search. */
    static Activity productSearch() {
        // Goes through the first run, then into the search from the Home it returns.
        return productSearch2(firstRun());
    }

    static Activity productSearch2(Activity home) {
        View cards = home.findViewById(R.id.rv_generic_page_recycler);
        // Home's cards can appear late, so this waits up to 30 steps of 100 ms for the search
        // card; if it never appears the click below fails.
        for (int i = 0; i < 30 && cards.findViewById(R.id.ll_search_component) == null; i++) Host.advance(100);
        cards.findViewById(R.id.ll_search_component).performClick();
        Activity search = Host.next();
        assertTrue(search instanceof SearchActivity);
        return search;
    }

    static SearchView field(Activity search) {
        // The SearchView lives in the toolbar under the action_search menu id.
        return search.findViewById(R.id.action_search);
    }

    static Activity type(Activity search, String text, boolean submit) {
        // With submit true the SearchView sends the query; with false it only sets the text, which
        // shows suggestions or history. The same activity is returned so calls can be chained.
        field(search).setQuery(text, submit);
        Host.advance(100);
        return search;
    }

    /** The rows of the list (history, suggestions, options), whether scrolled into view or not. */
    static String rows(ListView list) {
        // Each row is built fresh with a null convertView, so rows scrolled out of view are
        // included too.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            collect(row, out);
        }
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // Every TextView adds its text and a newline, and groups are walked depth-first in child
        // order, so a row's texts keep their on-screen order.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps the row of the no-results options that names the label. */
    static void tapOption(Activity search, String label) {
        // Options match on the exact text of their name label; the tap goes to the grid container,
        // which carries the click, and 500 ms are allowed for it.
        ListView list = search.findViewById(R.id.lv_included_search_types);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_tools_cardview_name)).getText().toString().equals(label)) {
                row.findViewById(R.id.ll_tools_cardview_grid_container).performClick();
                Host.advance(500);
                return;
            }
        }
        // The message lists every option text, to show what was offered.
        throw new AssertionError("no option " + label + " in " + rows(list));
    }

    /** Waits (up to 3 s) until the screen shows the text. */
    static String see(Activity activity, String text) {
        // Polls in 100 ms steps, at most 30; the assertion message and the return value are the
        // screen text after waiting.
        for (int i = 0; i < 30 && !Host.text(activity).contains(text); i++) Host.advance(100);
        assertTrue(Host.text(activity), Host.text(activity).contains(text));
        return Host.text(activity);
    }

    @Test
    public void searchShowsSuggestionsResultsAndDetails() {
        Activity search = productSearch();
        // Three typed characters without submitting show matching product suggestions.
        type(search, "cap", false);
        assertTrue(Host.text(search), Host.text(search).contains("Run Capacitor 45/5 MFD 440V Round"));

        type(search, "capacitor", true);
        Activity results = Host.next();
        assertTrue(results instanceof SearchResultsActivity);
        Host.advance(100);
        assertTrue(Host.text(results).contains("Run Capacitor 40/5 MFD 370V Round"));
        // The branch filter keeps only products in stock at the branch: the 45/5 with 12 in stock
        // stays and the 40/5 goes.
        Host.click(results, "In stock at my Branch");
        String inStore = see(results, "12 in stock");
        assertTrue(inStore, inStore.contains("Run Capacitor 45/5 MFD 440V Round"));
        assertFalse(inStore, inStore.contains("40/5"));

        search = Host.back();
        type(search, "zzzz", true);
        // A query with no match shows its message on the search screen itself rather than opening
        // results.
        assertTrue(Host.text(search), Host.text(search).contains("No products match \"zzzz\""));

        // A field-prefixed query goes straight to a product's details instead of a results list.
        type(search, "BRAND:Bryant", true);
        Activity details = Host.next();
        assertTrue(details instanceof ProductDetailsFragmentActivity);
        Host.advance(100);
        assertTrue(Host.text(details), Host.text(details).contains("Gas Furnace 80,000 BTU 80% AFUE"));
    }

    @Test
    public void historyIsKeptPerModeAndShortQueriesDoNotSearch() {
        Activity search = productSearch();
        // Two characters are refused with a message and, as checked below, are not stored in
        // history.
        type(search, "ca", true);
        assertTrue(Host.text(search), Host.text(search).contains("Enter at least 3 characters"));
        type(search, "zzzz", true);
        // An empty query shows the history list; rows end in a newline, so "ca\n" matches only a
        // row that ends in ca.
        type(search, "", false);
        ListView list = search.findViewById(R.id.lv_search_suggestion);
        assertTrue(rows(list), rows(list).contains("zzzz"));
        assertFalse(rows(list), rows(list).contains("ca\n"));

        // A search opened in the searchBom mode keeps its own history, which lacks the product
        // search's zzzz.
        Activity parts = Host.open(new Intent(search, SearchActivity.class).putExtra("searchModeKey", "searchBom"));
        type(parts, "", false);
        assertFalse(rows(parts.findViewById(R.id.lv_search_suggestion)).contains("zzzz"));
    }

    @Test
    public void voiceSearchSubmitsTheRecognisedWords() throws Exception {
        Activity search = productSearch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host.menu(search, R.id.microPhone);
        // The shadow fills the field with the recognised words before any search is submitted.
        Host.say("capacitor");
        assertEquals("capacitor", field(search).getQuery().toString());
        // the words count as said once they stay the same for 1.3 s; then the second prompt plays
        for (int i = 0; i < 60 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            Host.advance(100);
        }
        Activity results = Host.next();
        assertTrue(results instanceof SearchResultsActivity);
        // The results screen learns it came from voice through the search_type entry of its
        // search_parameters map.
        assertEquals("VOICE", ((java.util.Map<?, ?>) results.getIntent().getSerializableExtra("search_parameters")).get("search_type"));
        Host.advance(100);
        assertTrue(Host.text(results).contains("Run Capacitor 40/5 MFD 370V Round"));
    }

    @Test
    public void scannedCodeIsSearchedThroughTheBarcodeRules() {
        Activity search = productSearch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.menu(search, R.id.i_barcode_reader);
        // The scan returns to the search screen, which then opens the matched product's details.
        Host.scan(Host.next(), "]C1012345000080");
        search = Host.back();
        Activity details = Host.next();
        assertTrue(details instanceof ProductDetailsFragmentActivity);
        Host.advance(100);
        assertTrue(Host.text(details), Host.text(details).contains("Programmable Thermostat"));

        search = Host.back();
        Host.menu(search, R.id.i_barcode_reader);
        Host.scan(Host.next(), "DMI0042");
        search = Host.back();
        see(search, "This barcode is not linked to a product.");
        // The history entry drops the scanned text's first three characters: "]C1012345000080" is
        // stored as "Scan: 012345000080".
        assertEquals("Scan: 012345000080", new AppPreferences().getItemsSorted(search, true, "historySearchForProductsList").get(0));
    }

    @Test
    public void reportingAnUnknownScannedCodeNamesTheCode() {
        Activity search = productSearch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.menu(search, R.id.i_barcode_reader);
        Host.scan(Host.next(), "]C1099999000080");
        search = Host.back();
        Host.click(search, "Report a missing barcode");
        // The report screen's pageComingFromName names the code with its first three characters
        // dropped.
        assertEquals("Report Docs: 099999000080", Host.next().getIntent().getStringExtra("pageComingFromName"));
    }

    @Test
    public void emptySearchOffersTheOtherSearches() {
        Activity search = productSearch();
        // A model number finds no products, so the search offers the other searches for it;
        // PARTSLIST opens that model's parts list.
        type(search, "24ACC624A003", true);
        tapOption(search, "PARTSLIST");
        Activity parts = Host.next();
        assertTrue(parts instanceof SearchDetailFragmentActivity);
        see(parts, "Model # 24ACC624A003");

        search = Host.back();
        // The query is cleared and a new search screen in the searchProducts mode is opened, so
        // this case starts from an empty field.
        field(search).setQuery("", false);
        search = Host.open(new Intent(search, SearchActivity.class).putExtra("searchModeKey", "searchProducts"));
        type(search, "2220X55555", true);
        // A serial number offered to SERIALNUMBER opens the warranty screen with the number in its
        // bundle.
        tapOption(search, "SERIALNUMBER");
        Activity warranty = Host.next();
        assertTrue(warranty instanceof WarrantyFragmentActivity);
        // the lookup runs at once with the serial number (its results are the warranty job's)
        assertEquals("2220X55555", warranty.getIntent().getBundleExtra("bundleKey").getString("serialNumberFromProductSearch"));

        // a search with no options offers them all; supersedes switches to the supersedes search
        search = type(Host.back(), "zzzz", true);
        // SUPERSEDES switches this same screen to the supersedes search, whose suggestion opens
        // the supersedes chain.
        tapOption(search, "SUPERSEDES");
        type(search, "P291", false);
        Host.click(search, "P291-4053RS");
        see(Host.next(), "Superseded by");
    }
}
