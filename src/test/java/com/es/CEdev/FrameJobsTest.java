/*
 * Robolectric tests of the app's frame around its features: LaunchBK and web deep links to landing
 * pages, Home's tools and drawer, the flashlight, update prompts driven by the config module, the
 * inbox badge, feedback, push-topic settings, the store cart and the debug panel. Before each test
 * a back camera with a flash is registered, so flashlight clicks can be checked through the shadow
 * camera's torch mode. The helpers dialog, first, badge and config find a shown dialog, a view or
 * the config module's data by searching from a root. Tests that change backend.db or AppConfig
 * undo those changes in finally blocks, so the next test starts from the same data.
 */
package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.activities.DailyGiveawayActivity;
import com.es.CEdev.activities.FeedbackActivity;
import com.es.CEdev.activities.InboxActivity;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;
import com.es.CEdev.activities.SearchActivity;
import com.es.CEdev.activities.SettingPageActivity;
import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.activities.landingPages.*;
import com.es.CEdev.enums.Environment;
import com.es.CEdev.fragments.DatePickerFragment;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.ContractorAssistDebugPanel;
import com.es.CEdev.utils.NavigationTitles;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/**
 * Landing pages, drawer, Tools and menu, links, account picker, settings, inbox, flashlight,
 * feedback, FAQ and web pages, update prompts, debug panel.
 */
@Config(qualifiers = "h2000dp") // a tall screen, so that Home lays out its cards down to the tools
public class FrameJobsTest extends AppHost {

    /** A back camera with a flash. */
    @Before
    public void torch() {
        // Without the flash feature the app would have no flashlight to switch; camera "0" is the
        // id that torchOn reads back.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    private static boolean torchOn() {
        // Reads the torch state of camera "0" from the shadow camera manager.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).getTorchMode("0");
    }

