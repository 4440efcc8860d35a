/*
 * Drives the app's sign-in, registration, e-mail confirmation and password-reset screens end to
 * end, and checks what the user sees and what the backend stored. Each test starts from firstRun()
 * and the backend supplied by AppHost. It moves through screens with Host, types into fields with
 * type(), and lets asynchronous answers arrive with tap() or restart(). mail() reads the backend
 * outbox, so a test can use the code that was actually sent. A test ends with a relaunch and
 * checks the "Hello <name>" greeting on Home, and sometimes that a UserController LiveData has no
 * observers left.
 */
package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.utils.AppServiceLocator;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;

import host.Host;

public class SignInJobsTest extends AppHost {

    @Test
    public void signInFromHomeKeepsTheSessionAndSignOutEndsIt() throws Exception {
        // Home's Sign In card opens the account page, and that page's Sign In button opens the
        // sign-in screen, so three screens are taken from Host.next() in turn.
        Activity home = firstRun();
        Host.click(home, "Sign In");
        Activity account = Host.next();
        Host.click(account, "Sign In");
        // A mistyped domain gets its correction offered; Yes signs in with it.
        Activity auth = Host.next();
        // "compny.example" is one insertion away from "company.example", so Accounts.validateEmail
        // (edit distance 1, within its limit of 2) returns that domain as the suggestion the
        // dialog offers.
        type(auth, R.id.profile_email_input, "pat@compny.example");
        tap(auth, R.id.btn_profile_sign_in);
        assertTrue(Host.text(auth), Host.text(auth).contains("Did you mean pat@company.example?"));
        Host.click(auth, "Yes");
        // After Yes, the sign-in screen closes itself; restart() waits for that and then launches
        // the app again to read Home's greeting.
        home = restart(auth);
        assertTrue(Host.text(home), Host.text(home).contains("Hello Pat"));
        // The customer-info answer released the sign-in screen's error listener too.
        assertFalse(AppServiceLocator.getInstance().getTokenService(home).customerInfoErrors.hasObservers());

        // PL opens the store page, whose WebView exposes the app's bridge to page scripts as
        // "androidInterface".
        Host.click(home, "PL");
        Activity store = Host.next();
        WebView page = store.findViewById(R.id.wv_webview_fragment);
        Object bridge = shadowOf(page).getJavascriptInterface("androidInterface");
        // The page's logout is simulated by calling the bridge's userLogout through reflection,
        // the way the page's JavaScript would call it.
        Method logout = bridge.getClass().getMethod("userLogout", String.class);
        // setAccessible lets invoke reach the method even when the bridge class itself is not
        // public.
        logout.setAccessible(true);
        logout.invoke(bridge, "session-1");
        // The sign-out runs asynchronously, so it must settle before the relaunch, or Home could
        // still show the signed-in name.
        Host.settle();
        Host.launch();
        home = Host.next();
        assertTrue(Host.text(home), Host.text(home).contains("Hello Guest"));
    }

    /** The sign-in screen the Home card opens (through the account page). */
    private static Activity signInScreen() {
        // This is the same three-step path as the first test, so it needs a fresh first run each
        // time it is called.
        Host.click(firstRun(), "Sign In");
        Host.click(Host.next(), "Sign In");
        return Host.next();
    }

    private static void type(Activity screen, int id, String text) {
        // The id may name a plain TextView or a composite field that wraps one under
        // et_input_text. The nested lookup assumes the wrapper holds that child, and the cast
        // assumes it is a TextView.
        View field = screen.findViewById(id);
        ((TextView) (field instanceof TextView ? field : field.findViewById(R.id.et_input_text))).setText(text);
    }

    private static void tap(Activity screen, int id) {
        // A tap also advances the clock by 2000 ms, so that the backend answer and the screen
        // change it starts have arrived before the test asserts.
        screen.findViewById(id).performClick();
        Host.advance(2000);
    }

