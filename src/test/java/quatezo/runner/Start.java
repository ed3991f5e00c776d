/*
 * Drives the app under Robolectric from a script of command lines: run() prepares the emulated
 * phone (content providers, telecom, cameras, sound lengths, network), shows the launcher activity
 * through show(), then for each line calls command(), settles and prints the screen. Every command
 * acts on the window from root(), which prefers a focusable popup, then the newest showing dialog,
 * then the top activity of the stack. settle() is the one place where time moves: it draws a frame
 * (refilling drawn, which tap() and printScreen() read), grants permission requests, follows
 * started activities and services, and unwinds finishing activities. The Device runner changes the
 * configuration before the application is created, so the device is chosen only through the system
 * property.
 */
package quatezo.runner;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import quatezo.android.app.GrandstreamReceiver;
import quatezo.android.contacts.AndroidContactsProvider;
import quatezo.android.deskphone.DeskPhoneHost;
import quatezo.android.voip.C5ConnectionService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android does (the Application, then the launcher activity of
 * the manifest), reads command lines and prints the visible texts of the screen after each one.
 * <pre>mvn -q test -Dtest=Start -Dstart.input=FILE [-Dstart.device=tablet|desk]     (FILE "-" = the terminal)</pre>
 * Commands: screen | tap ID-NAME|TEXT | longtap ID-NAME|TEXT | swipe ID-NAME|TEXT left|right|up|down |
 * slide ID-NAME|TEXT PERCENT | scroll [ID-NAME] | type [ID-NAME] TEXT | back (the key) | menu | pick TITLE|ID-NAME |
 * notifications | notification N|TEXT | result FILE | network off|on | hookoff | hookon | wait MS | shot FILE.png |
 * server CLASS ARGS... (or a short name of SERVERS, e.g. pbx PORT [DATAFILE]).
 * The screen is drawn every 50 ms; permission requests are answered as a user tapping Allow.
 */
