package com.es.CEdev;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import com.es.Baker.R;

import org.junit.Test;

import java.lang.reflect.Method;

import host.Host;

public class SignInJobsTest extends AppHost {

    /** The first run: onboarding to the nearest branch, then Home. */
    private static Activity home() {
        Host.launch();
        Activity onboard = Host.next();
        Host.click(onboard, "Continue");
        Host.click(onboard, "Skip");
        ((EditText) onboard.findViewById(R.id.et_enter_zip_code)).setText("32256");
        Host.click(onboard, "Submit");
        Host.click(onboard, "Continue");
        return Host.next();
    }

    @Test
    public void signInFromHomeKeepsTheSessionAndSignOutEndsIt() throws Exception {
        Activity home = home();
        Host.click(home, "Sign In");
        Activity account = Host.next();
        Host.click(account, "Sign In");
        home = Host.signIn(Host.next(), "pat@company.example");
        assertTrue(Host.text(home), Host.text(home).contains("Hello Pat"));

        Host.launch();
        home = Host.next();
        assertTrue(Host.text(home), Host.text(home).contains("Hello Pat"));

        Host.click(home, "PL");
        Activity store = Host.next();
        WebView page = store.findViewById(R.id.wv_webview_fragment);
        Object bridge = shadowOf(page).getJavascriptInterface("androidInterface");
        Method logout = bridge.getClass().getMethod("userLogout", String.class);
        logout.setAccessible(true);
        logout.invoke(bridge, "session-1");
        Host.settle();
        Host.launch();
        home = Host.next();
        assertTrue(Host.text(home), Host.text(home).contains("Hello Guest"));
    }
}
