/*
 * Builds the call screen's lower panel: two swipeable pages of in-call action buttons, a DTMF
 * keypad that replaces them, and a line showing the HD audio badge or the codec name. onCreateView
 * inflates the layout, wraps each button in an IncallActionButton together with its label, and
 * then calls onCallStateChanged. That method reads the active call from the VoipEngine singleton
 * and enables, disables, shows, hides or highlights buttons according to the call state, server
 * features and how many calls exist. Click listeners send their actions to the active
 * CallConnection or the engine, or open the contacts or call screens. The swipe detector, the
 * keypad button and closeKeypad switch between pages and the keypad.
 */
package quatezo.android.voip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.Permissions;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.app.commmuni5.R;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.SliderUtilities;
import quatezo.android.voip.CallConnection.CallType;

/**
 * Fragment with the in-call action buttons, the DTMF keypad and the codec
 * display of the call screen.
 */
public class CallScreenActionFragment extends Fragment {

    /**
     * Used as the tag for every log line, and also as the key this fragment registers its video
     * listener under with VideoControl, so onDestroy can remove it by the same key.
     */
    private final static String LOG_TAG = "CallScreenActionFragment";

    /**
     * Volume passed to ToneGenerator, on its scale of 0 to 100, for the local DTMF feedback tone.
     */
    private static final int TONE_RELATIVE_VOLUME = 60;
    /**
     * Length of each local DTMF feedback tone; startTone stops the tone on its own after this many
     * milliseconds.
     */
    private static final int TONE_LENGTH_MS = 150;

    /**
     * Created lazily by the first audible keypad press and released in onDestroy; null until then
     * and after release.
     */
    private ToneGenerator mToneGenerator;

    /**
     * Argument key whose value is a call type string that CallConnection.getCallTypeFromString
     * parses; when it is absent, the string for CallType.VOIP is used.
     */
    public static final String ARG_CALLTYPE="callType";
    private VoipEngine mVoipEngine;
    private GestureDetector mGestureDetector;
    private ImageView mPage1;
    private ImageView mPage2;
    private EditText mDTMFDigits;
    private View mDTMFView;
    private ViewFlipper mViewFlipper;
    /**
     * True only for VOIP calls when the server offers the VIDEO feature; set once in onCreateView
     * and used to decide whether the video button can be enabled.
     */
    private boolean mHasVideo;
    private CallType mCallType;
    /**
     * Shared by the speaker and the Bluetooth listeners: each click on either flips this one flag
     * and sends the new value on.
     */
    private boolean mIsSpeakerOn = false;
    /**
     * Set to true when the call reaches HOLDING and flipped by each hold click; the hold button
     * highlight follows it.
     */
    private boolean mIsOnHold = false;

    private IncallActionButton mRecordCallButton;
    private IncallActionButton mSpeakerButton;
    private IncallActionButton mSwapCallsButton;
    private IncallActionButton mHoldButton;
    private IncallActionButton mTransferButton;
    private IncallActionButton mPickupButton;
    private IncallActionButton mHandoverButton;
    private IncallActionButton mConferenceButton;
    private IncallActionButton mMuteButton;
    private IncallActionButton mKeypadButton;
    private IncallActionButton mAddCallButton;
    private IncallActionButton mBluetoothButton;
    private IncallActionButton mVideoButton;

    /**
     * mHdAudioView and mCodecView are shown alternately by updateCodecViews, and both are hidden
     * while the keypad is open.
     */
    private View mHdAudioView;
    private View mCodecView;
    private TextView mCodecTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ClientLog.d(LOG_TAG, "onCreateView");

        // A null engine is only logged here; onCallStateChanged checks for it and skips its work,
        // while the click listeners use the field directly.
        mVoipEngine = VoipEngine.getInstance();
        if (mVoipEngine == null) {
            ClientLog.e(LOG_TAG, "onCreateView: no VoipEngine");
        }

        // Cleared so that a recreated view starts without a generator; playTone builds a new one
        // when first needed.
        mToneGenerator = null;