@RunWith(Start.Device.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app is created in run(), after a desk phone's services are there
public class Start {
    /** Stand-in servers of stubs/servers: short name -> class with a main(String[]) that starts it and returns. */
    static final Map<String, String> SERVERS = Map.of("pbx", "stubs.pbx.PbxServer", "xmpp", "stubs.xmpp.XmppServer", "ldap", "stubs.ldap.LdapServer", "voip", "stubs.voip.Engine",
            "csta", "stubs.csta.CstaServer");

    /**
     * Captured once, so output keeps going to this stream even if System.out is replaced later;
     * server threads print to it too.
     */
    private final PrintStream out = System.out;
    /**
     * Activity controllers with the shown activity at the head; show() pushes, and show() and
     * settle() pop with the lifecycle calls Android would make, so each controller's state matches
     * its place in the stack.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    /**
     * Kept to compare by reference in printScreen(), so one toast is not printed again after every
     * command.
     */
    private CharSequence lastToast;
    /**
     * Set by settle() when an intent without a component is started; result() answers it and sets
     * it back to null.
     */
    private Intent asked; // the last activity started for a result, and the activity that asked
    private Activity asker;
    /**
     * Reused bitmap for drawing the window; draw() creates a new one only when the window's size
     * changes.
     */
    private Bitmap frame;
    /**
     * One controller per service class, so a second start of the same class calls startCommand on
     * the existing instance instead of creating another.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Cleared at each draw(); a text drawn twice keeps its first place in the order but its last
     * position.
     */
    private final Map<String, float[]> drawn = new LinkedHashMap<>(); // texts the app draws itself in the last frame, and where

    @Test
    public void run() throws Exception {
        String input = System.getProperty("start.input");
        // Without the property the test is skipped, not failed, so a plain test run of the module
        // passes over it.
        Assume.assumeTrue("start with -Dstart.input=FILE", input != null);
        String device = System.getProperty("start.device", "phone");
        if (device.equals("desk")) DeskPhoneHost.install(); // the desk phone's own services, there before the app probes for them
        ShadowChoreographer.setPaused(true); // frames come as the clock moves, as a display's do
        // With lazy loading this call is what creates the Application, which is why the desk
        // phone's services are installed before it.
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at start; Robolectric leaves the app's table provider to the host
        Robolectric.setupContentProvider(quatezo.android.contentprovider.MainContentProvider.class,
                app.getString(quatezo.android.app.commmuni5.R.string.content_provider));
        Robolectric.setupContentProvider(AndroidContactsProvider.class, ContactsContract.AUTHORITY); // the phone's address book
        // the phone's telecom service lets the app place calls and, once the app's connection service has created an incoming
        // (self-managed) connection, has the app show its incoming call screen; its cameras: a back and a front one;
        // its media player knows a sound file's length
        shadowOf(app.getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        shadowOf(app.getSystemService(TelecomManager.class)).setIsOutgoingCallPermitted(true);
        // The subclass runs the app's own incoming connection code, then posts
        // onShowIncomingCallUi to the main looper, so it runs during a later settle(), after the
        // connection has been returned.
        shadowOf(app.getSystemService(TelecomManager.class)).setConnectionService(ServiceController.of(new C5ConnectionService() {
            @Override
            public Connection onCreateIncomingConnection(PhoneAccountHandle manager, ConnectionRequest request) {
                Connection connection = super.onCreateIncomingConnection(manager, request);
                new Handler(Looper.getMainLooper()).post(connection::onShowIncomingCallUi);
                return connection;
            }
        }, null).create().get());
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Ids 0 and 1 are registered, so camera lookups by those ids find a back and a front
        // camera with their sensor orientations.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // The sound file's path is read from the data source's private dataSource field and
        // measured by length(); the second argument is the preparation delay, none.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length(ReflectionHelpers.getField(source, "dataSource")), 0));
        // Starts with the WLAN connected; its broadcast goes out before any activity exists.
        network("on");
        out.println("application " + app.getClass().getName() + " on a " + device);
        // Resolved from the manifest's launcher activity, so show() gets an explicit component.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(launch);
        settle(5000); // as a person waits for the start-up (splash) screen to go
        // Lines are read one at a time, so with "-" the script can be typed live and each screen
        // is printed before the next line is read.
        try (BufferedReader in = new BufferedReader(open(input))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped without being echoed.
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.println("> " + line);
                // A failing command prints its exception and the script goes on; the screen is
                // still settled and printed.
                try {
                    command(line);
                } catch (Exception e) {
                    out.println("! " + e);
                }
                settle(600); // as a person waits for the screen to come to rest (a drawer slides in within about half a second)
                printScreen();
            }
        }
    }

    private static Reader open(String input) throws Exception {
        // Any input other than "-" is opened as a file path.
        if (!input.equals("-")) return new FileReader(input);
        // the terminal: standard input of the Maven process that forked this JVM (through a shell)
        ProcessHandle maven = ProcessHandle.current().parent().orElseThrow();
        while (maven.info().command().orElse("").endsWith("sh")) maven = maven.parent().orElseThrow();
        // Opens that process's standard input through /proc, so this works only where /proc
        // exists, as on Linux.
        return new FileReader("/proc/" + maven.pid() + "/fd/0");
    }

    private void command(String line) throws Exception {
        // At most three words, so w[2] keeps the rest of the line whole: "type name hello world"
        // gives w = [type, name, hello world] and arg = "name hello world".
        String[] w = line.split("\\s+", 3);
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (w[0]) {
            case "screen": break;
            case "tap": tap(arg); break;
            case "longtap": finger(find(arg), 0, 0, 1000); break;
            // The target is the text between the first and the last space and the direction is the
            // last word, so a target may contain spaces: "swipe Call log left" finds "Call log".
            case "swipe": swipe(find(line.substring(line.indexOf(' '), line.lastIndexOf(' ')).trim()), line.substring(line.lastIndexOf(' ') + 1)); break;
            case "slide": slide(find(line.substring(line.indexOf(' '), line.lastIndexOf(' ')).trim()), Float.parseFloat(line.substring(line.lastIndexOf(' ') + 1))); break;
            case "scroll": scroll(arg.isEmpty() ? null : find(arg)); break;
            // For "type user bob" the field with id user gets "bob"; if no field has that id, the
            // whole "user bob" goes into the focused or only field.
            case "type": type(w[1], w.length > 2 ? w[2] : "", arg); break;
            case "notifications":
                // Each notification is listed with its index, which "notification N" accepts.
                for (int i = 0; i < notifications().size(); i++) out.println("  notification " + i + ": " + text(notifications().get(i)));
                break;
            case "notification": notification(arg); break;
            case "result": result(arg); break;
            case "network": network(arg); break;
            // Both hook commands send the same explicit broadcast to the receiver class; its
            // boolean extra is true only for "hookoff".
            case "hookoff": case "hookon": app.sendBroadcast(new Intent(app, GrandstreamReceiver.class).putExtra("hookoff", w[0].equals("hookoff"))); break;
            case "back": back(); break;
            case "menu":
                for (MenuItem item : visibleItems(optionsMenu())) out.println("  menu: " + item.getTitle());
                break;
            case "pick": pick(arg); break;
            case "wait": settle(Long.parseLong(arg)); break;
            case "shot": shot(arg); break;
            // After "server", w[1] is the class name and w[2], split on whitespace, gives main's
            // arguments.
            case "server": server(w[1], w.length > 2 ? w[2].split("\\s+") : new String[0]); break;
            default:
                // A first word that is a key of SERVERS names that server's class with the rest of
                // the line as arguments: "pbx 8443" runs main with ["8443"].
                if (!SERVERS.containsKey(w[0])) throw new IllegalArgumentException("unknown command " + w[0]);
                server(SERVERS.get(w[0]), arg.isEmpty() ? new String[0] : arg.split("\\s+"));
        }
    }

    /** Runs the server's main (which starts it) on its own thread, for at most 3 s in case it keeps running. */
    private void server(String cls, String[] args) throws Exception {
        // main must be public and take a String[]; otherwise getMethod throws, and run() prints
        // the exception.
        java.lang.reflect.Method main = Class.forName(cls).getMethod("main", String[].class);
        // The thread is named after the class and is a daemon, so a server that keeps running does
        // not keep the JVM alive after the script ends.
        Thread t = new Thread(() -> {
            try {
                // The cast to Object passes the array as main's single argument instead of
                // spreading it as varargs.
                main.invoke(null, (Object) args);
            } catch (Exception e) {
                // invoke wraps the server's own exception in an InvocationTargetException, so its
                // cause is printed when there is one.
                out.println("! " + cls + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }, cls);
        t.setDaemon(true);
        t.start();
        // Returns when main returns or after 3 s, whichever comes first; the server may still be
        // running in the background.
        t.join(3000);
        if (cls.equals(SERVERS.get("pbx"))) { // the PAL's websocket checks the certificate against the default trust store
            System.setProperty("javax.net.ssl.trustStore", stubs.pbx.PbxServer.trustStore().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", stubs.pbx.PbxServer.KEYSTORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // Besides the trust store properties, the default HTTPS socket factory is replaced,
            // which applies to HTTPS connections created afterwards in this JVM.
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(stubs.pbx.PbxServer.clientContext().getSocketFactory());
        }
        out.println("  started " + cls);
    }

    /** Robolectric's runner with the screen of -Dstart.device added to the test's qualifiers, which Robolectric applies before the app is created. */
    public static class Device extends RobolectricTestRunner {
        public Device(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method test) throws Throwable {
            // Read here, before run() exists, because the configuration has to be final when the
            // sandbox creates the application; "phone" leaves it as it is.
            String device = System.getProperty("start.device", "phone");
            // The configuration map is changed in place, so super.beforeTest below applies the new
            // Config.
            Map<Class<?>, Object> configs = ((RobolectricFrameworkMethod) method).getConfiguration().map();
            Config config = (Config) configs.get(Config.class);
            if (!device.equals("phone")) { // a tablet's screen (the desk phone's too), and the desk phone's resource set
                // The "+" adds to the test's own qualifiers: a tablet gets "
                // +sw600dp-w960dp-h600dp", a desk phone " +sw600dp-w960dp-h600dp-desk".
                configs.put(Config.class, new Config.Builder(config).setQualifiers(config.qualifiers() + " +sw600dp-w960dp-h600dp" + (device.equals("desk") ? "-desk" : "")).build());
            }
            super.beforeTest(sandbox, method, test);
        }
    }

    // ---- activities ----

    private Activity top() {
        // Null before the first activity and after the last one finishes; root(), allow() and
        // optionsMenu() need it non-null.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) throws Exception {
        // Only explicit intents can be shown, since the component's class is loaded by name;
        // settle() keeps intents without a component for result().
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Both flags must be set: every activity is destroyed before the new one is pushed.
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        if ((intent.getFlags() & clear) == clear) {
            while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(c -> c.get().getClass() == cls)) {
            while (top().getClass() != cls) stack.pop().pause().stop().destroy();
            // With CLEAR_TOP and the same class in the stack, everything above it is destroyed and
            // then that instance too, so the new one built below replaces it instead of receiving
            // the intent.
            stack.pop().pause().stop().destroy();
        } else if (!stack.isEmpty()) {
            // Otherwise the shown activity is only paused and stopped and stays in the stack, to
            // be restarted when the new one finishes.
            stack.peek().pause().stop();
        }
        // setup() takes the new activity through create, start, post-create, resume and visible.
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        out.println("  activity " + cls.getName());
    }

    /** Runs the main looper for ms (fake and real time, so that background threads go on), then follows started and finished activities. */
    private void settle(long ms) throws Exception {
        // Steps of 50 ms including ms itself: settle(600) runs 13 steps and settle(0) still runs
        // one.
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Both the looper's clock and real time move by 50 ms, so posted callbacks come due
            // while background threads that wait on real time also go on.
            Thread.sleep(50);
            // Drawing every step keeps drawing-driven animations going and refreshes drawn.
            if (top() != null) draw(root());
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // A permission request is answered at once instead of being shown.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    allow(next);
                    continue;
                }
                // An intent without a component, such as a camera or picker request, is not
                // followed but kept for result(); a later one replaces it.
                if (next.getComponent() == null) {
                    out.println("  (not followed: " + next + ")");
                    asked = next;
                    asker = top();
                    continue;
                }
                show(next);
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) { // Android creates a service once, then starts it each time
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                if (!services.containsKey(cls)) out.println("  service " + cls.getName());
                Intent start = next;
                // computeIfAbsent creates the service only the first time; the start id passed is
                // the number of known service classes, e.g. 1 for the first service, not a count
                // of starts.
                services.computeIfAbsent(cls, c -> Robolectric.buildService(c, start).create()).withIntent(start).startCommand(0, services.size());
            }
            // Finishing activities at the top are destroyed one by one and each one below is
            // restarted and resumed, as when the user returns to it; a chain of finishing
            // activities unwinds in one step.
            while (top() != null && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (top() != null) {
                    stack.peek().restart().resume();
                    out.println("  activity " + top().getClass().getName());
                }
            }
            // Finishing activities below the top are destroyed and dropped; destroy() returns its
            // controller, so the != null test only makes the destroy part of the filter.
            stack.removeIf(c -> c.get() != top() && c.get().isFinishing() && c.destroy() != null);
        }
    }

    /** Presses the back key: the shown window gets it (a popup or dialog closes, an action mode ends, else the activity's back). */
    private void back() {
        // The window is taken once, so both halves of the key press go to the same root even if
        // the down closes a popup or dialog.
        View window = root();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a finger lifts after the down has been handled
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Answers a permission request as a user tapping Allow: grants the permissions and tells the activity that asked. */
    private void allow(Intent request) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(names);
        // The results array is all zeros, one per name, which is PERMISSION_GRANTED for each
        // permission asked.
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        out.println("  allowed " + String.join(", ", names));
    }

    /** The phone's notifications, as its notification shade lists them. */
    private List<Notification> notifications() {
        // Read anew on each call, so the indices printed by "notifications" refer to the list as
        // it is when it is read.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String text(Notification n) {
        // A missing title or text prints as "null", e.g. "null: Missed call".
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Taps the notification with index N, else the one whose title or text has TEXT: it sends its content intent. */
    private void notification(String what) throws Exception {
        for (int i = 0; i < notifications().size(); i++) {
            // Index and text are tried together for each notification in turn, so "1" also matches
            // an earlier notification whose title or text contains "1".
            if (what.equals(Integer.toString(i)) || text(notifications().get(i)).contains(what)) {
                // send() fires the pending intent; the activity or service it starts is followed
                // during the next settle().
                notifications().get(i).contentIntent.send();
                return;
            }
        }
        throw new IllegalArgumentException("no notification " + what);
    }

    /** Answers the last activity started for a result as the other app would: a camera writes FILE where it was asked to, a picker returns FILE's uri. */
    private void result(String file) throws Exception {
        if (asked == null) throw new IllegalStateException("no activity was started for a result");
        // A camera request names its output uri in EXTRA_OUTPUT; FILE's bytes are copied there
        // through the content resolver.
        Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (InputStream in = new FileInputStream(file); OutputStream os = app.getContentResolver().openOutputStream(output)) {
                in.transferTo(os);
            }
        }
        // With an output uri the result intent is empty, as a camera returns it; otherwise its
        // data is FILE's file uri, as a picker returns it.
        shadowOf(asker).receiveResult(asked, Activity.RESULT_OK, output != null ? new Intent() : new Intent().setData(Uri.fromFile(new File(file))));
        // Cleared, so a second result without a new request fails.
        asked = null;
    }

    /** Gives the phone its network, a WLAN (on), or takes it away as flight mode does (off), and tells the app's receivers. */
    private void network(String state) {
        NetworkInfo wlan = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wlan, "mTypeName", "WIFI"); // as Android names it
        // Any state other than "off" turns the network on, so "network foo" acts as "on".
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(state.equals("off") ? null : wlan);
        // Receivers of the connectivity broadcast find the new active network already set when
        // they ask for it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The length in ms of a sound file, as a device's media decoder finds it (0 if it can't be read). */
    private static int length(String file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(file));
            // Frames divided by frames per second, in ms: 80000 frames at 8000 frames/s give 10000
            // ms.
            return (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
        } catch (Exception e) {
            // A file that is missing or in a format the sound library can't read gives 0.
            return 0;
        }
    }

    // ---- views ----

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Shown dialogs are scanned newest first, so the most recently shown one still showing is
        // returned.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private PopupWindow popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() && popup.isFocusable() ? popup : null; // a menu or drop-down, not a text field's handle
    }

    private View root() {
        Dialog dialog = dialog();
        // A focusable popup comes before a dialog and a dialog before the activity, so commands
        // act on the window drawn on top.
        if (popup() != null) return popup().getContentView().getRootView();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private String idName(View v) {
        return resName(v.getId());
    }

    private String resName(int id) {
        // Views and menu items without an id give null, which never equals a command's name.
        if (id == View.NO_ID || id == 0) return null;
        try {
            // Only the entry name, e.g. "send_button", without package or type.
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            // An id with no resource entry, such as one made at runtime, gives null.
            return null;
        }
    }

    private View find(String what) {
        List<View> all = new ArrayList<>(), reachable = new ArrayList<>();
        // Only the shown window's views, and only views whose whole chain of parents is visible,
        // are candidates.
        collect(root(), all);
        for (View v : all) if (reachable(v)) reachable.add(v);
        // Each list is searched by id name, exact text, text that contains it, then exact content
        // description; a reachable view found by contained text wins over an obscured exact id
        // match, and "Call" finds a view reading "Call" before one reading "Call log".
        for (List<View> views : List.of(reachable, all)) { // those a finger can reach first
            for (View v : views) if (what.equals(idName(v))) return v;
            for (View v : views) if (v instanceof TextView && what.equals(String.valueOf(((TextView) v).getText()))) return v;
            for (View v : views) if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(what)) return v;
            for (View v : views) if (v.getContentDescription() != null && what.equals(v.getContentDescription().toString())) return v;
        }
        throw new IllegalArgumentException("no view " + what);
    }

    private void collect(View v, List<View> views) {
        // A view that isn't VISIBLE is skipped with all its children; order is depth first, a
        // parent before its children.
        if (v.getVisibility() != View.VISIBLE) return;
        views.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), views);
        }
    }

    /** Whether a finger at the middle of v's part on the screen meets v (or what is in it) first, not something shown above it. */
    private boolean reachable(View v) {
        Rect shown = new Rect();
        // A view with no visible part on the screen is not reachable.
        if (!v.getGlobalVisibleRect(shown)) return false;
        // From the view hit upward through its parents: v is reachable if the hit is v or lies
        // inside it, so a button whose icon child is hit is still reachable.
        for (View hit = hit(v.getRootView(), shown.centerX(), shown.centerY()); hit != null; hit = hit.getParent() instanceof View ? (View) hit.getParent() : null) {
            if (hit == v) return true;
        }
        return false;
    }

    /** The view at (x, y) that is drawn topmost, passing over empty containers that take no touch; null if none. */
    private View hit(View v, int x, int y) {
        // A leaf view at the point counts as hit even if not clickable; only containers are passed
        // over.
        if (!(v instanceof ViewGroup)) return v;
        List<View> children = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) children.add(((ViewGroup) v).getChildAt(i));
        // The sort is stable, so children of equal Z keep their index order, and the loop below
        // goes from the topmost drawn to the lowest.
        children.sort(Comparator.comparing(View::getZ)); // a later or higher child is drawn above
        Rect shown = new Rect();
        for (int i = children.size() - 1; i >= 0; i--) {
            View c = children.get(i), hit;
            // A child is entered only if visible, its rectangle on the screen holds the point and
            // something in it takes the touch; otherwise the next lower child is tried.
            if (c.getVisibility() == View.VISIBLE && c.getGlobalVisibleRect(shown) && shown.contains(x, y) && (hit = hit(c, x, y)) != null) return hit;
        }
        // No child took the point: the group counts only if clickable, and null lets the caller
        // try the siblings below it.
        return v.isClickable() ? v : null;
    }

    /** Taps the view, else a text that the app draws itself (such as a row's swipe button). */
    private void tap(String what) throws Exception {
        // A text the app drew itself in the last frame goes before a view search; its point is in
        // the window's coordinates, so the touch goes to the root.
        if (!drawn.containsKey(what)) finger(find(what), 0, 0, 0);
        else touch(root(), drawn.get(what)[0], drawn.get(what)[1], 0, 0, 0);
    }

    /** A finger around the middle of v's part on the screen (down on v): down, after hold ms a move by (dx, dy) in 50 ms, up. */
    private void finger(View v, float dx, float dy, long hold) throws Exception {
        Rect shown = new Rect();
        if (!v.getGlobalVisibleRect(shown)) throw new IllegalArgumentException("not on the screen");
        // The start is the middle moved back by half the stroke and kept inside the rectangle: for
        // a 400 px wide rectangle at left 0 and dx -320, x starts at min(399, 200 + 160) = 360 and
        // ends at 40.
        touch(v.getRootView(), Math.max(shown.left, Math.min(shown.right - 1, shown.exactCenterX() - dx / 2)),
                Math.max(shown.top, Math.min(shown.bottom - 1, shown.exactCenterY() - dy / 2)), dx, dy, hold);
    }

    /** The touches of a finger at (x, y) of the window, handed to its root view as a device does. */
    private void touch(View window, float x, float y, float dx, float dy, long hold) throws Exception {
        // All events share the down time, as one gesture; event times come from the looper clock,
        // which settle() and idleFor move.
        long down = SystemClock.uptimeMillis();
        // Events go to the root view, so the window's own touch routing and interception run.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A hold settles between down and the first move, so long-press timeouts come due: longtap
        // holds 1000 ms.
        if (hold > 0) settle(hold);
        // Without a move no ACTION_MOVE is sent; otherwise five moves 10 ms apart reach the end at
        // i = 5, e.g. dx -320 gives steps of -64 px.
        for (int i = 1; i <= 5 && (dx != 0 || dy != 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        // The up is at the end point, where the last move ended.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** A quick stroke from v across most of the screen in the direction (left: right to left), as a finger drags a handle. */
    private void swipe(View v, String direction) throws Exception {
        // 80% of the window: on a 720 px wide window a left or right swipe moves 576 px.
        float w = v.getRootView().getWidth() * 0.8f, h = v.getRootView().getHeight() * 0.8f;
        switch (direction) {
            case "left": finger(v, -w, 0, 0); break;
            case "right": finger(v, w, 0, 0); break;
            case "up": finger(v, 0, -h, 0); break;
            case "down": finger(v, 0, h, 0); break;
            default: throw new IllegalArgumentException("swipe left|right|up|down");
        }
    }

    /** Sets a slider (SeekBar or Slider) as a finger does: a touch at PERCENT of its track. */
    private void slide(View v, float percent) throws Exception {
        // A Slider's track starts after its side padding and has its own width; for another view,
        // such as a SeekBar, the track is the width inside its left and right padding.
        int side = v instanceof Slider ? ((Slider) v).getTrackSidePadding() : v.getPaddingLeft();
        int track = v instanceof Slider ? ((Slider) v).getTrackWidth() : v.getWidth() - v.getPaddingLeft() - v.getPaddingRight();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // A tap with no move at v's window x plus the track start plus PERCENT of the track: with
        // padding 20 and a 500 px track, "slide v 40" touches at v's left + 220, halfway down v.
        touch(v.getRootView(), at[0] + side + track * percent / 100, at[1] + v.getHeight() / 2f, 0, 0, 0);
    }

    /** Scrolls the list (or scroll view) v, else the first one on the screen that can go further, down by most of its height. */
    private void scroll(View v) {
        if (v == null) {
            List<View> views = new ArrayList<>();
            collect(root(), views);
            // Without a target, the first view in depth-first order that can scroll further down
            // and is reachable is chosen, so an outer scroll view comes before a list inside it.
            v = views.stream().filter(c -> c.canScrollVertically(1) && reachable(c)).findFirst().orElseThrow(() -> new IllegalArgumentException("nothing to scroll"));
        }
        // Lists scroll with scrollListBy, other views with scrollBy, both by 4/5 of the height:
        // 800 px for a 1000 px view.
        if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(v.getHeight() * 4 / 5);
        else v.scrollBy(0, v.getHeight() * 4 / 5);
    }

    /** Types into the field with id NAME, else (a field without an id) all of the text into the screen's focused or only field. */
    private void type(String name, String text, String all) {
        List<View> views = new ArrayList<>();
        collect(root(), views);
        // Only visible EditText fields of the shown window are considered.
        views.removeIf(v -> !(v instanceof EditText));
        for (View v : views) {
            // The text is set directly, with no key events or input method; the field's text
            // watchers still run.
            if (name.equals(idName(v))) {
                ((EditText) v).setText(text);
                return;
            }
        }
        // With no field of that id the whole argument goes to the focused field, else to the only
        // one; with two or more fields and none focused it fails.
        View focused = root().findFocus();
        if (focused instanceof EditText) ((EditText) focused).setText(all);
        else if (views.size() == 1) ((EditText) views.get(0)).setText(all);
        else throw new IllegalArgumentException("no field " + name);
    }

    private void printScreen() {
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // Compared by reference with the last printed toast, so a new toast with the same text is
        // still printed.
        if (toast != null && toast != lastToast) out.println("  toast: " + toast);
        lastToast = toast;
        if (top() == null) {
            out.println("== (no activity)");
            return;
        }
        Dialog dialog = dialog();
        // The header names the top activity and whether a dialog or focusable popup covers it; the
        // lines below list the covering window's views from root().
        out.println("== " + top().getClass().getSimpleName() + (dialog != null ? " + dialog" : "") + (popup() != null ? " + popup" : ""));
        List<View> views = new ArrayList<>();
        collect(root(), views);
        for (View v : views) {
            if (!(v instanceof TextView)) continue;
            TextView t = (TextView) v;
            String id = idName(v);
            String text = String.valueOf(t.getText());
            // Password fields show one star per character, so the length shows but not the text.
            if (t.getTransformationMethod() instanceof PasswordTransformationMethod) text = "*".repeat(text.length());
            if (v instanceof EditText) {
                // Fields always print, in brackets with their id ("null" if none), and show their
                // hint in parentheses while empty.
                out.println("  [" + id + "] " + text + (text.isEmpty() && t.getHint() != null ? "(" + t.getHint() + ")" : ""));
            } else if (!text.isEmpty()) {
                // Other texts print only when not empty, after "#" and their id if they have one.
                out.println("  " + (id != null ? "#" + id + " " : "") + text);
            }
        }
        // Texts the app draws itself come last, from the frame drawn during the last settle().
        for (String text : drawn.keySet()) out.println("  (drawn) " + text);
    }

    private void shot(String file) throws Exception {
        // Drawn again, so the image shows the current state even if nothing has settled since the
        // last command.
        draw(root());
        try (OutputStream os = new FileOutputStream(file)) {
            // The image has the size of the shown window's root view; PNG is lossless, so the
            // quality argument has no effect.
            frame.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.println("  saved " + file);
    }

    /** Draws the window as a device's screen does each frame (what moves as it is drawn, such as a sliding drawer, goes on). */
    private void draw(View v) {
        // A view not yet laid out still gets a 1x1 bitmap, since createBitmap needs a positive
        // size.
        int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
        if (frame == null || frame.getWidth() != w || frame.getHeight() != h) frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawn.clear();
        v.draw(new Canvas(frame) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                float[] at = {x, y};
                // The canvas's current matrix holds the parents' offsets and scrolling, so the
                // stored point is in window coordinates, where tap() touches it.
                getMatrix().mapPoints(at);
                drawn.put(text, at);
                super.drawText(text, x, y, paint);
            }
        });
    }

    // ---- options menu ----

    private Menu optionsMenu() {
        Activity a = top();
        // The PopupMenu only supplies an empty Menu for the activity to fill; it is never shown.
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        // The menu is built anew on each call through the activity's panel callbacks, so it
        // reflects the activity's current state; preparing gets a null view.
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private List<MenuItem> visibleItems(Menu menu) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // A hidden item is skipped together with its submenu.
            if (!menu.getItem(i).isVisible()) continue;
            items.add(menu.getItem(i));
            if (menu.getItem(i).hasSubMenu()) items.addAll(visibleItems(menu.getItem(i).getSubMenu())); // a submenu's items follow its item
        }
        return items;
    }

    private void pick(String what) {
        Menu menu = optionsMenu();
        for (MenuItem item : visibleItems(menu)) {
            // Matches the exact title or the item's id name; the first in visibleItems order wins,
            // so a parent item comes before the submenu items listed after it.
            if (what.equals(String.valueOf(item.getTitle())) || what.equals(resName(item.getItemId()))) {
                // The item reaches the activity through onMenuItemSelected for the options panel,
                // as a tap on it would, though no menu is shown.
                top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + what);
    }
}
