/*
 * Base for playback callbacks: each callback is an empty package-private method, so a subclass
 * overrides only the ones it needs, and State lists the integer codes passed to onStateChanged.
 */
package quatezo.android.recents;

import androidx.annotation.IntDef;

public abstract class MediaPlayerListener {

    @IntDef({State.INVALID, State.PLAYING, State.PAUSED, State.RESET, State.COMPLETED})
    @interface State {
        int INVALID = -1;
        int PLAYING = 0;
        int PAUSED = 1;
        int RESET = 2;
        int COMPLETED = 3;
    }

    /**
     * Gives a name for logging; any value outside the State constants yields "N/A".
     */
    public static String convertStateToString(@State int state) {
        String stateString = "N/A";
        switch (state) {
            case State.PLAYING:
                stateString = "PLAYING";
                break;
            case State.PAUSED:
                stateString = "PAUSED";
                break;
            case State.RESET:
                stateString = "RESET";
                break;
            case State.COMPLETED:
                stateString = "COMPLETED";
                break;
            case State.INVALID:
                stateString = "INVALID";
                break;
        }
        return stateString;
    }

    /**
     * The engine passes positions in milliseconds, taken from the player.
     */
    void onPositionChanged(int position) {
    }

    void onStateChanged(@State int state) {
    }

    void onPlaybackCompleted() {
    }

    void onDurationChanged(int duration) {
    }
}
