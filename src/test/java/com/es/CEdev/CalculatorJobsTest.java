/*
 * Drives the ductulator and the pressure–temperature calculator through their screens and queries
 * the refrigerant database directly. The ductulator tests type into the new-duct and existing-duct
 * screens and check the derived diameters, velocities, friction losses and rectangular sizes. The
 * existing-duct screen holds one child fragment per duct type, found through tab by calcType. The
 * P/T tests use the four pager pages in order (temperature to pressure, pressure to temperature,
 * subcooling, superheat) and check unit toggles and the text Share sends. The last test fixes the
 * lookup rules for vacuums, decimals and bad input.
 */
package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.es.Baker.R;
import com.es.CEdev.activities.DuctulatorActivity;
import com.es.CEdev.activities.PtCalculatorActivity;
import com.es.CEdev.activities.landingPages.CalculatorsPageActivity;
import com.es.CEdev.fragments2.DuctCalculatorFragment;
import com.es.CEdev.fragments2.DuctulatorFragment;
import com.es.CEdev.fragments2.PtCalculatorFragment;
import com.es.CEdev.refrigerant.PressureToTemperature;
import com.es.CEdev.refrigerant.QueryResults;
import com.es.CEdev.refrigerant.RefrigerantDatabase;
import com.es.CEdev.refrigerant.RefrigerantQuery;
import com.es.CEdev.refrigerant.TemperatureToPressure;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import host.Host;

/** Ductulator and pressure–temperature calculator, from the Calculators page. */
@Config(qualifiers = "h2000dp") // a tall screen, so that Home lays out its cards down to the tools
public class CalculatorJobsTest extends AppHost {

    /** Onboards as a first run does and opens the Calculators page from Home's tools. */
    private static Activity calculators() {
        // firstRun returns Home, whose Calculators tool opens the Calculators page.
        Host.click(firstRun(), "Calculators");
        Activity calcs = Host.next();
        assertTrue(calcs instanceof CalculatorsPageActivity);
        return calcs;
    }

    /** Types the value and presses the keyboard's Done. */
    private static void enter(View page, int field, String value) {
        EditText edit = page.findViewById(field);
        edit.setText(value);
        // Done is sent as the editor action, as the keyboard sends it; the advance lets any work
        // the action posts run before results are read.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.advance(100);
    }

    /** Types the value (the calculator reacts to each change). */
    private static void type(View page, int field, String value) {
        ((EditText) page.findViewById(field)).setText(value);
        // No editor action is sent here; settle runs whatever the text change posted.
        Host.settle();
    }

    private static String text(View page, int id) {
        // Reads the text as displayed, with any grouping commas or unit suffix the screen adds.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static List<Fragment> tabs(Activity activity, String tag) {
        // A calculator's tabs are the child fragments of the fragment with that tag, in the child
        // manager's order.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag).getChildFragmentManager().getFragments();
    }

    private static View tab(Activity existing, int calcType) {
        for (Fragment f : tabs(existing, DuctulatorFragment.TAG)) {
            // Tabs are matched by calcType, not position, so the child manager's order does not
            // matter.
            if (((DuctCalculatorFragment) f).calcType == calcType) return f.getView();
        }
        // An unknown calcType fails here by name instead of leaving a null view for a later step.
        throw new AssertionError("no tab " + calcType);
    }

