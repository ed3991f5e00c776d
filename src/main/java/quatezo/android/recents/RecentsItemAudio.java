/*
 * Extends the recents row with voicemail and recording playback through a MediaPlayerEngine. The
 * constructor creates the engine and attaches a PlaybackListener, which moves play/pause icons,
 * seekbar progress and elapsed/remaining times into the views. bindView wires seek, play/pause,
 * speaker, delete and recording-toggle controls and loads the file if it is already downloaded.
 * onDownloadCompleted loads the file later. update shows the audio controls only for a downloaded
 * message with controls enabled, while release pauses playback without resetting it.
 */
package quatezo.android.recents;

import android.os.Build;
import android.os.Handler;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.unboundid.util.Nullable;

import java.util.concurrent.TimeUnit;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.GroupedCallLog;
import quatezo.android.ui.RecyclerViewSelectableAdapter;
import quatezo.android.util.Utilities;

/**
 * audio item
 *
 */
class RecentsItemAudio extends RecentsItemFile {
    private static final String LOG_TAG = RecentsItemAudio.class.getSimpleName();

    /**
     * Starts on; each tap of the speaker button flips it and passes the new value to the engine.
     */
    private boolean mSpeakerphoneOn;

    /**
     * Initially true only for voicemail; for recordings the rec button toggles it.
     */
    private boolean mShowAudioControls;
    /**
     * Root for TransitionManager.beginDelayedTransition, so toggling the controls animates the
     * layout change.
     */
    private ViewGroup mRoot;
    private View mUmsAudioLayout;
    private SeekBar mSeekbarAudio;

    private ImageView mPlayButton;
    private TextView mTextView1, mTextView2;


    // audio
    private MediaPlayerEngine mMediaPlayerEngine;

    /**
     * When true, playback starts after a download completes and 200 ms after expanding.
     */
    private boolean mAutoPlay;
    /**
     * True while the user drags the seekbar, so position callbacks do not pull the thumb back;
     * button taps clear it.
     */
    private boolean mUserIsSeeking;

    /**
     * constructor
     *
     * @param groupedCallLog
     * @param root view group used for layout transitions
     */
    RecentsItemAudio(GroupedCallLog groupedCallLog, ViewGroup root) {
        super(groupedCallLog);

        ClientLog.d(LOG_TAG, "RecentsItemAudio");
        mRoot = root;

        // set up the media player engine and its listener callbacks
        mMediaPlayerEngine = new MediaPlayerEngine(MobileClientApp.getInstance().getApplicationContext());
        ClientLog.d(LOG_TAG, "initializePlaybackController: created MediaPlayerHolder");

        // Set before any file is loaded, so duration and position callbacks reach the views.
        mMediaPlayerEngine.setPlaybackInfoListener(new PlaybackListener());
        ClientLog.d(LOG_TAG, "initializePlaybackController: MediaPlayerHolder progress callback set");

        // initial state
        mAutoPlay = false;
        mShowAudioControls = mUmsMessage != null && mUmsMessage.isVoicemail();
        mUserIsSeeking = false;
        mSpeakerphoneOn = true;
    }

