package quatezo.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import SelbeBex.common.Association;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Feature;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import stubs.pbx.PbxServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the jobs behind the app's licence check (PLAN.md, "Licence checks stay in
 * force"). The PBX stand-in never grants the licence, so a test attaches through the app's own
 * AttachHelper, PalService, PAL and Lua script to the stand-in (the PAL attach succeeds, the app's
 * check refuses), keeps that association, and then sets in its own code the state a passed check
 * leaves: the licence availability, an active MOBILE_CONTROL feature, the provisioning licence
 * flags, and the state machine's ATTACH_DONE. From there it starts the main activity as Login does.
 * afterAttach's follow-up requests (feature codes, address book, devices, ...) are sent only when a
 * test runs afterAttach(); otherwise a test asks for what it needs through the app's classes.
 */
public final class BehindLicenceCheck {

    private BehindLicenceCheck() {
    }

    /** Starts the PBX stand-in on a free loopback port with stubs/pbx-data.json and, unless a
     *  trust store is named already, names its certificate as the trust store of the JVM's default
     *  TLS clients (the PAL's websockets check the server's certificate). */
    public static PbxServer startPbx() throws IOException {
        PbxServer pbx = PbxServer.start(0, PbxServer.defaultDataFile());
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", PbxServer.trustStore().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", PbxServer.KEYSTORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        // the PAL's websockets use Android's default TLS socket factory, which does not read that trust store
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(PbxServer.clientContext().getSocketFactory());
        return pbx;
    }

    /** The server address a user types into the login screen for this stand-in. */
    public static String serverAddress(PbxServer pbx) {
        return "https://127.0.0.1:" + pbx.port();
    }

    /** Attaches as the user; the app's check refuses the licence, the association stays, and the
     *  licence state of a passed check is set. */
    public static void attach(PbxServer pbx, String login, String password) {
        UserInfo.setUsername(login);
        UserInfo.setPassword(password);
        UserInfo.makePersistant();
        ServerInfo.setServerUri(serverAddress(pbx));
        ServerInfo.makePersistant();

        AtomicInteger result = new AtomicInteger(-1);
        AttachHelper.getInstance().doAttach(result::set);
        waitFor(() -> result.get() >= 0, 30000);
        if (result.get() != AttachHelper.ATTACH_ERROR_LICENSE) {
            throw new AssertionError("attach ended with " + result.get() + ", not with the licence refusal");
        }
        if (Association.findAssociation(Home.PAL_USER_ID) == null) {
            throw new AssertionError("no PAL association after the attach");
        }

        // the state a passed licence check leaves
        ServerInfo.setQuateZoLicenseAvailability(true);
        Data.getFeatures().add(new Feature("MOBILE_CONTROL", "ACTIVE"));
        ServerInfo.setMobileCommunicatorLicenseAvailability(true);
        ServerInfo.setMobileOfficeLicenseAvailability(true);
        ServerInfo.setTabletLicenseAvailability(true);
        ServerInfo.makePersistant();
        MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_DONE);
    }

    /** Runs the app's own steps after a passed check (AttachHelper.afterAttach): this phone as a
     *  device, and the requests for the user's lists (devices, call logs, meetings, ...). */
    public static void afterAttach() throws Exception {
        java.lang.reflect.Method after = AttachHelper.class.getDeclaredMethod("afterAttach", boolean.class);
        after.setAccessible(true);
        after.invoke(AttachHelper.getInstance(), true);
    }

    /** Starts the main activity as Login does after a successful attach. */
    public static ActivityController<? extends Activity> startMainActivity() {
        MobileClientApp.getInstance().setAppDefaultValues();
        Class<? extends Activity> cls = AppUtility.isTablet() ? MainTabletActivity.class : MainPhoneActivity.class;
        Intent intent = new Intent(MobileClientApp.getInstance(), cls);
        intent.putExtra("parent", "Login");
        intent.putExtra("action", "default");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Detaches the PAL user, waits until its association is gone and stops the PBX stand-in. */
    public static void detach() {
        if (MobileClientApp.sPalService != null && Association.findAssociation(Home.PAL_USER_ID) != null) {
            MobileClientApp.sPalService.palDetach(new PalServiceListener());
        }
        waitFor(() -> Association.findAssociation(Home.PAL_USER_ID) == null, 10000);
        PbxServer.stop();
    }

    /** Runs the main looper (and lets the PAL's threads work) until cond holds; fails after ms. */
    public static void waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + ms + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
