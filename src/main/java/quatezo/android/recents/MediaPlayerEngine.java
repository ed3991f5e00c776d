/*
 * Wraps one MediaPlayer that plays a local audio file and reports duration, position and state
 * changes to one MediaPlayerListener. Callers set the listener, call loadMediaFile to create and
 * synchronously prepare the player, then drive it with play, pause, seek and reset, and call
 * release at the end. While playing, a single-thread scheduled executor polls the current position
 * and pushes it to the listener. Pause, completion, reset and release shut that executor down.
 * Speakerphone routing goes separately through the system AudioManager.
 */
package quatezo.android.recents;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import quatezo.android.app.ClientLog;

/**
 * class which is responsible for media playback.
 */
public final class MediaPlayerEngine {

    private static final String LOG_TAG = MediaPlayerEngine.class.getSimpleName();

    /**
     * Poll period in milliseconds; 20 ms gives about 50 onPositionChanged calls per second while
     * playing.
     */
    public static final int PLAYBACK_POSITION_REFRESH_INTERVAL_MS = 20;

    /**
     * Application context, so the engine keeps no reference to an activity; it is only used to
     * reach the audio service.
     */
    private final Context mContext;
    /**
     * Last file passed to loadMediaFile; reset reloads it.
     */
    private File mFile;
    private MediaPlayerListener mListener;

    /**
     * Created lazily and nulled by release; play, pause, the seeks, reset and isPlaying do
     * nothing, or return false, while it is null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Null whenever no polling runs, because a shut-down executor cannot take new tasks; stop
     * discards it and start makes a fresh one.
     */
    private ScheduledExecutorService mExecutor;
    private Runnable mSeekbarPositionUpdateTask;