    /** The last mail the stand-in sent to the address: its code, or the link in it. */
    private static String mail(String to, boolean link) {
        List<JsonObject> out = backend.outbox();
        // The outbox is read from newest to oldest, so after a resend the most recent code wins.
        for (int i = out.size() - 1; i >= 0; i--) {
            if (!out.get(i).get("to").getAsString().equals(to)) continue;
            // Without link, the code comes from the mail's "code" field rather than being parsed
            // out of the text.
            if (!link) return out.get(i).get("code").getAsString();
            Matcher m = Pattern.compile("LaunchBK://\\S+").matcher(out.get(i).get("body").getAsString());
            // A matching mail without a link fails the test here instead of returning a partial
            // result.
            assertTrue(m.find());
            return m.group();
        }
        // This is reached only when no mail in the outbox has that recipient.
        throw new AssertionError("no mail to " + to);
    }

    /** Taps the button and waits until the app closes the screen; then the app starts anew. */
    private static Activity finish(Activity screen, int button) {
        // The click is not followed by an advance, because restart() itself advances until the
        // screen finishes.
        screen.findViewById(button).performClick();
        return restart(screen);
    }

    /** Waits until the app closes the screen; then the app starts anew. */
    private static Activity restart(Activity screen) {
        // This polls in steps of 100 ms, up to 100 times, so the screen has 10 seconds of
        // simulated time to close before the assertion fails.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) Host.advance(100);
        // The assertion message is the screen's text, which shows any error that kept the screen
        // open.
        assertTrue(Host.text(screen), screen.isFinishing());
        // The relaunch is needed because the screen closing does not by itself bring a new Home to
        // the front for Host.next().
        Host.launch();
        return Host.next();
    }

    @Test
    public void createProfileConfirmsTheEmailWithTheMailedCode() {
        Activity home = firstRun();
        Host.click(home, "Sign In");
        Host.click(Host.next(), "Register");
        Activity auth = Host.next();
        // Register, then Continue, moves to the profile step, and btn_profile_sign_in submits the
        // new address there.
        type(auth, R.id.et_enter_email_field, "new@company.example");
        Host.click(auth, "Continue");
        tap(auth, R.id.btn_profile_sign_in);
        assertTrue(Host.text(auth), Host.text(auth).contains("Enter the verification code sent to new@company.example"));
        // The code typed is the one mailed to this address, so the test does not depend on how
        // codes are generated.
        type(auth, R.id.profile_confirm_input, mail("new@company.example", false));
        home = finish(auth, R.id.btn_confirmation_confirm);
        assertTrue(Host.text(home), Host.text(home).contains("Hello Noa"));
    }

    /** Register, then the address again after back: the profile is not confirmed yet, so its confirmation screen. */
    private static Activity unconfirmedProfile(Activity register, String email) {
        // The first Continue creates the profile. Going back and entering the same address again
        // finds it unconfirmed, which leaves auth on the confirmation screen with its resend link.
        Host.click(register, "Register");
        Activity auth = Host.next();
        type(auth, R.id.et_enter_email_field, email);
        Host.click(auth, "Continue");
        auth.onBackPressed();
        // The back press is settled before typing, so the address field of the previous step is
        // showing again.
        Host.settle();
        type(auth, R.id.et_enter_email_field, email);
        Host.click(auth, "Continue");
        return auth;
    }

    @Test
    public void aProfileNotYetConfirmedGetsItsCodeResent() {
        Host.click(firstRun(), "Sign In");
        Activity auth = unconfirmedProfile(Host.next(), "kim@company.example");
        // The outbox size is recorded before the resend, so index sent is exactly the new mail.
        int sent = backend.outbox().size();
        tap(auth, R.id.tv_confirmation_resend_link);
        assertEquals(sent + 1, backend.outbox().size());
        assertEquals("kim@company.example", backend.outbox().get(sent).get("to").getAsString());
    }

