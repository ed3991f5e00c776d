/*
 * Drives the in-call screen for a single displayed call and keeps its views in step with that
 * call's state. onCreateView picks the call to show: the VoIP engine's active call, or a local
 * CALLBACK placeholder when the activity runs without the engine. It then inflates and wires the
 * layout, and registers listeners with VideoControl and Data under LOG_TAG; onDestroy removes
 * both. updateViews is the central refresh: onResume, VideoControl changes and updateIncallUI all
 * funnel into it, and it branches on the call state. A separate path swaps the remote video
 * between the contact-picture slot and a full-screen size derived from mRatioRemote, guarded by
 * mVideoViewIsFull.
 */
package quatezo.android.voip;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.Typefaces;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBookLdap;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.util.Utilities;

/**
 * Implements OnClickListener so the answer, end, reject, keypad and deflection views wired in
 * initInCallScreen and setButtonClickListner all land in onClick, which dispatches on the view id.
 */
public class CallScreenMainFragment extends Fragment implements OnClickListener
{
	/**
	 * Besides tagging log lines, this string is the key under which listeners are added to
	 * VideoControl and Data, and onDestroy removes them by the same key.
	 */
	public static final String LOG_TAG = "CallScreenMainFragment";
    /**
     * Child indexes of the inCallPanel ViewFlipper, so their order must match the order of its
     * children in the layout: answer/reject, end only, keypad end.
     */
    private final static int FLIPPER_ANSWER_REJECT= 0;
    private final static int FLIPPER_END= 1;
    private final static int FLIPPER_KEYPAD_END = 2;
    /**
     * Milliseconds used for the full-video transitions and for the contact picture scaling run
     * from onResume.
     */
    private final static int VIDEO_ANIMATION_DURATION = 250;

	private View mRootView;
	private CallScreenActivity mCallScreenActivity;
	private ImageView contactPictureView;
    private ImageView contactPictureViewVideo;
	private View contactPicturePlaceholder;
    private View contactPicturePlaceholderSmall;
    private View contactPicturePlaceholderBig;
    private View mRemoteLayout;
    /**
     * Set only when the server offers the VIDEO feature; setPreviewRotation, videoOnAnimation and
     * videoOffAnimation log and return when it is still null.
     */
    private View mPreviewLayout = null;
    private View mVideoFullLayout;

    private TextView contactDisplay;
	private TextView ContactNameOrNumber;
    private TextView contactNameOrNumberVideo;
	private TextView ContactNameOrNumber2;
	private TextView MessageText;
	private TextView VoicemailText;
	private TextView CallTime;
	private TextView CallTypeView;
	private TextView mCallModeText;
	private TextView mVideoPayloadText;
	private TextView mConferenceText;
	private TextureView mPreviewTexture;
    private TextureView mRemoteTexture;

	private TextView mDtmfDigits;
	private TextView mText1_3rdParty;
	private TextView mText2_3rdParty;

	private ImageButton answer;
    private ImageButton answerVideoButton;
	private ImageButton endCall;
	private ImageButton reject;
	private ImageButton messageRejectButton;
	private ImageButton voicemailRejectButton;
    private ImageButton mKeypadEndButton;
	private ImageButton mKeypadHideButton;
    private ImageButton mCameraSwitchButton;
	private View voicemailRejectLayout;
	private View messageRejectLayout;
    private Handler mHandlerVideo = null;

    /**
     * Height divided by width of the remote video. The default of 0.75 is a 4:3 landscape frame;
     * stateConnected replaces it with the received size, e.g. 1280x720 gives 0.5625.
     */
    float mRatioRemote = .75f;

	private Runnable mPeriodicRunnable;
	/**
	 * Non-null from the moment showCallActionFragment decides to add the fragment, so a second
	 * call during a pending delayed commit returns early; the handler and updateViews test it
	 * before forwarding events.
	 */
	private CallScreenActionFragment mCallScreenActionFragment;
	private VoipEngine mVoipEngine;
	private CallConnection.CallType mCallType;
	/**
	 * Only set when the activity does not require the VoIP engine; it then stands in for the
	 * active call in updateViews and onClick.
	 */
	private CallConnection mCallbackCall;
	/**
	 * True while the remote video fills the screen; showVideoFull and hideVideoFull each return
	 * early if the flag already has the value they would set.
	 */
	private boolean mVideoViewIsFull;
	/**
	 * Null when the server lacks the VIDEO feature and again after onDestroy, so every video path
	 * checks it first.
	 */
	private VideoControl mVideoControl;
	/**
	 * Call IDs whose contact picture has already been animated, keeping the dialing animation to
	 * once per call across repeated updateViews passes.
	 */
	private HashSet<String> mAlreadyAnimated;
    /**
     * Clears itself after running, so a non-null value means the initial camera-button hide is
     * still pending.
     */
    private Runnable mHideButtonsRunnable;


	public CallScreenMainFragment()
	{
		super();
		// Required empty public constructor
	}

	/**
	 * Chooses the call to display, inflates the layout, binds views and the theme, resolves the
	 * caller's contact, sets up video when the server supports it, and registers the data
	 * listener. Returning null leaves mRootView null, which onResume checks before touching any
	 * view.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		ClientLog.v(LOG_TAG, "onCreateView");

        // Reset before any state handling so showCallActionFragment creates a fresh action
        // fragment for this view.
        mCallScreenActionFragment = null;
        mAlreadyAnimated = new HashSet<String>();

        // The listener's onChange posts updateViews to the UI thread, so it is registered before
        // any view exists but only acts once the fragment is attached.
        if (ServerInfo.isServerFeatureAvailable("VIDEO")) {
            mVideoControl = VideoControl.getInstance();
            mVideoControl.addChangeListener(LOG_TAG, new LocalVideoControlChangeListener());
        }

        final CallConnection displayCall;

        mCallScreenActivity = CallScreenActivity.getCallScreenInstance();

        // The activity decides the mode: with the engine, the live active call is shown; without
        // it, a locally built CALLBACK call is shown and no engine calls are made through it.
        if (mCallScreenActivity.mRequiresVoipEngine == true)
        {
            mVoipEngine = VoipEngine.getInstance();
            mVoipEngine.setBtStatus(true);
            displayCall = mVoipEngine.getActiveCall();

            if (displayCall ==  null)
            {
                ClientLog.e(LOG_TAG, "onCreate(): displayCall reference = NULL");
                // With no active call, no view is returned and this fragment's layout is not
                // inflated. None of the view fields are set in that case.
                return null;
            }

            // The call posts its timer messages to mHandler; any message other than codes 10 and
            // 11 refreshes the CallTime text.
            displayCall.setTimerHandler(mHandler);
        }
        else
        {
            // Placeholder call for callback or callthrough dialing: outgoing, DIALING, fixed CID
            // "callback". The name starts as the number and is replaced below when the address
            // book knows the number.
            mCallbackCall = new CallConnection();
            mCallbackCall.mCallType = CallConnection.CallType.CALLBACK;
            mCallbackCall.setCallDir(CallConnection.CallDir.OUTGOING);
            mCallbackCall.setCallState(CallConnection.State.DIALING);
            mCallbackCall.CID = "callback";
            mCallbackCall.mContactNumber = mCallScreenActivity.mContactNumber;
            mCallbackCall.mContactName = mCallScreenActivity.mContactNumber;
            displayCall = mCallbackCall;
        }

        // Inflation must come before initInCallScreen, because setViewsById reads every view from
        // mRootView.
        mRootView = inflater.inflate(R.layout.callscreen_mainfragment, container, false);
        ClientLog.v(LOG_TAG,"onCreate: 9....");
        initInCallScreen(displayCall);
        // Runs after initInCallScreen and so sets the voicemail and message icons a second time;
        // its theme rule is the one that finally shows.
        changeTheme();

        // A known contact supplies the display name. An unknown number starts an LDAP query
        // instead, whose result arrives later through onAddressBookLdapChange below.
        Contact contact = Data.getAddressBook().getContactByNumber(displayCall.mContactNumber);

        if (contact != null)
        {
            // A fresh picture is queued only for a non-local contact that has a picture which is
            // out of date, and only while the network is available.
            if (!contact.isLocal() && contact.hasPicture() && !contact.isPictureUpToDate() && UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity))
            {
                Data.getContactImageStore().queueImageRequest(contact.bookId);
            }
            displayCall.mContactName = contact.getFullName();
        }
        else
        {
            Data.getAddressBook().getAddressBookLdap().queryNumber(displayCall.mContactNumber);
        }

        // Stored even when null, so later calls to displayContactPicture fall back to the default
        // profile image.
        displayCall.mContact = contact;

        if (ServerInfo.isServerFeatureAvailable("VIDEO"))
        {
            mVideoPayloadText = (TextView) mRootView.findViewById(R.id.videoPayload);
            mConferenceText = (TextView) mRootView.findViewById(R.id.conferenceData);

            mPreviewLayout = mRootView.findViewById(R.id.previewVideoLayout);
            ViewGroup.LayoutParams previewParams = mPreviewLayout.getLayoutParams();
            ClientLog.e(LOG_TAG, "MAWI: height=" + previewParams.height + " width=" + previewParams.width);
            String quality = UserInfo.getVideoQuality();

            // For 720 or 1080 quality the preview box becomes a 16:9 portrait box: height = width
            // * 1.77, e.g. width 90 gives height 159 after rounding.
            if (quality.contains("720") || quality.contains("1080"))
            {
                previewParams.height = Math.round(previewParams.width * 1.77f);
            }
            mPreviewLayout.setLayoutParams(previewParams);

            mPreviewTexture = (TextureView) mRootView.findViewById(R.id.previewVideo);
            // Both textures are handed to VideoControl, which renders the local preview and the
            // remote stream into them.
            mVideoControl.setPreviewTexture(mPreviewTexture);

            mRemoteTexture = (TextureView) mRootView.findViewById(R.id.remoteVideo);
            mVideoControl.setRemoteTexture(mRemoteTexture);

            // Toggle full video view on click on the remote video
            mRemoteTexture.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mVideoViewIsFull)
                    {
                        hideVideoFull();
                    }
                    else
                    {
                        showVideoFull(displayCall);
                    }
                }
            });

            mRemoteLayout = mRootView.findViewById(R.id.remoteVideoLayout);

            // Click also on extra space
            View videoFullLayout = mRootView.findViewById(R.id.videoFullLayout);
            // The surrounding full-view layout gets the same toggle, so a tap on the black margin
            // around the remote video also leaves or enters full view.
            videoFullLayout.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mVideoViewIsFull)
                    {
                        hideVideoFull();
                    }
                    else
                    {
                        showVideoFull(displayCall);
                    }
                }
            });

            // Switch front and back camera
            mCameraSwitchButton = (ImageButton) mRootView.findViewById(R.id.switchCamera);
            // Starts hidden; showCameraButton further down fades it in and the runnable posted
            // after it fades it out again after 3 seconds.
            mCameraSwitchButton.setVisibility(View.GONE);

            // On deskphones the preview has no click handler, so the camera cannot be switched
            // from this screen.
            if(!AppUtility.isDeskphone())
            {
                mPreviewTexture.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // A tap on the preview shows the switch button, flips to the other camera,
                        // and fades the button out again one second later.
                        showCameraButton();
                        ClientLog.i(LOG_TAG, "camera button clicked");
                        if (mVideoControl.isFrontCameraUsed())
                        {
                            mVideoControl.useBackCamera();
                        } else
                        {
                            mVideoControl.useFrontCamera();
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideCameraButton();
                            }
                        }, 1000);
                    }
                });
            }

            // The button is shown once at start and hidden 3000 ms later by mHideButtonsRunnable,
            // posted on this main-thread handler.
            mHandlerVideo = new Handler();
            showCameraButton();
            mHideButtonsRunnable = new Runnable() {
                @Override
                public void run() {
                    hideCameraButton();
                    mHideButtonsRunnable = null;
                }
            };
            mHandlerVideo.postDelayed(mHideButtonsRunnable, 3000);
        }

        // Propagation is started only when the dialer is in VoIP call mode.
        if(DialerUtility.isVoIPCallModeActive())
        {
            NetworkAvailability.startPropagate();
            ClientLog.v(LOG_TAG, "onCreate startPropagate()");
        }

        // The status bar and navigation bar padding is applied to the same root layout.
        Utilities.addStatusBarPaddingIfRequired(mRootView.findViewById(R.id.incallscreenlayout));
        Utilities.addNavigationBarPadding(mRootView.findViewById(R.id.incallscreenlayout));

        // Registered under LOG_TAG and removed in onDestroy. Each view update is posted with
        // runOnUiThread, so it runs on the UI thread whichever thread delivers the callback.
        Data.addListener(LOG_TAG, new GenericDataListener() {
            @Override
            public void onAddressBookLdapChange(AddressBookLdap addrBookLdap) {
                ClientLog.d(LOG_TAG, "onAddressBoolLdapChange: size=" + addrBookLdap.getContactList().size());

                // Acts only when the LDAP result is non-empty, the fragment is attached and the
                // engine is in use; mVoipEngine is only set in that mode.
                if (addrBookLdap.getContactList().size() > 0 && getActivity() != null && mCallScreenActivity.mRequiresVoipEngine) {
                    final CallConnection call = mVoipEngine.getActiveCall();
                    ClientLog.i(LOG_TAG, "found active call " + call);

                    if (call != null) {
                        ClientLog.i(LOG_TAG, "call from " + call.mContactNumber);

                        final Contact contact = addrBookLdap.getContactByNumber(call.mContactNumber);

                        if (contact != null) {
                            ClientLog.i(LOG_TAG, "found LDAP contact " + contact.getFullName());
                            // Contact and name are stored on the call itself, so later refreshes
                            // such as updateViews keep showing the LDAP name.
                            call.mContact = contact;
                            call.mContactName = contact.getFullName();

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    ClientLog.d(LOG_TAG, "onAddressBookLdapChange: updateViews");
                                    setContactNameOrNumber(call);
                                }
                            });
                        }
                    } // call != null
                } // end if ldap has contact
            }

            @Override
            public void onConferenceChange(Conference conference) {
                ClientLog.d(LOG_TAG, "onConferenceChange");

                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }
            }
        });
        return mRootView;
    }

    /**
     * Skips everything when onCreateView returned no view. Otherwise it refreshes the views, runs
     * the shrink and fade-in on the contact picture, and applies the current display rotation.
     */
    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume");

