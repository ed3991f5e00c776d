package quatezo.android.im;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.service.PalServiceListener;
import stubs.pbx.PbxServer;
import stubs.xmpp.FileService;
import stubs.xmpp.XmppServer;

/**
 * Test support for the chat jobs: starts the PBX stand-in and the chat stand-ins (XMPP server and
 * file service) for the chat users of the PBX stand-in's data (alice 1001, the app's user, bob 1002,
 * carol 1003). The chat stand-ins run on free ports, which the PBX stand-in's provisioning then
 * names; alice attaches behind the licence check, so the IM provisioning reaches ServerInfo through
 * the attach, and the address book is synced as afterAttach syncs it. The app's own chat service is
 * then started as afterAttach starts it.
 */
final class ChatStandIns {
    static final String DOMAIN = "pbx.example";
    static final String ME = "1001@" + DOMAIN;
    static final String BOB = "1002@" + DOMAIN;
    static final String CAROL = "1003@" + DOMAIN;

    static PbxServer pbx;
    static XmppServer xmpp;
    static FileService files;
    static Map<String, String> users;

    private ChatStandIns() {
    }

    @SuppressWarnings("unchecked")
    static void start() throws IOException {
        pbx = BehindLicenceCheck.startPbx();
        // The provisioning map is changed in place, so the ports written below are what the later
        // attach hands to the app.
        Map<String, Object> provisioning = (Map<String, Object>) pbx.data().root().get("provisioning");
        users = XmppServer.usersOf(pbx.data());
        // Port 0 lets the system pick a free port, which is then read back through port().
        xmpp = XmppServer.start(0, (String) provisioning.get("IM_XMPP_DOMAIN"), users);
        files = FileService.start(0, xmpp);
        provisioning.put("IM_PORT", "" + xmpp.port());
        provisioning.put("IM_FILE_TRANSFER_SERVICE", files.url());
    }

    /** Stops the app's chat service as the app does (it outlives a test in the app's statics), then the stand-ins. */
    static void stop() {
        // The chat service is stopped before its servers, so the engine is not left connected to a
        // server that has already gone.
        MobileClientApp.stopChatService();
        FileService.stop();
        XmppServer.stop();
        BehindLicenceCheck.detach();
        // IM availability is reset, so the next test starts with instant messaging off until it
        // attaches again.
        ServerInfo.setInstantMessagingAvailability(false);
    }

    /** Alice attaches (her IM provisioning comes with it) and her address book is synced. */
    static void provision() {
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        // Returns only once both peers are in the synced address book, because the chat screens
        // look contacts up by JID.
        MobileClientApp.sPalService.palGetAddressBook(new PalServiceListener());
        waitFor(() -> Data.getAddressBook().getContactByJabberId(BOB) != null
                && Data.getAddressBook().getContactByJabberId(CAROL) != null);
    }

    /** Starts the app's chat service as afterAttach does and waits until its engine is logged in. */
    static ChatEngine startChat() {
        MobileClientApp.startChatService();
        // The group chat manager is also awaited, because the group tests use it right after
        // login.
        waitFor(() -> MobileClientApp.getChatEngine() != null && MobileClientApp.getChatEngine().isConnected()
                && MobileClientApp.getChatEngine().getC5GroupChatManager() != null);
        return MobileClientApp.getChatEngine();
    }

    /** A second user logged in through the app's test engine. */
    static ChatEngineTest peer(String user) {
        // The password is the string that the users map holds for that user name; peer fails for a
        // name the map does not hold.
        ChatEngineTest e = new ChatEngineTest(user, users.get(user));
        e.connect();
        waitFor(() -> e.isConnected() && e.getC5GroupChatManager() != null);
        return e;
    }

    /** Runs what the app runs in background tasks (the chat store may not be used on the main thread). */
    static <T> T inBackground(Callable<T> work) throws Exception {
        // The work runs on a fresh thread. After isDone, get does not block, and any exception the
        // work threw is rethrown wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "chat-test-background").start();
        waitFor(task::isDone);
        return task.get();
    }

    static void waitFor(BooleanSupplier cond) {
        // Every wait in the chat tests passes the same limit of 20000 to
        // BehindLicenceCheck.waitFor.
        BehindLicenceCheck.waitFor(cond, 20000);
    }
}
