/*
 * Pins Bob's chat through the swipe buttons of the chat list and checks that the pin reaches both
 * the app's model and the server-side client data. Bob first sends a message so that a chat row
 * exists. The main activity is then opened on its chat tab. The test reaches the list fragment's
 * private swipe helper by reflection, draws and swipes the first row, and taps the uncovered
 * button with real touch events. The order of draw, swipe and tap matters, because the tap only
 * hits a button once the swiped row has laid it out.
 */
package quatezo.android.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.ui.SwipeButtonsHelper;

/** Pinning a chat in the chat list: the row's swipe button stores the pinned chats in the client data. */
@RunWith(RobolectricTestRunner.class)
public class ChatPinTest {

    private ChatEngineTest bob;

    @Before
    public void setUp() throws Exception {
        ChatStandIns.start();
        ChatStandIns.provision();
    }

    @After
    public void tearDown() {
        if (bob != null) {
            bob.disconnect();
        }
        ChatStandIns.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void swipeButtonPinsTheChatInTheClientData() throws Exception {
        ChatStandIns.startChat();
        bob = ChatStandIns.peer("1002");
        Message m = new Message(JidCreate.entityBareFrom(ChatStandIns.ME), "hello");
        m.setType(Message.Type.chat);
        bob.sendPacket(m);
        // The chat entry is created when the message arrives, so the test waits for it before
        // reading it.
        ChatStandIns.waitFor(() -> Data.getChats().getByJabberId(ChatStandIns.BOB) != null);
        Chat chat = Data.getChats().getByJabberId(ChatStandIns.BOB);

        // the chat tab: alice's chat feature, read from her feature list as after a passed licence check
        ModuleManager.getModuleManager().getFeatureInterface().updateOfflineFeatureList();
        // The feature list must be refreshed first, or the main activity has no chat tab to
        // select.
        MainPhoneActivity main = (MainPhoneActivity) BehindLicenceCheck.startMainActivity().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(0).select();
        // Tab selection commits the fragment through the main looper, so the looper is drained
        // before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ChatListFragment list = (ChatListFragment) main.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
        RecyclerView rows = list.getView().findViewById(R.id.contactRecyclerView);
        // the list has asked for the pinned chats and shows Bob's chat
        ChatStandIns.waitFor(() -> Data.getChats().getPinnedChats() != null && rows.findViewHolderForAdapterPosition(0) != null);

        // swipe the row to the left and tap the uncovered button
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
        // The helper is a private field of the fragment, read by reflection to drive the swipe
        // directly.
        Field f = ChatListFragment.class.getDeclaredField("swipeButtonsHelper");
        f.setAccessible(true);
        SwipeButtonsHelper swipe = (SwipeButtonsHelper) f.get(list);
        Canvas canvas = new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888));
        // A horizontal offset of minus the row's width draws the row as swiped fully to the left,
        // which uncovers and places its buttons.
        swipe.onChildDraw(canvas, rows, row, -row.itemView.getWidth(), 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        swipe.onSwiped(row, ItemTouchHelper.LEFT);
        // Five pixels in from the right edge of the list, at the row's vertical middle, lands on
        // the button that the left swipe uncovered.
        float x = rows.getWidth() - 5;
        float y = (row.itemView.getTop() + row.itemView.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up event at the same point, 50 ms apart, form a tap that the list hands to
        // the swipe helper.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the main looper by 500 ms so that the click handler and any posted work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // pinned once the server has stored it
        ChatStandIns.waitFor(chat::isPinned);
        Map<String, Object> clientData = (Map<String, Object>) ChatStandIns.pbx.data().findUser("alice").data.get("clientData");
        assertTrue(String.valueOf(clientData.get("all.chats.pinned")).contains(ChatStandIns.BOB));
    }
}
