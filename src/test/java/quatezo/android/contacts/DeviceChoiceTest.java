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

import java.util.concurrent.atomic.AtomicBoolean;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.BehindLicence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The choice of the calling device and call mode from the dialer's action bar, behind the licence
 * check (BehindLicenceCheck), among the devices the PBX stand-in lists for alice.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceChoiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MainContentProvider.class, app.getString(R.string.content_provider));
        BehindLicenceCheck.attach(BehindLicenceCheck.startPbx(), "alice", "alice-secret");
    }

    @After
    public void tearDown() {
        BehindLicenceCheck.detach();
        ServerInfo.clearServerInfo();
        UserInfo.clearUserInfo();
    }

    /** Binds the row of the list at position i as the list shows it and returns its view. */
    private static View row(RecyclerView list, int i) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    @Test
    public void deskPhoneIsChosenForCallbackFromTheDialer() {
        // the user's devices, as the attach asks for them
        AtomicBoolean read = new AtomicBoolean();
        MobileClientApp.sPalService.palQueryDevices(new PalServiceListener() {
            @Override
            public void onQueryDevicesResponse(ResponseDataList responseData) {
                super.onQueryDevicesResponse(responseData);
                read.set(true);
            }
        });
        BehindLicenceCheck.waitFor(read::get, 20000);

        FragmentActivity main = (FragmentActivity) BehindLicenceCheck.startMainActivity().get();
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getTag() == UserInfo.Tab.DIALER) {
                tabs.getTabAt(i).select();
            }
        }
        BehindLicence.idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        View selector = toolbar.getMenu().findItem(R.id.menuCallModeSelector).getActionView();
        selector.findViewById(R.id.deviceLayout).performClick();
        BehindLicence.idle();

        DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("callModePopup");
        RecyclerView list = popup.getDialog().findViewById(R.id.deviceList);
        // the desk phone's row, opened to its call modes; the callback one is chosen
        View deskPhone = row(list, 0);
        assertEquals("Alice desk phone", ((TextView) deskPhone.findViewById(R.id.deviceMain)).getText().toString());
        deskPhone.findViewById(R.id.expandImage).performClick();
        String callback = CallMode.Type.CALLBACK.getLocalizedString(main);
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            View mode = row(list, i);
            if (callback.contentEquals(((TextView) mode.findViewById(R.id.callMode)).getText())) {
                mode.performClick();
                break;
            }
        }
        BehindLicence.idle();

        assertSame(Data.getDevices().getByDeviceId("2001"), Data.getDevices().getActive());
        assertEquals(CallMode.Type.CALLBACK, Data.getDevices().getCallModeCurrent());
        // a callback to a device of the server
        assertEquals(10, UserInfo.getCallbackType());
    }

}