    private static Activity link(String uri) {
        // Opens the URI as an ACTION_VIEW intent, the way an outside link reaches the app, and
        // returns the screen Host.open hands back.
        return Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** Each landing page a LaunchBK link names asks the backend for its page's modules and shows their cards. */
    @Test
    public void launchLinksOpenTheirLandingPages() {
        firstRun();
        // Each row holds the link's route, the landing page class it must open, and a text that
        // shows the page's cards were loaded.
        Object[][] pages = {
                {"warranty", WarrantyPageActivity.class, "Warranty Lookup"},
                {"product", ProductPageActivity.class, "Product"},
                {"equipbom", PartsListPageActivity.class, "Parts"},
                {"document", DocumentsPageActivity.class, "Documents"},
                {"ahri", AhriPageActivity.class, "AHRI"},
                {"claims", ClaimsPageActivity.class, "Import"},
                {"stock", StockPageActivity.class, "Scan"},
                {"authentication", AuthenticationPageActivity.class, "Sign In"},
                {"giveaway", DailyGiveawayPageActivity.class, "Daily prizes"},
                {"calcs", CalculatorsPageActivity.class, "P/T calculator"},
                {"orders", ExpressOrderActivity.class, "Sign in to see your orders"},
                {"home", HomePageActivity.class, "Hello Guest"},
                {"dynamicpages?viewpage=calcs", DynamicOnePageActivity.class, "New duct"},
        };
        for (Object[] page : pages) {
            Activity a = link("LaunchBK://" + page[0]);
            assertEquals(page[1], a.getClass());
            // The route leads the failure message, so a failing row can be told apart from the
            // rest.
            assertTrue(page[0] + ": " + Host.text(a), Host.text(a).contains((String) page[2]));
        }
        // The shared referral link opens the giveaway registration with its code; an unknown route goes home.
        link("https://www.shop.example/deeplink?location=register&referral_code=123456");
        Activity profile = Host.next();
        assertTrue(profile instanceof DailyGiveawayActivity);
        assertTrue(Host.text(profile), Host.text(profile).contains("123456"));
        Activity registration = link("LaunchBK://GiveawayRegistration?q=654321");
        assertTrue(registration instanceof DailyGiveawayActivity);
        assertTrue(Host.text(registration), Host.text(registration).contains("Referral code\n654321"));
        assertTrue(Host.text(link("LaunchBK://dg_profile")).startsWith("Profile\nCompany role"));
        link("https://www.shop.example/deeplink?location=nowhere");
        assertTrue(Host.next() instanceof HomePageActivity);

        // A ProductDetails search first opens the search screen, which then starts the product
        // details screen taken next.
        Activity search = link("LaunchBK://search?type=ProductDetails&q=CE24ACC636");
        assertTrue(search instanceof SearchActivity);
        Activity details = Host.next();
        assertTrue(details instanceof ProductDetailsFragmentActivity);
        // Compared in upper case so the match does not depend on how the model number is cased on
        // screen.
        assertTrue(Host.text(details), Host.text(details).toUpperCase().contains("CE24ACC636"));

        Activity branch = link("LaunchBK://BranchDetails?q=1002");
        // q is the branch number, and the branch's street address must show.
        assertTrue(Host.text(branch), Host.text(branch).contains("120 Cassat Ave"));
        assertTrue(Host.text(link("LaunchBK://Map")).contains("Jacksonville Westside"));
    }

    /** Signed out, the Tools card holds only Flashlight and Calculators; the drawer holds every tool. */
    @Test
    public void toolsDrawerFlashlightAndFaq() {
        Activity home = firstRun();
        String text = Host.text(home);
        assertTrue(text, text.contains("Flashlight") && text.contains("Calculators"));
        // The scan-and-stock tool appears only when signed in.
        assertFalse(text, text.contains(home.getString(R.string.scandAndStock)));

        // Each click toggles the torch, so two clicks return it to off.
        Host.click(home, "Flashlight");
        assertTrue(torchOn());
        Host.click(home, "Flashlight");
        assertFalse(torchOn());

        home.findViewById(R.id.iv_billboard_image_display).performClick();
        // The billboard opens a web screen whose "urlString" extra is the billboard's link.
        assertEquals("https://www.shop.example/summer", Host.next().getIntent().getStringExtra("urlString"));
        Host.back();

        ListView drawer = home.findViewById(R.id.navigation_list);
        // The drawer lists every navigation title and then one more entry, so adapter positions
        // line up with the titles list.
        assertEquals(NavigationTitles.getTitles(home).size() + 1, drawer.getAdapter().getCount()); // and Settings
        // The position is looked up by title, so the test follows the titles' order rather than
        // fixed indexes; no item view is passed.
        drawer.performItemClick(null, NavigationTitles.getTitles(home).indexOf(home.getString(R.string.bu_store_branch_flavor_plural_uppercase)), 0);
        assertTrue(Host.next() instanceof BranchInformationActivity);
        Host.back();
        drawer.performItemClick(null, NavigationTitles.getTitles(home).indexOf(home.getString(R.string.warranty)), 0);
        Activity warranty = Host.next();
        assertTrue(warranty instanceof WarrantyPageActivity);

        Host.click(warranty, "FAQ");
        Activity faq = Host.next();
        assertTrue(faq instanceof WebViewActivity);
        WebView page = faq.findViewById(R.id.wv_webview_fragment);
        // Only the page path and the brand and language parameters are checked; the language value
        // after "lan=" is left out.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("Warranty_FAQ.html?&brandid=BK&lan="));

        Activity search = link("LaunchBK://search?type=ProductSearch&q=furnace");
        // The search screen's menu item switches the same torch, twice, back to off.
        Host.menu(search, R.id.i_flash_light);
        assertTrue(torchOn());
        Host.menu(search, R.id.i_flash_light);
        assertFalse(torchOn());
    }

    /** The shown dialog with this message. */
    private static AlertDialog dialog(int message) {
        // Every dialog shown so far is searched, and isShowing skips those already dismissed, so
        // an older dialog with the same message cannot be matched.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(android.R.id.message);
            if (d.isShowing() && text != null && text.getText().toString().equals(RuntimeEnvironment.getApplication().getString(message))) return (AlertDialog) d;
        }
        // Fails the test, naming the message, when no open dialog shows it.
        throw new AssertionError("no dialog " + RuntimeEnvironment.getApplication().getString(message));
    }

    /** The first view of the type under the view. */
    private static <T extends View> T first(View view, Class<T> type) {
        // Pre-order, depth-first search: the root itself is returned when it matches, or else the
        // first matching descendant in child order.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The badge of the tool with this label in the Tools grid under the view. */
    private static TextView badge(View view, String label) {
        TextView name = view.findViewById(R.id.tv_tools_cardview_name);
        // findViewById also searches descendants, so a match may occur at an ancestor whose first
        // tool name equals the label; the badge returned is then the first one under that
        // ancestor.
        if (name != null && name.getText().toString().equals(label)) return view.findViewById(R.id.mc_unread_count_badge);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView badge = badge(((ViewGroup) view).getChildAt(i), label);
                if (badge != null) return badge;
            }
        return null;
    }

