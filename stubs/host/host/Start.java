/*
 * The start command (host side, not part of the app; README "Commands"): starts the launcher under
 * Robolectric with the backend stand-in running on this machine, follows the screens the app
 * opens until it waits for its user, and for each leaves target/start/<n>-<screen>.png and prints
 * its visible text. Run through surefire: mvn -B -q test -Dtest=host.Start
 */
package host;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @BeforeClass
    public static void up() {
        System.out.println("backend stand-in: " + Host.up().url());
    }

    @Test
    public void start() throws Exception {
        Host.device();
        Activity screen = Host.launch();
        for (int n = 1; screen != null; n++) {
            String name = n + "-" + screen.getClass().getSimpleName();
            System.out.println("== " + name + " (" + Host.shot(screen, name) + ")\n" + Host.text(screen));
            Host.advance(1000);
            screen = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null ? null : Host.next();
        }
    }
}
