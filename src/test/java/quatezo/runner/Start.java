package quatezo.runner;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android does (the Application, then the launcher activity of
 * the manifest), reads command lines and prints the visible texts of the screen after each one.
 * <pre>mvn -q test -Dtest=Start -Dstart.input=FILE      (FILE "-" = the terminal)</pre>
 * Commands: screen | tap ID-NAME|TEXT | type ID-NAME TEXT | back | menu | pick TITLE|ID-NAME |
 * wait MS | shot FILE.png | server CLASS ARGS... (or a short name of SERVERS, e.g. pbx PORT [DATAFILE]).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Stand-in servers of stubs/servers: short name -> class with a main(String[]) that starts it and returns. */
    static final Map<String, String> SERVERS = Map.of("pbx", "stubs.pbx.PbxServer", "xmpp", "stubs.xmpp.XmppServer", "ldap", "stubs.ldap.LdapServer", "voip", "stubs.voip.Engine",
            "csta", "stubs.csta.CstaServer");

    private final PrintStream out = System.out;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    private CharSequence lastToast;

    @Test
    public void run() throws Exception {
        String input = System.getProperty("start.input");
        Assume.assumeTrue("start with -Dstart.input=FILE", input != null);
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at start; Robolectric leaves the app's table provider to the host
        Robolectric.setupContentProvider(quatezo.android.contentprovider.MainContentProvider.class,
                app.getString(quatezo.android.app.commmuni5.R.string.content_provider));
        out.println("application " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(launch);
        settle(5000); // as a person waits for the start-up (splash) screen to go
        try (BufferedReader in = new BufferedReader(open(input))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.println("> " + line);
                try {
                    command(line);
                } catch (Exception e) {
                    out.println("! " + e);
                }
                settle(200);
                printScreen();
            }
        }
    }

    private static Reader open(String input) throws Exception {
        if (!input.equals("-")) return new FileReader(input);
        // the terminal: standard input of the Maven process that forked this JVM (through a shell)
        ProcessHandle maven = ProcessHandle.current().parent().orElseThrow();
        while (maven.info().command().orElse("").endsWith("sh")) maven = maven.parent().orElseThrow();
        return new FileReader("/proc/" + maven.pid() + "/fd/0");
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (w[0]) {
            case "screen": break;
            case "tap": tap(find(arg)); break;
            case "type": ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "back": back(); break;
            case "menu":
                for (MenuItem item : visibleItems(optionsMenu())) out.println("  menu: " + item.getTitle());
                break;
            case "pick": pick(arg); break;
            case "wait": settle(Long.parseLong(arg)); break;
            case "shot": shot(arg); break;
            case "server": server(w[1], w.length > 2 ? w[2].split("\\s+") : new String[0]); break;
            default:
                if (!SERVERS.containsKey(w[0])) throw new IllegalArgumentException("unknown command " + w[0]);
                server(SERVERS.get(w[0]), arg.isEmpty() ? new String[0] : arg.split("\\s+"));
        }
    }

    /** Runs the server's main (which starts it) on its own thread, for at most 3 s in case it keeps running. */
    private void server(String cls, String[] args) throws Exception {
        java.lang.reflect.Method main = Class.forName(cls).getMethod("main", String[].class);
        Thread t = new Thread(() -> {
            try {
                main.invoke(null, (Object) args);
            } catch (Exception e) {
                out.println("! " + cls + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }, cls);
        t.setDaemon(true);
        t.start();
        t.join(3000);
        if (cls.equals(SERVERS.get("pbx"))) { // the PAL's websocket checks the certificate against the default trust store
            System.setProperty("javax.net.ssl.trustStore", stubs.pbx.PbxServer.trustStore().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", stubs.pbx.PbxServer.KEYSTORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(stubs.pbx.PbxServer.clientContext().getSocketFactory());
        }
        out.println("  started " + cls);
    }

    // ---- activities ----

    private Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        if ((intent.getFlags() & clear) == clear) {
            while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(c -> c.get().getClass() == cls)) {
            while (top().getClass() != cls) stack.pop().pause().stop().destroy();
            stack.pop().pause().stop().destroy();
        } else if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        out.println("  activity " + cls.getName());
    }

    /** Runs the main looper for ms (fake and real time, so that background threads go on), then follows started and finished activities. */
    private void settle(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    out.println("  (not followed: " + next + ")");
                    continue;
                }
                show(next);
            }
            while (top() != null && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (top() != null) {
                    stack.peek().restart().resume();
                    out.println("  activity " + top().getClass().getName());
                }
            }
            stack.removeIf(c -> c.get() != top() && c.get().isFinishing() && c.destroy() != null);
        }
    }

    private void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.onBackPressed();
        else top().onBackPressed();
    }

    // ---- views ----

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private String idName(View v) {
        return resName(v.getId());
    }

    private String resName(int id) {
        if (id == View.NO_ID || id == 0) return null;
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private View find(String what) {
        List<View> views = new ArrayList<>();
        collect(root(), views);
        for (View v : views) if (what.equals(idName(v))) return v;
        for (View v : views) if (v instanceof TextView && what.equals(String.valueOf(((TextView) v).getText()))) return v;
        for (View v : views) if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(what)) return v;
        for (View v : views) if (v.getContentDescription() != null && what.equals(v.getContentDescription().toString())) return v;
        throw new IllegalArgumentException("no view " + what);
    }

    private void collect(View v, List<View> views) {
        if (v.getVisibility() != View.VISIBLE) return;
        views.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), views);
        }
    }

    private void tap(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (c.isClickable() || c.hasOnClickListeners()) {
                c.performClick();
                return;
            }
        }
        v.performClick();
    }

    private void printScreen() {
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) out.println("  toast: " + toast);
        lastToast = toast;
        if (top() == null) {
            out.println("== (no activity)");
            return;
        }
        Dialog dialog = dialog();
        out.println("== " + top().getClass().getSimpleName() + (dialog != null ? " + dialog" : ""));
        List<View> views = new ArrayList<>();
        collect(root(), views);
        for (View v : views) {
            if (!(v instanceof TextView)) continue;
            TextView t = (TextView) v;
            String id = idName(v);
            String text = String.valueOf(t.getText());
            if (t.getTransformationMethod() instanceof PasswordTransformationMethod) text = "*".repeat(text.length());
            if (v instanceof EditText) {
                out.println("  [" + id + "] " + text + (text.isEmpty() && t.getHint() != null ? "(" + t.getHint() + ")" : ""));
            } else if (!text.isEmpty()) {
                out.println("  " + (id != null ? "#" + id + " " : "") + text);
            }
        }
    }

    private void shot(String file) throws Exception {
        View v = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.println("  saved " + file);
    }

    // ---- options menu ----

    private Menu optionsMenu() {
        Activity a = top();
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private List<MenuItem> visibleItems(Menu menu) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) items.add(menu.getItem(i));
        return items;
    }

    private void pick(String what) {
        Menu menu = optionsMenu();
        for (MenuItem item : visibleItems(menu)) {
            if (what.equals(String.valueOf(item.getTitle())) || what.equals(resName(item.getItemId()))) {
                top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + what);
    }
}