    /** The data of the config module that Home's page sends. */
    private static JsonObject config() {
        // Returns the live data object inside backend.db, so properties added to it change what
        // the backend sends next.
        for (JsonElement m : backend.db.getAsJsonObject("modules").getAsJsonArray("home"))
            if (m.getAsJsonObject().get("module_name").getAsString().equals("config")) return m.getAsJsonObject().getAsJsonObject("data");
        throw new AssertionError("no config module");
    }

    /** The config module's versions prompt an update at the next start; a failed page call shows the built-in cards. */
    @Test
    public void updatePromptsAndBuiltInCards() {
        JsonObject modules = backend.db.getAsJsonObject("modules");
        JsonElement page = modules.get("home");
        // Home's modules are replaced with a deep copy, so the version edits and the removal below
        // alter only the copy; the finally block puts the original back.
        modules.add("home", page.deepCopy());
        try {
            updatePromptsAndBuiltInCards(modules);
        } finally {
            modules.add("home", page);
        }
    }

    private void updatePromptsAndBuiltInCards(JsonObject modules) {
        // A required version set high enough that Home must insist on an update.
        config().addProperty("android_required_version", "9.0.0");
        firstRun();
        // The prompt is looked for after a second start, since per the test's description the
        // versions prompt at the start after they are read.
        Host.launch();
        Activity home = Host.next();
        assertTrue(Host.text(home), Host.text(home).contains(home.getString(R.string.popup_title_user_must_update_app)));
        // The positive button opens the Play Store's apps page and finishes Home, so the app
        // cannot be used without updating.
        dialog(R.string.popup_title_user_must_update_app).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps"), store.getData());
        assertTrue(home.isFinishing());

        // A low required version and a higher warning version call for the optional prompt rather
        // than the forced one.
        config().addProperty("android_required_version", "1.0.0");
        config().addProperty("android_warning_version", "1.1.0");
        // The first start reads the new versions; only the start after it is checked for the
        // prompt.
        Host.launch();
        Host.next();
        Host.launch();
        home = Host.next();
        assertTrue(Host.text(home), Host.text(home).contains(home.getString(R.string.popup_title_user_optional_update_app)));
        // Declining the optional update leaves Home open and the prompt gone.
        dialog(R.string.popup_title_user_optional_update_app).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertFalse(home.isFinishing());
        assertFalse(Host.text(home), Host.text(home).contains(home.getString(R.string.popup_title_user_optional_update_app)));

        // Without a home page in the backend the page call fails, and Home falls back to its
        // built-in cards: a branch, Flashlight, FAQ and Feedback, with no greeting or giveaway.
        modules.remove("home");
        Host.launch();
        home = Host.next();
        String text = Host.text(home);
        assertTrue(text, text.contains("Jacksonville Southside") && text.contains("Flashlight") && text.contains("FAQ") && text.contains("Feedback"));
        assertFalse(text, text.contains("Hello Guest") || text.contains("DAILY GIVEAWAY"));
    }