    @Test
    public void ductulatorSizesNewDuctsAndRatesExistingOnesKeepingEachTab() {
        Activity calcs = calculators();
        Host.click(calcs, "New duct");
        Activity duct = Host.next();
        assertTrue(duct instanceof DuctulatorActivity);
        View v = duct.findViewById(R.id.frame_body);

        // New duct: friction loss is locked, so more air flow keeps 0.1 and grows the ducts.
        enter(v, R.id.air_flow_tonnage_value, "2000");
        assertEquals("0.1", text(v, R.id.et_friction_loss_value));
        // With friction held at 0.1, 2000 CFM sizes the round steel duct at 18 inches.
        assertEquals("18", text(v, R.id.round_steel_diameter));
        // A typed value at the seek bar's current position (that of 2000) is calculated too.
        enter(v, R.id.air_flow_tonnage_value, "2010");
        // The shown velocity matches 2010 CFM through the 18-inch section, π·0.75² ≈ 1.767 sq ft,
        // about 1,137 FPM, with its comma grouping.
        assertEquals("1,137", text(v, R.id.et_velocity_value));
        enter(v, R.id.air_flow_tonnage_value, "1000");
        assertEquals("0.1", text(v, R.id.et_friction_loss_value));
        assertEquals("16", text(v, R.id.flex_duct_diameter));
        assertEquals("14", text(v, R.id.round_steel_diameter));
        // Likewise 1000 CFM through a 14-inch section, about 1.069 sq ft, gives the 935 FPM shown.
        assertEquals("935", text(v, R.id.et_velocity_value));
        // The middle size is the spinner's pick, with the next narrower width to its left and the
        // next wider to its right, each written as width''xheight''.
        assertEquals("14''x12''", text(v, R.id.left_rectangular_size));
        assertEquals("16''x11''", ((TextView) ((Spinner) v.findViewById(R.id.rectangular_size_spinner)).getSelectedView()).getText().toString());
        assertEquals("18''x10''", text(v, R.id.right_rectangular_size));
        // Moving the velocity locks it instead: the friction loss follows.
        enter(v, R.id.et_velocity_value, "700");
        assertEquals("700", text(v, R.id.et_velocity_value));
        assertEquals("16", text(v, R.id.round_steel_diameter));
        // With velocity held at 700, the round duct is re-sized to 16 inches and the friction loss
        // becomes the result, shown with four decimals.
        assertEquals("0.0522", text(v, R.id.et_friction_loss_value));
        // 702 keeps the seek position of 700; a later drag still shows its velocity.
        enter(v, R.id.et_velocity_value, "702");
        ((SeekBar) v.findViewById(R.id.sb_velocity_seek_bar)).setProgress(100);
        Host.advance(100);
        // After the advance, seek progress 100 shows as 800 FPM in the field.
        assertEquals("800", text(v, R.id.et_velocity_value));

        // Existing ducts: air flow through a given duct gives its friction loss and velocity.
        Host.click(calcs, "Existing duct");
        Activity existing = Host.next();
        View flex = tab(existing, 0), round = tab(existing, 1), rect = tab(existing, 2);
        // The flex tab starts at a 12-inch diameter, so only air flow is typed.
        assertEquals("12", text(flex, R.id.et_duct_measurement_value));
        enter(flex, R.id.air_flow_tonnage_value, "400");
        assertEquals("0.0676", text(flex, R.id.et_friction_loss_value));
        // 400 CFM through 12-inch flex, π·0.5² ≈ 0.785 sq ft, gives about 509 FPM.
        assertEquals("509", text(flex, R.id.et_velocity_value));
        enter(round, R.id.et_duct_measurement_value, "14");
        assertEquals("0.1017", text(round, R.id.et_friction_loss_value));
        // The round tab holds 1,000 CFM, as checked at the end, so 14 inches gives the same 935
        // FPM as the new-duct case.
        assertEquals("935", text(round, R.id.et_velocity_value));
        enter(rect, R.id.et_duct_measurement_value, "12");
        enter(rect, R.id.et_rectangular_duct_width_value, "14");
        // 12 by 14 inches is 168 sq in, about 1.167 sq ft; 1,000 CFM through it is about 857 FPM.
        assertEquals("857", text(rect, R.id.et_velocity_value));

        // Each tab keeps its own inputs for the next time.
        Host.click(calcs, "Existing duct");
        Activity again = Host.next();
        // Reopening builds a new activity whose tabs show the last values, even the round tab's
        // untyped air flow with its grouping.
        assertEquals("400", text(tab(again, 0), R.id.air_flow_tonnage_value));
        assertEquals("14", text(tab(again, 1), R.id.et_duct_measurement_value));
        assertEquals("1,000", text(tab(again, 1), R.id.air_flow_tonnage_value));
        assertEquals("14", text(tab(again, 2), R.id.et_rectangular_duct_width_value));
    }

