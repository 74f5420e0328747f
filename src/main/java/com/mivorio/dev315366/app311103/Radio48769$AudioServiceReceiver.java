/*
 * Turns broadcasts from the audio service into updates of a Radio48769 activity's controls: track
 * title, play and pause buttons, seek bar, elapsed time and list rows. Every action is ignored
 * unless the service's playlist is the activity's own, as checked by isPlayingThisPlaylist, so
 * playback started from another screen leaves this one alone. A state change arrives as an enum
 * name string that is parsed into PlaybackState. Position changes carry milliseconds for both the
 * seek bar and the time text. Now-playing text and error broadcasts replace the title.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio48769$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The class's host activity.
     */
    final Radio48769 radio;

    /**
     * Creates a receiver that updates the given activity.
     *
     * @param radio the host activity.
     */
    public Radio48769$AudioServiceReceiver(Radio48769 radio) {
        this.radio = radio;
    }

    /**
     * Maps the STATE extra to a PlaybackState, or returns null when the extra is missing or names
     * no constant. valueOf throws IllegalArgumentException on an unknown name and is
     * case-sensitive, so "playing" fails where "Playing" matches. A null result makes onReceive
     * return before touching the UI.
     */
    private static PlaybackState parsePlaybackState(String stateStr) {
        if (stateStr == null) {
            return null;
        }
        try {
            return PlaybackState.valueOf(stateStr);
        }
        catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The guard needs both radio.audioService and radio.playlist to be set. Broadcasts that
        // arrive before the service is bound, or while it plays a different playlist, are dropped.
        if (radio.isPlayingThisPlaylist()) {
            if ("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED".equals(action)) {
                // Update the UI to match the player state
                String stateStr =
                        intent.getStringExtra("com.mivorio.dev315366.app311103.extra.STATE");

                intent.getIntExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 0);

                PlaybackState playbackState = parsePlaybackState(stateStr);
                if (playbackState == null) {
                    return;
                }

                // Each case sets the buttons and the blinking explicitly. The screen's look then
                // depends only on the latest state, not on which states came before.
                switch (playbackState) {
                    // Preparing counts as playing for the buttons, so pause shows at once. The
                    // title is taken from the service, and the seek bar and time go back to zero
                    // for the new track.
                    case Preparing:
                        if (radio.audioService != null) {
                            radio.setTrackTitle(radio.audioService
                                    .getNowPlayingText());
                        }
                        radio.updatePlayPauseButtons(true);
                        Radio48769.stopTimeBlinking(radio);
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        break;

                    // resetSeekBar looks up the seek bar again if onStop cleared it, unlike the
                    // Preparing case, which only resets a bar that is still cached.
                    case Stopped:
                        Radio48769.resetSeekBar(radio);
                        radio.updatePlayPauseButtons(false);
                        Radio48769.stopTimeBlinking(radio);

                        // Clear the title unless it's still the initial "no track" text
                        if (radio.statusText != null &&
                                !radio.statusText.equals(radio.getString(R.string.no_track))) {
                            radio.setTrackTitle("");
                        }
                        break;

                    // updateNowPlaying reloads the title and position from the service. While the
                    // service reports playing, it also schedules the one-second progress updater.
                    case Playing:
                        radio.updateNowPlaying();
                        radio.updatePlayPauseButtons(true);
                        Radio48769.stopTimeBlinking(radio);
                        break;

                    // The last shown time stays and blinks.
                    case Paused:
                        // The pause button is hidden and the time starts blinking through
                        // progressTimer. The next Preparing, Stopped or Playing state stops the
                        // blinking.
                        radio.updatePlayPauseButtons(false);
                        Radio48769.startTimeBlinking(radio);
                        break;

                    default:
                        break;
                }

                // After any valid state change the rows are redrawn, so per-row indicators follow
                // the new state. This step is skipped when the state string failed to parse.
                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in milliseconds and is used both as seek bar progress and as the
                // duration to format. The else branch still updates the time when the seek bar
                // reference is null, because setTimeText finds its own view.
                if (radio.seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(
                            FormatUtils.formatDuration(position));
                }
                else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);

                    radio.setTimeText(
                            FormatUtils.formatDuration(position));

                }
            }
            else if ("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingTextStr =
                        intent.getStringExtra(
                                "com.mivorio.dev315366.app311103.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string rather than a blank title.
                if (nowPlayingTextStr == null ||
                        nowPlayingTextStr.length() == 0) {
                    nowPlayingTextStr = radio.getString(R.string.no_track);
                }
                else if (radio.audioService != null &&
                        radio.audioService.getPlaybackState() == PlaybackState.Stopped &&
                        radio.statusText != null &&
                        !radio.statusText.equals(radio.getString(R.string.no_track))) {
                    // Once stopped, clear the title unless it's still the
                    // initial "no track" text
                    nowPlayingTextStr = "";
                }

                radio.setTrackTitle(nowPlayingTextStr);
            }
            else if (!"com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev315366.app311103.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra(
                                "com.mivorio.dev315366.app311103.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    radio.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
