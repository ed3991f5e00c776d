/*
 * Runs the conference call screen: a grid of participant tiles, the remote video or an audio
 * placeholder, the local camera preview, and overlay buttons for hangup, mute, video, participants
 * and an overflow menu. onCreateView must run first, because it captures the active call, builds
 * the adapter and handler and wires every listener. A data listener keyed by LOG_TAG refreshes the
 * grid and views on conference changes until onDestroy removes it. Between onResume and onPause a
 * self-reposting runnable refreshes the call time each second. The hold, cropped-mode and speaker
 * flags are kept here and drive both menu labels and calls into the call screen activity.
 */
package quatezo.android.voip;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.Permissions;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.ConferenceParticipant;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.meetings.ParticipantsRecyclerViewAdapter;
import quatezo.android.util.SliderUtilities;
import quatezo.android.util.Utilities;

public class CallScreenConfFragment extends Fragment {
    public static final String LOG_TAG = "CallScreenConfFragment";
    /**
     * Set only by showParticipantsFragment and cleared by hideParticipantsFragment, so null means
     * no participants panel was added through this fragment.
     */
    private CallScreenParticipantsFragment mParticipantsFragment = null;
    private TextView mContactName;
    private ImageButton mParticipantsButton;
    /**
     * Carries the once-per-second call-time runnable; onPause clears every callback on it, so
     * nothing else should be posted here if it must outlive a pause.
     */
    private Handler mHandler;
    private TextView mCallTime;
    private TextureView mRemoteVideo;
    private TextureView mPreviewTexture;
    private RecyclerView mRecyclerView;
    private ContactsRecyclerViewAdapter mContactAdapter;
    private List<Contact> mContactList;
    private View mAudioView;
    private View mPreviewView;
    private View mHoldView;
    private View mTopOverlayLayout, mBottomOverlayLayout;
    private ParticipantsRecyclerViewAdapter mAdapter;
    /**
     * Captured once in onCreateView; most click handlers instead re-read the active call from
     * VoipEngine and return early when there is none.
     */
    private CallConnection mCall;
    /**
     * Local mirrors of hold, display mode and audio route, kept so the overflow menu labels and
     * the hold overlay can follow each toggle.
     */
    private boolean mCallHold = false;
    private boolean mCroppedMode = false;
    private boolean mIsSpeakerOn = false;
    /**
     * Built lazily on the first overflow tap and reused afterwards, so menu item icons and titles
     * persist between openings.
     */
    private PopupMenu mPopupMenu = null;
    private MenuPopupHelper mMenuHelper = null;
    private View mInfoLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ClientLog.v(LOG_TAG, "onCreateView");
        // Resets all view-scoped state, because the same fragment instance can build its view
        // again and must not keep flags or a popup tied to an old view.
        mParticipantsFragment = null;
        mCallHold = false;
        mCroppedMode = false;
        mIsSpeakerOn = false;
        mPopupMenu = null;
        mMenuHelper = null;
        mHandler = new Handler();
        mCall = VoipEngine.getInstance().getActiveCall();
        View view = inflater.inflate(R.layout.callscreen_conffragment, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Starts with two columns; setGridSpanCount replaces this layout manager once the
        // participant count or orientation is known.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false));
        mContactName = (TextView) view.findViewById(R.id.contactName);
        mCallTime = (TextView) view.findViewById(R.id.callTime);
        mPreviewView = view.findViewById(R.id.previewVideoView);
        mHoldView = view.findViewById(R.id.holdView);
        mParticipantsButton = view.findViewById(R.id.participantsButton);
        mParticipantsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showParticipantsFragment();
            }
        });
        // Local to this view; the 5000 ms auto-hide is cancelled when the user taps the info area
        // or hangs up, so a later tap decides visibility instead.
        final Handler buttonHideHandler = new Handler();
        buttonHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideButtons();
            }
        },5000);
        mInfoLayout = view.findViewById(R.id.infoLayout);
        // Brought to the front so its click listener receives taps over the video and grid views.
        mInfoLayout.bringToFront();
        mInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonHideHandler.removeCallbacksAndMessages(null);
                // Toggles by the top overlay alone; both overlays are always shown and hidden
                // together, so one view is enough to read the state.
                if (mTopOverlayLayout.getVisibility() == View.VISIBLE) {
                    hideButtons();
                } else {
                    showButtons();
                }
            }
        });
        mTopOverlayLayout = view.findViewById(R.id.topOverlayLayout);
        mBottomOverlayLayout = view.findViewById(R.id.bottomOverlayLayout);

        final ImageButton moreButton = (ImageButton) view.findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CallConnection call = VoipEngine.getInstance().getActiveCall();
                if (call == null) {
                    ClientLog.e(LOG_TAG, "more clicked without call");
                    return;
                }
                // The first tap inflates the menu and a MenuPopupHelper, which shows it with icons
                // forced on; later taps only refresh the display item's visibility and reshow the
                // cached helper.
                if (mPopupMenu == null) {
                    Context wrapper = new ContextThemeWrapper(getContext(), R.style.MyPopupOtherStyle);
                    PopupMenu popupMenu = new PopupMenu(wrapper, moreButton, Gravity.CENTER, 0, R.style.MyPopupOtherStyle);
                    popupMenu.getMenuInflater().inflate(R.menu.callscreen_overflowmenu, popupMenu.getMenu());
                    // The display-mode item is shown only while remote video is received; call is
                    // read fresh here and null-checked above, as in the mute and video handlers.
                    popupMenu.getMenu().findItem(R.id.menu_toggle_display).setVisible(call.isReceivingVideo);
                    MenuPopupHelper mh = new MenuPopupHelper(getContext(), (MenuBuilder) popupMenu.getMenu(), moreButton, false, 0, R.style.MyPopupOtherStyle);
                    mh.setForceShowIcon(true);
                    mh.show();
                    mPopupMenu = popupMenu;
                    mMenuHelper = mh;
                } else {
                    mPopupMenu.getMenu().findItem(R.id.menu_toggle_display).setVisible(call.isReceivingVideo);
                    mMenuHelper.show();

                }
                // The click listener is set again on every tap; each branch updates the cached
                // menu items, so labels stay in step with the flags across openings.
                mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        ClientLog.i(LOG_TAG, "menu clicked " + item.getTitle());
                        if (item.getItemId() == R.id.menu_toggle_display) {
                            VideoControl videoControl = VideoControl.getInstance();
                            videoControl.toggleCroppedMode();
                            videoControl.refreshTextureViewSize(mRemoteVideo);
                            // Icon and title are picked from the flag before it flips: starting
                            // from false, the item gets ic_menu_fullscreen and the Cropped title,
                            // then mCroppedMode becomes true.
                            mPopupMenu.getMenu().findItem(R.id.menu_toggle_display).setIcon(mCroppedMode ? R.drawable.ic_menu_fullscreen_off : R.drawable.ic_menu_fullscreen);
                            mPopupMenu.getMenu().findItem(R.id.menu_toggle_display).setTitle(mCroppedMode ? R.string.meetings_overflowMenu_displayModeFit: R.string.meetings_overflowMenu_displayModeCropped);
                            mCroppedMode = !mCroppedMode;
                        } else if (item.getItemId() == R.id.menu_hold_call) {
                            // internalHold receives the value before the toggle, so the first tap
                            // passes false; mCallHold then becomes true and the item shows the
                            // resume icon and title.
                            CallScreenActivity.getCallScreenInstance().internalHold(mCallHold);
                            mCallHold = !mCallHold;
                            mPopupMenu.getMenu().findItem(R.id.menu_hold_call).setIcon(mCallHold ? R.drawable.ic_menu_resume : R.drawable.ic_menu_hold);
                            mPopupMenu.getMenu().findItem(R.id.menu_hold_call).setTitle(mCallHold ? R.string.dialer_menu_resume : R.string.dialer_menu_hold);
                        } else if (item.getItemId() == R.id.menu_toggle_device) {
                            // Flips the speaker flag first and passes the new value, as the video
                            // handlers do; the menu title is then set from the same value.
                            mIsSpeakerOn = !mIsSpeakerOn;
                            CallScreenActivity.getCallScreenInstance().internalDeviceSelector(mIsSpeakerOn);
                            mPopupMenu.getMenu().findItem(R.id.menu_toggle_device).setTitle(mIsSpeakerOn ? R.string.meetings_overflowMenu_deviceSelectorSpeaker : R.string.meetings_overflowMenu_deviceSelectorEarpiece);
                        } else if (item.getItemId() ==  R.id.menu_set_microphone) {
                            // Opens the microphone level slider in the hosting activity; no local
                            // flag or menu label changes.
                            SliderUtilities.showSlider(getActivity());
                        }
                        return true;
                    }
                });
            }
        });
        final ImageButton hangupButton = (ImageButton) view.findViewById(R.id.hangupButton);
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClientLog.i(LOG_TAG, "hangup button clicked");
                // Marks the button and replaces the timer text with the ending state, and cancels
                // the auto-hide so the overlay stays visible while the hangup proceeds.
                hangupButton.setSelected(true);
                buttonHideHandler.removeCallbacksAndMessages(null);
                mCallTime.setText(R.string.call_state_ending);
                CallScreenActivity.getCallScreenInstance().internalHangup();
            }
        });
        final ImageButton muteButton = (ImageButton) view.findViewById(R.id.muteButton);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClientLog.i(LOG_TAG, "mute button clicked");
                CallConnection callConnection = VoipEngine.getInstance().getActiveCall();
                if (callConnection == null) {
                    ClientLog.e(LOG_TAG, "mute clicked without call");
                    return;
                }
                callConnection.setMuteUnMute();
                // The selected state is read back from the call after toggling, not flipped
                // locally, so the button follows whatever mute state the call reports.
                muteButton.setSelected(callConnection.isMute());
            }
        });
        final ImageButton videoButton = (ImageButton) view.findViewById(R.id.videoButton);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClientLog.i(LOG_TAG, "video button clicked");
                CallConnection callConnection = VoipEngine.getInstance().getActiveCall();
                if (callConnection == null) {
                    ClientLog.e(LOG_TAG, "video clicked without call");
                    return;
                }
                final VideoControl videoControl = VideoControl.getInstance();
                // Starting video waits for camera permission; the listener shown handles only the
                // granted case, so on refusal no video starts and the button and audio route stay
                // as they were.
                if (!videoControl.isSendingVideo()) {
                    Permissions.requestCamera(getActivity(), new Permissions.ResultListener() {
                        @Override
                        public void onPermissionGranted(String[] permissions) {

                            ClientLog.i(LOG_TAG, "camera permission granted");
                            ClientLog.i(LOG_TAG, "start sending video, set audio to speaker");
                            // Always starts on the front camera; tapping the preview later
                            // switches between front and back.
                            videoControl.useFrontCamera();
                            videoControl.startPreview();
                            videoControl.startSendingVideo();
                            Utilities.setVisibilityWithAlphaAnimation(mPreviewView, true);
                            videoButton.setSelected(true);
                            // Sending video moves audio to the speaker, and stopping it below
                            // returns to the earpiece, but each switch happens only when the flag
                            // differs, so a manual route choice matching the target makes no extra
                            // call.
                            if (!mIsSpeakerOn) {
                                mIsSpeakerOn = true;
                                CallScreenActivity.getCallScreenInstance().internalDeviceSelector(mIsSpeakerOn);
                            }
                        }

                    });
                } else {
                    ClientLog.i(LOG_TAG, "stop sending video, set audio to earpiece");
                    videoControl.stopSendingVideo();
                    videoControl.stopPreview();
                    Utilities.setVisibilityWithAlphaAnimation(mPreviewView, false);
                    videoButton.setSelected(false);
                    if (mIsSpeakerOn) {
                        mIsSpeakerOn = false;
                        CallScreenActivity.getCallScreenInstance().internalDeviceSelector(mIsSpeakerOn);
                    }
                }
                // The device item title is refreshed only if the menu was built; otherwise it is
                // first inflated with its default title and its later toggles follow mIsSpeakerOn.
                if (mPopupMenu != null) {
                    mPopupMenu.getMenu().findItem(R.id.menu_toggle_device).setTitle(mIsSpeakerOn ? R.string.meetings_overflowMenu_deviceSelectorSpeaker : R.string.meetings_overflowMenu_deviceSelectorEarpiece);
                }
            }
        });
        mRemoteVideo = view.findViewById(R.id.remoteVideo);
        mAudioView = view.findViewById(R.id.audioView);

        Conference conference = mCall.getConference();
        if (conference != null) {
            ConferenceParticipant user = conference.getParticipantByUserId(UserInfo.getUserId());
        }
        // Registered under LOG_TAG so onDestroy can remove it by the same key; callbacks may
        // arrive off the UI thread, hence each posts its work through runOnUiThread.
        Data.addListener(LOG_TAG, new GenericDataListener() {
            @Override
            public void onConferenceChange(final Conference conference) {
                ClientLog.d(LOG_TAG, "onConferenceChange");
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Recomputes the grid from the number of connected participants and the
                        // current orientation before refreshing, so joins and leaves can change
                        // the column or row count.
                        setGridSpanCount(conference.getConnectedParticipantList().size(), getActivity().getResources().getConfiguration().orientation);
                        updateConferenceViews();
                    }
                });
            }

            @Override
            public void onConferenceParticipantChange(final Conference conference, final String participantId) {
                ClientLog.d(LOG_TAG, "onConferenceChange");
                if (getActivity() == null || mAdapter == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Searches the adapter's own conference list rather than the one passed
                        // in, so the indices passed to notifyItemChanged match the rows the
                        // adapter displays; every matching index is refreshed.
                        List<ConferenceParticipant> list = mAdapter.getConference().getConnectedParticipantList();
                        for (int i=0; i < list.size(); i++) {
                            ConferenceParticipant item = list.get(i);
                            if(item.getParticipantId().equals(participantId)) {
                                mAdapter.notifyItemChanged(i);
                            }
                        }
                    }
                });
            }
        });
        final View switchCameraButton = view.findViewById(R.id.switchCameraButton);
        // Hidden by default; tapping the preview shows it briefly as feedback for the camera
        // switch.
        switchCameraButton.setVisibility(View.GONE);
        mPreviewTexture = (TextureView) view.findViewById(R.id.previewVideoTexture);
        mPreviewTexture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.setVisibilityWithAlphaAnimation(switchCameraButton, true);
                ClientLog.i(LOG_TAG, "camera button clicked");
                final VideoControl vc = VideoControl.getInstance();
                // Switches to the other camera and mirrors the preview with a horizontal flip; the
                // switch icon fades out after 1000 ms on a fresh Handler, which onPause does not
                // clear.
                if (vc.isFrontCameraUsed()) {
                    vc.useBackCamera();
                } else {
                    vc.useFrontCamera();
                }
                Utilities.animateFlipHorizontally(mPreviewView);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.setVisibilityWithAlphaAnimation(switchCameraButton, false);
                    }
                },1000);
            }
        });
        // Hands the preview TextureView to the shared VideoControl, which later renders the local
        // camera into it.
        VideoControl.getInstance().setPreviewTexture(mPreviewTexture);

        // Builds the participant grid from the conference captured at creation;
        // updateConferenceViews later refreshes it with notifyDataSetChanged.
        mAdapter = new ParticipantsRecyclerViewAdapter(mCall.getConference(), mRecyclerView, false, true);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the new configuration's orientation, since the grid shape depends on it, then
        // redraws the views for the new layout.
        setGridSpanCount(mCall.getConference().getConnectedParticipantList().size(), newConfig.orientation);
        updateConferenceViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume");
        // Refreshes views first so video and hold state match the call after the fragment was in
        // the background.
        updateConferenceViews();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Time text is written only while CONNECTED, so the ending text set by hangup is
                // not overwritten once the call leaves that state; the runnable reposts itself
                // every 1000 ms until onPause clears the handler.
                if (mCall.mcallState == CallConnection.State.CONNECTED)
                    mCallTime.setText(mCall.getTime());
                // re-add runnable to the queue
                mHandler.postDelayed(this, 1000);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        ClientLog.d(LOG_TAG, "onPause");
        // Passing null removes every pending callback, which stops the call-time loop; onResume
        // starts a new one.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.d(LOG_TAG, "onDestroy");
        // Uses the same key as the registration in onCreateView; removal waits for onDestroy
        // rather than onDestroyView.
        Data.removeListener(LOG_TAG);
    }

    /**
     * Picks the grid shape from the participant count: portrait stacks vertically with 1 span
     * below 3, 2 spans for 3 to 8 and 3 spans from 9, so 5 participants give two columns.
     * Landscape scrolls horizontally with 1 span below 7, 2 for 7 to 12 and 3 from 13. Orientation
     * values 0 and 180 take the portrait branch and 90 and 270 the landscape one, so rotation
     * degrees work too; any other value leaves the layout manager unchanged.
     */
    public void setGridSpanCount(int participantSize, int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT
                || orientation == 0
                || orientation == 180) {
            if (participantSize < 3) {
                mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 1, GridLayoutManager.VERTICAL, false));
            } else if (participantSize < 9) {
                mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 2, GridLayoutManager.VERTICAL, false));
            } else {
                mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 3, GridLayoutManager.VERTICAL, false));
            }
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                || orientation == 90
                || orientation == 270) {
            if (participantSize < 7) {
                mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 1, GridLayoutManager.HORIZONTAL, false));
            } else if (participantSize < 13) {
                mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 2, GridLayoutManager.HORIZONTAL, false));
            } else {
                mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(), 3, GridLayoutManager.HORIZONTAL, false));
            }
        }
    }

    /**
     * Syncs the views with the active call; it is safe to call before attach or after the call
     * ends, since both cases log and return without touching views.
     */
    public void updateConferenceViews() {
        if (!isAdded()) {
            ClientLog.w(LOG_TAG, "updateConferenceViews: not added");
            return;
        }
        CallConnection callConnection = VoipEngine.getInstance().getActiveCall();
        if (callConnection == null) {
            ClientLog.v(LOG_TAG, "Call does not exit or null...");
            return;
        }

        // For conference calls, shows the meeting name as the title and rebinds every participant
        // tile.
        if (callConnection.isConference()) {
            Conference conference = callConnection.getConference();
            mContactName.setText(conference.getMeeting().getName());
            mAdapter.notifyDataSetChanged();
        }
        final VideoControl videoControl = VideoControl.getInstance();
        // The remote TextureView and the audio placeholder are mutually exclusive; the texture is
        // handed to VideoControl only while remote video arrives.
        if (callConnection.isReceivingVideo) {
            mRemoteVideo.setVisibility(View.VISIBLE);
            mAudioView.setVisibility(View.GONE);
            videoControl.setRemoteTexture(mRemoteVideo);
        } else {
            mRemoteVideo.setVisibility(View.GONE);
            mAudioView.setVisibility(View.VISIBLE);
        }
        // While sending video, resizes the preview texture to the current display before it is
        // made visible below.
        if (videoControl.isSendingVideo() && getActivity() != null) {
            final android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
            display.getRotation();
            videoControl.refreshPreviewTextureViewSize(mPreviewTexture);
        }
        mPreviewView.setVisibility(videoControl.isSendingVideo() ? View.VISIBLE : View.GONE);
        // The hold overlay follows only the local flag toggled through the overflow menu.
        mHoldView.setVisibility(mCallHold ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores both overlays and moves the preview back to its resting offset of (0, 0).
     */
    private void showButtons() {
        Utilities.setVisibilityWithAlphaAnimation(mTopOverlayLayout, true);
        Utilities.setVisibilityWithAlphaAnimation(mBottomOverlayLayout, true);
        Utilities.animateByXY(mPreviewView, 0, 0);
    }

    private void hideButtons() {
        // Keeps the overlay while the overflow popup is open, so the 5000 ms auto-hide and info
        // taps never hide buttons behind an open menu.
        if (mMenuHelper != null && mMenuHelper.isShowing()) {
            // popup menu is open
            return;
        }
        Utilities.setVisibilityWithAlphaAnimation(mTopOverlayLayout, false);
        Utilities.setVisibilityWithAlphaAnimation(mBottomOverlayLayout, false);
        // Shifts the preview by (0, -60) while the overlays are hidden; showButtons moves it back
        // to (0, 0).
        Utilities.animateByXY(mPreviewView, 0, -60);
    }

    private void showParticipantsFragment() {
        ClientLog.i(LOG_TAG, "showParticipantsFragment");
        // A new instance is created on every tap and added under the "conf" tag with a back stack
        // entry, so the back button can remove it with the slide-out animation.
        mParticipantsFragment = new CallScreenParticipantsFragment();
        getActivity().getSupportFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_left).
                add(R.id.fragment, mParticipantsFragment, "conf").
                addToBackStack(null).commit();
    }

    /**
     * Does nothing when no panel was added through showParticipantsFragment; otherwise it removes
     * the panel without touching the back stack and clears the reference.
     */
    private void hideParticipantsFragment() {
        ClientLog.i(LOG_TAG, "hideParticipantsFragment");
        if (mParticipantsFragment == null) {
            ClientLog.i(LOG_TAG, "hideParticipantsFragment: not visible");
            return;
        }
        getActivity().getSupportFragmentManager().beginTransaction().remove(mParticipantsFragment).commit();
        mParticipantsFragment = null;
    }
}
