/*
 * Drives the warranty lookup and claims screens end to end through the Host helpers against the
 * test backend, each test starting from a fresh sign-in that lands on the Warranty tool. Tests
 * read screen text with Host.text and check what the backend received through
 * Host.backend().posted. Some change the backend's db to provoke a refusal. The private helpers at
 * the end locate form widgets by their visible label: they tap the label, then climb its parents
 * and search each ancestor's subtree for the nearest EditText or Spinner. The @After check runs
 * after every test, so a test that asserts nothing still fails if the app logged a crash.
 */
package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.es.Baker.R;
import com.es.CEdev.activities.ClaimsFragmentActivity;
import com.es.CEdev.activities.ScannerActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** Warranty lookup and claims, from the Warranty tool of a signed-in user's Home. */
@Config(qualifiers = "h3000dp")
public class ClaimsJobsTest extends AppHost {

    /** The first run's onboarding, Pat signed in, then at the next start the Warranty tool on Home. */
    private static Activity warranty() {
        // Each call replays the whole first-run path, so every test using it starts signed in on
        // the Warranty tool. Each tap acts on the screen the previous Host.next handed back, so
        // these steps must keep their order.
        Activity home = firstRun();
        Host.click(home, "Sign In");
        Host.click(Host.next(), "Sign In");
        Host.signIn(Host.next(), "pat@company.example");
        Host.launch();
        home = Host.next();
        Host.click(home, "Warranty");
        return Host.next();
    }

    @After
    public void noCrash() {
        // The crash log list doubles as the failure message, so a failing run prints what was
        // recorded. Tests with no assertions of their own, such as the one that only saves twice,
        // rely on this check alone.
        assertTrue(ShadowLog.getLogsForTag("CrashHandler").toString(), ShadowLog.getLogsForTag("CrashHandler").isEmpty());
    }

    @Test
    public void warrantyLookupShowsOwnerCoverageHistoryAndContractsAndStartsAClaim() {
        Host.click(warranty(), "Warranty Lookup");
        Activity lookup = Host.next();
        // The barcode button raises a permission request first, and granting it is what lets the
        // scanner screen open, as the next lines check.
        lookup.findViewById(R.id.ib_entitlement_barcode_reader).performClick();
        Host.permit(lookup, true);
        Activity scanner = Host.next();
        assertTrue(scanner instanceof ScannerActivity);
        Host.scan(scanner, "3119E12345");
        // Going back after the scan must return to the lookup with the scanned serial in place,
        // since the claim started below expects that same value.
        Host.back();
        ((EditText) lookup.findViewById(R.id.et_entitlement_customer_last_name)).setText("Rivera");
        Host.click(lookup, "Search");
        String result = Host.text(lookup);
        // Each expected string must appear in the screen text, and the whole screen text is the
        // failure message. Entries with a newline expect a heading and its count on consecutive
        // lines.
        for (String shown : new String[]{"Dana Rivera", "Model # 24ACC636A003", "Comfort 3 Ton AC", "Registered parts warranty", "5/14/31", "Service History\n1", "Service Contracts\n1"})
            assertTrue(shown + " in\n" + result, result.contains(shown));

        // Starting a claim carries the lookup's serial, model and searched last name into the new
        // form. The last name sits on the Customer tab, so the tab is switched before that field
        // is looked up.
        Host.click(lookup, "Start a claim");
        Activity claim = Host.next();
        assertEquals("3119E12345", field(claim, "Serial number").getText().toString());
        assertEquals("24ACC636A003", field(claim, "Model number").getText().toString());
        tab(claim, "Customer");
        assertEquals("Rivera", field(claim, "Last name").getText().toString());

        // Back from the claim leaves the lookup's results in place, so its Service History section
        // can still be opened and must show the job number and its date on consecutive lines.
        Host.back();
        Host.click(lookup, "Service History");
        assertTrue(Host.text(lookup), Host.text(lookup).contains("WC69001\n7/2/23"));
    }

