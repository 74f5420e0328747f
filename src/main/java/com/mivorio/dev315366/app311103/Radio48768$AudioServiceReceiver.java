/*
 * Turns playback service broadcasts into updates of the Radio48768 screen. A broadcast is acted on
 * only while the activity's playlist is the one the service holds. State changes set the
 * play/pause buttons, the blinking of the time label, the title and the seek bar, then redraw the
 * list. Position changes move the seek bar and time label, and now-playing text changes and errors
 * replace the title. The receiver reads and writes the activity's package-private fields and
 * methods directly, and the activity registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio48768$AudioServiceReceiver
        extends BroadcastReceiver {
    final Radio48768 activity;

    public Radio48768$AudioServiceReceiver(Radio48768 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        BaseAdapter listAdapter;
        // Without this guard, broadcasts about a playlist started from another screen would
        // overwrite this screen's controls and title.
        if (this.activity.isPlayingThisPlaylist()) {
            if ("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String state = intent
                        .getStringExtra("com.mivorio.dev315366.app311103.extra.STATE");

                intent.getIntExtra(
                        "com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 0);
                // The extra must be the exact name of a PlaybackState constant. A missing extra
                // makes valueOf throw NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                switch (PlaybackState.valueOf(state)) {
                    case Playing:
                        // updateNowPlaying refreshes the time label and, while the service plays,
                        // schedules the seek bar updater one second later.
                        this.activity.updateNowPlaying();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopTimeBlinking();
                        break;
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        // A paused track makes the elapsed time blink until a Playing, Stopped or
                        // Preparing state stops it.
                        this.activity.startTimeBlinking();
                        break;
                    case Stopped:
                        this.activity.resetProgress();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.stopTimeBlinking();
                        // The title is blanked on stop unless it already shows the no_track
                        // string, so that message survives a stop.
                        if ((this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity
                                .getString(R.string.no_track)))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // When audioService is null, the title keeps its previous text while the
                        // buttons, blinking and progress are still reset.
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopTimeBlinking();
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state broadcast, including states the switch
                // ignores, so rows that reflect playback state stay current.
                listAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Both branches set the time label from the same extra, which defaults to 0. Only
                // the seek bar move needs the seek bar to have been looked up already.
                if (this.activity.seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);

                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText(FormatUtils
                            .formatDuration(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);

                    this.activity.setCurrentTimeText(FormatUtils
                            .formatDuration(position));
                }
            } else if ("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev315366.app311103.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text is blanked
                // when the service is stopped and the title is not no_track, which matches the
                // Stopped branch above.
                if ((text == null) || (text.length() == 0))
                    text = this.activity.getString(R.string.no_track);
                else if ((this.activity.audioService != null) &&
                        (this.activity.audioService.getPlaybackState() == PlaybackState.Stopped) &&
                        (this.activity.statusText != null) &&
                        (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))))
                    text = "";
                this.activity.setTrackTitle(text);
            } else if (!"com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev315366.app311103.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev315366.app311103.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (message != null)
                    this.activity.setTrackTitle(message);
            }
        }
    }
}
