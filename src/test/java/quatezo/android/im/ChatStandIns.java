package quatezo.android.im;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import stubs.xmpp.FileService;
import stubs.xmpp.XmppServer;

/**
 * Test support for the chat jobs: starts the chat stand-ins (XMPP server and file service) for the
 * users 1001 (the app's user), 1002 and 1003, and sets in the test's own code what the attach
 * behind the licence check leaves for chat: the user id, the IM provisioning and the address book
 * entries of the two peers. The app's own chat service is then started as afterAttach starts it.
 */
final class ChatStandIns {
    static final String DOMAIN = "im.test";
    static final String ME = "1001@" + DOMAIN;
    static final String BOB = "1002@" + DOMAIN;
    static final String CAROL = "1003@" + DOMAIN;

    static XmppServer xmpp;
    static FileService files;

    private ChatStandIns() {
    }

    static void start() throws IOException {
        xmpp = XmppServer.start(0, DOMAIN, Map.of("1001", "tok-1001", "1002", "tok-1002", "1003", "tok-1003"));
        files = FileService.start(0, xmpp);
    }

    /** Stops the app's chat service as the app does (it outlives a test in the app's statics), then the stand-ins. */
    static void stop() {
        MobileClientApp.stopChatService();
        FileService.stop();
        XmppServer.stop();
    }

    /** The state the attach leaves for user 1001 (Alice): user id, IM provisioning, address book. */
    static void provision() {
        UserInfo.setUserId("1001");
        UserInfo.setFirstName("Alice");
        UserInfo.setLastName("Archer");
        ServerInfo.setIMHosts("127.0.0.1", "");
        ServerInfo.setIMPort(xmpp.port());
        ServerInfo.setIMUser("1001");
        ServerInfo.setIMPassword("tok-1001");
        ServerInfo.setIMDomain(DOMAIN);
        ServerInfo.setIMFileTransferServices(files.url(), "");
        Data.getAddressBook().addContact(contact("1002", "Bob"));
        Data.getAddressBook().addContact(contact("1003", "Carol"));
    }

    /** An address book entry of a PBX user: its JID is built from the user id and the IM domain. */
    private static Contact contact(String userId, String name) {
        Contact c = new Contact();
        c.bookId = "b" + userId;
        c.userId = userId;
        c.lastName = name;
        return c;
    }

    /** Starts the app's chat service as afterAttach does and waits until its engine is logged in. */
    static ChatEngine startChat() {
        MobileClientApp.startChatService();
        waitFor(() -> MobileClientApp.getChatEngine() != null && MobileClientApp.getChatEngine().isConnected()
                && MobileClientApp.getChatEngine().getC5GroupChatManager() != null);
        return MobileClientApp.getChatEngine();
    }

    /** A second user logged in through the app's test engine. */
    static ChatEngineTest peer(String user) {
        ChatEngineTest e = new ChatEngineTest(user, "tok-" + user);
        e.connect();
        waitFor(() -> e.isConnected() && e.getC5GroupChatManager() != null);
        return e;
    }

    /** Runs what the app runs in background tasks (the chat store may not be used on the main thread). */
    static <T> T inBackground(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "chat-test-background").start();
        waitFor(task::isDone);
        return task.get();
    }

    static void waitFor(BooleanSupplier cond) {
        BehindLicenceCheck.waitFor(cond, 20000);
    }
}