    /** Signed in: every tool, the inbox and its badge, feedback, the settings' push topics, the cart, a store link. */
    @Test
    @Config(qualifiers = "h4000dp") // the signed-in Home's tools lie further down
    public void signedInInboxFeedbackSettingsAndCart() {
        Activity home = signedInHome();
        assertTrue(Host.text(home), Host.text(home).contains(home.getString(R.string.scandAndStock)));

        // A new inbox message; settle lets the Tools card refresh its unread badge.
        UAirship.shared().getInbox().addMessage(new RichPushMessage("m1", "Spring sale", "20% off coils"));
        Host.settle();
        // The badge is found through the tool's label inside Home's page list.
        TextView badge = badge(home.findViewById(R.id.rv_generic_page_recycler), "Notifications");
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        Host.click(home, "Notifications");
        Activity inbox = Host.next();
        assertTrue(inbox instanceof InboxActivity);
        Host.click(inbox, "Spring sale");
        assertTrue(Host.text(inbox), Host.text(inbox).contains("20% off coils"));
        Host.back();
        // The same badge view is checked after returning; reading the message hides it.
        assertEquals(View.GONE, badge.getVisibility());

        Host.click(home, "Tell us what you think of the app.");
        Activity feedback = Host.next();
        assertTrue(feedback instanceof FeedbackActivity);
        // Submitting with nothing filled in shows the error text and keeps the screen open.
        Host.click(feedback, "Submit");
        assertTrue(Host.text(feedback), Host.text(feedback).contains(feedback.getString(R.string.error_feedback_message)));
        ((RatingBar) feedback.findViewById(R.id.rating_bar)).setRating(3);
        ((EditText) feedback.findViewById(R.id.et_feedback_message_body)).setText("More branches please");
        Host.click(feedback, "Submit");
        // The last feedback post is used, as earlier posts may already be in the list.
        JsonObject sent = backend.posted("feedback").get(backend.posted("feedback").size() - 1);
        assertEquals("More branches please", sent.get("comment").getAsString());
        assertEquals(3, sent.get("rating").getAsInt());
        assertEquals("pat@company.example", sent.get("email_address").getAsString());
        // view_name tells this Home feedback apart from the rate prompt's, which sends "RateApp
        // popup".
        assertEquals("home feedback", sent.get("view_name").getAsString());
        Host.back();

        ListView drawer = home.findViewById(R.id.navigation_list);
        // The last drawer position is the extra Settings entry.
        drawer.performItemClick(null, drawer.getAdapter().getCount() - 1, 0);
        Activity settings = Host.next();
        assertTrue(settings instanceof SettingPageActivity);
        settings.findViewById(R.id.tv_settings_notifications).performClick();
        Host.settle();
        // Each Promotions click adds or removes the push tag allow_promotions, so two clicks leave
        // it off.
        Host.click(settings, "Promotions");
        assertTrue(UAirship.shared().getPushManager().getTags().contains("allow_promotions"));
        Host.click(settings, "Promotions");
        assertFalse(UAirship.shared().getPushManager().getTags().contains("allow_promotions"));
        settings.findViewById(R.id.btn_notification_on_off).performClick();
        // The notification button sends the user to the system's notification settings for the
        // app.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        Host.back();

        Host.menu(home, R.id.shoppingCart);
        Activity cart = Host.next();
        assertTrue(cart instanceof WebViewActivity);
        WebView page = cart.findViewById(R.id.wv_webview_fragment);
        // The cart goes through the store's sign-in page with a referer and sends an Authorization
        // header with the request.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("https://fl.shop.example/customer/account/login/?referer="));
        assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization").startsWith("eyJ"));

        page = link("LaunchBK://ECommerce?value=https://www.shop.example/checkout/cart").findViewById(R.id.wv_webview_fragment);
        // the linked store page, through the store's sign-in with the page as referer (Base64 of https://fl.shop.example/checkout/cart/)
        assertEquals("https://fl.shop.example/customer/account/login/?referer=aHR0cHM6Ly9mbC5zaG9wLmV4YW1wbGUvY2hlY2tvdXQvY2FydC8=&", shadowOf(page).getLastLoadedUrl());
    }

    /** Pat's store page is requested with the store session cookie of the store's domain. */
    @Test
    public void theSignedInStorePageCarriesTheStoreSession() {
        Host.menu(signedInHome(), R.id.shoppingCart);
        Host.next();
        String cookie = CookieManager.getInstance().getCookie("https://fl.shop.example");
        // The cookie must be set for the store's domain by the time the cart page is requested.
        assertTrue(cookie, cookie != null && cookie.contains("ASP.NET_SessionId=pp-session-pat"));
    }

    /**
     * The debug panel (the drawer's entry in a debug package) switches the environment, which
     * builds the services anew, and sets the preview date that the page requests send.
     */
    @Test
    public void debugPanelEnvironmentAndPreviewDate() {
        JsonArray page = backend.db.getAsJsonObject("modules").getAsJsonArray("home");
        JsonObject later = new JsonObject(), data = new JsonObject();
        later.addProperty("module_name", "Navigation");
        // The module's display_start lies later than the current date, so Home shows it only once
        // a preview date reaches it.
        later.addProperty("display_start", "2030-01-01");
        data.addProperty("title", "Winter promo");
        data.addProperty("text", "From January");
        data.addProperty("link", "LaunchBK://calcs");
        later.add("data", data);
        page.add(later);
        try {
            Activity home = firstRun();
            assertFalse(Host.text(home), Host.text(home).contains("Winter promo"));
            Activity panel = Host.open(new Intent(home, ContractorAssistDebugPanel.class));
            // Kept so the test can show that switching the environment builds a new token service.
            Object users = AppServiceLocator.getInstance().getTokenService(panel);
            ((Spinner) panel.findViewById(R.id.environment_conduit_picker).findViewById(R.id.sp_selector)).setSelection(1);
            Host.settle();
            assertEquals(Environment.SIT.toString(), AppConfig.environment);
            assertNotSame(users, AppServiceLocator.getInstance().getTokenService(panel));

            panel.findViewById(R.id.tv_preview_date_field).performClick();
            Host.settle();
            DatePickerFragment picker = (DatePickerFragment) ((FragmentActivity) panel).getSupportFragmentManager().findFragmentByTag("datePicker");
            // Month arguments are zero-based, as in DatePickerDialog, so 0 is the first month; no
            // dialog is passed.
            picker.onDateSet(null, 2030, 0, 15);
            // The relaunched Home's page request carries the preview date, so the later module now
            // shows.
            Host.launch();
            home = Host.next();
            assertTrue(Host.text(home), Host.text(home).contains("Winter promo"));
        } finally {
            page.remove(later);
            // Resets the static AppConfig values that the panel changed, so later tests start in
            // the development environment.
            AppConfig.userName = "";
            AppConfig.environment = Environment.DEVELOPMENT.toString();
        }
    }