    @Test
    public void warrantyLookupAnswersUnknownSerialWrongOwnerAndSeveralModels() {
        Host.click(warranty(), "Warranty Lookup");
        Activity lookup = Host.next();
        // Both fields are reused across the searches below, each run on this same screen.
        EditText serial = lookup.findViewById(R.id.et_entitlement_model_serial), owner = lookup.findViewById(R.id.et_entitlement_customer_last_name);
        // A serial the backend does not know gets the empty-result message rather than an error.
        serial.setText("NOPE1");
        Host.click(lookup, "Search");
        assertTrue(Host.text(lookup), Host.text(lookup).contains("Nothing was found"));

        serial.setText("3119E12345");
        // A known serial with a last name other than the owner's raises a dialog, which must be
        // dismissed with OK before the next search.
        owner.setText("Smith");
        Host.click(lookup, "Search");
        assertTrue(Host.text(lookup), Host.text(lookup).contains("The last name does not match the registered owner"));
        Host.click(lookup, "OK");

        // With the last name cleared, the same serial is found again, so an empty owner field is
        // accepted and only a non-matching one is refused.
        owner.setText("");
        Host.click(lookup, "Search");
        Host.click(lookup, "Service Contracts");
        assertTrue(Host.text(lookup), Host.text(lookup).contains("Total Care 10"));

        // Host.back hands back the Warranty screen, and a fresh lookup screen is opened from it
        // for each remaining case.
        Activity warranty = Host.back();
        Host.click(warranty, "Warranty Lookup");
        lookup = Host.next();
        ((EditText) lookup.findViewById(R.id.et_entitlement_model_serial)).setText("2220X55555");
        // This serial matches more than one model, so the results offer a choice, and tapping one
        // model shows that unit's description.
        Host.click(lookup, "Search");
        Host.click(lookup, "59SC5A080E17");
        assertTrue(Host.text(lookup), Host.text(lookup).contains("Gas Furnace 80k"));

        warranty = Host.back();
        Host.click(warranty, "Warranty Lookup");
        lookup = Host.next();
        // Back on a lookup with nothing searched must finish the screen.
        lookup.onBackPressed();
        assertTrue(lookup.isFinishing());
    }

    @Test
    public void theWarrantyResultAsksForStorageToShare() {
        Host.click(warranty(), "Warranty Lookup");
        Activity lookup = Host.next();
        ((EditText) lookup.findViewById(R.id.et_entitlement_model_serial)).setText("3119E12345");
        Host.click(lookup, "Search");
        // The share action asks for storage access, and the permission answer is given to this
        // same lookup screen.
        Host.menu(lookup, R.id.action_share);
        Host.permit(lookup, true);
        // granting storage opens no barcode scanner, and leaves the user signed in
        assertEquals(null, org.robolectric.Shadows.shadowOf(lookup.getApplication()).getNextStartedActivity());
        assertTrue(com.es.CEdev.utils.AppServiceLocator.getInstance().getSessionManager().isAuthenticated(lookup));
    }