        if (mRootView == null)
        {
            return;
        }
        updateViews();
        // Scales the picture to half size while moving it upward and fading it in over
        // VIDEO_ANIMATION_DURATION.
        scaleContactPicture(contactPictureView, VIDEO_ANIMATION_DURATION, true);
        setDisplayRotation();
     }

    @Override
    public void onPause() {
        super.onPause();

        ClientLog.d(LOG_TAG, "onPause");
    }

	/**
	 * Unregisters the VideoControl and Data listeners added in onCreateView and stops the camera
	 * preview. mVideoControl is set to null so later video paths such as setDisplayRotation do
	 * nothing.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		ClientLog.d(LOG_TAG, "onDestroy");

        if(mVideoControl != null)
        {
            mVideoControl.removeChangeListener(LOG_TAG);

            if (mVideoControl != null)
            {
                mVideoControl.stopPreview();

                mVideoControl =null;
            }
        }
        Data.removeListener(LOG_TAG);
	}

    /**
     * Bridges VideoControl change notifications to updateViews on the UI thread; a notification
     * that arrives while the fragment is detached is dropped.
     */
    private class LocalVideoControlChangeListener extends VideoControl.ChangeListener
    {
        @Override
        void onChange()
        {
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViews();
                    }
                });
            }
        }
    }

    /**
     * The new orientation has not reached the layout yet, so the old size of mVideoFullLayout is
     * captured and a global layout listener waits until the size has actually changed before
     * rotating the video views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        final int heightBefore = mVideoFullLayout.getHeight();
        final int widthBefore = mVideoFullLayout.getWidth();
        ClientLog.i(LOG_TAG,"setDisplayRotation: onConfigurationChange "+widthBefore+"x"+heightBefore);

        // Portrait/landscape not updated at this moment.
        // Wait until layout in changed to change preview

        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Limits how many changed layout passes are handled. The test in onGlobalLayout sees
            // 3, 2 and 1 first, and on the fourth changed pass sees 0 and asks to remove the
            // listener, so setDisplayRotation runs up to four times.
            int count = 3;

            @Override
            public void onGlobalLayout() {
                ClientLog.i(LOG_TAG, "setDisplayRotation: onGlobalLayout");

                // Both width and height must differ from their old values, as they do when a
                // rotation swaps the two; a pass that changes only one dimension is ignored.
                if (mVideoFullLayout.getHeight() != heightBefore && mVideoFullLayout.getWidth() != widthBefore)
                {
                    if (count-- == 0)
                    {
                        // To avoid repeation of the OnGlobalLayout event.
                        ClientLog.i(LOG_TAG, "setDisplayRotation: onGlobalLayout canceling listener");
                        // API 16 and later use removeOnGlobalLayoutListener; older platforms only
                        // offer the older removeGlobalOnLayoutListener name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mVideoFullLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mVideoFullLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }

                    setDisplayRotation();
                }
                return;
            }
        });
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Passes the display rotation constant to VideoControl. While in full view it re-orients the
     * preview box to match the root's aspect and snaps the remote video to its full size at once
     * (duration 0). Conference views are refreshed in every case.
     */
    private void setDisplayRotation()
    {
        if (getActivity() == null || mVideoControl == null)
            return;

        WindowManager windowManager = getActivity().getWindowManager();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        mVideoControl.updateDisplayRotation(rotation);

        if (mVideoViewIsFull)
        {
            // Landscape means the root is wider than tall; a square root counts as portrait.
            boolean landscape = mRootView.getWidth() > mRootView.getHeight();
            setPreviewRotation(landscape);

            videoOnAnimation(0);
        }

        updateConferenceViews();
    }

    /**
     * Swaps the preview box's width and height when their orientation disagrees with the requested
     * one. Example: a 90x160 box with landscape true becomes 160x90, while a 160x90 box with
     * landscape true is left alone.
     */
    private void setPreviewRotation(boolean landscape)
    {
        if (mPreviewLayout == null)
        {
            ClientLog.w(LOG_TAG, "setPreviewRotation called without preview layout");
            return;
        }

        ViewGroup.LayoutParams previewParams = mPreviewLayout.getLayoutParams();

        int width = previewParams.width;
        int height = previewParams.height;

        if(width > height != landscape) {

            ClientLog.i(LOG_TAG,"setDisplayRotation: portrait/landscape change for preview. landscape="+ landscape);

            previewParams.width = height;
            previewParams.height = width;
            mPreviewLayout.setLayoutParams(previewParams);
            mPreviewLayout.requestLayout();
        }
    }

    /**
     * Binds views and click listeners, records the call type, and shows or hides the voicemail and
     * message deflection options. Also acquires the service's CPU wake lock.
     */
    private void initInCallScreen(CallConnection displayCall)
    {
		ClientLog.v(LOG_TAG, "initInCallScreen()...");
		MobileClientService.getCpuWakeLock().acquire();

        // setViewsById must run before any listener or visibility call here, since those use the
        // fields it fills.
        setViewsById();
		setButtonClickListner(displayCall);

		mCallType = displayCall.mCallType;

		mKeypadEndButton.setOnClickListener(this);
		mKeypadHideButton.setOnClickListener(this);

        final int theme = UserInfo.getTheme();

        // Theme 1 gets the inactive icons here; changeTheme, which runs next in onCreateView, sets
        // these two icons again.
        if (theme == 1)
		{
			voicemailRejectButton.setImageResource(R.drawable.vm_record_inactive);
			messageRejectButton.setImageResource(R.drawable.im_inactive);
		}
		else
		{
			voicemailRejectButton.setImageResource(R.drawable.vm_record);
			messageRejectButton.setImageResource(R.drawable.im);
		}

		// Deflecting to voicemail needs both the server's VOICEMAIL_CFUTARGET feature and a VoIP
		// call; otherwise the option is removed from the layout.
		if (ServerInfo.isServerFeatureAvailable("VOICEMAIL_CFUTARGET") == true && mCallType == CallConnection.CallType.VOIP )
		{
			voicemailRejectLayout.setOnClickListener(this);
			voicemailRejectLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			voicemailRejectLayout.setVisibility(View.GONE);
		}

		// Deflecting by message needs an available SIM slot, a VoIP call and a device that is not
		// a deskphone.
		if (ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability() == true
				&& mCallType == CallConnection.CallType.VOIP && !AppUtility.isDeskphone())
		{
			messageRejectLayout.setOnClickListener(this);
			messageRejectLayout.setVisibility(View.VISIBLE);
			messageRejectLayout.setEnabled(true);
		}
		else
		{
				messageRejectLayout.setVisibility(View.GONE);
		}

		setROBOTOfont();
        ClientLog.v(LOG_TAG, "initInCallScreen: done");
    }

    /**
     * Resolves every view field from the inflated root. It must run after inflation; an id missing
     * from the layout leaves its field null.
     */
    private void setViewsById()
    {
        ContactNameOrNumber = (TextView)mRootView.findViewById(R.id.ContactNameOrNumber);
        ContactNameOrNumber2 = (TextView)mRootView.findViewById(R.id.ContactNameOrNumber2);
        contactNameOrNumberVideo = (TextView)mRootView.findViewById(R.id.ContactNameOrNumberVideo);
        contactDisplay = (TextView)mRootView.findViewById(R.id.contactDisplay);
        contactPictureView = (ImageView)mRootView.findViewById(R.id.contactPictureView);
        contactPictureViewVideo = (ImageView)mRootView.findViewById(R.id.contactPictureViewVideo);
        contactPicturePlaceholder = mRootView.findViewById(R.id.contactPicturePlaceholder);
        contactPicturePlaceholderSmall = mRootView.findViewById(R.id.contactPicturePlaceholderSmall);
        contactPicturePlaceholderBig = mRootView.findViewById(R.id.contactPicturePlaceholderBig);

        answer = (ImageButton)mRootView.findViewById(R.id.answerButton);
        answerVideoButton = (ImageButton)mRootView.findViewById(R.id.answerVideoButton);
        reject = (ImageButton)mRootView.findViewById(R.id.rejectButton);
        endCall = (ImageButton)mRootView.findViewById(R.id.endButton);
        VoicemailText = (TextView)mRootView.findViewById(R.id.VoicemailText);
        MessageText = (TextView)mRootView.findViewById(R.id.MessageText);
        voicemailRejectLayout = mRootView.findViewById(R.id.VoicemailFrame);
        messageRejectLayout = mRootView.findViewById(R.id.MessageFrame);
        messageRejectButton = (ImageButton)mRootView.findViewById(R.id.Message);
        voicemailRejectButton = (ImageButton)mRootView.findViewById(R.id.Voicemial);
        mVideoFullLayout = mRootView.findViewById(R.id.videoFullLayout);
        CallTime = (TextView)mRootView.findViewById(R.id.callTime);
        mCallModeText = (TextView)mRootView.findViewById(R.id.callModeText);
        CallTypeView = (TextView)mRootView.findViewById(R.id.callType);
		mText1_3rdParty = (TextView) mRootView.findViewById(R.id.text1_3rdparty);
		mText2_3rdParty = (TextView) mRootView.findViewById(R.id.text2_3rdparty);
		mDtmfDigits = (TextView) mRootView.findViewById(R.id.dtmfReceived);
        mKeypadEndButton = (ImageButton)mRootView.findViewById(R.id.keypadEnd);
		mKeypadHideButton = (ImageButton)mRootView.findViewById(R.id.keypadHide);
    }

    private void setROBOTOfont()
    {
		// Only below SDK 17 are the two deflection labels given the Roboto Light typeface loaded
		// through Typefaces.
		if (Build.VERSION.SDK_INT < 17)
		{
			Typeface tf = Typefaces.get("fonts/Roboto-Light.ttf");
			VoicemailText.setTypeface(tf);
			MessageText.setTypeface(tf);
		}
    }

	/**
	 * The four call buttons share onClick. A touch on the contact picture opens the full video
	 * view when video is available; returning false leaves the touch unconsumed. showVideoFull
	 * returns at once on the repeated touch events that follow while full view is already shown.
	 */
	private void setButtonClickListner(final CallConnection call)
	{
		endCall.setOnClickListener(this);
		answer.setOnClickListener(this);
        answerVideoButton.setOnClickListener(this);
		reject.setOnClickListener(this);

		contactPictureView.setClickable(true);
		contactPictureView.setFocusable(true);
		contactPictureView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
                ClientLog.e(LOG_TAG, "MAWI contact click");
                if (mVideoControl != null)
                {
                    showVideoFull(call); //Activate button click on the profile Photo for Video button
                }
				return false;
			}
		});
	}

	/**
	 * Adapts a number-type label for use inside a sentence. German, or a language code shorter
	 * than two characters, keeps the label as is; any other language lowercases the first letter,
	 * e.g. "Mobile" becomes "mobile". The label must be non-empty, which setCallTime checks before
	 * calling.
	 */
	private String getEmbeddedNumberTypeString(String typeString)
	{
		String tl = Locale.getDefault().getLanguage();

		// German keeps the capitalized type
		if (tl == null || tl.length() < 2 || tl.substring(0, 2).equals("de"))
			return typeString;

		// other languages embed the type in lower case
		return typeString.substring(0, 1).toLowerCase() + typeString.substring(1);
	}

    /**
     * Receives messages posted by the call's timer. Code 10 only logs, code 11 forwards the
     * engine's Bluetooth state to the action fragment, and any other code refreshes the elapsed
     * time.
     */
    public Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 10) //refresh call log
            {
                if(ModuleManager.getModuleManager().getDialerInterface() != null)
                {
                    ClientLog.i(LOG_TAG, "Not triggering callLog refresh anymore");
                }
            }
            else if (msg.what == 11) //bluetooth connection status message
            {
                if (mCallScreenActionFragment != null && mVoipEngine != null)
                {
                    mCallScreenActionFragment.onBluetoothStateChanged(mVoipEngine.isbtOn());
                }
            }
            else
            {
                CallConnection displayCall = null;
                if(mVoipEngine != null)
                {
                    displayCall = mVoipEngine.getActiveCall();
                }


                if (displayCall ==  null)
                {
                    ClientLog.v(LOG_TAG, "handleMessage: Call is null...");
                    return;
                }

                // Time is only refreshed for connected or held calls while the screen is on. A
                // call in a local conference shows the conference time, a recording call shows the
                // recording time, and any other call shows its own time.
                if (displayCall.mcallState == CallConnection.State.CONNECTED || displayCall.mcallState == CallConnection.State.HOLDING)
                {
                    if (MobileClientService.isScreenOn()) {
                        if (CallTime != null) {
                            if (displayCall.isInLocalConference == false)  //Check whethercall is part of conference
                            {
                                if (displayCall.isRecording())
                                {
                                    CallTime.setText(getString(R.string.call_recording) + " " + displayCall.getRecordingTime());
                                }
                                else
                                {
                                    CallTime.setText(displayCall.getTime());
                                }

                            } else {
                                CallTime.setText(displayCall.getConfTime());
                            }
                        }
                    }
                }
		    }  //end of else
        }
    };

	/**
	 * Central refresh. It resolves the displayed call, shows or hides the conference fragment,
	 * sets name and time, and applies the state-specific layout. It then updates the remote video
	 * visibility and notifies the action fragment and conference views. The ANSWERING and
	 * DISCONNECT states change nothing in this method.
	 */
	public void updateViews()
	{
		ClientLog.v(LOG_TAG, "MAWI updateViews: Enter....");
        CallConnection displayCall = null;
        if (mCallScreenActivity.mRequiresVoipEngine) {
            displayCall = mVoipEngine.getActiveCall();
            if (displayCall == null) {
                ClientLog.v(LOG_TAG, "Call does not exit or null...");
                return;
            }
        } else {
            displayCall = mCallbackCall;
        }

        mCallScreenActivity.showHideConferenceFragment(displayCall.isConference());

		setContactNameOrNumber(displayCall);
        setCallTime(displayCall);

		// While dialing with the engine, the action fragment is added after 800 ms; on connect or
		// hold it is added at once. Whichever comes first wins, because showCallActionFragment
		// runs only once.
		if (displayCall.mcallState == CallConnection.State.DIALING) {
			stateDialing();
            if (mCallScreenActivity.mRequiresVoipEngine)
            {
                showCallActionFragment(800);
            }
		} else if (displayCall.mcallState == CallConnection.State.RINGING) {
			stateRinging();
		} else if (displayCall.mcallState == CallConnection.State.CONNECTED || displayCall.mcallState == CallConnection.State.HOLDING) {
            showCallActionFragment(0);
            stateConnected(displayCall);
		} else if (displayCall.mcallState == CallConnection.State.ANSWERING || displayCall.mcallState == CallConnection.State.DISCONNECTED ||
                displayCall.mcallState == CallConnection.State.DISCONNECTING) {
		}

        if (displayCall != null && mVideoControl != null) {
            // Only UC1000 devices show the codec payload and quality text, e.g. payload name
            // followed by "720".
            if (AppUtility.isUC1000() || AppUtility.isUC1000_Tablet()) {
                String payload = displayCall.getVideoPayloadString() + " " + UserInfo.getVideoQuality();
                mVideoPayloadText.setText(payload);
            }

            {
                ClientLog.e(LOG_TAG,"MAWI: updateView video rx="+displayCall.isReceivingVideo);
                // The remote video box is shown only while video is being received. In full view,
                // the name and picture overlay takes its place when no video is coming in.
                mRemoteLayout.setVisibility(displayCall.isReceivingVideo ? View.VISIBLE : View.GONE);

                if (mVideoViewIsFull)
                {
                    contactNameOrNumberVideo.setVisibility(displayCall.isReceivingVideo ? View.GONE : View.VISIBLE);
                    contactPictureViewVideo.setVisibility(displayCall.isReceivingVideo ? View.GONE : View.VISIBLE);
                }
            }
        }

        if (mCallScreenActionFragment != null) {
            mCallScreenActionFragment.onCallStateChanged();
        }

        updateConferenceViews();
	}

    /**
     * Only acts in engine mode, for a connected conference call. It adds the conference fragment,
     * puts the meeting name in the name field, and on UC1000 also shows the conference text. It
     * then updates the conference fragment.
     */
    public void updateConferenceViews()
    {
        CallConnection displayCall;
        if (mCallScreenActivity.mRequiresVoipEngine) {
            displayCall = mVoipEngine.getActiveCall();
            if (displayCall == null) {
                ClientLog.v(LOG_TAG, "Call does not exit or null...");
                return;
            }
        } else {
            return;
        }

        if (displayCall.isConference() && displayCall.isConnected())
        {
            mCallScreenActivity.addConferenceFragment();

            Conference conf = displayCall.getConference();

            if(conf != null) {
                if (AppUtility.isUC1000()) {
                    String text = conf.getString();

                    // Fifteen leading line breaks push the conference text down within its view.
                    text = "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + text;

                    mConferenceText.setText(text);
                }

                // Show advanced conference info
                ContactNameOrNumber.setText(conf.getMeeting().getName());
            }

            mCallScreenActivity.updateConfFragment();
        }
    }

	void onVideoFragmentRemoved()
	{
		ClientLog.i(LOG_TAG, "onVideoFragmentRemoved");
	}

    /**
     * Shows only the end button. Without the engine, the mode text starts as the not-registered
     * message and is replaced for callback or callthrough. In the remaining case the activity is
     * closed after setting the status text, and the not-registered text is still applied.
     */
    private void stateDialing()
    {
		ClientLog.v(LOG_TAG, "stateDialing: Enter....");
		voicemailRejectLayout.setVisibility(View.GONE);
        messageRejectLayout.setVisibility(View.GONE);
        final ViewFlipper answerEndPanel = (ViewFlipper) mRootView.findViewById(R.id.inCallPanel);
		answerEndPanel.setDisplayedChild(FLIPPER_END);
        endCall.setEnabled(true);

        if(mCallScreenActivity.mRequiresVoipEngine == false)
        {
            int dialResult = R.string.voip_module_not_registered_err_text;
            mCallModeText.setVisibility(View.VISIBLE);
            if (mCallScreenActivity.mIsCallback)
            {
                dialResult = R.string.callback_initiated;
            } else if (mCallScreenActivity.mIsCallthrough)
            {
                dialResult = R.string.callthrough_initiated;
            }
            else
            {
                CallTime.setText(R.string.call_end_status_ok);
                mCallScreenActivity.closeActivity();
            }
            mCallModeText.setText(dialResult);
        }
    }

    /**
     * Flips to the answer/reject panel and enables both buttons. The answer-with-video button
     * appears only when the call carries video and the server offers VIDEO. The deflection options
     * are then decided again with the same rules as in initInCallScreen, overriding the VoIP
     * visibility set just before.
     */
    private void stateRinging()
    {
		ClientLog.v(LOG_TAG, "stateRinging: Enter....");
        final CallConnection displayCall = mVoipEngine.getActiveCall();
        final ViewFlipper answerEndPanel = (ViewFlipper) mRootView.findViewById(R.id.inCallPanel);
        answerEndPanel.setDisplayedChild(FLIPPER_ANSWER_REJECT);

        if (displayCall.mCallType == CallConnection.CallType.VOIP)
    	{
			messageRejectLayout.setVisibility(View.VISIBLE);
			voicemailRejectLayout.setVisibility(View.VISIBLE);
		}

        answer.setEnabled(true);

        boolean showAnswerWithVideo = displayCall.hasVideo() && ServerInfo.isServerFeatureAvailable("VIDEO");
        answerVideoButton.setVisibility(showAnswerWithVideo ? View.VISIBLE : View.GONE);

        reject.setEnabled(true);

        if (ServerInfo.isServerFeatureAvailable("VOICEMAIL_CFUTARGET") == true && displayCall.mCallType == CallConnection.CallType.VOIP) {
			voicemailRejectLayout.setOnClickListener(this);
			voicemailRejectLayout.setVisibility(View.VISIBLE);
		} else {
			voicemailRejectLayout.setVisibility(View.GONE);
		}

		if (ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability() == true
				    && displayCall.mCallType == CallConnection.CallType.VOIP
					&& !AppUtility.isDeskphone()) {
			messageRejectLayout.setOnClickListener(this);
			messageRejectLayout.setVisibility(View.VISIBLE);
			messageRejectLayout.setEnabled(true);
		} else {
			messageRejectLayout.setVisibility(View.GONE);
		}
    }

    /**
     * Hides the deflection options and shows the end panel, unless the keypad panel is showing.
     * For a VoIP call it shrinks the picture slot and, when video arrives, updates mRatioRemote
     * from the received size and may switch to full view.
     */
    private void stateConnected(final CallConnection cc)
    {
		String tag = LOG_TAG;
		ClientLog.v(tag, "stateConnected: Enter....");
		voicemailRejectLayout.setVisibility(View.GONE);
		messageRejectLayout.setVisibility(View.GONE);

		final ViewFlipper answerEndPanel = (ViewFlipper) mRootView.findViewById(R.id.inCallPanel);
        // Keeps the keypad-end panel if the user opened the keypad; otherwise each refresh would
        // flip back to the plain end button.
        if (answerEndPanel.getDisplayedChild() != FLIPPER_KEYPAD_END)
		{
            answerEndPanel.setDisplayedChild(FLIPPER_END);
		}

		if (mCallType == CallConnection.CallType.VOIP)
		{
			// With several calls the contact picture is hidden entirely and only the small
			// placeholder remains.
			if (VoipEngine.hasMultipleCalls)
			{
				contactPictureView.setVisibility(View.GONE);
				contactPicturePlaceholderBig.setVisibility(View.GONE);
				contactPicturePlaceholderSmall.setVisibility(View.VISIBLE);
			}
			else
			{
                contactPicturePlaceholderBig.setVisibility(View.GONE);
                contactPicturePlaceholderSmall.setVisibility(View.VISIBLE);

                if (cc.hasVideo())
                {
                    ClientLog.i(LOG_TAG, "MAWI stateConnected: call has video");

					int width =cc.mVideoRxSize[0];
					int height =cc.mVideoRxSize[1];

					// A zero dimension means no frame size is known yet, so the ratio is not
					// changed. Example: 640x480 gives 480/640 = 0.75.
					if ( width !=0 && height !=0 )
					{
						float ratio =(float)height / width;

						ClientLog.e(tag, "MAWI: video " + width + "x" + height + " ratio="+ratio);

                        if (ratio != mRatioRemote) {
                            mRatioRemote = ratio;

							// A new ratio re-lays out the full view at once so the box matches the
							// new frame shape.
							if (mVideoViewIsFull)
							{
								videoOnAnimation(0);
							}
						}

						// Incoming video switches to full view automatically, but only while we
						// are not sending video ourselves. showVideoFull already starts the
						// animation; the layout is then made visible and the animation started
						// again with the same duration.
						if (!mVideoViewIsFull && !VideoControl.getInstance().isSendingVideo())
						{
							// Show incoming video in the full view
                            showVideoFull(cc);
                            mVideoFullLayout.setVisibility(View.VISIBLE);
                            videoOnAnimation(VIDEO_ANIMATION_DURATION);
                        }
					}
                }
			}
		}
    }

    /**
     * In engine mode it reattaches mHandler as the timer handler when the call has none, so time
     * updates resume, then refreshes everything. Without the engine it goes straight to
     * updateViews.
     */
    protected void updateIncallUI()
    {
		ClientLog.v(LOG_TAG, "updateIncallUI");
        CallConnection displayCall = null;

        if (mCallScreenActivity.mRequiresVoipEngine)
        {
            displayCall = mVoipEngine.getActiveCall();
            if (displayCall ==  null)
            {
                ClientLog.v(LOG_TAG, "Call does not exit or null...");
                return;
            }

            if (!displayCall.isCallHandlerAvaialable())
            {
                displayCall.setTimerHandler(mHandler);
            }
        }
        updateViews();
    }

    /**
     * Returns false when there is no active call. Otherwise the picture shrinks over 600 ms
     * without fading, the video choice is stored on the call before answerCall is issued with the
     * call's CID, and true is returned.
     */
    boolean internalAnswerCall(boolean withVideo)
    {
        String tag = LOG_TAG;
        ClientLog.v(tag, "internalAnswerCall withVideo=" + withVideo);
        final CallConnection displayCall = mVoipEngine.getActiveCall();
		if (displayCall == null)
		{
			ClientLog.v(tag, "Call does not exit or null...");
			return false;
		}

        scaleContactPicture(contactPictureView, 600, false);

        displayCall.answeredWithVideo = withVideo;
		mVoipEngine.answerCall(displayCall.CID);
		ClientLog.v(tag, "internalAnswerCall: Exit");
		return true;
    }

    /**
     * Adds the action fragment once. A delay of 0 commits at once; any other delay posts the
     * commit on a main-thread handler and skips it if the fragment has detached by then.
     * commitAllowingStateLoss lets the commit go through even after the activity has saved its
     * state.
     */
    private void showCallActionFragment(int delay)
    {
		String tag = LOG_TAG;
        ClientLog.d(tag, "showCallActionFragment delay="+delay);
        if (mCallScreenActionFragment != null) {
            ClientLog.e(tag, "showCallActionFragment: already shown");
            return;
        }

        // Assigned before the commit happens, so a call arriving during the delay sees it and
        // returns early.
        mCallScreenActionFragment = new CallScreenActionFragment();
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if(delay == 0 )
        {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.inCallActionFragment, mCallScreenActionFragment)
                    .commitAllowingStateLoss();
        }
        else
        {
            Runnable runnable = new Runnable() {
                public void run() {
                    ClientLog.d(tag, "delayed fragment commit");
                    if(getActivity() != null) {
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.inCallActionFragment, mCallScreenActionFragment)
                                .commitAllowingStateLoss();
                    }
                }
            }; Handler h = new Handler();

            h.postDelayed(runnable, delay);
        }
    }

    /**
     * Removes the action fragment if present and clears the field, so a later
     * showCallActionFragment adds a new one.
     */
    private void hideCallActionFragment()
    {
		ClientLog.d(LOG_TAG, "hideCallActionFragment");
        if (mCallScreenActionFragment != null) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(mCallScreenActionFragment)
                    .commit();
            mCallScreenActionFragment = null;
        }
    }

    /**
     * Sends the active call to voicemail by CID, then disables the message deflection option. With
     * no engine or no active call nothing happens.
     */
    private void onClickVoiceMail()
    {
		ClientLog.v(LOG_TAG, "onClickVoiceMail");
        if (mVoipEngine != null) {
            final CallConnection displayCall = mVoipEngine.getActiveCall();
            if (displayCall == null) {
                return;
            }
            mVoipEngine.sendToVoiceMail(displayCall.CID);
            messageRejectLayout.setEnabled(false);
        }
    }

    /**
     * Offers the active call's phone numbers in a single-choice dialog. Picking one opens the SMS
     * composer with that number, shows the ending text and hangs up the call. With no numbers a
     * toast is shown instead. Any exception is caught and only logged.
     */
    private void onClickMessage()
    {
            ClientLog.v(LOG_TAG, "onClickMessage");
        try {
            HashMap<String, String> phones = new HashMap<>();
            CallConnection displayCall = mVoipEngine.getActiveCall();

            if (displayCall != null) {
                phones.putAll(displayCall.getPhoneNumbers());
            }
            if (phones.size() == 0) {// No phone numbers for selected contact
                Utilities.showToast(R.string.target_number_not_available);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
            // One entry per map key, with null values shown as empty strings. HashMap iteration
            // order is not fixed, so the listed order can vary.
            final CharSequence[] items = new CharSequence[phones.keySet().size()];
            ArrayList<String> keyArray = new ArrayList<String>();
            keyArray.addAll(phones.keySet());
            int i = 0;
            for (String key : keyArray) {
                String temp = phones.get(key);
                if (temp != null) {
                    items[i++] = temp;
                } else {
                    items[i++] = "";
                }
                ClientLog.v(LOG_TAG, "items[" + (i - 1) + "]=" + items[i - 1]);
            }

            builder.setTitle(R.string.deflect_call_to_message_title);
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("vnd.android-dir/mms-sms");
                    intent.putExtra("address", items[item]);
                    startActivity(intent);
                    updateCallScreenOnHangup(MobileClientApp.getInstance().getString(R.string.call_state_ending));
                    internalHangup(displayCall);
                }
            });

            ClientLog.v(LOG_TAG, "onClickMessage 4");
            AlertDialog alert = builder.create();
            ClientLog.v(LOG_TAG, "onClickMessage 5");
            alert.show();
            ClientLog.v(LOG_TAG, "onClickMessage 6");
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "onClickMessage() Exception : " + e.getMessage());
        }
    }
	/**
	 * Without the engine it cancels the pending dial through the dialer interface and closes the
	 * screen. With the engine it unmutes, counts a missed call when needed, stops outgoing video,
	 * schedules a call-log query and hangs up by CID. The screen is closed once the engine reports
	 * no call.
	 */
	void internalHangup(CallConnection displayCall)
	{
		ClientLog.v(LOG_TAG, "internalHangup()...");
		if (mCallScreenActivity != null && mCallScreenActivity.mRequiresVoipEngine == false)
	    {
			mCallModeText.setText(R.string.dialer_call_cancelled);
		    ModuleManager.getModuleManager().getDialerInterface().cancelCall();

		    CallScreenActivity activity = CallScreenActivity.getCallScreenInstance();
		    if (activity != null) {
		    	activity.closeActivity();
		    }
		    return;
		} else {
			if (displayCall == null) {
				ClientLog.e(LOG_TAG, "internalHangup: no displayCall");
				return;
			}

            // A muted call is unmuted before hangup so the mute state does not carry over.
            if (displayCall.isMute())
            {
                displayCall.setMuteUnMute();
            }

            ClientLog.i(LOG_TAG, "displayCall.getTime():" +displayCall.getTime() );
			ClientLog.i(LOG_TAG, "displayCall.mcallState:" +displayCall.mcallState );

		    // A call counts as missed while still ringing, or when it was ringing and is now
		    // disconnecting or disconnected, e.g. prevState RINGING with state DISCONNECTED. It is
		    // not counted when the call was answered elsewhere.
		    if (displayCall.mcallState == CallConnection.State.RINGING || (displayCall.prevState == CallConnection.State.RINGING
		    		&& (displayCall.mcallState == CallConnection.State.DISCONNECTED || displayCall.mcallState == CallConnection.State.DISCONNECTING)))
			{
				ClientLog.v(LOG_TAG, "Missed call");
                if(displayCall != null && !displayCall.isAnsElsewhere)
                {
                    Data.getCallLogs().incrementLocalMissedCalls();
                }
            }

		    if (mVideoControl != null && mVideoControl.isSendingVideo())
			{
				mVideoControl.stopSendingVideo();
				mVideoControl.stopPreview();
			}

		    mVoipEngine.delayedQueryCallLogs();

			if (mVoipEngine != null) {
				mVoipEngine.hungupCall(displayCall.CID);
			} else {
				ClientLog.e(LOG_TAG, "internalHangup: no voip engine");
			}

			if ((VoipEngine.isCallPresent == false))
			{
				ClientLog.v(LOG_TAG, "Closing the Incall Screen...");
				CallScreenActivity.getCallScreenInstance().closeActivity();
			}
		}
	}

    /**
     * Dispatches on the clicked view's id. End, reject and keypad end share one path that shows
     * the ending text first and then hangs up. Answer with video also makes sure the video
     * fragment is shown. Keypad hide closes the keypad and returns to the plain end panel.
     */
    @Override
	public void onClick(View arg0)
	{
		ClientLog.v(LOG_TAG, "onClick()...");
		CallConnection displayCall = null;

		switch (arg0.getId())
		{
		case R.id.answerButton:
            internalAnswerCall(false);
            break;

        case R.id.answerVideoButton:
            internalAnswerCall(true);

            // Make sure video fragment is added
            CallConnection call = mVoipEngine.getActiveCall();
            CallScreenActivity activity = CallScreenActivity.getCallScreenInstance();
            activity.showVideoFragment(call, 0);
            break;

        case R.id.endButton:
		case R.id.rejectButton:
		case R.id.keypadEnd:
            if(arg0.getId() == R.id.rejectButton ) {
                ClientLog.d(LOG_TAG, "reject End pressed");
            }
            else {
                ClientLog.d(LOG_TAG, "End pressed");
            }
            updateCallScreenOnHangup(MobileClientApp.getInstance().getString(R.string.call_state_ending));
            // In engine mode the video flag is cleared on the active call before hangup; without
            // the engine the placeholder callback call is passed to internalHangup.
            if (mCallScreenActivity.mRequiresVoipEngine)
            {
                displayCall = mVoipEngine.getActiveCall();
                if (displayCall ==  null)
                {
                    ClientLog.e(LOG_TAG, "No Call exist. Close InCall Screen");
                } else if (displayCall.hasVideo()) {
                    // Stop sending video when ending the call
                    displayCall.setHasVideo(false);
                }
            }
            else
            {
				displayCall = mCallbackCall;
			}
			internalHangup(displayCall);
			break;

		case R.id.MessageFrame:
			onClickMessage();
			break;

		case R.id.VoicemailFrame:
			onClickVoiceMail();
			break;

		case R.id.keypadHide:
            if (mCallScreenActionFragment != null) {
                mCallScreenActionFragment.closeKeypad();
            }
            final ViewFlipper answerEndPanel = (ViewFlipper) mRootView.findViewById(R.id.inCallPanel);
            answerEndPanel.setDisplayedChild(FLIPPER_END);
            break;
		}
	}

	/**
	 * Posts the hangup status to the UI thread; it only acts in engine mode. The ellipsis is
	 * appended only when the text equals the localized ending string. The name and time are then
	 * laid out either for a local conference or normally, and shifted right of the call-type icon
	 * when needed.
	 */
	protected void updateCallScreenOnHangup(final String callHangupText)
    {
        if(getActivity() == null)
        {
            ClientLog.w(LOG_TAG, "updateCallScreenOnHangup without activity");
            return;
        }

		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				ClientLog.d(LOG_TAG,"updateCallScreenOnHangup....");
				if (mCallScreenActivity.mRequiresVoipEngine)
				{
                    String callEndingText = callHangupText;
					if (callHangupText.equals(getString(R.string.call_state_ending))) {
						callEndingText += getString(R.string.call_state_ellipsis);
                    }
                    CallTime.setText(callEndingText);

					FragmentActivity fa = getActivity();
					int theme = UserInfo.getTheme();
					// Theme 1 uses the light grey, any other theme the normal grey.
					final int grey = ContextCompat.getColor(fa, theme == 1 ? R.color.light_grey : R.color.grey);
					final int disabled_btn_txt_color = ContextCompat.getColor(fa, theme == 1 ? R.color.incall_menubuttontext_disabled_dark : R.color.incall_menubuttontext_disabled_light);
					CallTime.setTextColor(grey);

					CallConnection displayCall = mVoipEngine.getActiveCall();
					if ( displayCall != null && displayCall.isInLocalConference)
					{
                        ImageView image = (ImageView)mRootView.findViewById(R.id.callTypeImage);
						image.setVisibility(View.GONE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CallTime.getLayoutParams();

						// RelativeLayout treats a non-zero value as setting the rule and 0 as
						// clearing it, so this branch pins the time to the right and the else
						// branch below undoes it.
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
						CallTime.setLayoutParams(params);

						RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) ContactNameOrNumber2.getLayoutParams();
						ContactNameOrNumber2.setText(mVoipEngine.getConfCall(displayCall.CID).mContactName);
						ContactNameOrNumber2.setVisibility(View.VISIBLE);
						// Margins here are raw pixel values, not dp.
						params2.setMargins(15, 8, 0, 0);
						ContactNameOrNumber2.setLayoutParams(params2);

						RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) ContactNameOrNumber.getLayoutParams();
						ContactNameOrNumber.setGravity(Gravity.LEFT);
						params1.setMargins(15, 19, 0, 0);
						ContactNameOrNumber.setLayoutParams(params1);
						CallTypeView.setVisibility(View.VISIBLE);
					}
					else
					{
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CallTime.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
						CallTime.setLayoutParams(params);
						ContactNameOrNumber2.setVisibility(View.GONE);
						ContactNameOrNumber.setGravity(Gravity.CENTER_HORIZONTAL);
						CallTypeView.setVisibility(View.GONE);
					}

					ImageView image = (ImageView)mRootView.findViewById(R.id.callTypeImage);
					// CSTA calls, or any call whose type icon is visible, move the name and time
					// to the right of the icon and left-align them.
					if (mCallType == CallConnection.CallType.CSTA || image.getVisibility() == View.VISIBLE)
					{
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ContactNameOrNumber.getLayoutParams();
						params.addRule(RelativeLayout.RIGHT_OF, R.id.callTypeImage);
						params.setMargins(15, 19, 0, 0);
						ContactNameOrNumber.setGravity(Gravity.LEFT);
						ContactNameOrNumber.setLayoutParams(params);

						RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) CallTime.getLayoutParams();
						params1.addRule(RelativeLayout.RIGHT_OF, R.id.callTypeImage);
						params1.setMargins(15, 10, 6, 12);
						CallTime.setGravity(Gravity.LEFT);
						CallTime.setLayoutParams(params1);
					}
				} ///end if
			} //Runnable.run
		}); //Runnable
	}    //end updateCallScreenOnHangup

	/**
	 * Writes the caller name to both the normal and the video name fields and picks the conference
	 * or normal layout. In the normal layout it shows one subtitle: forward info, then call queue,
	 * then conference, else none. It also shows the picture, replaces "anonymous" (any case), and
	 * fills the third-party info and received DTMF digits.
	 */
	private void setContactNameOrNumber(CallConnection displayCall)
	{
		ClientLog.v(LOG_TAG, " setContactNameOrNumber...");

		// update status
		ContactNameOrNumber.setText(displayCall.mContactName);
        contactNameOrNumberVideo.setText(displayCall.mContactName);

        if (displayCall.isInLocalConference) {

            ImageView image = (ImageView) mRootView.findViewById(R.id.callTypeImage);
            image.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CallTime.getLayoutParams();

            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            CallTime.setLayoutParams(params);

            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) ContactNameOrNumber.getLayoutParams();
            ContactNameOrNumber.setGravity(Gravity.LEFT);
            params1.setMargins(15, 19, 0, 0);
            ContactNameOrNumber.setLayoutParams(params1);
            contactDisplay.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) ContactNameOrNumber2.getLayoutParams();

            ContactNameOrNumber2.setText(mVoipEngine.getConfCall(displayCall.CID).mContactName);
            ContactNameOrNumber2.setVisibility(View.VISIBLE);
            CallTypeView.setVisibility(View.VISIBLE);
            params2.setMargins(15, 8, 0, 0);
            ContactNameOrNumber2.setLayoutParams(params2);

        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CallTime.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            CallTime.setLayoutParams(params);
            ContactNameOrNumber2.setVisibility(View.GONE);
            CallTypeView.setVisibility(View.GONE);

            if (displayCall.getForwardInfo().length() > 0) {
                contactDisplay.setText("forwarded from " + displayCall.getForwardInfo());
                contactDisplay.setVisibility(View.VISIBLE);
            }
            else if (displayCall.getCallQueueInfo().length() > 0) {
                contactDisplay.setText("via call queue "+displayCall.getCallQueueInfo());
                contactDisplay.setVisibility(View.VISIBLE);
            }
            else if (displayCall.isConference()) {
                contactDisplay.setText("Conference call");
                contactDisplay.setVisibility(View.VISIBLE);
            }
            else {
                contactDisplay.setVisibility(View.GONE);
            }

            ContactNameOrNumber.setGravity(Gravity.CENTER_HORIZONTAL);

            // displayContactPicture also sets the call-type icon's visibility, which the check at
            // the end of this method depends on.
            displayContactPicture(displayCall);
            
            if (displayCall.mContactName.equalsIgnoreCase("anonymous")) {
                    ContactNameOrNumber.setText(getString(R.string.calllog_anonymous));
                    contactNameOrNumberVideo.setText(getString(R.string.calllog_anonymous));
                    CallTime.setText(getString(R.string.calllog_unknown));
            }
        }

		displayCallInfo3rdParty(mText1_3rdParty,displayCall.callInfo1);
		displayCallInfo3rdParty(mText2_3rdParty,displayCall.callInfo2);

		mDtmfDigits.setText(displayCall.dtmfDigitsReceived);


		ImageView image = (ImageView)mRootView.findViewById(R.id.callTypeImage);
		ClientLog.v(LOG_TAG," callTypeImage.getVisibility() =  "+image.getVisibility());
		// The type icon is only visible for CSTA calls outside a local conference; then the name
		// and time are moved right of it with pixel margins.
		if (image.getVisibility() == View.VISIBLE)
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ContactNameOrNumber.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, R.id.callTypeImage);
			params.setMargins(15, 19, 0, 0);
			ContactNameOrNumber.setGravity(Gravity.LEFT);
			ContactNameOrNumber.setLayoutParams(params);

			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) CallTime.getLayoutParams();
			params1.addRule(RelativeLayout.RIGHT_OF, R.id.callTypeImage);
			params1.setMargins(15, 10, 6, 12);
			CallTime.setGravity(Gravity.LEFT);
			CallTime.setLayoutParams(params1);
		}
	}

	/**
	 * Shows a third-party info line with bold, italic and underline spans over the whole text,
	 * which can be combined, and applies its gravity. A color of -1, the same int as opaque white,
	 * leaves that color unchanged. Null info or empty text hides the view.
	 */
	private void displayCallInfo3rdParty(TextView group, VoipPalEng.CallInfo3rdParty callInfo)
	{
		if (callInfo != null && callInfo.text.length() > 0) {

			SpannableString string = new SpannableString(callInfo.text);

			if (callInfo.text_bold) {
				string.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(),0);
			}
			if (callInfo.text_italic) {
				string.setSpan(new StyleSpan(Typeface.ITALIC), 0, string.length(),0);
			}
			if (callInfo.text_underline) {
				string.setSpan(new UnderlineSpan(), 0, string.length(),  0);
			}
			group.setText(string);

			group.setGravity(callInfo.text_gravity);

			if (callInfo.text_color != -1)
			{
				group.setTextColor(callInfo.text_color);
			}

			if (callInfo.text_bgcolor != -1)
			{
				group.setBackgroundColor(callInfo.text_bgcolor);
			}

			group.setVisibility(View.VISIBLE);
		} else {
			group.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns early while detached, because getString and the theme colors need the activity. It
	 * sets the time, recording or conference text, then for dialing or ringing calls adds the
	 * contact's number-type label. It also stores the found contact on the call.
	 */
	private void setCallTime(CallConnection displayCall)
	{
		ClientLog.v(LOG_TAG, " setCallTime...");

        if(getActivity() == null)
        {
            ClientLog.w(LOG_TAG, "setCallTime ignored (not attached to activity");
            return;
        }

		// update call time
		if (displayCall.isInLocalConference == false)  //Check whethercall is part of conference
		{
			// Recording shows the recording time in red; otherwise the plain time in the theme's
			// grey. A local conference shows the conference time and hides the call-type icon.
			if (displayCall.isRecording())
			{
				ClientLog.v(LOG_TAG, " recording.. color: RED");
				CallTime.setText(getString(R.string.call_recording) + " " + displayCall.getRecordingTime());
				CallTime.setTextColor(Color.RED);
			}
			else
			{
				CallTime.setText(displayCall.getTime());
				FragmentActivity fa = getActivity();

				if (fa != null) {
					int theme = UserInfo.getTheme();
					final int grey = ContextCompat.getColor(fa, theme == 1 ? R.color.light_grey : R.color.grey);
					CallTime.setTextColor(grey);
				}
				ClientLog.v(LOG_TAG, "NOT recording.. color: WHITE");
			}

		} else {
			CallTime.setText(displayCall.getConfTime());
			//Set the call icon to invisible
            ImageView image = (ImageView) mRootView.findViewById(R.id.callTypeImage);
            image.setVisibility(View.GONE);
		}

	    if (displayCall.isInLocalConference == false)
		  {
			  if (displayCall.mcallState == CallConnection.State.DIALING || displayCall.mcallState == CallConnection.State.RINGING)
			  {
				  ///check contact info for the dialing number
					String numberLabel = "";
					Contact  contact = Data.getAddressBook().getContactByNumber(displayCall.mContactNumber);
					if(contact != null) {
						// For a conference the label is "from " plus the contact's name; otherwise
						// it is the localized type of the matching number, and stays empty if the
						// number is not on the contact.
						if(displayCall.isConference()) {
							numberLabel = "from "+contact.getFullName();
						}
						else {
							PhoneNumber phoneNumber = contact.getPhoneNumber(displayCall.mContactNumber);
							if (phoneNumber != null) {
								numberLabel = phoneNumber.getLanguageString();
							}
						}
						displayCall.mContact = contact ;
				    }

					// Dialing appends the label to the current text, e.g. text T and label
					// "Mobile" in English become "T mobile" followed by the ellipsis; with no
					// label only the ellipsis is added. Ringing replaces the text with the label
					// when there is one.
					if (displayCall.mcallState == CallConnection.State.DIALING)
					{
						if (numberLabel.length() > 0)
						{
							CallTime.setText(CallTime.getText().toString() + " " + getEmbeddedNumberTypeString(numberLabel) + getString(R.string.call_state_ellipsis));
						}
						else
						{
							CallTime.setText(CallTime.getText().toString() + getString(R.string.call_state_ellipsis));
						}
					}
					else
					{
						if (numberLabel.length() > 0)
						{
							CallTime.setText(numberLabel);
						}
					}
			  } //end if  display calltime accordingly
			if (displayCall.mContactName.equalsIgnoreCase("anonymous"))
			{
                ContactNameOrNumber.setText(getString(R.string.calllog_anonymous));
                contactNameOrNumberVideo.setText(getString(R.string.calllog_anonymous));
                CallTime.setText(getString(R.string.calllog_unknown));
			}
		  }  //end if not in local conference
	}
    /**
     * Starts from the light colors and switches to the dark set for theme 1. The voicemail and
     * message icons are active for any non-zero theme. Needs an attached activity, since
     * ContextCompat.getColor is given getActivity().
     */
    private void changeTheme()
    {
		ClientLog.v(LOG_TAG, "changeTheme: Enter....");

		FragmentActivity fa = getActivity();
		int textColor = ContextCompat.getColor(fa, R.color.text_black);
		int statusLabelTextColor = ContextCompat.getColor(fa, R.color.grey);
		int nonActInCallButtonTextColor = ContextCompat.getColor(fa, R.color.incall_buttontext_light);

		int theme = UserInfo.getTheme();

		if (theme == 1)
		{
			textColor = ContextCompat.getColor(fa, R.color.incall_contactname_dark);
			statusLabelTextColor = ContextCompat.getColor(fa, R.color.light_grey);
			nonActInCallButtonTextColor = ContextCompat.getColor(fa, R.color.incall_buttontext_dark);
		}

		CallTime.setTextColor(statusLabelTextColor);
		VoicemailText.setTextColor(statusLabelTextColor);
		MessageText.setTextColor(statusLabelTextColor);

		if (theme != 0)
		{
			voicemailRejectButton.setImageResource(R.drawable.vm_record);
			messageRejectButton.setImageResource(R.drawable.im);
		}
		else
		{
			voicemailRejectButton.setImageResource(R.drawable.vm_record_inactive);
			messageRejectButton.setImageResource(R.drawable.im_inactive);
		}
	}

    /**
     * Shows the remote video in the full view.
     */
	public void showVideoFull(CallConnection displayCall)
	{
		String tag = LOG_TAG;
        ClientLog.i(tag, "showVideoFull "+ mVideoViewIsFull);

		// Returning early here stops repeated touches and clicks from restarting the animation.
		if (mVideoViewIsFull)
        {
            return;
        }

		// Proximity is turned off on the ringer's audio control while video fills the screen;
		// hideVideoFull turns it back on.
		Ringer ringer = Ringer.mRinger;

		if (ringer != null)
		{
			AudioControl audioControl = ringer.getAudioControl();

			if ( audioControl !=null)
			{
				audioControl.setProximity(false);
			}
		}

		CallScreenActivity activity = CallScreenActivity.getCallScreenInstance();
		// Lets the screen follow the sensor while in full view; on phones, the end of
		// videoOffAnimation locks it again with NOSENSOR.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// Set before the layout work so that updateViews and the click toggles see the full-view
		// state.
		mVideoViewIsFull = true;

        if (mVideoControl != null)
		{
            ClientLog.i(tag, "isPreview="+ mVideoControl.isPreview());
            // The preview is made INVISIBLE rather than GONE, so it keeps its space, while the
            // remote box is removed entirely when no video is received.
            mPreviewLayout.setVisibility(mVideoControl.isPreview() ? View.VISIBLE : View.INVISIBLE);
            mRemoteLayout.setVisibility(displayCall.isReceivingVideo ? View.VISIBLE : View.GONE);

            {
                contactNameOrNumberVideo.setVisibility(displayCall.isReceivingVideo ? View.GONE : View.VISIBLE);
                contactPictureViewVideo.setVisibility(displayCall.isReceivingVideo ? View.GONE : View.VISIBLE);
            }
        }

        boolean landscape = mRootView.getWidth() > mRootView.getHeight();
        setPreviewRotation(landscape);

        videoOnAnimation(VIDEO_ANIMATION_DURATION);
	}

    /**
     * Makes the full-view container visible with the remote box collapsed to scale 0;
     * videoOnAnimation sets the scale back to 1 when it runs.
     */
    public void prepareVideoLayout(){
        ClientLog.d(LOG_TAG, "prepareVideoLayout");

        mVideoFullLayout.setVisibility(View.VISIBLE);
        mRemoteLayout.setScaleX(0);
        mRemoteLayout.setScaleY(0);
    }

	/**
	 * Clears the full-view flag, turns proximity back on and animates the remote video back to the
	 * picture slot; it does nothing when not in full view.
	 */
	public void hideVideoFull()
	{
		ClientLog.i(LOG_TAG, "hideVideoFull");

        if (!mVideoViewIsFull)
        {
            return;
        }
		mVideoViewIsFull = false;
        Ringer ringer = Ringer.mRinger;
        if (ringer != null && ringer.getAudioControl() != null)
        {
            ringer.getAudioControl().setProximity(true);
        }

        videoOffAnimation(VIDEO_ANIMATION_DURATION);
	}

	/**
	 * Shows the keypad end panel and hides both deflection options; stateConnected keeps this
	 * panel while it is displayed.
	 */
	public void onKeypadOpened()
	{
		ClientLog.v(LOG_TAG, "onKeypadOpened");
		final ViewFlipper answerEndPanel = (ViewFlipper) mRootView.findViewById(R.id.inCallPanel);
		answerEndPanel.setDisplayedChild(FLIPPER_KEYPAD_END);

        messageRejectLayout.setVisibility(View.GONE);
        voicemailRejectLayout.setVisibility(View.GONE);
	}


    /**
     * Shows the CSTA type icon only for CSTA calls. For ringing, dialing or connected calls it
     * shows the big picture with the contact's bitmap, or the default profile image when there is
     * none. An outgoing call that is not yet connected and has a non-empty CID gets one scaling
     * animation.
     */
    private void displayContactPicture(CallConnection cc)
    {
        ClientLog.d(LOG_TAG, "displayContactPicture callstate=" + cc.mcallState);

        ImageView image = (ImageView)mRootView.findViewById(R.id.callTypeImage);
        image.setVisibility(mCallType == CallConnection.CallType.CSTA ? View.VISIBLE : View.GONE);

        if((cc.mcallState == CallConnection.State.RINGING ||
                cc.mcallState == CallConnection.State.DIALING ||
                cc.mcallState == CallConnection.State.CONNECTED)
                )
        {
            contactPictureView.setVisibility(View.VISIBLE);
            contactPicturePlaceholderBig.setVisibility(View.VISIBLE);
            contactPicturePlaceholderSmall.setVisibility(View.GONE);

            if (cc.mContact != null) {
                Bitmap pic = cc.mContact.getImageBitmap();
                if (pic != null)
                {
                    contactPictureView.setImageBitmap(pic);
                    contactPictureViewVideo.setImageBitmap(pic);
                }
                else
                {
                    contactPictureView.setImageResource(R.drawable.user_profile_image);
                    contactPictureViewVideo.setImageResource(R.drawable.user_profile_image);
                }
            } else {
                contactPictureView.setImageResource(R.drawable.user_profile_image);
                contactPictureViewVideo.setImageResource(R.drawable.user_profile_image);
            }

            // Animate picture once per outgoing call while it is not connected

            if(cc.CID.length() > 0 && cc.mcallState != CallConnection.State.CONNECTED && cc.mcallDir == CallConnection.CallDir.OUTGOING
                    && !mAlreadyAnimated.contains(cc.CID))
            {
                // The CID is recorded before animating, so the next refresh of the same call skips
                // it; the placeholder callback call animates once under "callback".
                mAlreadyAnimated.add(cc.CID);
                scaleContactPicture(contactPictureView, 1000, true);
            }
        }
    }

    /**
     * Shrinks the view to half size around its center and moves it from 0.3 to -0.3 of its own
     * height. For a 200 px picture it ends at 100 px, having moved 120 px upward from 60 px below.
     * With doAlpha it also fades from 0.2 to full. fillAfter keeps the end state after the
     * animation.
     */
    private void scaleContactPicture(View picture,int duration, boolean doAlpha)
    {
        Animation animation1 = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation1.setFillAfter(true);
        animation1.setDuration(duration);

        Animation an=new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0,
                Animation.RELATIVE_TO_SELF,0.3f,Animation.RELATIVE_TO_SELF,-0.3f);
        an.setDuration(duration);
        an.setFillAfter(true);

        AnimationSet set = new AnimationSet(true);
        set.setFillEnabled(true);
        set.setFillAfter(true);
        set.addAnimation(animation1);
        set.addAnimation(an);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if(doAlpha) {
            Animation fadeIn = new AlphaAnimation(0.2f, 1f);
            fadeIn.setDuration(duration);
            fadeIn.setFillAfter(true);
            set.addAnimation(fadeIn);
        }
        picture.startAnimation(set);

        // The placeholders switch as soon as the animation starts, not when it ends.
        contactPicturePlaceholderBig.setVisibility(View.GONE);
        contactPicturePlaceholderSmall.setVisibility(View.VISIBLE);
    }

    /**
     * Grows the remote box to the largest size with ratio mRatioRemote that fits the root, and
     * centers it. For a 1080x1920 root at 0.75 this is 1080x810 at y = 960 - 405 = 555. For a
     * 1920x1080 root the height caps at 1080, width 1440, x = 240. It also turns the backgrounds
     * black.
     */
    private void videoOnAnimation(int duration)
    {
        if (mPreviewLayout == null)
        {
            ClientLog.w(LOG_TAG, "videoOnAnimation without preview layout");
            return;
        }

        mRemoteLayout.setScaleX(1);
        mRemoteLayout.setScaleY(1);
        mPreviewLayout.animate().setDuration(duration).scaleX(1).scaleY(1);

        // Animate radius on remoteView
        ObjectAnimator animation = ObjectAnimator.ofFloat((CardView)mRemoteLayout,
                "radius", 12f, 4f);
        animation.setDuration(duration);
        animation.start();

        // Compute scaled size
        int newWidth = mRootView.getMeasuredWidth();
        int newHeight = Math.round(newWidth * mRatioRemote);

        if (newHeight > mRootView.getMeasuredHeight()) {
            // Too large to fullfill screen. Reduce width allowing space around.
            newHeight = mRootView.getMeasuredHeight();
            // When full width would be too tall, the height is capped at the root's height and the
            // width derived from it, leaving bars at the sides.
            newWidth = Math.round(newHeight / mRatioRemote);
        }

        float posX=0,posY =0;

        if (newWidth < mRootView.getMeasuredWidth()) {
            // Full height.
            posX = (mRootView.getMeasuredWidth() - newWidth) / 2;
        } else {
            // Full width. Center vertically.
            int height = mRootView.getMeasuredHeight() / 2;
            float halfVideoHeight = mRootView.getMeasuredWidth() * mRatioRemote / 2.0f;
            posY = height - halfVideoHeight;
        }

        // Move remote video layout to its new position
        mRemoteLayout.animate()
                .x(posX)
                .y(posY)
                .setDuration(duration)
                .setInterpolator(new AccelerateDecelerateInterpolator());

        ClientLog.i(LOG_TAG, "videoOnAnimation: screen=" + mRootView.getMeasuredWidth() + "x" + mRootView.getMeasuredHeight() +
                " video="+newWidth+"x"+(newWidth*mRatioRemote) +" new_pos="+posX+","+posY);

        // Resize remote video layout
        ResizeWidthAnimation resize = new ResizeWidthAnimation(mRemoteLayout, newWidth, mRatioRemote);
        resize.setDuration(duration);

        // A timed run ends by running again with duration 0, which snaps to the final measured
        // size. The 0-duration run gets no listener, so the chain stops there.
        if (duration > 0) {
            // Prevent infinite loop avoiding to call itself
            resize.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    videoOnAnimation(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        mRemoteLayout.startAnimation(resize);

        // The texture gets its own resize so it tracks the box, with the same target width and
        // ratio.
        ResizeWidthAnimation resizeTexture = new ResizeWidthAnimation(mRemoteTexture, newWidth, mRatioRemote);
        resizeTexture.setDuration(duration);
        mRemoteTexture.startAnimation(resizeTexture);

        // Animate opaque background color
        ObjectAnimator colorAnimation = ObjectAnimator.ofObject(mVideoFullLayout, "backgroundColor",
                new ArgbEvaluator(), Color.TRANSPARENT, Color.BLACK);
        colorAnimation.setDuration(duration);
        colorAnimation.start();

        colorAnimation = ObjectAnimator.ofObject(CallScreenActivity.getCallScreenInstance().getBackgroundView(), "backgroundColor",
                new ArgbEvaluator(), Color.WHITE, Color.BLACK);
        colorAnimation.setDuration(duration);
        colorAnimation.start();

        // Making the container clickable lets taps outside the video reach its toggle listener;
        // videoOffAnimation makes it unclickable again.
        mVideoFullLayout.setClickable(true);
        mVideoFullLayout.setFocusable(true);
    }

    /**
     * Shrinks the remote video back to the contact picture position and fades out the full view.
     */
    private void videoOffAnimation(int duration)
    {
        if (mPreviewLayout == null)
        {
            ClientLog.w(LOG_TAG, "videoOffAnimation without preview layout");
            return;
        }

        // The preview shrinks to nothing while the remote video returns to the picture slot.
        mPreviewLayout.animate().setDuration(duration).scaleX(0).scaleY(0);

        ClientLog.i(LOG_TAG, "videoOffAnim current remote="+mRemoteTexture.getMeasuredWidth()+"x"+mRemoteTexture.getMeasuredHeight()+"@"+mRemoteTexture.getX()+","+mRemoteTexture.getY() +" "+mRemoteTexture.getScaleX()+"");

        // Compute scaled size
        float originalHeight = Utilities.convertDpToPixel(86);
        float originalWidth = originalHeight / mRatioRemote;

        float positionX = contactPictureView.getX();
        float positionY = contactPictureView.getY();

        ClientLog.i(LOG_TAG, "videoOffAnimation: measured width_root="+mRootView.getMeasuredWidth()+" width_pic="+contactPictureView.getMeasuredWidth());

        ClientLog.i(LOG_TAG, "videoOffAnimation: animate to "+originalWidth +"x"+originalHeight +" @ "+(mRootView.getMeasuredWidth()-originalWidth)/2.0f+","+positionY);

        mRemoteLayout.animate()
                .x((mRootView.getMeasuredWidth()-originalWidth)/2.0f)
                .y(positionY)
                .setDuration(duration > 100? duration-100 : duration)
                .setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator colorAnimation = ObjectAnimator.ofObject(mVideoFullLayout, "backgroundColor",
                new ArgbEvaluator(), Color.BLACK, Color.TRANSPARENT);
        colorAnimation.setDuration(duration);
        colorAnimation.start();

        colorAnimation = ObjectAnimator.ofObject(CallScreenActivity.getCallScreenInstance().getBackgroundView(), "backgroundColor",
                new ArgbEvaluator(), Color.BLACK, Color.WHITE);
        colorAnimation.setDuration(duration);
        colorAnimation.start();

        ObjectAnimator animation = ObjectAnimator.ofFloat((CardView)mRemoteLayout,
                "radius", 4f, 12f);
        animation.setDuration(duration);
        animation.start();

        ResizeWidthAnimation resize = new ResizeWidthAnimation(mRemoteLayout, Math.round(originalWidth), mRatioRemote);
        resize.setDuration(duration);
        // Only a timed run gets the end listener, which relocks orientation on phones (not UC1000,
        // not tablets) and then reruns with duration 0 to snap to the final size.
        if (duration != 0)
        {
            // Prevent infinite loop avoiding to call itself
            resize.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!AppUtility.isUC1000() && !AppUtility.isTablet())
                    {
                        CallScreenActivity.getCallScreenInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                    videoOffAnimation(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        mRemoteLayout.startAnimation(resize);

        ResizeWidthAnimation resizeTexture = new ResizeWidthAnimation(mRemoteTexture, Math.round(originalWidth), mRatioRemote);
        resizeTexture.setDuration(duration);
        mRemoteTexture.startAnimation(resizeTexture);

        // disable click listeners
        mVideoFullLayout.setClickable(false);
        mVideoFullLayout.setFocusable(false);

        // The name and picture overlay belongs to the full view only, so it is hidden on the way
        // out.
        contactNameOrNumberVideo.setVisibility(View.GONE);
        contactPictureViewVideo.setVisibility(View.GONE);
    }

    /**
     * Animation that resizes a view through its layout params, with height kept at width times the
     * ratio. The width is interpolated linearly from the start width to the target. Example: start
     * 344, target 1080, time 0.5 gives 712 wide and 534 high at ratio 0.75.
     */
    public class ResizeWidthAnimation extends Animation
    {

        private int mWidth;
        private float mRatio;
        private int mStartWidth;
        private View mView;

        public ResizeWidthAnimation(View view, int width, float ratio)
        {
            mView = view;
            mWidth = width;
            mRatio= ratio;
            // The start width is read when the animation is constructed, so it must be built just
            // before it is started.
            mStartWidth = view.getWidth();
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
            mView.getLayoutParams().width = newWidth;
            mView.getLayoutParams().height = Math.round(newWidth * mRatio);
            // To get layout reeffectuated.
            mView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        /**
         * Reporting changing bounds tells the framework this animation alters the view's size.
         */
        @Override
        public boolean willChangeBounds()
        {
            return true;
        }
    }

    /**
     * Deskphones never show the camera switch button; elsewhere it fades in over 400 ms.
     */
    private void showCameraButton()
    {
        if(!AppUtility.isDeskphone()) {
            fadeInView(mCameraSwitchButton, 400);
        }
    }

    /**
     * Fades the button out over 1200 ms and then removes it from the layout.
     */
    private void hideCameraButton()
    {
        fadeOutView(mCameraSwitchButton, 1200);
    }

    /**
     * The view is made visible and brought above its siblings before its alpha rises from 0 to 1.
     */
    private void fadeInView(View _view,int _duration)
    {
        _view.setVisibility(View.VISIBLE);
        _view.bringToFront();
        AlphaAnimation alphaup = new AlphaAnimation(0.0f,1.0f);
        alphaup.setDuration(_duration);
        alphaup.setRepeatCount(0);
        _view.startAnimation(alphaup);
    }

    /**
     * A view Animation does not change the view's own alpha, so without setting GONE at the end
     * the view would show again as soon as the fade finished.
     */
    private void fadeOutView(final View _view,int _duration)
    {
        AlphaAnimation alphaup = new AlphaAnimation(1.0f,0.0f);
        alphaup.setDuration(_duration);
        alphaup.setRepeatCount(0);
        alphaup.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation arg0)
            {
                _view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        _view.startAnimation(alphaup);
    }
}
