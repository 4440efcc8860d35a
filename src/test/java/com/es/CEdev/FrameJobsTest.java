package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;
import com.es.CEdev.activities.SearchActivity;
import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.activities.landingPages.*;
import com.es.CEdev.utils.NavigationTitles;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import host.Host;

/** J04 landing pages, J05 drawer and Tools, J06 links, J10 flashlight, J12 FAQ and web pages. */
@Config(qualifiers = "h2000dp") // a tall screen, so that Home lays out its cards down to the tools
public class FrameJobsTest extends AppHost {

    /** A back camera with a flash. */
    @Before
    public void torch() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    private static boolean torchOn() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).getTorchMode("0");
    }

    private static Activity link(String uri) {
        return Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** Each landing page a LaunchBK link names asks the backend for its page's modules and shows their cards. */
    @Test
    public void launchLinksOpenTheirLandingPages() {
        SearchJobsTest.home();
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
            assertTrue(page[0] + ": " + Host.text(a), Host.text(a).contains((String) page[2]));
        }
        Activity search = link("LaunchBK://search?type=ProductDetails&q=CE24ACC636");
        assertTrue(search instanceof SearchActivity);
        Activity details = Host.next();
        assertTrue(details instanceof ProductDetailsFragmentActivity);
        assertTrue(Host.text(details), Host.text(details).toUpperCase().contains("CE24ACC636"));
    }

    /** Signed out, the Tools card holds only Flashlight and Calculators; the drawer holds every tool. */
    @Test
    public void toolsDrawerFlashlightAndFaq() {
        Activity home = SearchJobsTest.home();
        String text = Host.text(home);
        assertTrue(text, text.contains("Flashlight") && text.contains("Calculators"));
        assertFalse(text, text.contains(home.getString(R.string.scandAndStock)));

        Host.click(home, "Flashlight");
        assertTrue(torchOn());
        Host.click(home, "Flashlight");
        assertFalse(torchOn());

        ListView drawer = home.findViewById(R.id.navigation_list);
        assertEquals(NavigationTitles.getTitles(home).size(), drawer.getAdapter().getCount());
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
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("Warranty_FAQ.html?&brandid=BK&lan="));

        Activity search = link("LaunchBK://search?type=ProductSearch&q=furnace");
        Host.menu(search, R.id.i_flash_light);
        assertTrue(torchOn());
        Host.menu(search, R.id.i_flash_light);
        assertFalse(torchOn());
    }
}
