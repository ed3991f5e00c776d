/*
 * Exercises the signed-in user's own data against the PBX server. Setup turns on the push server
 * in the REST features and adds a mobile device with id 2003, carrying the user's SIP URI, to that
 * user's devices before attaching, so the app finds a push device. One test follows a new push
 * token from the messaging service to the server's stored tokens and then signs out through the
 * profile menu. The other picks a gallery image on the profile screen and waits for it to reach
 * the user's address book entry. serverTokens() reads the server data under its lock.
 */
package quatezo.android.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Profile;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.Data;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.PushMessagingService;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.BehindLicence;
import stubs.pbx.PbxData;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's own entry behind the licence check (BehindLicenceCheck): the profile picture sent to
 * the server from the profile screen, and the push tokens stored for this device and deleted at
 * sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndPushTest {
    /**
     * Inside setUp a local map of the same name hides this field; everywhere else app means the
     * Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PbxServer pbx;
    private PbxData.User alice;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Registers the app's content provider under its authority string, so the app's data layer
        // can use it under Robolectric.
        Robolectric.setupContentProvider(MainContentProvider.class, app.getString(R.string.content_provider));
        pbx = BehindLicenceCheck.startPbx();
        alice = pbx.data().findUser("alice");
        // a server with push, where this app is alice's device with her SIP URI
        Map<String, Object> rest = (Map<String, Object>) ((Map<String, Object>) pbx.data().root().get("availableStackFeatures")).get("REST");
        rest.put("pushServer", true);
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("id", "2003");
        app.put("name", "Alice app");
        app.put("type", "PHONE");
        app.put("serviceType", "MOBILE_CONTROL");
        app.put("sipUri", alice.data.get("sipUri"));
        ((List<Object>) alice.data.get("devices")).add(app);
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
    }

    @After
    public void tearDown() {
        BehindLicenceCheck.detach();
        ServerInfo.clearServerInfo();
        UserInfo.clearUserInfo();
    }

    @SuppressWarnings("unchecked")
    private List<String> serverTokens() {
        List<String> out = new ArrayList<>();
        // Holds the data object's monitor while walking the list, so it is not read while another
        // thread holding the same lock changes it.
        synchronized (pbx.data()) {
            Object tokens = alice.data.get("pushTokens");
            if (tokens != null) {
                for (Object t : (List<Object>) tokens) {
                    Map<String, Object> m = (Map<String, Object>) t;
                    out.add(m.get("deviceId") + "/" + m.get("app") + "/" + m.get("token"));
                }
            }
        }
        return out;
    }

    @Test
    public void pushTokenIsStoredForThisDeviceAndDeletedAtSignOut() {
        // the push device, as the attach asks for it
        MobileClientApp.sPalService.palQueryPushDevice(new PalServiceListener());
        // The query is asynchronous; the wait ends once the stored push device id equals the 2003
        // added in setUp.
        BehindLicenceCheck.waitFor(() -> UserInfo.getPushDeviceId().equals("2003"), 20000);

        // Firebase hands the app a new token
        Robolectric.buildService(PushMessagingService.class).get().onNewToken("token-1");
        // Two conditions: the server has the token under device 2003 as an IM token, and UserInfo
        // has kept the same token.
        BehindLicenceCheck.waitFor(() -> serverTokens().contains("2003/IM/token-1"), 20000);
        BehindLicenceCheck.waitFor(() -> UserInfo.getPushTokenIM().equals("token-1"), 20000);

        FragmentActivity main = (FragmentActivity) BehindLicenceCheck.startMainActivity().get();
        BehindLicence.openDrawer(main, app.getString(R.string.title_account));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(Profile.MENU_ITEM_LOGOUT, 0);
        // Runs the main looper so the confirmation dialog is shown before it is fetched as the
        // latest dialog.
        BehindLicence.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out must empty or remove the user's token list; serverTokens() returns an empty
        // list in both cases.
        BehindLicenceCheck.waitFor(() -> serverTokens().isEmpty(), 20000);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void profilePictureFromTheGalleryIsSentToTheServer() {
        // the own entry comes with the address book
        AtomicBoolean loaded = new AtomicBoolean();
        // super runs first, so the listener's default handling of the address book is done before
        // the flag is set.
        MobileClientApp.sPalService.palGetAddressBook(new PalServiceListener() {
            @Override
            public void onGetAddressBookResponse(ResponseDataList response, boolean isComplete) {
                super.onGetAddressBookResponse(response, isComplete);
                loaded.set(true);
            }
        });
        // Both must hold: the response has arrived and the own entry's book id is b1001, the id
        // the upload check below looks for.
        BehindLicenceCheck.waitFor(() -> loaded.get() && UserInfo.getBookId().equals("b1001"), 20000);

        Activity main = BehindLicenceCheck.startMainActivity().get();
        Profile profile = (Profile) BehindLicence.openDrawer((FragmentActivity) main, app.getString(R.string.title_account));
        // Tapping the picture opens a chooser dialog. Item 0 is clicked, and the ACTION_PICK
        // assertion below confirms it led to the gallery.
        profile.getView().findViewById(R.id.contactDetailPictureRelativeLayout).performClick();
        BehindLicence.idle();
        ListView choice = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        choice.performItemClick(choice.getAdapter().getView(0, null, choice), 0, 0);
        BehindLicence.idle();

        // the gallery hands back a picture
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 16 by 12 bitmap filled with one colour and encoded as PNG. Its width of 16 is checked
        // at the end to show the stored image came from these bytes.
        Bitmap picture = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves these PNG bytes for the URI, in place of the media provider.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        // Polls the server's address book under its lock until entry b1001 has a non-null picture,
        // for up to 20 seconds.
        BehindLicenceCheck.waitFor(() -> {
            synchronized (pbx.data()) {
                for (Object o : (List<Object>) pbx.data().root().get("addressBook")) {
                    Map<String, Object> e = (Map<String, Object>) o;
                    if ("b1001".equals(e.get("id")) && e.get("picture") != null) {
                        return true;
                    }
                }
                return false;
            }
        }, 20000);
        // the app keeps the picture it sent for its own entry
        assertEquals(16, Data.getContactImageStore().getBitmap("b1001").getWidth());
    }
}
