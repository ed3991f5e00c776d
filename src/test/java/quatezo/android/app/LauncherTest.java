package quatezo.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The app starts as Android starts it: the application, then the manifest's launcher, which goes on to Login without stored credentials. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsLoginWithoutStoredCredentials() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("quatezo.android.app.MobileClientApp", app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals("quatezo.android.app.WelcomeScreen", launch.getComponent().getClassName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Robolectric.buildActivity(launcher, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("quatezo.android.app.Login", next.getComponent().getClassName());
        Class<? extends Activity> login = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Robolectric.buildActivity(login, next).setup();
    }
}