    @Test
    public void claimsAccountIsCheckedByTheBackendAndKeptEncrypted() {
        Host.click(warranty(), "Claims");
        Activity claims = Host.next();
        // Before any claims account is saved, the Claims card shows its warning icon. Once an
        // account is accepted, the icon must become INVISIBLE, not GONE, as checked at the end.
        assertEquals(View.VISIBLE, claims.findViewById(R.id.iv_cardview_warning).getVisibility());
        Host.click(claims, "Claims Account");
        Activity settings = Host.next();
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_id_field)).setText("SB100");
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_user_id_field)).setText("tech1");
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_password_field)).setText("wrong-pass");
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_confirmation_email_field)).setText("pat@company.example");
        // The first attempt uses a password the test backend refuses, and the refusal must appear
        // on this same settings screen.
        settings.findViewById(R.id.btn_service_bench_submit).performClick();
        Host.settle();
        assertTrue(Host.text(settings), Host.text(settings).contains("did not accept these credentials"));

        ((EditText) settings.findViewById(R.id.et_enter_service_bench_password_field)).setText("bench-pass");
        settings.findViewById(R.id.btn_service_bench_submit).performClick();
        Host.settle();
        // Mode 0 is the private mode. The assertion searches the string form of the whole map, so
        // the user id must appear while the password and the text SB- must appear in no stored key
        // or value.
        String kept = settings.getSharedPreferences("serviceBenchCredentials", 0).getAll().toString();
        assertTrue(kept, kept.contains("tech1") && !kept.contains("bench-pass") && !kept.contains("SB-"));
        // A successful save turns the screen into its signed-in state, offering Sign out.
        assertTrue(Host.text(settings), Host.text(settings).contains("Sign out"));
        claims = Host.back();
        assertEquals(View.INVISIBLE, claims.findViewById(R.id.iv_cardview_warning).getVisibility());
    }

    @Test
    public void claimsAccountSubmitWaitsUntilEveryFieldIsFilled() {
        Host.click(warranty(), "Claims");
        Host.click(Host.next(), "Claims Account");
        Activity settings = Host.next();
        // The button is read once and checked after each step. With three of the four fields
        // filled it stays disabled, which shows the confirmation email is required too.
        View submit = settings.findViewById(R.id.btn_service_bench_submit);
        assertFalse(submit.isEnabled());
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_id_field)).setText("SB100");
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_user_id_field)).setText("tech1");
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_password_field)).setText("bench-pass");
        assertFalse(submit.isEnabled());
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_confirmation_email_field)).setText("pat@company.example");
        assertTrue(submit.isEnabled());
    }

    /** The Parts tab of the claim started from Rivera's warranty lookup. */
    private static Activity claimPartsFromTheWarranty() {
        Host.click(warranty(), "Warranty Lookup");
        Activity lookup = Host.next();
        ((EditText) lookup.findViewById(R.id.et_entitlement_model_serial)).setText("3119E12345");
        ((EditText) lookup.findViewById(R.id.et_entitlement_customer_last_name)).setText("Rivera");
        Host.click(lookup, "Search");
        // The claim form opens on its first tab, and tab lets the Parts page settle before the
        // caller reads its fields.
        Host.click(lookup, "Start a claim");
        Activity claim = Host.next();
        tab(claim, "Parts");
        return claim;
    }

    @Test
    public void claimFromTheWarrantyIsFilledAndSubmittedOnceTheClaimsAccountIsSet() {
        Activity claim = claimPartsFromTheWarranty();
        EditText failed = field(claim, "Failed part number"), replacement = field(claim, "Replacement part number");
        // Focus is set on the failed-part field before typing, then moved to the replacement
        // field. The test relies on leaving the field to bring up the supersedes hint that names
        // the newer part.
        failed.requestFocus();
        failed.setText("P291-4053RS");
        replacement.requestFocus();
        Host.settle();
        assertTrue(Host.text(claim), Host.text(claim).contains("Use P291-4554RS"));
        replacement.setText("P291-4554RS");
        failed.requestFocus();
        tab(claim, "Repair");
        // choose selects the entry that starts with this code, so the displayed entry may carry
        // more text after it.
        choose(claim, "Causal part defect code", "D01");

        // Without a claims account, Submit stops at a prompt. After OK, the account form is
        // expected inside the claim screen itself, since its fields are looked up on the claim
        // activity.
        Host.click(claim, "Submit");
        assertTrue(Host.text(claim), Host.text(claim).contains("Set up your claims account"));
        Host.click(claim, "OK");
        ((EditText) claim.findViewById(R.id.et_enter_service_bench_id_field)).setText("SB100");
        ((EditText) claim.findViewById(R.id.et_enter_service_bench_user_id_field)).setText("tech1");
        ((EditText) claim.findViewById(R.id.et_enter_service_bench_password_field)).setText("bench-pass");
        ((EditText) claim.findViewById(R.id.et_enter_service_bench_confirmation_email_field)).setText("pat@company.example");
        claim.findViewById(R.id.btn_service_bench_submit).performClick();
        Host.settle();
        // The count is read right before Submit, so index submitted is the claim this tap posted.
        // For example, with 2 earlier posts the list must grow to 3, and get(2) is the new one.
        int submitted = Host.backend().posted("claim").size();
        Host.click(claim, "Submit");
        assertEquals(submitted + 1, Host.backend().posted("claim").size());
        String sent = Host.backend().posted("claim").get(submitted).toString();
        // The defect code is matched as an exact JSON key-value pair. The part number and last
        // name only need to appear somewhere in the body.
        assertTrue(sent, sent.contains("\"causal_part_defect_code\":\"D01\"") && sent.contains("P291-4554RS") && sent.contains("Rivera"));
        assertTrue(Host.text(claim), Host.text(claim).contains("Approved"));

        // The result dialog as the system rebuilds it from its saved state, after the device turns.
        androidx.fragment.app.FragmentManager fragments = ((androidx.fragment.app.FragmentActivity) claim).getSupportFragmentManager();
        androidx.fragment.app.DialogFragment rebuilt = new com.es.CEdev.fragments2.ClaimFormFragment.SubmitResultDialog();
        // The result dialog is looked up under the tag SUBMIT_ERROR_DIALOG_TAG even on approval.
        // Its saved state becomes the initial state of a new instance, so what the new dialog
        // shows comes only from what that state kept.
        rebuilt.setInitialSavedState(fragments.saveFragmentInstanceState(fragments.findFragmentByTag("SUBMIT_ERROR_DIALOG_TAG")));
        rebuilt.show(fragments, "rebuilt");
        Host.settle();
        String shown = AhriJobsTest.shown(rebuilt.getDialog().getWindow().getDecorView());
        // The rebuilt dialog must still show the outcome and the reference label, read straight
        // from its own window.
        assertTrue(shown, shown.contains("Approved\n") && shown.contains("Reference number"));
    }

    @Test
    public void supersedesSuggestionShowsInTheRowOfItsPartOnly() {
        Activity claim = claimPartsFromTheWarranty();
        // A part that nothing supersedes, then in a second row one that is superseded.
        EditText failed = field(claim, "Failed part number");
        failed.requestFocus();
        failed.setText("HN52TC008");
        field(claim, "Replacement part number").requestFocus();
        Host.settle();
        // Add another part creates a second row with its own label, so field can reach it while
        // the first row stays filled.
        Host.click(claim, "Add another part");
        EditText second = field(claim, "Additional failed part number");
        second.requestFocus();
        second.setText("P291-4053RS");
        field(claim, "Replacement part number").requestFocus();
        Host.settle();
        String shown = Host.text(claim);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // every occurrence, even one at the very end. For example, text a Use P291-4554RS b splits
        // into two pieces, giving 1. The hint must appear exactly once, only in the superseded
        // part's row.
        assertEquals(shown, 1, shown.split("Use P291-4554RS", -1).length - 1);
    }

    @Test
    public void draftIsSavedTransferredByMailedCodeAndImported() {
        Host.click(warranty(), "Claims");
        Activity claims = Host.next();
        Host.click(claims, "New Claim");
        Activity form = Host.next();
        Host.click(form, "Transfer");
        // Transfer is refused until a serial is entered, and the refusal is a dialog closed with
        // OK.
        assertTrue(Host.text(form), Host.text(form).contains("Enter the serial number before transferring"));
        Host.click(form, "OK");
        field(form, "Serial number").setText("2220X55555");
        field(form, "Model number").setText("59SC5A080E17");
        // Counting saved_claim posts before and after the tap shows that Save sends exactly one
        // request.
        int saved = Host.backend().posted("saved_claim").size();
        Host.click(form, "Save");
        assertEquals(saved + 1, Host.backend().posted("saved_claim").size());
        Host.click(form, "Transfer");
        // The transfer code is taken from the last message in the backend's outbox, standing for
        // the mail that carried it.
        String code = Host.backend().outbox().get(Host.backend().outbox().size() - 1).get("code").getAsString();
        Host.back();

        Host.click(claims, "Import Claim");
        Activity retrieve = Host.next();
        EditText entry = retrieve.findViewById(R.id.et_enter_claim_retrieval_code_field);
        // An unknown code gets a not-found message on the import screen. The real code then opens
        // the draft on that same screen, with the serial and model saved earlier.
        entry.setText("NOPE");
        retrieve.findViewById(R.id.btn_claim_retrieval_code_submit).performClick();
        Host.settle();
        assertTrue(Host.text(retrieve), Host.text(retrieve).contains("No claim was found for this code."));
        entry.setText(code);
        retrieve.findViewById(R.id.btn_claim_retrieval_code_submit).performClick();
        Host.settle();
        assertEquals("2220X55555", field(retrieve, "Serial number").getText().toString());
        assertEquals("59SC5A080E17", field(retrieve, "Model number").getText().toString());

        // A later import answers on its own screen only.
        Host.back();
        Host.click(claims, "Import Claim");
        retrieve = Host.next();
        ((EditText) retrieve.findViewById(R.id.et_enter_claim_retrieval_code_field)).setText("NOPE");
        retrieve.findViewById(R.id.btn_claim_retrieval_code_submit).performClick();
        Host.settle();
        assertTrue(Host.text(retrieve), Host.text(retrieve).contains("No claim was found for this code."));
    }

    @Test
    public void theImportScreenDropsItsSignInBarOnceTheClaimsAccountIsSetElsewhere() {
        Host.click(warranty(), "Claims");
        Host.click(Host.next(), "Import Claim");
        Activity retrieve = Host.next();
        // The sign-in bar shows while no claims account exists.
        View bar = retrieve.findViewById(R.id.ll_top_error_message_bar_container);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The settings screen is opened directly through an intent whose currentFragment extra
        // names it, not through the import screen.
        Activity settings = Host.open(new android.content.Intent(retrieve, ClaimsFragmentActivity.class).putExtra("currentFragment", "claimsSetting"));
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_id_field)).setText("SB100");
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_user_id_field)).setText("tech1");
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_password_field)).setText("bench-pass");
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_confirmation_email_field)).setText("pat@company.example");
        settings.findViewById(R.id.btn_service_bench_submit).performClick();
        Host.settle();
        Host.back();
        // The bar view found before leaving is checked again, so the import screen must update
        // that same view instance when it returns to the front.
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void claimsListShowsSubmittedClaimsAndDraftsAndTheCardTheirCount() {
        Host.click(warranty(), "Claims");
        Activity claims = Host.next();
        // Counts backend claims whose JSON carries the signed-in user's name as an exact username
        // pair. With two such claims, the card must read 2 claims available, and 3 after the draft
        // below is saved.
        int remote = 0;
        for (com.google.gson.JsonElement c : Host.backend().db.getAsJsonArray("claims"))
            remote += c.toString().contains("\"username\":\"pat@company.example\"") ? 1 : 0;
        assertTrue(Host.text(claims), Host.text(claims).contains(remote + " claims available"));
        Host.click(claims, "New Claim");
        Activity form = Host.next();
        field(form, "Serial number").setText("2220X77777");
        Host.click(form, "Save");
        Host.back();
        assertTrue(Host.text(claims), Host.text(claims).contains((remote + 1) + " claims available"));
        Host.click(claims, "View Claims");
        Activity list = Host.next();
        String shown = Host.text(list);
        // The list must show the local draft under Saved on this device alongside submitted
        // claims. Each submitted claim's status and customer name appear on consecutive lines, as
        // do its claim number and date.
        for (String line : new String[]{"Saved on this device", "2220X77777", "Approved\nRivera", "Claim # WC70001\n4/10/24"})
            assertTrue(line + " in\n" + shown, shown.contains(line));
        Host.click(list, "2220X77777");
        // Tapping the draft row opens it in the list screen itself, with its serial filled.
        assertEquals("2220X77777", field(list, "Serial number").getText().toString());
    }

    @Test
    public void aSaveTheBackendRefusesIsNotShownAsSaved() {
        Host.click(warranty(), "Claims");
        Host.click(Host.next(), "New Claim");
        Activity form = Host.next();
        field(form, "Serial number").setText("2220X66666");
        Host.click(form, "Save");
        // the saved draft is gone from the backend, so the next save (an update) fails
        com.google.gson.JsonArray stored = Host.backend().db.getAsJsonArray("claims");
        // The draft just saved is taken to be the last element of the claims array. Removing it
        // makes the second save refer to a record the backend no longer has.
        stored.remove(stored.size() - 1);
        // Counting toasts just before the second Save means any success toast from the refused
        // save would raise the count.
        int toasts = ShadowToast.shownToastCount();
        Host.click(form, "Save");
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aClaimFormLeftBehindTakesNoPartInTheNextFormsSave() {
        Host.click(warranty(), "Claims");
        Activity claims = Host.next();
        Host.click(claims, "New Claim");
        Activity form = Host.next();
        field(form, "Serial number").setText("2220X66665");
        Host.click(form, "Save");
        // Leaving the first form closes it while the backend keeps its draft.
        Host.back();
        Host.click(claims, "New Claim");
        form = Host.next();
        field(form, "Serial number").setText("2220X66666");
        Host.click(form, "Save");
        com.google.gson.JsonArray stored = Host.backend().db.getAsJsonArray("claims");
        // Only the open form's draft is removed, so only its next save is refused.
        stored.remove(stored.size() - 1);
        // The refused update reaches the open form only, not the closed first one (noCrash).
        Host.click(form, "Save");
    }

    @Test
    public void deletedDraftStaysDeletedWhenTheSearchIsCleared() {
        Host.click(warranty(), "Claims");
        Activity claims = Host.next();
        Host.click(claims, "New Claim");
        Activity form = Host.next();
        field(form, "Serial number").setText("2220X88888");
        Host.click(form, "Save");
        Host.back();
        Host.click(claims, "View Claims");
        Activity list = Host.next();
        RecyclerView rows = list.findViewById(R.id.rv_list_of_claims);
        // Rows are matched by their shown text for the draft's serial, and the row's action
        // container is the delete control. Only rows currently attached to the RecyclerView are
        // its children.
        View delete = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AhriJobsTest.shown(rows.getChildAt(i)).contains("2220X88888")) delete = rows.getChildAt(i).findViewById(R.id.fl_claim_row_action_container);
        }
        // a second tap while the row is still sliding away
        delete.performClick();
        delete.performClick();
        // Each pause gives the delete and each filter change time to run before the next step.
        Host.advance(500);
        EditText search = list.findViewById(R.id.actv_search_bar);
        search.setText("Rivera");
        Host.advance(500);
        // Clearing the search rebuilds the full list, and the deleted draft must not come back
        // while the other claims do.
        search.setText("");
        Host.advance(500);
        String shown = Host.text(list);
        assertTrue(shown, shown.contains("Rivera"));
        assertFalse(shown, shown.contains("2220X88888"));
    }

    @Test
    public void submitShowsTheMissingFieldsAndAnExpiredAccount() {
        Host.click(warranty(), "Claims");
        Activity claims = Host.next();
        Host.click(claims, "Claims Account");
        Activity settings = Host.next();
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_id_field)).setText("SB100");
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_user_id_field)).setText("tech1");
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_password_field)).setText("bench-pass");
        ((EditText) settings.findViewById(R.id.et_enter_service_bench_confirmation_email_field)).setText("pat@company.example");
        settings.findViewById(R.id.btn_service_bench_submit).performClick();
        Host.settle();
        Host.back();
        Host.click(claims, "New Claim");
        Activity form = Host.next();
        EditText serial = field(form, "Serial number");
        serial.setText("2220X55555");
        Host.click(form, "Submit");
        // With only a serial entered, the missing-field message lists each missing field on its
        // own line, model before last name.
        assertTrue(Host.text(form), Host.text(form).contains("Model number is required.\nCustomer last name is required."));
        // The serial's lookup fills the model; its masked owner is left for the user to fill.
        serial.requestFocus();
        field(form, "Model number").requestFocus();
        Host.settle();
        // The serial's lookup offers its model, and tapping it fills the model field. After that,
        // only the last name is reported missing.
        Host.click(form, "59SC5A080E17");
        Host.click(form, "Submit");
        assertTrue(Host.text(form), Host.text(form).contains("Customer last name is required.") && !Host.text(form).contains("Model number is required."));

        // Dropping the stored tokens from the backend makes the next submit fail as an unaccepted
        // account, even though the account was saved on this device.
        Host.backend().db.remove("service_bench_tokens");
        Host.click(form, "Submit");
        assertTrue(Host.text(form), Host.text(form).contains("credentials were not accepted"));
    }

    @Test
    public void warrantyLookupShowsTheReplacedModelBesideTheShippedDate() {
        // The fixture unit is found by its quoted serial in the warranty array. The added field is
        // removed in finally, so the data is back as before for later code even when the assertion
        // fails.
        com.google.gson.JsonObject unit = null;
        for (com.google.gson.JsonElement w : Host.backend().db.getAsJsonArray("warranty"))
            if (w.toString().contains("\"3119E12345\"")) unit = w.getAsJsonObject();
        unit.addProperty("replacement_of_model_num", "24ACC636A001");
        try {
            Host.click(warranty(), "Warranty Lookup");
            Activity lookup = Host.next();
            ((EditText) lookup.findViewById(R.id.et_entitlement_model_serial)).setText("3119E12345");
            Host.click(lookup, "Search");
            String shown = Host.text(lookup);
            // Each label and its value are expected on consecutive lines.
            assertTrue(shown, shown.contains("Shipped date\n3/2/21") && shown.contains("Replacement of model\n24ACC636A001"));
        } finally {
            unit.remove("replacement_of_model_num");
        }
    }

    @Test
    public void aLoneDecimalPointInTheTaxFieldLeavesTheFormWorking() {
        Host.click(warranty(), "Claims");
        Activity claims = Host.next();
        Host.click(claims, "New Claim");
        Activity form = Host.next();
        tab(form, "Customer");
        // The application type is set on the Customer tab before the Repair tab is visited. The
        // Tax field then gets a lone point followed by .5, and it must still hold .5 afterwards.
        choose(form, "Application type", "Other commercial");
        tab(form, "Repair");
        EditText tax = field(form, "Tax");
        tax.setText(".");
        tax.setText(".5");
        Host.settle();
        assertEquals(".5", tax.getText().toString());
    }

    @Test
    public void aPartPriceWithCentsIsSavedWithThem() {
        Host.click(warranty(), "Claims");
        Host.click(Host.next(), "New Claim");
        Activity form = Host.next();
        field(form, "Serial number").setText("2220X88888");
        // The warranty type is chosen on the first tab before the Parts tab is opened for the
        // price.
        choose(form, "Warranty type", "Service parts");
        tab(form, "Parts");
        field(form, "Replacement part price").setText("12.50");
        int saved = Host.backend().posted("saved_claim").size();
        Host.click(form, "Save");
        String sent = Host.backend().posted("saved_claim").get(saved).toString();
        // The price must reach the saved body as the JSON number 12.5, so the cents survive: 12.50
        // typed becomes 12.5, not 12 and not a string.
        assertTrue(sent, sent.contains("\"replacement_part_price\":12.5"));
    }

    /** Picks the entry that starts with this text in the spinner of the form field with this label. */
    private static void choose(Activity a, String label, String entry) {
        // The label view is tapped, and the search climbs from its parent through each ancestor's
        // whole subtree. The nearest enclosing group that holds any spinner decides which one is
        // used.
        View v = Host.click(a, label);
        for (ViewParent p = v.getParent(); p instanceof ViewGroup; p = p.getParent()) {
            Spinner s = spinner((ViewGroup) p);
            if (s == null) continue;
            // The loop does not stop at a match, so when several entries start with the text, the
            // last one is selected. When none does, the spinner is left as it was and no error is
            // raised.
            for (int i = 0; i < s.getCount(); i++) if (String.valueOf(s.getItemAtPosition(i)).startsWith(entry)) s.setSelection(i);
            Host.settle();
            return;
        }
        // Reached only when no ancestor up to the root holds a spinner.
        throw new AssertionError("no spinner " + label);
    }

    /**
     * Depth-first search that returns the first Spinner in child order, or null.
     */
    private static Spinner spinner(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof Spinner) return (Spinner) c;
            // A nested group that holds a spinner is searched twice, once to test and once to
            // return, and both searches find the same view.
            if (c instanceof ViewGroup && spinner((ViewGroup) c) != null) return spinner((ViewGroup) c);
        }
        return null;
    }

    /** Taps a tab and lets its page slide in (the frame a device draws ends the pager's scroll). */
    private static void tab(Activity a, String name) {
        Host.click(a, name);
        ((ViewPager) a.findViewById(R.id.viewpager)).computeScroll();
        Host.settle();
    }

    /** The text box of the form field with this label. */
    private static EditText field(Activity a, String label) {
        // Works like choose, but stops at the first ancestor whose subtree holds a visible
        // EditText.
        View v = Host.click(a, label);
        for (ViewParent p = v.getParent(); p instanceof ViewGroup; p = p.getParent()) {
            EditText e = edit((ViewGroup) p);
            if (e != null) return e;
        }
        throw new AssertionError("no field " + label);
    }

    private static EditText edit(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // Only the EditText's own visibility is checked, so an INVISIBLE or GONE box is passed
            // over and a later visible one in the same subtree is used instead.
            if (c instanceof EditText && c.getVisibility() == View.VISIBLE) return (EditText) c;
            if (c instanceof ViewGroup && edit((ViewGroup) c) != null) return edit((ViewGroup) c);
        }
        return null;
    }
}
