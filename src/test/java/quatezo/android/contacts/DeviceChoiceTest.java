/*
 * Checks the dialer's call-mode popup and the app's choice of this device against a PBX server the
 * tests attach to. setUp forces AppUtility's static isTablet field to match the current resource
 * qualifiers, registers the app's provider and attaches. tearDown detaches, clears server and user
 * info and deletes the stored devices. Each test first runs afterAttach and waits until the
 * devices have arrived in Data.getDevices(). It then works through the popup, whose rows the row
 * helper binds straight from the adapter, or on the device data alone.
 */
package quatezo.android.contacts;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import quatezo.android.app.AppUtility;
import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.settings.BehindLicence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The choice of the calling device and call mode from the dialer's action bar, behind the licence
 * check (BehindLicenceCheck), among this phone as the app makes it after the attach and the devices
 * the PBX stand-in lists for alice; on a tablet, the app's own pick of alice's tablet device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceChoiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // AppUtility reads whether the screen is a tablet's once per process: read it for this test's screen
        Field isTablet = AppUtility.class.getDeclaredField("isTablet");
        // The field is private, so reflection opens it. The target is null because the field is
        // static.
        isTablet.setAccessible(true);
        // The boolean resource follows the test's qualifiers, so the @Config on the tablet test
        // changes what is written here.
        isTablet.setBoolean(null, app.getResources().getBoolean(R.bool.isMultiPaneSupported));
        Robolectric.setupContentProvider(MainContentProvider.class, app.getString(R.string.content_provider));
        BehindLicenceCheck.attach(BehindLicenceCheck.startPbx(), "alice", "alice-secret");
    }

    @After
    public void tearDown() {
        BehindLicenceCheck.detach();
        ServerInfo.clearServerInfo();
        UserInfo.clearUserInfo();
        // the stored devices, which the app reads at its next start, go as at sign-out
        Data.deleteDevices();
    }

    /** Binds the row of the list at position i as the list shows it and returns its view. */
    private static View row(RecyclerView list, int i) {
        // The unchecked cast lets createViewHolder and bindViewHolder accept the adapter's own
        // holders.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A new holder is created and bound on every call. This works for positions that are not
        // laid out, and a test gets back a view as bound at that moment.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** Opens the call-mode choice from the dialer's action bar and returns its device list. */
    private static RecyclerView openChoice(FragmentActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The popup opens from the device layout inside the call-mode item's action view, not from
        // the menu item itself.
        toolbar.getMenu().findItem(R.id.menuCallModeSelector).getActionView().findViewById(R.id.deviceLayout).performClick();
        // Lets the dialog fragment's transaction run so the tag lookup below finds it.
        BehindLicence.idle();
        DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("callModePopup");
        return popup.getDialog().findViewById(R.id.deviceList);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void deskPhoneIsChosenForCallbackFromTheDialerAndThisPhoneAgain() throws Exception {
        // the app's steps after the attach: this phone, then the user's devices from the server
        BehindLicenceCheck.afterAttach();
        // Device 2001 being known shows that the server's device list has been stored.
        BehindLicenceCheck.waitFor(() -> Data.getDevices().getByDeviceId("2001") != null, 20000);

        FragmentActivity main = (FragmentActivity) BehindLicenceCheck.startMainActivity().get();
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Compared with ==, since the tag is the enum constant itself.
            if (tabs.getTabAt(i).getTag() == UserInfo.Tab.DIALER) {
                tabs.getTabAt(i).select();
            }
        }
        BehindLicence.idle();
        RecyclerView list = openChoice(main);
        // this phone first, open to its call modes
        assertEquals("Alice mobile", text(row(list, 0), R.id.deviceMain));
        // Rows 1 to 4 are this phone's call modes in this order, because row 0 is this phone,
        // shown opened.
        CallMode.Type[] modes = {CallMode.Type.VOIP, CallMode.Type.CALLBACK, CallMode.Type.CALLTHROUGH, CallMode.Type.DIRECTCALL};
        for (int i = 0; i < modes.length; i++) {
            assertEquals(modes[i].getLocalizedString(main), text(row(list, i + 1), R.id.callMode));
        }
        // the desk phone's row, opened to its call modes; the callback one is chosen
        View deskPhone = row(list, modes.length + 1);
        assertEquals("Alice desk phone", text(deskPhone, R.id.deviceMain));
        // Expanding the desk phone changes the adapter's rows. The loop below binds them again and
        // clicks the first row, from index 2 on, that has the callback label.
        deskPhone.findViewById(R.id.expandImage).performClick();
        String callback = CallMode.Type.CALLBACK.getLocalizedString(main);
        for (int i = 2; i < list.getAdapter().getItemCount(); i++) {
            View mode = row(list, i);
            if (callback.equals(text(mode, R.id.callMode))) {
                mode.performClick();
                break;
            }
        }
        BehindLicence.idle();

        // assertSame: the active device must be the very object stored for id 2001, not just an
        // equal one.
        assertSame(Data.getDevices().getByDeviceId("2001"), Data.getDevices().getActive());
        assertEquals(CallMode.Type.CALLBACK, Data.getDevices().getCallModeCurrent());
        // a callback to a device of the server
        assertEquals(10, UserInfo.getCallbackType());

        // back to this phone, in its own call mode
        for (int i = 0; i < 4; i++) {
            BehindLicence.idle();
        }
        // Row 0 is this phone itself. Clicking it picks the phone together with the call mode the
        // asserts expect, VOIP.
        row(openChoice(main), 0).performClick();
        assertSame(Data.getDevices().getThis(), Data.getDevices().getActive());
        assertEquals(CallMode.Type.VOIP, Data.getDevices().getCallModeCurrent());
    }

    @Test
    @Config(qualifiers = "+sw600dp-w960dp-h600dp")
    public void tabletTakesItsTabletDeviceForVoip() throws Exception {
        // the app's steps after the attach: on a tablet only the user's tablet device can be this device
        BehindLicenceCheck.afterAttach();
        // VOIP becoming the current call mode marks the end of the app's choice after the attach.
        BehindLicenceCheck.waitFor(() -> Data.getDevices().getCallModeCurrent() == CallMode.Type.VOIP, 20000);

        // Of the user's devices, the tablet one became this device, and the next line checks that
        // it is the active one too.
        assertEquals("Alice tablet", Data.getDevices().getThis().getName());
        assertSame(Data.getDevices().getThis(), Data.getDevices().getActive());
    }
}
