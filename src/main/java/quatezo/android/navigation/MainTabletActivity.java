/*
 * Runs the two-pane tablet layout on top of MainActivity: on first creation it fills the details
 * pane with the desk phone or favourites home screen, and the public methods then replace, stack
 * or pop fragments in that one container. The dialer is pushed under a tag so closeDialer can pop
 * it, and anything added above it, in one step. Screens register back-key listeners by tag, and
 * dispatchBackKey asks them in registration order before the inherited handling.
 */
package quatezo.android.navigation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import quatezo.android.app.AppUtility;
import quatezo.android.app.HomeScreen;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.dialer.Dialer;
import quatezo.android.dialer.DialerFragment;
import quatezo.android.home.HomeDesktop;
import quatezo.android.util.GenericListener;
import quatezo.android.vnc.ScreenSharingFragment;

/**
 * The main activity of tablets (R.bool.isMultiPaneSupported): the tabs on the left, the details
 * on the right; the details start with the favourites home screen (the dashboards on a desk
 * phone).
 */
public class MainTabletActivity extends MainActivity {
    private static final String DIALER_TAG = "dialer";

    private final LinkedHashMap<String, GenericListener> mBackKeyPressedListeners = new LinkedHashMap<>();

    @Override
    protected int getLayoutId() {
        return R.layout.main_tablet_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, or when the pane already holds a fragment, because the fragment
        // manager has restored its contents.
        if (savedInstanceState == null && getSupportFragmentManager().findFragmentById(R.id.details_container) == null) {
            // now, so that the dialer handleIntent queued for OpenDialer goes above it
            getSupportFragmentManager().beginTransaction().replace(R.id.details_container,
                    AppUtility.isDeskphone() ? new HomeDesktop() : new HomeScreen()).commitNow();
        }
    }

    /**
     * Shows the fragment in the details pane in place of the one shown.
     */
    public void showDetailFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.details_container, fragment).commit();
    }

    /**
     * Shows the fragment above the details until the back key.
     */
    public void addDetailFragment(Fragment fragment) {
        // Unlike showDetailFragment, the fragment shown before stays in the container beneath and
        // returns when the back stack pops.
        getSupportFragmentManager().beginTransaction().add(R.id.details_container, fragment).addToBackStack(null).commit();
    }

    /**
     * Shows the chat list beside the chat that was put into the details.
     */
    public void openChat() {
        selectTab(UserInfo.Tab.CHAT);
    }

    /**
     * The full size dialer of the desk phone, closed by its favourites button or the back key.
     */
    public void openDialer() {
        Bundle args = new Bundle();
        args.putInt("mode", Dialer.MODE_DESKTOP);
        DialerFragment dialer = new DialerFragment();
        dialer.setArguments(args);
        // The tag lets closeDialer pop this entry and every entry above it with
        // POP_BACK_STACK_INCLUSIVE, which brings back the fragment the dialer replaced.
        getSupportFragmentManager().beginTransaction().replace(R.id.details_container, dialer).addToBackStack(DIALER_TAG).commit();
    }

    public void closeDialer() {
        getSupportFragmentManager().popBackStack(DIALER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void openScreenSharing() {
        // Replaces with no back stack entry, so popping the back stack does not bring back the
        // previous details.
        showDetailFragment(new ScreenSharingFragment());
    }

    /**
     * @param listener gets invoke(true) on the back key and returns true if it used it; null
     *                 removes the listener of the tag
     */
    public void setOnBackKeyPressed(String tag, GenericListener listener) {
        if (listener == null) {
            mBackKeyPressedListeners.remove(tag);
        } else {
            // Putting an existing tag swaps its listener but keeps the tag's first place in the
            // order dispatchBackKey uses.
            mBackKeyPressedListeners.put(tag, listener);
        }
    }

    @Override
    protected void showDialer() {
        openDialer();
    }

    @Override
    protected boolean dispatchBackKey() {
        // Iterating a copy lets a listener remove itself or others through setOnBackKeyPressed
        // during the loop without a ConcurrentModificationException; the first listener returning
        // true consumes the key.
        for (GenericListener listener : new ArrayList<>(mBackKeyPressedListeners.values())) {
            if (listener.invoke(true)) {
                return true;
            }
        }
        return super.dispatchBackKey();
    }
}