    public MediaPlayerEngine(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Creates the player only once, so later loads reuse it. On completion, polling stops with a
     * reset to position 0, then the listener gets COMPLETED followed by onPlaybackCompleted.
     */
    private void initializeMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopUpdatingCallbackWithPosition(true);
                    ClientLog.i(LOG_TAG, "MediaPlayer playback completed");
                    if (mListener != null) {
                        mListener.onStateChanged(MediaPlayerListener.State.COMPLETED);
                        mListener.onPlaybackCompleted();
                    }
                }
            });
            ClientLog.i(LOG_TAG, "mMediaPlayer = new MediaPlayer()");
        }
    }

    public void setPlaybackInfoListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Sets the data source and prepares synchronously, then reports duration and position 0. A
     * failure in either step is only logged, so the method still reaches
     * initializeProgressCallback.
     */
    public void loadMediaFile(File file) {

        this.mFile = file;

        initializeMediaPlayer();

        try {
            ClientLog.i(LOG_TAG, "load() {1. setDataSource}");
            mMediaPlayer.setDataSource(mFile.getAbsolutePath());
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "setDataSource exception " + e.getMessage());
        }

        try {
            ClientLog.i(LOG_TAG, "load() {2. prepare}");
            mMediaPlayer.prepare();
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "prepare exception " + e.getMessage());
        }

        initializeProgressCallback();
        ClientLog.i(LOG_TAG, "initializeProgressCallback()");
    }

    public void release() {
        stopUpdatingCallbackWithPosition(false);
        if (mMediaPlayer != null) {
            ClientLog.i(LOG_TAG, "release() and mMediaPlayer = null");
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    public void play() {
        // The isPlaying check keeps a second play from scheduling another polling run on the same
        // executor.
        if (mMediaPlayer != null && ! mMediaPlayer.isPlaying()) {
            ClientLog.i(LOG_TAG, String.format("playbackStart() %s", mFile.getAbsolutePath()));

            mMediaPlayer.start();
            if (mListener != null) {
                mListener.onStateChanged(MediaPlayerListener.State.PLAYING);
            }
            // pause() stops the executor, so each call starts polling again on a new one.
            startUpdatingCallbackWithPosition();
        }
    }

    /**
     * reset() returns the player to its idle state, which setDataSource in loadMediaFile needs.
     * The reload then sends onDurationChanged and onPositionChanged(0) before RESET is reported,
     * and polling stops last.
     */
    public void reset() {
        if (mMediaPlayer != null) {
            ClientLog.i(LOG_TAG, "playbackReset()");
            mMediaPlayer.reset();
            loadMediaFile(mFile);
            if (mListener != null) {
                mListener.onStateChanged(MediaPlayerListener.State.RESET);
            }
            stopUpdatingCallbackWithPosition(true);
        }
    }

    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            stopUpdatingCallbackWithPosition(false);
            if (mListener != null) {
                mListener.onStateChanged(MediaPlayerListener.State.PAUSED);
            }
            ClientLog.i(LOG_TAG, "playbackPause()");
        }
    }

    public void seekTo(int position) {
        if (mMediaPlayer != null) {
            ClientLog.i(LOG_TAG, String.format("seekTo() %d ms", position));
            mMediaPlayer.seekTo(position);
            // Passing true forces a position report even while paused, so a seek made while
            // stopped still reaches the listener.
            updateProgressCallbackTask(true);
        }
    }

    /**
     * Clamps the target to the media range. For example, at 1000 ms with -3000 the target of -2000
     * becomes 0, and at 4500 ms of a 5000 ms file with +1000 the target of 5500 goes to seekToEnd.
     */
    public void seekRelative(int rel_position) {
        if (mMediaPlayer != null) {
            int newPosition = mMediaPlayer.getCurrentPosition() + rel_position;

            if (newPosition < 0) {
                seekTo(0);
            } else if (newPosition > mMediaPlayer.getDuration()) {
                seekToEnd();
            } else {
                seekTo(newPosition);
            }
        }
    }

    public void seekToEnd() {
        if (mMediaPlayer != null) {
            ClientLog.i(LOG_TAG, "seekToEnd");
            mMediaPlayer.seekTo(mMediaPlayer.getDuration());
            updateProgressCallbackTask(true);
        }
    }

    public void setSpeakerphoneOn() {
        setSpeakerphone(true);
    }

    public void setSpeakerphoneOff() {
        setSpeakerphone(false);
    }

    /**
     * The mode is set to in-communication for both true and false, so it stays changed after the
     * speaker is turned off.
     */
    public void setSpeakerphone(boolean value) {
        ClientLog.i(LOG_TAG, "setSpeakerphone " + value);
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(value);
    }

    /**
     * Polls at once (delay 0) and then at each interval. The task runs on the executor's own
     * thread, so polled onPositionChanged calls arrive off the caller's thread.
     */
    private void startUpdatingCallbackWithPosition() {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        if (mSeekbarPositionUpdateTask == null) {
            mSeekbarPositionUpdateTask = new Runnable() {
                @Override
                public void run() {
                    updateProgressCallbackTask(false);
                }
            };
        }
        mExecutor.scheduleAtFixedRate(
                mSeekbarPositionUpdateTask,
                0,
                PLAYBACK_POSITION_REFRESH_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow also interrupts a poll in progress. The flag decides whether the listener is
     * told position 0; completion and reset pass true, while pause and release pass false.
     */
    private void stopUpdatingCallbackWithPosition(boolean resetUIPlaybackPosition) {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
            mSeekbarPositionUpdateTask = null;
            if (resetUIPlaybackPosition && (mListener != null)) {
                mListener.onPositionChanged(0);
            }
        }
    }

    /**
     * Polling passes false, so nothing is sent once playback has stopped.
     */
    private void updateProgressCallbackTask(boolean allowWhenNotPlaying) {
        if (mMediaPlayer != null && (mMediaPlayer.isPlaying() || allowWhenNotPlaying)) {
            int currentPosition = mMediaPlayer.getCurrentPosition();
            if (mListener != null) {
                mListener.onPositionChanged(currentPosition);
            }
        }
    }

    // Reports the media duration and the initial playback position to the listener.
    public void initializeProgressCallback() {
        // Needs an existing player, so it must follow loadMediaFile. The log converts milliseconds
        // to whole seconds, so 95500 ms prints as 95 sec.
        final int duration = mMediaPlayer.getDuration();
        if (mListener != null) {
            mListener.onDurationChanged(duration);
            mListener.onPositionChanged(0);
            ClientLog.i(LOG_TAG, String.format("firing setPlaybackDuration(%d sec)", TimeUnit.MILLISECONDS.toSeconds(duration)));
            ClientLog.i(LOG_TAG, "firing setPlaybackPosition(0)");
        }
    }

}