    @Test
    public void ductulatorTakesTonnageAndHoldsAirFlowWithinItsRange() {
        Host.click(calculators(), "New duct");
        Activity duct = Host.next();
        View v = duct.findViewById(R.id.frame_body);
        Host.click(duct, "Tonnage");
        enter(v, R.id.air_flow_tonnage_value, "5");
        // 5 tons becomes 2,000 CFM, 400 per ton, and sizes the round duct at 18 inches, as 2000
        // CFM did in the first test.
        assertTrue(text(v, R.id.tonnage_warning), text(v, R.id.tonnage_warning).contains("2,000 CFM"));
        assertEquals("18", text(v, R.id.round_steel_diameter));
        // More than the calculator takes counts as its 10,000 CFM limit.
        Host.click(duct, "Air flow");
        enter(v, R.id.air_flow_tonnage_value, "25000");
        // The asserted sizes are those of 10,000 CFM at the held 0.1 friction: 34-inch round steel
        // and 22-inch flex.
        assertEquals("34", text(v, R.id.round_steel_diameter));
        assertEquals("22", text(v, R.id.flex_duct_diameter));
        assertEquals("0.1", text(v, R.id.et_friction_loss_value));
    }

    @Test
    public void ptCalculatorConvertsInBothUnitSystemsAndShowsDetails() {
        Host.click(calculators(), "P/T calculator");
        Activity pt = Host.next();
        assertTrue(pt instanceof PtCalculatorActivity);
        List<Fragment> pages = tabs(pt, PtCalculatorFragment.TAG);
        View tp = pages.get(0).getView(), pressure = pages.get(1).getView(), subcool = pages.get(2).getView(), superheat = pages.get(3).getView();

        // R-22 comes first: 40 °F saturates at 68.6 psig; the result can be shared.
        type(tp, R.id.pt_calc_edt_temperature, "40");
        assertEquals("68.6", text(tp, R.id.pt_calc_result_press));
        Host.click(pt, "Share");
        Intent share = shadowOf(pt.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("R-22", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Share sends plain text with the refrigerant as subject and one labelled line per value,
        // units F and PSIG.
        assertEquals("Refrigerant: R-22\nTemperature: 40 F\nPressure: 68.6 PSIG", share.getStringExtra(Intent.EXTRA_TEXT));

        // R-410A is a blend: vapor and liquid pressures differ.
        Host.click(pt, "Select refrigerant");
        Host.click(pt, "R-410A");
        type(tp, R.id.pt_calc_edt_temperature, "40");
        assertEquals("118.4", text(tp, R.id.pt_calc_result_press));
        // For a blend the temperature page fills a liquid pressure beside the vapor one.
        assertEquals("118.8", text(tp, R.id.pt_calc_result_liquid));

        // Metric: °C in, BARG out, for every page.
        tp.findViewById(R.id.pt_calc_temperature_toggle).findViewById(R.id.custom_toggle_button_right).performClick();
        tp.findViewById(R.id.pt_calc_result_pressure_toggle).findViewById(R.id.custom_toggle_button_right).performClick();
        type(tp, R.id.pt_calc_edt_temperature, "10");
        // Metric pressures show two decimals, as 9.80.
        assertEquals("9.80", text(tp, R.id.pt_calc_result_press));
        type(pressure, R.id.pt_calc_edt_pressure, "10");
        assertEquals("10.50", text(pressure, R.id.pt_calc_result_temp));
        type(subcool, R.id.pt_calc_edt_pressure, "10");
        type(subcool, R.id.pt_calc_edt_temperature, "5");
        assertEquals("5.40 C", text(subcool, R.id.pt_calc_result_sub_cooling));
        type(superheat, R.id.pt_calc_edt_pressure, "10");
        type(superheat, R.id.pt_calc_edt_temperature, "15");
        // Superheat matches the line temperature minus the saturation the pressure page gives for
        // 10 BARG: 15 − 10.50 = 4.50.
        assertEquals("4.50 C", text(superheat, R.id.pt_calc_result_super_heat));

        Host.click(pt, "See details");
        String details = Host.text(pt);
        for (String shown : new String[]{"R-410A Details", "R-32/125 (50/50)", "50/50 wt%", "POE", "72.59", "-60.60", "0.00", "2088.00"}) {
            // The details cover the title, components, composition, POE oil and numeric properties
            // shown with two decimals.
            assertTrue(details, details.contains(shown));
        }
    }

    @Test
    public void ptCalculatorNamesTheRefrigerantItOpensWith() {
        Host.click(calculators(), "P/T calculator");
        Activity pt = Host.next();
        // The refrigerant label reads R-22 before any selection.
        assertEquals("R-22", ((TextView) pt.findViewById(R.id.pt_calc_ref_name)).getText().toString());
    }

    @Test
    public void sharedSubcoolAndSuperheatCarryOnlyTheirTemperatureUnit() {
        Host.click(calculators(), "P/T calculator");
        Activity pt = Host.next();
        androidx.viewpager.widget.ViewPager pager = pt.findViewById(R.id.viewpager);
        List<Fragment> pages = tabs(pt, PtCalculatorFragment.TAG);
        int[] rows = {R.id.pt_calc_result_sub_cooling, R.id.pt_calc_result_super_heat};
        // Result rows and share labels pair by index, 0 subcooling and 1 superheat, on pager pages
        // 2 and 3.
        String[] labels = {"SubCool: ", "SuperHeat: "};
        for (int i = 0; i < 2; i++) {
            // The page is made current first, so Share acts on the page in view.
            pager.setCurrentItem(2 + i);
            View page = pages.get(2 + i).getView();
            type(page, R.id.pt_calc_edt_pressure, "10");
            type(page, R.id.pt_calc_edt_temperature, "5");
            // With no toggle pressed the result is in °F and ends in " F".
            assertTrue(text(page, rows[i]), text(page, rows[i]).endsWith(" F"));
            Host.click(pt, "Share");
            String shared = shadowOf(pt.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
            // The shared text's last line is the label plus the shown result, so only the F unit
            // is carried.
            assertTrue(shared, shared.endsWith("\n" + labels[i] + text(page, rows[i])));
        }
    }

    @Test
    public void refrigerantLookupsFloorVacuumsAndCutDecimals() throws Exception {
        // The queries read the database copied out of the app's assets.
        new RefrigerantDatabase(RuntimeEnvironment.getApplication()).copyDatabaseFromAssets();
        RefrigerantQuery query = new RefrigerantQuery();
        QueryResults list = (QueryResults) query.listRefrigerants();
        assertEquals("R-22", list.sortedRows.get(15).name);
        // R-410A sits at index 5 and R-22 at 15, so sortedRows is not in plain name order.
        assertEquals("R-410A", list.sortedRows.get(5).name);
        // A vacuum is floored on its magnitude: -5.7 psig reads the -5 row.
        assertEquals("-56.8", ((PressureToTemperature) query.lookupTemperature("R-22", "-5.7")).detail);
        // Decimals are cut: 72.9 °F reads 72 °F; 0 °F reads its row; unparsable or empty entries give nothing.
        assertEquals("72", ((TemperatureToPressure) query.lookupPressure("R-22", "72.9")).temperature);
        // 0 °F counts as a value, not as empty: R-134a gives 6.5.
        assertEquals("6.5", ((TemperatureToPressure) query.lookupPressure("R-134a", "0")).pressure);
        assertNull(query.lookupPressure("R-22", "x"));
        assertNull(query.lookupTemperature("R-22", ""));
        // Letters, empty text and a temperature with no row all give null.
        assertNull(query.lookupPressure("R-22", "999"));
    }
}