        // set callType based on Bundle contents
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Unknown or absent values come through as whatever getCallTypeFromString returns for
            // them; with no arguments at all the call type is VOIP.
            String callTypeStr = bundle.getString(ARG_CALLTYPE, CallConnection.getCallTypeString(CallType.VOIP));
            mCallType = CallConnection.getCallTypeFromString(callTypeStr);
        } else {
            mCallType = CallType.VOIP;
        }
        
        // Example: a CSTA call yields false even on a server with VIDEO, so the video button is
        // disabled once the call is CONNECTED.
        mHasVideo = ((mCallType == CallType.VOIP) && ServerInfo.isServerFeatureAvailable("VIDEO"));
        if (mHasVideo) {
            // The listener keeps the video button highlight in step with whether video is being
            // sent.
            VideoControl.getInstance().addChangeListener(LOG_TAG, new LocalVideoControlChangeListener());
        }
        
        View rootView = inflater.inflate(R.layout.callscreen_actionfragment, container, false);

        mPage1 = (ImageView) rootView.findViewById(R.id.page1);
        mPage2 = (ImageView) rootView.findViewById(R.id.page2);

        // The gesture detector turns touches on the action area into page switches through
        // SwipeListener.onFling.
        mGestureDetector = new GestureDetector(getActivity(), new SwipeListener());

        mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.flipMenuView);

        // make the whole callscreenaction area respond to the gesture detector
        // for page switching by swiping
        rootView.findViewById(R.id.actionLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector takes the touches that reach the area itself (the buttons get theirs
                // first), so that a fling across it switches the page.
                return mGestureDetector.onTouchEvent(event);
            }
        });

        // The dial pad view is hidden or shown in place of the button pages by KeypadClickListener
        // and closeKeypad.
        mDTMFView = rootView.findViewById(R.id.dialPad);

        // Each action button is built the same way: find the image button, attach its click
        // listener, find its label, and wrap both with the active and inactive icons so state
        // changes update icon, label color and background together.
        ImageButton bluetoothButton = (ImageButton) rootView.findViewById(R.id.bluetoothMenuButton);
        bluetoothButton.setOnClickListener(new BluetoothClickListener());
        TextView textView = (TextView) rootView.findViewById(R.id.bluetoothMenuText);
        mBluetoothButton = new IncallActionButton(bluetoothButton, R.drawable.bluetooth, R.drawable.bluetooth_inactive, textView);

        ImageButton muteButton = (ImageButton) rootView.findViewById(R.id.muteCallMenuButton);
        muteButton.setOnClickListener(new MuteClickListener());
        textView = (TextView) rootView.findViewById(R.id.muteCallMenuText);
        mMuteButton = new IncallActionButton(muteButton, R.drawable.mute, R.drawable.mute_inactive, textView);

        ImageButton keypadButton = (ImageButton) rootView.findViewById(R.id.keypadCallMenuButton);
        keypadButton.setOnClickListener(new KeypadClickListener());
        textView = (TextView) rootView.findViewById(R.id.keypadCallMenuText);
        mKeypadButton = new IncallActionButton(keypadButton, R.drawable.keypad, R.drawable.keypad_inactive, textView);

        ImageButton speakerButton = (ImageButton) rootView.findViewById(R.id.speakerCallMenuButton);
        speakerButton.setOnClickListener(new SpeakerClickListener());
        textView = (TextView) rootView.findViewById(R.id.speakerCallMenuText);
        mSpeakerButton = new IncallActionButton(speakerButton, R.drawable.speaker, R.drawable.speaker_inactive, textView);

        ImageButton addCallButton = (ImageButton) rootView.findViewById(R.id.addCallMenuButton);
        addCallButton.setOnClickListener(new AddCallClickListener());
        textView = (TextView) rootView.findViewById(R.id.addCallMenuText);
        mAddCallButton = new IncallActionButton(addCallButton, R.drawable.add, R.drawable.add_inactive, textView);

        ImageButton swapCallsButton = (ImageButton) rootView.findViewById(R.id.swapCallMenuButton);
        swapCallsButton.setOnClickListener(new SwapCallsClickListener());
        textView = (TextView) rootView.findViewById(R.id.swapCallMenuText);
        mSwapCallsButton = new IncallActionButton(swapCallsButton, R.drawable.swap, R.drawable.swap_inactive, textView);

        ImageButton holdCallButton = (ImageButton) rootView.findViewById(R.id.holdCallMenuButton);
        // set the onClicklistener
        holdCallButton.setOnClickListener(new HoldClickListener());
        // get text view ref for easy drawable state changes (pressed-
        // unpressed)
        textView = (TextView) rootView.findViewById(R.id.holdCallMenuText);
        mHoldButton = new IncallActionButton(holdCallButton, R.drawable.hold, R.drawable.hold_inactive, textView);

        // Setting the transfer button
        ImageButton transferCallButton = (ImageButton) rootView.findViewById(R.id.transferCallMenuButton);
        transferCallButton.setOnClickListener(new TransferClickListener());
        TextView transferMenuText = (TextView) rootView.findViewById(R.id.transferCallMenuText);
        mTransferButton = new IncallActionButton(transferCallButton, R.drawable.transfer, R.drawable.transfer_inactive, transferMenuText);

        // Setting the pickup button / handover button
        ImageButton pickupCallButton = (ImageButton) rootView.findViewById(R.id.pickupCallMenuButton);
        pickupCallButton.setOnClickListener(new PickupClickListener());
        TextView pickupCallText = (TextView) rootView.findViewById(R.id.pickupCallMenuText);
        mPickupButton = new IncallActionButton(pickupCallButton, R.drawable.getcall, R.drawable.getcall_inactive, pickupCallText);

        ImageButton handoverCallButton = (ImageButton) rootView.findViewById(R.id.handoverCallMenuButton);
        handoverCallButton.setOnClickListener(new HandoverClickListener());
        TextView handoverCallText = (TextView) rootView.findViewById(R.id.handoverCallMenuText);
        mHandoverButton = new IncallActionButton(handoverCallButton, R.drawable.handover, R.drawable.handover_inactive, handoverCallText);

        ImageButton conferenceCallButton = (ImageButton) rootView.findViewById(R.id.conferenceCallMenuButton);
        conferenceCallButton.setOnClickListener(new ConferenceClickListener());
        textView = (TextView) rootView.findViewById(R.id.conferenceCallMenuText);
        mConferenceButton = new IncallActionButton(conferenceCallButton, R.drawable.merge, R.drawable.merge_inactive, textView);

        ImageButton recordCallButton = (ImageButton) rootView.findViewById(R.id.recordCallMenuButton);
        recordCallButton.setOnClickListener(new RecordCallClickListener());
        textView = (TextView) rootView.findViewById(R.id.recordCallMenuText);
        mRecordCallButton = new IncallActionButton(recordCallButton, R.drawable.rec, R.drawable.rec_inactive, textView);

        ImageButton videoButton = (ImageButton) rootView.findViewById(R.id.videoCallMenuButton);
        videoButton.setOnClickListener(new VideoClickListener());
        textView = (TextView) rootView.findViewById(R.id.videoCallMenuText);
        mVideoButton = new IncallActionButton(videoButton, R.drawable.video, R.drawable.video_inactive, textView);

        // Chooses the grey circle background that matches the theme; the same choice is made
        // inside IncallActionButton.
        int backgroundResId;
        if (UserInfo.getTheme() == UserInfo.THEME_DARK) {
            backgroundResId = R.drawable.circle_darkgrey;
        } else {
            backgroundResId = R.drawable.circle_grey;
        }

        // These two buttons and the keypad keys are not wrapped in IncallActionButton, so they
        // only get the theme background here and are never enabled, disabled or hidden by the call
        // state.
        ImageButton more2CallButton = (ImageButton) rootView.findViewById(R.id.more2CallMenuButton);
        more2CallButton.setBackgroundResource(backgroundResId);
        more2CallButton.setOnClickListener(new More2ClickListener());
        
        ImageButton contactsCallButton = (ImageButton) rootView.findViewById(R.id.contactsCallMenuButton);
        contactsCallButton.setBackgroundResource(backgroundResId);
        contactsCallButton.setOnClickListener(new ContactClickListener());

        mDTMFDigits = (EditText) rootView.findViewById(R.id.dtmfdigits);
        // Keypad key ids; DtmfTouchListener tells the keys apart by these ids, so the order of
        // this array has no effect.
        int[] dtmfButtonIds = {
                R.id.dtmfzero, 
                R.id.dtmfone, 
                R.id.dtmftwo, 
                R.id.dtmfthree,
                R.id.dtmffour, 
                R.id.dtmffive, 
                R.id.dtmfsix, 
                R.id.dtmfseven, 
                R.id.dtmfeight,
                R.id.dtmfnine, 
                R.id.dtmfstar, 
                R.id.dtmfpound, 
            };

        // One shared touch listener serves all twelve keys, since it branches on the id of the
        // view that was touched.
        View.OnTouchListener listener = new DtmfTouchListener();
        for (int i = 0; i < dtmfButtonIds.length; i++) {
            ImageButton button = (ImageButton) rootView.findViewById(dtmfButtonIds[i]);
            button.setBackgroundResource(backgroundResId);
            button.setOnTouchListener(listener);
        }

        mHdAudioView = rootView.findViewById(R.id.hdAudio);
        mCodecView = rootView.findViewById(R.id.codec);
        mCodecTextView = (TextView) rootView.findViewById(R.id.codecText);

        // Brings the buttons in line with the active call's current state as soon as the view
        // exists, instead of waiting for the next state change.
        onCallStateChanged();

        return rootView;
    }

    @Override
    public void onResume() {
        ClientLog.d(LOG_TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        ClientLog.d(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        ClientLog.d(LOG_TAG, "onDestroy");
        super.onDestroy();

        // Removes the video listener by its LOG_TAG key; this runs whether or not one was added in
        // onCreateView.
        VideoControl.getInstance().removeChangeListener(LOG_TAG);
        
        // Stops any tone still playing and frees the generator's audio resources; clearing the
        // field keeps a later playTone from using the released object.
        if (mToneGenerator != null) {
            mToneGenerator.stopTone();
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    /**
     * Notified by VideoControl when video sending changes; the button update is posted to the UI
     * thread because views must only be changed there, and it is skipped when the fragment has no
     * activity.
     */
    private class LocalVideoControlChangeListener extends VideoControl.ChangeListener {
        @Override
        void onChange() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoButton.setSelection(VideoControl.getInstance().isSendingVideo());
                    }
                });
            }
        }
    }

    /**
     * Called once from onCreateView and then on each call state change. Each case only touches the
     * buttons it names, so the others keep whatever an earlier call or the layout left them with.
     * For example, the keypad enabled at RINGING stays enabled into CONNECTED. At the end the
     * codec line is refreshed for every state.
     */
    protected void onCallStateChanged(){
        ClientLog.d(LOG_TAG, "onCallStateChanged");
        // Before the fragment is attached or without an engine there is nothing to update, so only
        // an error is logged.
        if(isAdded() && mVoipEngine != null){
            CallConnection displayCall = mVoipEngine.getActiveCall();

            if (displayCall == null) {
                ClientLog.e(LOG_TAG, "onCallStateChanged: no displayCall");
                return;
            }

            ClientLog.d(LOG_TAG, "onCallStateChanged: state=" + displayCall.mcallState);

            // The state field is read directly from the active call; states with no case fall
            // through to the default and change no buttons.
            switch (displayCall.mcallState){                  
                case DIALING:
                    mSpeakerButton.enable();
                    mBluetoothButton.enable();
                    
                    mVideoButton.disable();
                    // The button is disabled while dialing but highlighted when the call was
                    // started with video; disable runs first because it resets the background,
                    // which would clear the highlight.
                    if (displayCall.calledWithVideo) {
                        mVideoButton.setSelection(true);
                    }
                    
                    break;

                // Only the keypad is enabled while ringing, so digits can be entered early.
                case RINGING:
                    mKeypadButton.enable();
                    break;

                // CONNECTED decides most buttons at once: mute, hold, add, transfer and keypad are
                // enabled, then the choices below depend on several calls, the call type, server
                // features and conference status.
                case CONNECTED:
                    mMuteButton.enable();
                    // setSelection must follow enable, because enable resets the background to
                    // grey and would remove the highlight.
                    mMuteButton.setSelection(displayCall.isMute());
                    mHoldButton.enable();
                    mAddCallButton.enable();
                    mTransferButton.enable();
                    mKeypadButton.enable();                  
                    
                    // Add and swap take turns: with several calls only swap is shown, and it is
                    // disabled while those calls are in a conference, since there is nothing to
                    // swap between.
                    if(VoipEngine.hasMultipleCalls){
                        mAddCallButton.hide();
                        mSwapCallsButton.show();

                        if (mVoipEngine.isInConference()) {
                            mSwapCallsButton.disable(); 
                        }  
                        else{
                            mSwapCallsButton.enable();
                        }                   
                    }
                    else{
                        mAddCallButton.show();
                        mSwapCallsButton.hide();
                    }

                    // Speaker and Bluetooth are only enabled here for VOIP calls; for other types
                    // they keep their earlier state.
                    if (displayCall.mCallType == CallType.VOIP) {
                        mSpeakerButton.enable();
                        mBluetoothButton.enable();
                    }
                    
                    // Recording is disabled first and then enabled only if all three conditions
                    // hold: the server offers VOICE_RECORDING, the call is VOIP and it is the only
                    // call. RecordCallClickListener checks the last two again.
                    mRecordCallButton.disable();
                    if (ServerInfo.isServerFeatureAvailable("VOICE_RECORDING")) {
                        if (displayCall.mCallType == CallType.VOIP) {
                            if (!VoipEngine.hasMultipleCalls) {
                                mRecordCallButton.enable();
                                mRecordCallButton.setSelection(displayCall.isRecording());
                            }  
                        }
                    }
                    
                    // A server conference leaves the button enabled and highlighted, so a click
                    // opens the conference view.
                    if (displayCall.isConference()) {
                        mConferenceButton.enable();
                        mConferenceButton.setSelection(true);
                    }
                    else if (displayCall.isInLocalConference) {
                        // A local conference is highlighted but disabled, because
                        // ConferenceClickListener has no action for a call already in one.
                        mConferenceButton.disable();
                        mConferenceButton.setSelection(true);
                    }
                    else {
                        mConferenceButton.setSelection(false);
                        // Outside a conference the button is usable only with a second call to
                        // join locally or when the server offers conferences; with one call and no
                        // server conferences it is disabled.
                        if(!VoipEngine.hasMultipleCalls && !ServerInfo.hasConferences()){
                            mConferenceButton.disable();
                        }
                        else{
                            mConferenceButton.enable();
                        }
                    }
                   
                    // CSTA calls offer pickup, other calls offer handover; with several calls the
                    // visible one is disabled. When handover or pickup is not available, the
                    // button is disabled too.
                    if (mCallType == CallType.CSTA) {
                        // This choice reads the fragment's mCallType, taken from the arguments,
                        // rather than the call's own type, which the VOIP checks above use.
                        mHandoverButton.hide();
                        mPickupButton.show();
                        if (VoipEngine.hasMultipleCalls) {
                            mPickupButton.disable();
                        }
                        else if (isHandoverOrPickupAvailable()) {
                            mPickupButton.enable();
                        }
                        else {
                            mPickupButton.disable();
                        }
                    } else {
                        mHandoverButton.show();
                        mPickupButton.hide();
                        if (VoipEngine.hasMultipleCalls) {
                            mHandoverButton.disable();
                        }
                        else if (isHandoverOrPickupAvailable()) {
                            mHandoverButton.enable();
                        }
                        else {
                            mHandoverButton.disable();
                        }
                    }
                    
                    // The video button can only become usable here, and only when mHasVideo was
                    // set at creation; its highlight follows VideoControl's sending state.
                    if (mHasVideo) {
                        mVideoButton.enable();
                        mVideoButton.setSelection(VideoControl.getInstance().isSendingVideo());
                    } else {
                        mVideoButton.disable();
                    }
                    break;

                // Audio routing, keypad and video are disabled while on hold. The hold button is
                // highlighted and the flag set so that the next hold click flips it back to false.
                case HOLDING:
                    mSpeakerButton.disable();
                    mBluetoothButton.disable();
                    mKeypadButton.disable();
                    mVideoButton.disable();
                    
                    mIsOnHold = true;
                    mHoldButton.setSelection(true);
                   
                    break;

                // Both ending states only disable video; the other buttons keep their last state.
                case DISCONNECTING:
                case DISCONNECTED:
                    mVideoButton.disable();
                    break;

                default:
                    break;
            }
            
            // Runs for every handled state, so codec changes during the call show up on the next
            // state change.
            updateCodecViews();
        }
        else{
            ClientLog.e(LOG_TAG, "onCallStateChanged called, but not visible yet");
        }
    }

    /**
     * Shows the HD audio badge when the call reports HD audio, otherwise the codec line. The codec
     * text is only set once a receive payload is known, so a payload of -1 leaves any earlier text
     * in place. Expects an active call to exist.
     */
    private void updateCodecViews() {
        final CallConnection displayCall = mVoipEngine.getActiveCall();

        // Enhanced Audio
        if (displayCall.isHdAudio()) {
            mHdAudioView.setVisibility(View.VISIBLE);
            mCodecView.setVisibility(View.GONE);
        }
        else {
            mHdAudioView.setVisibility(View.GONE);
            mCodecView.setVisibility(View.VISIBLE);
            if (displayCall.mAudioRxPayload != -1) {
                mCodecTextView.setText(displayCall.getCodecText());
            }
        }
    }

    /**
     * true swaps the speaker button for the Bluetooth button, false swaps it back; both buttons
     * act on the shared mIsSpeakerOn flag. Calls made before the fragment is attached are ignored.
     */
    protected void onBluetoothStateChanged(boolean status){
        ClientLog.d(LOG_TAG, "onBluetoothStateChanged: status=" + status);
        if (!isAdded()) {
            ClientLog.d(LOG_TAG, "onBluetoothStateChanged: status=" + status);
            return;
        }

        if (status) {
            mSpeakerButton.hide();
            mBluetoothButton.show();
        }
        else {
            mBluetoothButton.hide();
            mSpeakerButton.show();
        }
    }

    /**
     * Reverses what KeypadClickListener does: the button pages and page dots come back, the dial
     * pad is hidden, and the codec line is restored, since opening the keypad hid both its views.
     */
    protected void closeKeypad() {
        mViewFlipper.setVisibility(View.VISIBLE);
        mDTMFView.setVisibility(View.GONE);
        mPage1.setVisibility(View.VISIBLE);
        mPage2.setVisibility(View.VISIBLE);
        
        updateCodecViews();
    }

    /**
     * Pickup and handover need all of the following: not in pure mobile mode, the server feature
     * CALL_PICKUP, the per-user manual setting, a non-empty handover number and the handover
     * setting. If any one is missing, the result is false.
     */
    private boolean isHandoverOrPickupAvailable() {
        boolean hoIsAvailable = false;

        // no system handover in pure mobile mode
        if (ServerInfo.isPureMobileCommunicator()) {
            // Returning early also skips reading preferences.
            return false;
        }

        // check if the settings are set.
        SharedPreferences settings = getActivity().getSharedPreferences("MCVoIPSettings", 0);
        // The key begins with the user's SIP URI so each account has its own manual handover flag;
        // a missing entry counts as enabled.
        boolean manualHoSetting = settings.getBoolean(UserInfo.getSipUri() + "hocisManual", true);
        boolean hoSetting = SettingsView.getHandoverSettingsStatus();

        if (ServerInfo.isServerFeatureAvailable("CALL_PICKUP") && manualHoSetting && ServerInfo.getHandoverNumber().length() > 0 && hoSetting) {
            hoIsAvailable = true;
        }

        return hoIsAvailable;
    }

    /**
     * Opens the main activity for the device type with extras that name the call screen as parent
     * and pass the action, such as "addCall", "transferCall" or "viewContacts", for that activity
     * to act on.
     */
    private void displayContacts(String type) {
        // open the contacts screen
        Class<?> className;
        if (AppUtility.isTablet()) {
            className = MainTabletActivity.class;
        }
        else {
            className = MainPhoneActivity.class;
        }

        Intent openContacts = new Intent(getActivity(), className);

        openContacts.putExtra("parent", "InCallScreen");
        openContacts.putExtra("action", type);

        // NO_HISTORY keeps the contacts screen off the back stack once the user leaves it;
        // SINGLE_TOP reuses the activity if it is already on top.
        openContacts.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(openContacts);
        // Replaces the default activity transition with a fade.
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Sends a synthetic key-down to the digit field so the pressed digit appears in it exactly as
     * if it had been typed on a keyboard.
     */
    private void keyPressed(int keyCode) {

        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);

        mDTMFDigits.onKeyDown(keyCode, event);

        ClientLog.v(LOG_TAG, "keyPressed:" + keyCode + " :" + event);
    }

    /**
     * Plays local feedback for a keypad press on the voice call stream; this only affects what the
     * user hears, since the digit is sent separately through the engine.
     */
    private void playTone(int tone) {
        // Do nothing if the phone is in silent or vibrate mode.
        AudioManager audioManager = (AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        // Both silent and vibrate modes suppress the tone, and the generator is not even created.
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        // One generator is reused for all presses; each startTone replaces the tone still playing.
        if (mToneGenerator == null) {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME);
        }
        // Example: a press on 5 plays TONE_DTMF_5 for 150 ms at relative volume 60.
        mToneGenerator.startTone(tone, TONE_LENGTH_MS);
        // on Grandstream devices the tone is stopped right away
        if (AppUtility.isGrandstream()) {
        	mToneGenerator.stopTone();
        }
    }
    
    /**
     * Shows the second page of buttons with a slide to the left and marks the second page dot as
     * current; the swipe handler and SwipeHandler.onRight call this.
     */
    public void showViewFlipper2() {
        ClientLog.i(LOG_TAG, "showViewFlipper2: index=" + mViewFlipper.getDisplayedChild());
        
         // Already on page two: returning here avoids replaying the slide animation and resetting
         // the dots.
         if (mViewFlipper.getDisplayedChild() == 1) {
             return;
         }

         // The animations are set on each switch because the opposite direction sets its own pair.
         mViewFlipper.setInAnimation(MobileClientApp.getInstance(), R.anim.slide_in_right);
         mViewFlipper.setOutAnimation(MobileClientApp.getInstance(), R.anim.slide_out_left);
         mViewFlipper.setDisplayedChild(1);

         // The current page's dot is dark and pressed, the other light and not pressed.
         mPage1.setImageResource(R.drawable.circle_lightgrey);
         mPage1.setPressed(false);

         mPage2.setImageResource(R.drawable.circle_darkgrey);
         mPage2.setPressed(true);
     }
    
    /**
     * Mirrors showViewFlipper2 for the first page, sliding in from the left; it returns at once
     * when page one is already shown.
     */
    public void showViewFlipper1() {
        ClientLog.i(LOG_TAG, "showViewFlipper1: index=" + mViewFlipper.getDisplayedChild());
        
        if (mViewFlipper.getDisplayedChild() == 0) {
            return;
        }

        mViewFlipper.setInAnimation(MobileClientApp.getInstance(), R.anim.slide_in_left);
        mViewFlipper.setOutAnimation(MobileClientApp.getInstance(), R.anim.slide_out_right);
        mViewFlipper.setDisplayedChild(0);

        mPage1.setImageResource(R.drawable.circle_darkgrey);
        mPage1.setPressed(true);

        mPage2.setImageResource(R.drawable.circle_lightgrey);
        mPage2.setPressed(false);
    }

    // listener for the buttons.
    private class MuteClickListener implements View.OnClickListener {
        /**
         * Toggles mute on the active call and then reads the call's own mute state back for the
         * highlight, so the button follows the call rather than a local flag.
         */
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "mute clicked");

            CallConnection displayCall = mVoipEngine.getActiveCall();

            if (displayCall == null) {
                ClientLog.e(LOG_TAG, "mute clicked without call");
                return;
            }

            // The call object decides the new mute state; the button only reflects it afterwards.
            displayCall.setMuteUnMute();
            mMuteButton.setSelection(displayCall.isMute());
        }
    };

    private class SpeakerClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "speaker clicked");

            CallConnection displayCall = mVoipEngine.getActiveCall();

            if (displayCall == null) {
                ClientLog.e(LOG_TAG, "speaker clicked without call");
                return;
            }

            // The flag is flipped locally and then sent to the call manager for this call's CID,
            // so the highlight shows what was requested.
            mIsSpeakerOn = !mIsSpeakerOn;
            mSpeakerButton.setSelection(mIsSpeakerOn);
            mVoipEngine.getCallManager().setSpeaker(displayCall.CID, mIsSpeakerOn);
        }
    };

    private class BluetoothClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "bluetooth clicked");

            CallConnection displayCall = mVoipEngine.getActiveCall();

            if (displayCall == null) {
                ClientLog.e(LOG_TAG, "bluetooth clicked without call");
                return;
            }

            // Uses the same mIsSpeakerOn flag as the speaker button but goes through
            // VoipEngine.setSpeakerOn. Example: with the flag false, one speaker click then one
            // Bluetooth click ends with the flag false again.
            mIsSpeakerOn = !mIsSpeakerOn;
            mBluetoothButton.setSelection(mIsSpeakerOn);
            mVoipEngine.setSpeakerOn(displayCall.CID, mIsSpeakerOn);
        }
    };

    private class KeypadClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "keypad clicked");

            // INVISIBLE keeps the pages' space in the layout while the dial pad is shown;
            // closeKeypad makes them visible again.
            mViewFlipper.setVisibility(View.INVISIBLE);
            mPage1.setVisibility(View.INVISIBLE);
            mPage2.setVisibility(View.INVISIBLE);
            mDTMFView.setVisibility(View.VISIBLE);
            // The field is cleared first and then refilled from the call's cached digits, so
            // reopening the keypad shows everything already sent on this call without doubling it.
            mDTMFDigits.setText("");
            
            mCodecView.setVisibility(View.GONE);
            mHdAudioView.setVisibility(View.GONE);
            
            // dispatch cached DTMF sequence to text field
            CallConnection displayCall = mVoipEngine.getActiveCall();
            if (displayCall != null) {
                // dtmfDigits is extended by DtmfTouchListener on each press, so the cache follows
                // the call.
                mDTMFDigits.append(displayCall.dtmfDigits);
            }

            // The call screen is told that the keypad opened.
            CallScreenActivity activity = CallScreenActivity.getCallScreenInstance();
            activity.onKeypadOpened();
        }
    };

    private class HoldClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "hold/resume clicked");
            CallConnection displayCall = mVoipEngine.getActiveCall();

            if (displayCall == null) {
                ClientLog.e(LOG_TAG, "hold clicked without call");
                return;
            }

            // The local flag is flipped and the call toggles its own hold; the highlight follows
            // the local flag, which HOLDING in onCallStateChanged also sets.
            mIsOnHold = !mIsOnHold;
            displayCall.holdUnHoldbyUI();
            mHoldButton.setSelection(mIsOnHold);
        }
    };

    private class SwapCallsClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "swap clicked");

            CallConnection displayCall = mVoipEngine.getActiveCall();

            if (displayCall == null) {
                ClientLog.e(LOG_TAG, "swap clicked without call");
                return;
            }

            // The engine switches between the calls using the one now shown.
            mVoipEngine.switchCall(displayCall);
        }
    };

    private class TransferClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "transfer clicked");
            CallConnection displayCall = mVoipEngine.getActiveCall();

            if (displayCall == null) {
                ClientLog.e(LOG_TAG, "transfer clicked without call");
                return;
            }

            // A transfer already in progress ignores further clicks.
            if (displayCall.isTransffered) {
                ClientLog.e(LOG_TAG, "transfer clicked with transfer in progress");
                return;
            }

            // with multiple VoIP calls and no GSM call, transfer directly
            if (VoipEngine.hasMultipleCalls && !VoipEngine.isGSMCallPresent && !VoipEngine.isGSMCallRinging) {
                // With several VoIP calls and no GSM call present or ringing, the engine transfers
                // the shown call with a null target; otherwise the user picks a target on the
                // contacts screen.
                mVoipEngine.TransferCall(displayCall.CID, null);
            } 
            else {// otherwise let the user pick the transfer target from the contacts
                displayContacts("transferCall");
            }
        }
    };

    private class PickupClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "pickup clicked");
            // Pickup has no local checks; it goes straight to the dialer interface to fetch the
            // call from the office phone.
            ModuleManager.getModuleManager().getDialerInterface().getCallFromOfficePhone();
        }
    };

    private class HandoverClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "handover clicked");
            CallConnection displayCall = mVoipEngine.getActiveCall();

            if (displayCall == null) {
                ClientLog.e(LOG_TAG, "handover clicked, but no call");
                return;
            }

            // The call is marked as handover pending before the manual handover event is queued,
            // and the interface is told that a manual handover happened.
            displayCall.isHandoverPending = true;
            VoipInterface voipInterface = ModuleManager.getModuleManager().getVoipInterface();
            voipInterface.putHocisEvent(VoipUtility.HOCIS_EVENT_MANUAL_HO);
            voipInterface.setManualHOPerformed(true);
        }
    };

    private class ConferenceClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "conference clicked");

            CallConnection displayCall = mVoipEngine.getActiveCall();

            if (displayCall == null) {
                ClientLog.e(LOG_TAG, "conference clicked, but no call");
                return;
            }

            if(ServerInfo.hasConferences()){
                // If the "Conference" button was pressed while a call is shown, switch to the conference view
                if (displayCall.isConference()) {
                    // A conference call on a server with conferences opens the conference
                    // fragment.
                    CallScreenActivity activity = CallScreenActivity.getCallScreenInstance();
                    activity.addConferenceFragment();
                }
                // If the "Conference" button was pressed while a non-conference call is shown, create an adhoc conference 
                else {
                    ClientLog.i(LOG_TAG, "make conference from " + displayCall.CID);
                    // A normal call on a server with conferences is turned into an ad hoc
                    // conference starting from this call's CID.
                    mVoipEngine.adHocConference(displayCall.CID);
                }
            }
            // Without server conferences, join multiple calls locally
            else if (VoipEngine.hasMultipleCalls && !displayCall.isInLocalConference) {
                // Without server conferences, a local conference is requested for this call when
                // other calls exist and it is not already in one.
                mVoipEngine.conferenceReq(displayCall.CID, null);
            }
            else {
                // Any other combination only logs an error and does nothing.
                ClientLog.e(LOG_TAG, "conference clicked, but single call of already in conference");            	
            }
        }
    };

    private class DtmfTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // send DTMF once per press, on the down action
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only ACTION_DOWN sends a digit, so holding a key or lifting the finger does not
                // send it again.
                CallConnection displayCall = mVoipEngine.getActiveCall();
                if (displayCall == null) {
                    ClientLog.e(LOG_TAG, "onTouch: DTMF touch event without call");
                    return false;
                }

                // For each key, the digit is typed into the field, its tone is played, the digit
                // is sent through the engine and then appended to the call's cache; the branches
                // differ only in key code, tone and character.
                final int viewId = v.getId();
                ClientLog.i(LOG_TAG, "DtmfTouchListener: send DTMF for id=" + viewId);
                
                if (viewId == R.id.dtmfone) {
                    keyPressed(KeyEvent.KEYCODE_1);
                    playTone(ToneGenerator.TONE_DTMF_1);
                    mVoipEngine.sendDTMF("1");
                    displayCall.dtmfDigits += "1";
                }
                else if (viewId == R.id.dtmftwo) {
                    keyPressed(KeyEvent.KEYCODE_2);
                    playTone(ToneGenerator.TONE_DTMF_2);
                    mVoipEngine.sendDTMF("2");
                    displayCall.dtmfDigits += "2";
                }
                else if (viewId == R.id.dtmfthree) {
                    keyPressed(KeyEvent.KEYCODE_3);
                    playTone(ToneGenerator.TONE_DTMF_3);
                    mVoipEngine.sendDTMF("3");
                    displayCall.dtmfDigits += "3";
                }
                else if (viewId == R.id.dtmffour) {
                    keyPressed(KeyEvent.KEYCODE_4);
                    playTone(ToneGenerator.TONE_DTMF_4);
                    mVoipEngine.sendDTMF("4");
                    displayCall.dtmfDigits += "4";
                }
                else if (viewId == R.id.dtmffive) {
                    keyPressed(KeyEvent.KEYCODE_5);
                    playTone(ToneGenerator.TONE_DTMF_5);
                    mVoipEngine.sendDTMF("5");
                    displayCall.dtmfDigits += "5";
                }
                else if (viewId == R.id.dtmfsix) {
                    keyPressed(KeyEvent.KEYCODE_6);
                    playTone(ToneGenerator.TONE_DTMF_6);
                    mVoipEngine.sendDTMF("6");
                    displayCall.dtmfDigits += "6";
                }
                else if (viewId == R.id.dtmfseven) {
                    keyPressed(KeyEvent.KEYCODE_7);
                    playTone(ToneGenerator.TONE_DTMF_7);
                    mVoipEngine.sendDTMF("7");
                    displayCall.dtmfDigits += "7";
                }
                else if (viewId == R.id.dtmfeight) {
                    keyPressed(KeyEvent.KEYCODE_8);
                    playTone(ToneGenerator.TONE_DTMF_8);
                    mVoipEngine.sendDTMF("8");
                    displayCall.dtmfDigits += "8";
                }
                else if (viewId == R.id.dtmfnine) {
                    keyPressed(KeyEvent.KEYCODE_9);
                    playTone(ToneGenerator.TONE_DTMF_9);
                    mVoipEngine.sendDTMF("9");
                    displayCall.dtmfDigits += "9";
                }
                else if (viewId == R.id.dtmfzero) {
                    keyPressed(KeyEvent.KEYCODE_0);
                    playTone(ToneGenerator.TONE_DTMF_0);
                    mVoipEngine.sendDTMF("0");
                    displayCall.dtmfDigits += "0";
                }
                else if (viewId == R.id.dtmfpound) {
                    keyPressed(KeyEvent.KEYCODE_POUND);
                    playTone(ToneGenerator.TONE_DTMF_P);
                    mVoipEngine.sendDTMF("#");
                    displayCall.dtmfDigits += "#";
                }
                else if (viewId == R.id.dtmfstar) {
                    keyPressed(KeyEvent.KEYCODE_STAR);
                    playTone(ToneGenerator.TONE_DTMF_S);
                    mVoipEngine.sendDTMF("*");
                    displayCall.dtmfDigits += "*";
                }
            }
            
            // return false so that the buttons handle the touch event themselves
            return false;
        }
    }

    private class ContactClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "contacts clicked");
            // Opens the contacts screen only to view contacts, without any call action.
            displayContacts("viewContacts");
        }
    };
    
    private class RecordCallClickListener implements View.OnClickListener {
         public void onClick(View v) {
             ClientLog.d(LOG_TAG, "record clicked");
             CallConnection displayCall = mVoipEngine.getActiveCall();
             
             if (displayCall == null) {
                 ClientLog.e(LOG_TAG, "record clicked, but no active call");
                 return;
             }
             
             // Guards the same conditions under which onCallStateChanged enables the button;
             // recordSwitch on the call toggles recording.
             if (displayCall.mCallType == CallType.VOIP && !VoipEngine.hasMultipleCalls) {
                 displayCall.recordSwitch();
             } else {
                 ClientLog.e(LOG_TAG, "record clicked, but not VoIP or not a single call");
             }
         }
    };
   
    private class AddCallClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "addCall clicked");
            displayContacts("addCall");
        }
    };

    private class More2ClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "microphone level clicked");
            
            // Opens the slider from SliderUtilities on the current activity.
            SliderUtilities.showSlider(getActivity());
        }
    };
    
    private class VideoClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ClientLog.d(LOG_TAG, "video clicked");

            // The video screen only opens once camera permission is granted; on refusal nothing
            // happens here.
            Permissions.requestCamera(getActivity(), new Permissions.ResultListener() {
                @Override
                public void onPermissionGranted(String[] permissions) {
                    ClientLog.i(LOG_TAG, "camera permission granted");

                    CallScreenActivity activity = CallScreenActivity.getCallScreenInstance();
                    if (activity != null) {
                        // Passes the call that is active at grant time, which can differ from the
                        // one shown at click time.
                        activity.showVideoFragment(mVoipEngine.getActiveCall(), 0);
                    }
                }
            });
        }
    };

    /**
     * Turns horizontal flings on the action area into page switches. A fling counts if it drifts
     * at most 150 px vertically, travels more than 40 px horizontally and is faster than 200 px
     * per second. Example: from x=300 to x=220 at 500 px/s moves 80 px leftward and shows page
     * two.
     */
    public class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Stored and returned by the accessors, but onFling calls the page methods directly and
         * does not use it.
         */
        private SwipeHandler handler;
        private static final int SWIPE_MIN_DISTANCE = 40;
        private static final int SWIPE_MAX_OFF_PATH = 150;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        public SwipeListener() {
        }

        public void setHandler(SwipeHandler handler) {
            this.handler = handler;
        }

        public SwipeHandler getHandler() {
            return this.handler;
        }

        /**
         * Default handler mapping left to page one and right to page two.
         */
        public abstract class SwipeHandler {
            public void onLeft() {
                showViewFlipper1();
            }

            public void onRight() {
                showViewFlipper2();
            }
        }

        // the touch starts on the action area itself: take it, so that its fling reaches onFling
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            ClientLog.e(LOG_TAG, "onFling");

            // Too much vertical drift means it was not a horizontal swipe, so the fling is
            // declined.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;

            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Finger moved right to left: the second page slides in.
                showViewFlipper2();
                return true;
            }
            // left to right swipe
            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                showViewFlipper1();
                return true;
            }
            // Falls back to the base class for flings that are too short or too slow.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    }

    /**
     * Wraps a button image and its label so that enabling, disabling, hiding and highlighting
     * always change both of them together.
     */
    private class IncallActionButton {
        private int enabledResId;
        private int disabledResId;
        private ImageButton imageButton;
        private TextView buttonText;

        private IncallActionButton(ImageButton imageButton, int enabledResId, int disabledResId, TextView incallbuttontext) {
            this.enabledResId = enabledResId;
            this.disabledResId = disabledResId;
            this.imageButton = imageButton;
            this.buttonText = incallbuttontext;
        }

        /**
         * Sets the label color for the theme, the active icon and the theme's grey background,
         * then enables clicks. The background reset clears any highlight, so setSelection must be
         * called afterwards to keep one.
         */
        public void enable() {
            // Enable the button text color
            int resId;
            if (UserInfo.getTheme() == UserInfo.THEME_DARK) {
                resId = R.color.incall_menubuttontext_enabled_dark;
            } else {
                resId = R.color.incall_menubuttontext_enabled_light;
            }
            // ContextCompat resolves the color resource against the fragment's activity.
            buttonText.setTextColor(ContextCompat.getColor(getActivity(), resId));

            // change the image to enabled state
            imageButton.setImageResource(enabledResId);

            int backgroundResId;
            if (UserInfo.getTheme() == UserInfo.THEME_DARK) {
                backgroundResId = R.drawable.circle_darkgrey;
            } else {
                backgroundResId = R.drawable.circle_grey;
            }
            // Resetting the background here is what removes an earlier blue selection.
            imageButton.setBackgroundResource(backgroundResId);

            // enable the button
            imageButton.setEnabled(true);
        }

        /**
         * Mirror of enable with the inactive label color and icon; it also resets the background,
         * so a highlight has to be set after this call, as DIALING does for video.
         */
        public void disable() {
            // Disable the button text color
            int resId;
            if (UserInfo.getTheme() == UserInfo.THEME_DARK) {
                resId = R.color.incall_menubuttontext_disabled_dark;
            } else {
                resId = R.color.incall_menubuttontext_disabled_light;
            }
            buttonText.setTextColor(ContextCompat.getColor(getActivity(), resId));

            int backgroundResId;
            if (UserInfo.getTheme() == UserInfo.THEME_DARK) {
                backgroundResId = R.drawable.circle_darkgrey;
            } else {
                backgroundResId = R.drawable.circle_grey;
            }
            // The background is reset before the icon changes, matching the theme grey that enable
            // uses.
            imageButton.setBackgroundResource(backgroundResId);
            // change the image to disabled state
            imageButton.setImageResource(disabledResId);

            // disable the button
            imageButton.setEnabled(false);
        }

        /**
         * GONE removes both views from the layout, so the space is freed; add and swap use this to
         * take turns.
         */
        public void hide() {
            buttonText.setVisibility(View.GONE);
            imageButton.setVisibility(View.GONE);
        }

        public void show() {
            buttonText.setVisibility(View.VISIBLE);
            imageButton.setVisibility(View.VISIBLE);
        }

        /**
         * Only the background changes: true gives the blue circle whatever the theme, false gives
         * the dark grey circle when the theme id is 1 and the light grey one otherwise. The
         * enabled state and icon are not touched.
         */
        private void setSelection(boolean status) {
            int themeId = UserInfo.getTheme();
            ClientLog.v(LOG_TAG, "setSelection: status=" + status);

            if (status) {
                if (themeId == 1) {
                    imageButton.setBackgroundResource(R.drawable.circle_blue);
                } else {
                    imageButton.setBackgroundResource(R.drawable.circle_blue);
                }
            } else {
                if (themeId == 1) {
                    imageButton.setBackgroundResource(R.drawable.circle_darkgrey);
                } else {
                    imageButton.setBackgroundResource(R.drawable.circle_grey);
                }
            }
        }

    }
}
