/*
 * Drives the AHRI matchup screens through the running app, tapping, selecting and typing as a user
 * would. Each test signs in and reaches the AHRI page through ahriPage. The first test runs a
 * system-needs search, narrows its two matchups with an EER filter and opens the one left to check
 * its units. The second covers the outdoor-model and certificate-number searches. shown gathers
 * the visible text of a whole view tree, one line per view, so one assertion can match several
 * lines, and other test classes reuse it.
 */
package com.es.CEdev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.AhriFragmentActivity;
import com.es.CEdev.activities.FilterActivity;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;

import org.junit.Test;

import host.Host;

/** AHRI matchups: by system needs (filtered), by outdoor model, by certificate; a system's units. */
public class AhriJobsTest extends AppHost {

    /** A signed-in user's Home: the Tools card's AHRI tool opens the AHRI page. */
    static Activity ahriPage() {
        // Onboarding comes first so the user has a branch; the signed-in Home is the activity
        // signIn returns.
        firstRun();
        Activity home = Host.signIn(null, "pat@company.example");
        RecyclerView cards = home.findViewById(R.id.rv_generic_page_recycler);
        // The Tools card can lie below the first cards. Positions are scrolled one at a time, each
        // followed by a 100 ms advance for layout, until Home's text holds AHRI or the items run
        // out. The click below needs that label on screen.
        for (int p = 0; p < cards.getAdapter().getItemCount() && !Host.text(home).contains("AHRI"); p++) {
            cards.scrollToPosition(p);
            Host.advance(100);
        }
        Host.click(home, "AHRI");
        // The AHRI page is the activity the tap starts.
        return Host.next();
    }

    /** The text of every shown TextView, scrolled into view or not. */
    static String shown(View v) {
        StringBuilder out = new StringBuilder();
        // Only shown text views count, so hidden rows add nothing; each adds one line ending in a
        // newline, which lets callers match a unit's name, price and stock as consecutive lines.
        if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('\n');
        // Children are walked depth-first in index order, so lines follow the view tree rather
        // than the screen position.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(shown(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    @Test
    public void systemNeedsMatchesAreFilteredAndShowTheirUnits() {
        Activity page = ahriPage();
        Host.click(page, "Search by System Needs");
        Activity needs = Host.next();
        // The system-needs search runs in AhriFragmentActivity.
        assertTrue(needs instanceof AhriFragmentActivity);
        ((Spinner) needs.findViewById(R.id.sp_ahri_system_type)).setSelection(1);
        ((Spinner) needs.findViewById(R.id.ll_ahri_heating_capacity_container).findViewById(R.id.entitlement_spinner_manufacturer)).setSelection(2);
        // The spinners are set by position; the advance lets their listeners run before the search
        // button is pressed.
        Host.advance(100);
        needs.findViewById(R.id.btn_ahri_system_needs_search).performClick();
        // Two matchups come back, one of them reference 210345678.
        String matches = SearchJobsTest.see(needs, "2 matchups");
        assertTrue(matches, matches.contains("AHRI Ref. # 210345678"));

        Host.menu(needs, R.id.action_filter);
        Activity filter = Host.next();
        assertTrue(filter instanceof FilterActivity);
        ((View) Host.click(filter, "EER").getParent()).findViewById(R.id.multi_selector_spinner).performClick();
        // The EER row's multi-selector is reached from the parent of the EER label; the advance
        // lets its choices appear before 11.5 is picked.
        Host.advance(100);
        Host.click(filter, "11.5");
        Host.click(filter, "OK");
        // The filter screen counts what it hides: of 2 matches, 1 is filtered out by the EER
        // choice.
        assertTrue(Host.text(filter), Host.text(filter).contains("2 matches, 1 filtered"));
        filter.onBackPressed();
        needs = Host.back();
        // Back on the same search screen, only the matchup that passed the filter is listed.
        matches = SearchJobsTest.see(needs, "1 matchups");
        assertTrue(matches, matches.contains("AHRI Ref. # 210345700"));
        assertFalse(matches, matches.contains("210345678"));

        Host.click(needs, "AHRI Ref. # 210345700");
        Activity details = Host.next();
        assertTrue(details instanceof ProductDetailsFragmentActivity);
        Host.advance(500);
        String units = shown(details.getWindow().getDecorView());
        // Each unit block runs role, manufacturer number, description, price and stock as
        // consecutive shown lines.
        assertTrue(units, units.contains("Outdoor unit\nMfr # 100001\nComfort 3 Ton Condenser\n$1,960.00\n4 in stock"));
        assertTrue(units, units.contains("Indoor unit\nMfr # 100002\nCased Coil 3 Ton\n$784.00\n3 in stock"));
        assertTrue(units, units.contains("Gas Furnace 80k\n$1,056.00\n2 in stock"));
        assertTrue(units, units.contains("EER\n11.5"));

        needs = Host.back();
        needs.onBackPressed();
        needs.onBackPressed();
        // After returning from the details, the search screen finishes on the second back press.
        assertTrue(needs.isFinishing());
    }

    @Test
    public void outdoorModelAndCertificateSearchesFindTheirSystems() {
        Activity page = ahriPage();
        Host.click(page, "Search by Outdoor Model");
        Activity outdoor = Host.next();
        SearchJobsTest.type(outdoor, "24ACC", false);
        // Tapping the CE24ACC636 suggestion opens its matchups.
        Host.click(outdoor, "CE24ACC636");
        Activity matches = Host.next();
        assertTrue(matches instanceof AhriFragmentActivity);
        // a straight-cool system in stock at the branch: not the one without stock
        String shown = SearchJobsTest.see(matches, "1 matchups");
        // Only reference 210345678 is listed.
        assertTrue(shown, shown.contains("AHRI Ref. # 210345678"));
        assertTrue(shown, shown.contains("Comfort 3 Ton 13.4 SEER2 Air Conditioner Condenser"));

        Host.back();
        Host.back();
        // Two backs lead from the matchups past the model search to the AHRI page.
        Host.click(page, "Search by AHRI Number");
        Activity certificate = Host.next();
        SearchJobsTest.type(certificate, "210345000", true);
        // An unknown number keeps the user on the search screen with a message.
        SearchJobsTest.see(certificate, "No AHRI certificate matches that number.");
        SearchJobsTest.type(certificate, "210345999", true);
        // A known number opens the system's details directly.
        Activity details = Host.next();
        assertTrue(details instanceof ProductDetailsFragmentActivity);
        Host.advance(500);
        String units = shown(details.getWindow().getDecorView());
        assertTrue(units, units.contains("AHRI Ref. # 210345999"));
        assertTrue(units, units.contains("Indoor unit\nMfr # 100002\nCased Coil 3 Ton\n$784.00\n3 in stock"));
    }
}