    /**
     * bindView
     */
    @Override
    void bindView(final View view, @Nullable final RecyclerViewSelectableAdapter mAdapter, final int adapterPos) {
        super.bindView(view, mAdapter, adapterPos);

        ClientLog.d(LOG_TAG, "bindView");

        // Views are looked up after super.bindView on the same row view.
        mUmsAudioLayout = view.findViewById(R.id.ums_audio_layout);

        mPlayButton = (ImageView) view.findViewById(R.id.button_play);
        ImageView buttonForward = (ImageView) view.findViewById(R.id.button_forward);
        ImageView buttonBackward = (ImageView) view.findViewById(R.id.button_backward);
        ImageView buttonDelete = (ImageView) view.findViewById(R.id.button_delete);
        ImageView speakerButton = (ImageView) view.findViewById(R.id.button_speaker);

        ImageView recButton = (ImageView) view.findViewById(R.id.rec_button);
        mSeekbarAudio = (SeekBar) view.findViewById(R.id.seekbar_audio);
        mTextView1 = (TextView) view.findViewById(R.id.time1);
        mTextView2 = (TextView) view.findViewById(R.id.time2);

        buttonBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClientLog.i(LOG_TAG, "back clicked");

                // Jumps 5000 ms back from the current position; the forward button mirrors this
                // with +5000.
                mMediaPlayerEngine.seekRelative(-5000);
                mUserIsSeeking = false;
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClientLog.i(LOG_TAG, "play/pause clicked " + mMediaPlayerEngine.isPlaying());

                if (mMediaPlayerEngine.isPlaying())
                    mMediaPlayerEngine.pause();
                else
                    mMediaPlayerEngine.play();

                mUserIsSeeking = false;
            }
        });

        buttonForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClientLog.i(LOG_TAG, "next clicked");

                mMediaPlayerEngine.seekRelative(+5000);
                mUserIsSeeking = false;
            }
        });

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientLog.i(LOG_TAG, "speaker clicked");

                mSpeakerphoneOn = !mSpeakerphoneOn;

                speakerButton.setImageResource(mSpeakerphoneOn ? R.drawable.media_speaker_bg : R.drawable.media_speaker_mute_bg);
                mMediaPlayerEngine.setSpeakerphone(mSpeakerphoneOn);
            }
        });

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped and the engine reset before the file under it is deleted.
                if (mMediaPlayerEngine != null && mMediaPlayerEngine.isPlaying()){
                    mMediaPlayerEngine.pause();
                    mMediaPlayerEngine.reset();
                }

                // update then re-evaluates whether the audio layout should be shown.
                if (mUmsMessage != null && mUmsMessage.isDownloaded()) {
                    mUmsMessage.getFile().delete();

                    // update layout
                    update();
                }
            }
        });

        // setup recording
        recButton.setVisibility(View.GONE);
        // The toggle exists only for recordings; voicemail relies on the constructor's initial
        // flag.
        if (mUmsMessage != null && mUmsMessage.isRecording()) {
            recButton.setVisibility(View.VISIBLE);
            recButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding the controls pauses any running playback so audio does not continue
                    // off screen.
                    mShowAudioControls = !mShowAudioControls;

                    // pause if playing
                    if (!mShowAudioControls && mMediaPlayerEngine != null && mMediaPlayerEngine.isPlaying())
                        mMediaPlayerEngine.pause();


                    // TransitionManager requires API 19, so older devices get the change without
                    // animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        TransitionManager.beginDelayedTransition(mRoot);
                    update();
                }
            });
        }

        // Setup Progressbar
        mSeekbarAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Keep track of current progress
            int userSelectedPosition = 0;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mUserIsSeeking = true;
                userSelectedPosition = seekBar.getProgress();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)  // Only set this on user change, not app change
                    userSelectedPosition = progress;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is applied only when the drag ends, so dragging does not seek
                // repeatedly.
                mUserIsSeeking = false;
                mMediaPlayerEngine.seekTo(userSelectedPosition);
            }
        });

        // Covers messages already downloaded when bound; otherwise onDownloadCompleted loads the
        // file.
        if (mUmsMessage != null && mUmsMessage.isDownloaded())
            mMediaPlayerEngine.loadMediaFile(mUmsMessage.getFile());
    }

    /**
     * updates graphical elements, force layout
     */
    @Override
    void update() {
        super.update();

        ClientLog.d(LOG_TAG, "update");

        // Fades in from transparent each time it is shown.
        if (mUmsMessage != null && mUmsMessage.isDownloaded() && mShowAudioControls) {
            mUmsAudioLayout.setVisibility(View.VISIBLE);
            mUmsAudioLayout.setAlpha(0);
            mUmsAudioLayout.animate().alpha(1);
        } else
            mUmsAudioLayout.setVisibility(View.GONE);
    }

    /**
     * loads the downloaded file into the player
     */
    @Override
    void onDownloadCompleted() {
        super.onDownloadCompleted();
        ClientLog.i(LOG_TAG, "onDownloadCompleted");

        // Failed downloads show an error toast instead of loading.
        if (mUmsMessage.isDownloaded()) {
            mMediaPlayerEngine.loadMediaFile(mUmsMessage.getFile());

            if (mAutoPlay)
                mMediaPlayerEngine.play();
        } else
            Utilities.showToast(R.string.voicemail_downloading_err);
    }

    /**
     * expanded
     */
    @Override
    void expanded() {
        super.expanded();
        ClientLog.d(LOG_TAG, "expanded");

        // Playback is posted 200 ms later on a new Handler rather than started immediately.
        if (mUmsMessage != null && mUmsMessage.isDownloaded() && mAutoPlay) {
            // start playing after a short delay
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mMediaPlayerEngine.play();
                }
            }, 200);
        }
    }

    @Override
    void release() {
        super.release();
        ClientLog.d(LOG_TAG, "release");
        // Paused, not reset, so the position is kept for a later play.
        if (mMediaPlayerEngine != null)
            mMediaPlayerEngine.pause(); // pause, can be started later

        mUmsAudioLayout.animate().alpha(0);
    }

    /**
     * Listener for media playback events, updates the audio controls.
     */
    private class PlaybackListener extends MediaPlayerListener {

        /**
         * Stays 0 until onDurationChanged; while it is 0 the remaining-time text is blank.
         */
        private int mDuration = 0;

        @Override
        public void onPlaybackCompleted() {
        }

        /**
         * State 0 shows the pause icon; any other state shows the play icon.
         */
        @Override
        public void onStateChanged(int state) {
            // update ui according to state; 0 means playing
            if (state != 0)
                mPlayButton.setImageResource(R.drawable.media_play_bg);
            else
                mPlayButton.setImageResource(R.drawable.media_pause_bg);

            MediaPlayerListener.convertStateToString(state);
        }

        @Override
        public void onPositionChanged(final int position) {
            // update ui
            if (MobileClientApp.sMainActivity != null) {
                // View updates run through runOnUiThread and are skipped when there is no main
                // activity.
                MobileClientApp.sMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (!mUserIsSeeking) {
                            mSeekbarAudio.setProgress(position);
                            ClientLog.v(LOG_TAG, "setPlaybackPosition " + position);
                        }

                        // Example: position 125000 ms gives 2 minutes and 125 − 120 = 5 seconds,
                        // shown as "2:05"; with a duration of 180000 the remaining 55000 ms shows
                        // as "- 0:55".
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(position);
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(minutes);

                        mTextView1.setText(String.format("%d:%02d", minutes, seconds));

                        if (mDuration > 0) {
                            long minutes2 = TimeUnit.MILLISECONDS.toMinutes(mDuration - position);
                            long seconds2 = TimeUnit.MILLISECONDS.toSeconds(mDuration - position) - TimeUnit.MINUTES.toSeconds(minutes2);

                            mTextView2.setText(String.format("- %d:%02d", minutes2, seconds2));
                        } else
                            mTextView2.setText("");
                    }
                });
            }
        }

        @Override
        public void onDurationChanged(int duration) {
            // The seekbar max is in milliseconds, the same unit as the progress passed to seekTo.
            mDuration = duration;

            // update ui
            mSeekbarAudio.setMax(duration);

            ClientLog.d(LOG_TAG, "setPlaybackDuration " + duration);
        }
    }
}