    /**
     * Picking today's date after another day clears the preview date; the panel opened
     * again shows none.
     */
    @Test
    public void debugPanelPreviewDateBackToToday() {
        Activity home = firstRun();
        Activity panel = Host.open(new Intent(home, ContractorAssistDebugPanel.class));
        Calendar today = Calendar.getInstance();
        // A date in a later year is picked first, then today's date, which must clear the preview
        // date set by the first pick.
        for (int year : new int[] {2030, today.get(Calendar.YEAR)}) {
            panel.findViewById(R.id.tv_preview_date_field).performClick();
            Host.settle();
            ((DatePickerFragment) ((FragmentActivity) panel).getSupportFragmentManager().findFragmentByTag("datePicker"))
                    .onDateSet(null, year, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        }
        panel = Host.open(new Intent(home, ContractorAssistDebugPanel.class));
        // The reopened panel reads the stored preview date and finds none, so the field is empty.
        assertEquals("", ((TextView) panel.findViewById(R.id.tv_preview_date_field)).getText().toString());
    }

    /**
     * Home's rate prompt, at its 28th opening, sends a low rating on to feedback. The
     * greeting card offers Pat's ship-tos; the chosen one is kept for later requests.
     */
    @Test
    public void ratePromptAndAccountPicker() {
        // The stored open count is set before the app reads it, so the Home opened next reaches
        // the count at which the rate prompt appears.
        RuntimeEnvironment.getApplication().getSharedPreferences("five_stars_dialog", 0).edit().putInt("numOfAccess", 27).commit();
        firstRun();
        AlertDialog rate = dialog(R.string.rate_app_message);
        // The rating bar has no id the test uses, so it is found as the first RatingBar in the
        // dialog's view tree.
        first(rate.getWindow().getDecorView(), RatingBar.class).setRating(2);
        // A rating of 2 with the positive button leads to the feedback form rather than the store,
        // carrying the rating over.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity feedback = Host.next();
        // getRating returns a float, so it is rounded before being compared.
        assertEquals(2, Math.round(((RatingBar) feedback.findViewById(R.id.rating_bar)).getRating()));
        ((EditText) feedback.findViewById(R.id.et_feedback_email_body)).setText("lee@company.example");
        ((EditText) feedback.findViewById(R.id.et_feedback_message_body)).setText("Too slow");
        Host.click(feedback, "Submit");
        JsonObject sent = backend.posted("feedback").get(backend.posted("feedback").size() - 1);
        assertEquals("RateApp popup", sent.get("view_name").getAsString());
        assertEquals(2, sent.get("rating").getAsInt());
        Host.back();

        // Signing in with an account that has two ship-tos gives the greeting card a Change link
        // for choosing between them.
        Host.signIn(null, "pat@company.example");
        Host.launch();
        Activity home = Host.next();
        Host.click(home, "Change");
        assertTrue(Host.text(home), Host.text(home).contains("Select an account\nAcct: 40001 - Ship: 01\nAcct: 40001 - Ship: 02"));
        Host.click(home, "Acct: 40001 - Ship: 02");
        assertTrue(Host.text(home), Host.text(home).contains("Acct: 40001 - Ship: 02"));
        // After a relaunch the chosen ship-to is still shown, so the choice was stored, not only
        // displayed.
        Host.launch();
        home = Host.next();
        assertTrue(Host.text(home), Host.text(home).contains("Acct: 40001 - Ship: 02"));
    }
}
