/*
 * The test host (host side, not part of the app): runs the program as its user does, under
 * Robolectric, against the stand-ins of stubs/.
 *
 *   Backend up()          @BeforeClass, before the Application starts: a fresh backend stand-in on a
 *                         free local port, every http(s) setting of utils.AppConfig and
 *                         config.AppConfig pointed at it (path kept), any other http(s) host sent
 *                         to it too (proxy), the AndroidKeyStore device stand-in installed and
 *                         spinners selecting as on a device (listener called at layout).
 *   void device()         @Before each test: the app's raw sounds playable (ShadowMediaPlayer), GPS,
 *                         network and passive location on, at HERE (ShadowLocationManager), a back
 *                         camera.
 *   void end()            @After each test: the app's process ends; the services it keeps in a
 *                         static field (AppServiceLocator) go with it, so the next test starts anew.
 *   Activity launch()     the launcher (SplashActivity) started as the home screen starts it.
 *   Activity next()       the screen the app opens next: lets time pass until the app starts an
 *                         activity, builds it (create, start, resume) and stops the one before.
 *   Activity open(Intent) builds a started activity the same way (an implicit intent, such as a
 *                         deep link, goes to the activity that the manifest's filters pick; a
 *                         singleTop/singleTask activity, or one started with FLAG_ACTIVITY_SINGLE_TOP, on top gets it
 *                         as a new intent instead).
 *   void permit(Activity, granted)  the user answers the screen's last permission request (its
 *                         system dialog is not one of the app's screens).
 *   Activity back()       leaves the current screen (finishing it) for the one under it: a result
 *                         it set reaches that screen's onActivityResult, which is then resumed.
 *   void menu(Activity, id)     taps the toolbar's menu item (or action) of that id.
 *   void say(words)       the speech service's part (a device piece, @Config(shadows = Host.Speech.class)):
 *                         the recognizer the app has connected hands on its transcript of the words.
 *   void scan(Activity, code)   the camera's part: the barcode view on screen decodes the code, as
 *                         its decoder thread hands a decoded frame on.
 *   Activity signIn(Activity, email)  signs in as the user does (after the first-run onboarding):
 *                         on the sign-in screen the app opened (null: the one the Sign In card
 *                         opens) types the email, taps Sign in, waits until the app closes the
 *                         screen and returns the screen under it, resumed (e.g. the signed-in Home).
 *                         Stand-in users: pat@company.example (e-commerce), sam@company.example
 *                         (branch e-mail).
 *   void settle()         runs the main looper until the app's background work (network) is done.
 *   void advance(ms)      lets ms of clock time pass (delayed posts), then settles.
 *   String text(Activity) the text of the TextViews on screen, one per line (and of a shown dialog).
 *   View click(Activity, text)  taps the view on screen that shows the text (or its clickable
 *                         parent, or its row of a list; exact text first, on screen or in the dialog shown, then a part), then lets
 *                         500 ms pass.
 *   File shot(Activity, name)   target/start/<name>.png of the screen (needs @GraphicsMode(NATIVE)).
 * What reached the backend: backend().posted(kind), backend().outbox(), backend().db.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import backend.Backend;

public final class Host {
    /** Where the device is: beside the stand-in's first branch (Jacksonville, FL). */
    public static final double[] HERE = {30.2187, -81.5573};

    private static Backend backend;
    private static ActivityController<? extends Activity> current;
    /** The screens under the current one, the last opened first. */
    private static final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();

    private Host() {
    }

    public static Backend backend() {
        return backend;
    }

    public static Backend up() {
        if (backend != null) backend.stop();
        backend = Backend.start();
        String origin = backend.url().substring(0, backend.url().length() - 1);
        for (Class<?> c : new Class<?>[]{com.es.CEdev.utils.AppConfig.class, com.es.CEdev.config.AppConfig.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getType() != String.class) continue;
                try {
                    String v = (String) f.get(null);
                    if (v != null && v.matches("https?://.*")) f.set(null, v.replaceFirst("^https?://[^/]*", origin));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(backend.port()));
        }
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        AndroidKeyStore.install();
        current = null;
        below.clear();
        return backend;
    }

    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        for (Field f : com.es.Baker.R.raw.class.getFields()) {
            try {
                DataSource sound = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + f.getInt(null));
                ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(1000, 0));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // A touch screen: a view that becomes clickable takes no focus (and scrolls nothing to it).
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location l = new Location(provider);
            l.setLatitude(HERE[0]);
            l.setLongitude(HERE[1]);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(provider, l);
        }
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        current = null;
        below.clear();
    }

    public static void end() {
        try {
            Field instance = com.es.CEdev.utils.AppServiceLocator.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.es.CEdev.activities.SplashActivity");
        return open(intent);
    }

    public static Activity next() {
        Application app = RuntimeEnvironment.getApplication();
        settle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        for (int i = 0; intent == null && i < 50; i++) {
            advance(100);
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (intent == null) throw new AssertionError("the app opened no screen");
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        Class<? extends Activity> type;
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) throw new AssertionError("no screen handles " + intent);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity class " + intent.getComponent(), e);
        }
        if (current != null && current.get().getClass() == type && (launchMode(intent) != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            current.pause().newIntent(intent).resume();
            settle();
            return current.get();
        }
        ActivityController<? extends Activity> before = current;
        if (before != null) before.pause();
        current = Robolectric.buildActivity(type, intent).setup();
        if (before != null) {
            before.stop();
            if (before.get().isFinishing()) before.destroy();
            else below.push(before);
        }
        settle();
        return current.get();
    }

    /** The manifest's launch mode of the intent's activity. */
    private static int launchMode(Intent intent) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    public static Activity signIn(Activity screen, String email) {
        if (screen == null) screen = open(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "com.es.CEdev.activities.AuthenticationFragmentActivity").putExtra("currentFragment", "signIn"));
        ((TextView) screen.findViewById(com.es.Baker.R.id.profile_email_input).findViewById(com.es.Baker.R.id.et_input_text)).setText(email);
        screen.findViewById(com.es.Baker.R.id.btn_profile_sign_in).performClick();
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) advance(100);
        if (!screen.isFinishing()) throw new AssertionError("sign-in of " + email + " did not finish:\n" + text(screen));
        while (!below.isEmpty() && (below.peek().get().isFinishing() || below.peek().get().isDestroyed()
                || (below.peek().get().getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0)) below.pop();
        return back();
    }

    public static void permit(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new AssertionError(activity.getClass().getSimpleName() + " asked for no permission");
        Intent dialog = shadowOf(activity.getApplication()).peekNextStartedActivity();
        if (dialog != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) shadowOf(activity.getApplication()).getNextStartedActivity();
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    public static Activity back() {
        ActivityController<? extends Activity> top = current, under = below.pop();
        if (!top.get().isFinishing()) top.get().finish();
        top.pause();
        int code = shadowOf(top.get()).getResultCode();
        Intent data = shadowOf(top.get()).getResultIntent();
        try {
            shadowOf(under.get()).receiveResult(top.get().getIntent(), code, data);
        } catch (RuntimeException notForResult) {
            // the screen was not started for a result
        }
        current = under;
        under.restart().resume();
        top.stop().destroy();
        settle();
        return under.get();
    }

    /** The remote speech recognizer, not had here: a connection is taken as listening, and say() is what it recognizes. */
    @org.robolectric.annotation.Implements(com.ibm.watson.speech_to_text.v1.SpeechToText.class)
    public static class Speech {
        static com.ibm.watson.speech_to_text.v1.websocket.RecognizeCallback listener;

        @org.robolectric.annotation.Implementation
        protected okhttp3.WebSocket recognizeUsingWebSocket(com.ibm.watson.speech_to_text.v1.model.RecognizeOptions options,
                com.ibm.watson.speech_to_text.v1.websocket.RecognizeCallback callback) {
            listener = callback;
            callback.onConnected();
            callback.onListening();
            return null;
        }
    }

    public static void say(String words) {
        for (int i = 0; i < 50 && Speech.listener == null; i++) advance(100);
        if (Speech.listener == null) throw new AssertionError("no speech recognizer is listening");
        String json = "{\"results\":[{\"final\":true,\"alternatives\":[{\"transcript\":\"" + words + "\"}]}],\"result_index\":0}";
        Speech.listener.onTranscription(new com.google.gson.Gson().fromJson(json, com.ibm.watson.speech_to_text.v1.model.SpeechRecognitionResults.class));
        Speech.listener = null;
        settle();
    }

    public static void menu(Activity activity, int id) {
        androidx.appcompat.widget.Toolbar bar = find(activity.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class);
        if (!bar.getMenu().performIdentifierAction(id, 0)) activity.onOptionsItemSelected(bar.getMenu().findItem(id));
        advance(500);
    }

    public static void scan(Activity activity, String code) {
        com.journeyapps.barcodescanner.DecoratedBarcodeView view = find(activity.getWindow().getDecorView(), com.journeyapps.barcodescanner.DecoratedBarcodeView.class);
        try {
            Field f = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("resultHandler");
            f.setAccessible(true);
            android.os.Handler decoded = (android.os.Handler) f.get(view.getBarcodeView());
            com.google.zxing.Result read = new com.google.zxing.Result(code, code.getBytes(), null, com.google.zxing.BarcodeFormat.UPC_A);
            decoded.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, new com.journeyapps.barcodescanner.BarcodeResult(read, null)).sendToTarget();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long quiet = System.currentTimeMillis(), end = quiet + 20000;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            if (!main.isIdle() || busy()) {
                main.idle();
                quiet = now;
            } else if (now - quiet > 150) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** A worker of the app's libraries or of the backend stand-in is running a task (not idle in its pool). */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (!e.getKey().getName().matches("(Rx|glide-source|glide-disk|AsyncTask|Thread-|pool-|backend).*")) continue;
            boolean idle = false;
            for (StackTraceElement f : e.getValue()) idle |= f.getMethodName().equals("getTask");
            if (!idle && e.getValue().length > 0) return true;
        }
        return false;
    }

    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    public static String text(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), lines);
        return String.join("\n", lines);
    }

    private static void collect(View v, List<String> lines) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0 && v.getGlobalVisibleRect(new Rect())) {
            lines.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), lines);
        }
    }

    public static View click(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (v == null && dialog != null && dialog.isShowing()) v = find(dialog.getWindow().getDecorView(), text, true);
        if (v == null) v = find(activity.getWindow().getDecorView(), text, false);
        if (v == null && dialog != null && dialog.isShowing()) v = find(dialog.getWindow().getDecorView(), text, false);
        if (v == null) throw new AssertionError("no visible \"" + text + "\" on " + activity.getClass().getSimpleName() + ":\n" + text(activity));
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AbsListView)) target = (View) target.getParent();
        if (!target.isClickable() && target.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            (target.isClickable() ? target : v).performClick();
        }
        advance(500);
        return v;
    }

    private static View find(View v, String text, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && v.getGlobalVisibleRect(new Rect())) {
            String t = ((TextView) v).getText().toString().trim();
            if (exact ? t.equalsIgnoreCase(text) : t.toLowerCase().contains(text.toLowerCase())) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static File shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
