// Stand-in for the remote-screen viewer (quatezo.android.vnc.ScreenSharingFragment, missing from the
// first commit, which says nothing of what it shows or where it connects): an empty frame under the
// screen sharing title.
package quatezo.android.vnc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import quatezo.android.app.ClientLog;
import quatezo.android.app.commmuni5.R;

/**
 * The screen sharing view, opened from a chat's action list (in the detail pane on tablets, in
 * place of the drawer item on phones). No shared screen is shown here.
 */
public class ScreenSharingFragment extends Fragment {
    private static final String LOG_TAG = ScreenSharingFragment.class.getSimpleName();

    public ScreenSharingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ClientLog.d(LOG_TAG, "onCreateView");
        if (getActivity() != null) {
            getActivity().setTitle(R.string.chat_action_screen_sharing);
        }
        return new FrameLayout(inflater.getContext());
    }
}