    @Test
    public void aResendStillUnansweredWhenTheScreenClosesIsDropped() {
        Host.click(firstRun(), "Sign In");
        Activity account = Host.next();
        Activity auth = unconfirmedProfile(account, "kim@company.example");
        // Two resends are clicked without advancing time, so both answers are still pending when
        // Host.back() closes the screen.
        auth.findViewById(R.id.tv_confirmation_resend_link).performClick();
        auth.findViewById(R.id.tv_confirmation_resend_link).performClick();
        Host.back();
        Host.click(account, "Register");
        auth = Host.next();
        type(auth, R.id.et_enter_email_field, "kim@company.example");
        Host.click(auth, "Continue");
        // tap() advances 2000 ms here, which lets the earlier pending answers arrive as well as
        // the new one.
        tap(auth, R.id.tv_confirmation_resend_link);
        // No answer reached the closed screen's fragment (the app's crash handler saw nothing).
        assertEquals(0, ShadowLog.getLogsForTag("CrashHandler").size());
    }

    @Test
    public void aConfCodeLinkConfirmsTheProfileAfterWrongCodes() {
        Activity auth = signInScreen();
        type(auth, R.id.profile_email_input, "lee@company.example");
        tap(auth, R.id.btn_profile_sign_in);
        String first = mail("lee@company.example", false);
        // The wrong code is chosen so that it can never equal the mailed one: if the mail says
        // 000000, 111111 is typed instead.
        type(auth, R.id.profile_confirm_input, "000000".equals(first) ? "111111" : "000000");
        // Each confirm sends the same wrong code again. The backend counts attempts 1, 2 and 3,
        // and at the third it deletes the pending code and answers "Too many attempts".
        tap(auth, R.id.btn_confirmation_confirm);
        assertTrue(Host.text(auth), Host.text(auth).contains("The code could not be verified"));
        tap(auth, R.id.btn_confirmation_confirm);
        tap(auth, R.id.btn_confirmation_confirm);
        assertTrue(Host.text(auth), Host.text(auth).contains("Too many attempts"));
        // The newest mail is checked against the first code to show that a new code was sent after
        // the lockout.
        assertTrue(!first.equals(mail("lee@company.example", false)));

        // The conf_code link from that newest mail must reach the already open sign-in screen
        // (Host.open returns the same activity) and fill in the code there.
        assertEquals(auth, Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(mail("lee@company.example", true)))));
        Activity home = finish(auth, R.id.btn_confirmation_confirm);
        assertTrue(Host.text(home), Host.text(home).contains("Hello Lee"));
    }

    @Test
    public void forgotPasswordFromSignInResetsItWithTheMailedCode() {
        Activity auth = signInScreen();
        type(auth, R.id.profile_email_input, "pat@company.example");
        // Forgot password? keeps the address already typed, so Send code needs no new address.
        Host.click(auth, "Forgot password?");
        Host.click(auth, "Send code");
        type(auth, R.id.et_reset_password_confirmation_code_field, mail("pat@company.example", false));
        type(auth, R.id.et_reset_password_enter_password_field, "NewPass-2026");
        Activity home = finish(auth, R.id.btn_profile_reset_password);
        assertTrue(Host.text(home), Host.text(home).contains("Hello Pat"));
        // The reset is checked in the backend's user-pool store: the username now has the new
        // password.
        assertTrue(backend.db.get("cognito_users").toString().contains("\"username\":\"pat@company.example\",\"password\":\"NewPass-2026\""));
    }

    @Test
    public void anEmailTypedOnForgotPasswordStaysAfterTheFaq() {
        Activity auth = signInScreen();
        type(auth, R.id.profile_email_input, "pat@company.example");
        Host.click(auth, "Forgot password?");
        type(auth, R.id.et_forgot_password_enter_email_field, "sam@company.example");
        // The FAQ link opens another screen. Coming back must not reset the forgot-password field
        // to the address typed on the sign-in step.
        tap(auth, R.id.tv_authentication_faq);
        Host.next();
        Host.back();
        assertEquals("sam@company.example", ((TextView) auth.findViewById(R.id.et_forgot_password_enter_email_field)).getText().toString());
    }

    @Test
    public void aResetpwLinkOpensTheResetScreenWithItsCode() {
        Activity auth = signInScreen();
        type(auth, R.id.profile_email_input, "sam@company.example");
        Host.click(auth, "Forgot password?");
        Host.click(auth, "Send code");
        String code = mail("sam@company.example", false);
        // The resetpw link is delivered while the reset screen is open, so the same activity takes
        // it, and its code must appear in the code field.
        assertEquals(auth, Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(mail("sam@company.example", true)))));
        assertEquals(code, ((TextView) auth.findViewById(R.id.et_reset_password_confirmation_code_field)).getText().toString());
        type(auth, R.id.et_reset_password_enter_password_field, "NewPass-2026");
        Activity home = finish(auth, R.id.btn_profile_reset_password);
        assertTrue(Host.text(home), Host.text(home).contains("Hello Sam"));
    }

    @Test
    public void aResetpwLinkOpenedFromHomeStartsTheResetScreen() {
        Activity auth = signInScreen();
        type(auth, R.id.profile_email_input, "sam@company.example");
        Host.click(auth, "Forgot password?");
        Host.click(auth, "Send code");
        // After Host.back() the reset screen is gone, so opening the link has to start a new one;
        // auth is replaced with that activity.
        Host.back();
        auth = Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(mail("sam@company.example", true))));
        type(auth, R.id.et_reset_password_enter_password_field, "NewPass-2026");
        Activity home = finish(auth, R.id.btn_profile_reset_password);
        assertTrue(Host.text(home), Host.text(home).contains("Hello Sam"));
    }

    @Test
    public void aWrongOrUnknownEmailAndAWrongResetCodeShowTheirErrors() {
        Activity auth = signInScreen();
        // "pat@company" has no dot after the @, so the address fails on its form.
        type(auth, R.id.profile_email_input, "pat@company");
        tap(auth, R.id.btn_profile_sign_in);
        assertTrue(Host.text(auth), Host.text(auth).contains("Please enter a valid email address."));
        // "pat..x" has a doubled dot in the local part. The backend's validateEmail marks that
        // invalid with no suggestion, so only No is offered.
        type(auth, R.id.profile_email_input, "pat..x@company.example");
        tap(auth, R.id.btn_profile_sign_in);
        assertTrue(Host.text(auth), Host.text(auth).contains("This email address does not look valid. Check it and try again."));
        Host.click(auth, "No");
        // The address is well formed but belongs to no account, so the error comes from the
        // sign-in attempt itself.
        type(auth, R.id.profile_email_input, "nobody@company.example");
        tap(auth, R.id.btn_profile_sign_in);
        assertTrue(Host.text(auth), Host.text(auth).contains("Sign in failed. Please try again."));

        tap(auth, R.id.tv_forgot_password);
        // "pat" alone is rejected before any code is sent, with the same message the screen uses
        // for a wrong user or password.
        type(auth, R.id.et_forgot_password_enter_email_field, "pat");
        Host.click(auth, "Send code");
        assertTrue(Host.text(auth), Host.text(auth).contains(auth.getString(R.string.error_incorrect_user_or_password)));
        type(auth, R.id.et_forgot_password_enter_email_field, "pat@company.example");
        Host.click(auth, "Send code");
        type(auth, R.id.et_reset_password_confirmation_code_field, "000000".equals(mail("pat@company.example", false)) ? "111111" : "000000");
        type(auth, R.id.et_reset_password_enter_password_field, "NewPass-2027");
        tap(auth, R.id.btn_profile_reset_password);
        assertTrue(Host.text(auth), Host.text(auth).contains("The code does not match. Please try again."));
        // The backend keeps the reset code after a mismatch, so the code from the same mail still
        // works on the second try.
        type(auth, R.id.et_reset_password_confirmation_code_field, mail("pat@company.example", false));
        Activity home = finish(auth, R.id.btn_profile_reset_password);
        assertTrue(Host.text(home), Host.text(home).contains("Hello Pat"));
        // Neither the failed nor the good submit left its listeners behind.
        UserController users = AppServiceLocator.getInstance().getTokenService(home);
        // Both the failed and the successful submit must have removed their observers from these
        // LiveData.
        assertFalse(users.forgotPasswordSuccesses.hasObservers() || users.forgotPasswordErrors.hasObservers());
    }
}
