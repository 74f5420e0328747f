/*
 * Turns playback broadcasts from the audio service into updates on the Radio48764 screen: the play
 * and pause buttons, the time text and its blinking, the seek bar, the title line and the list
 * rows. A broadcast is acted on only while the service is playing the activity's own playlist. A
 * state change arrives as an enum name, which is parsed and switched on; the list adapter is then
 * told to redraw. Position, now-playing text and error broadcasts reach the screen through the
 * activity's static helpers.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio48764$AudioServiceReceiver extends BroadcastReceiver {
	
	final Radio48764 activity;

    public Radio48764$AudioServiceReceiver(Radio48764 activity) {
		super();
		this.activity = activity;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isServicePlayingPlaylist needs a bound service, an activity playlist, and the same
        // playlist on both sides. Broadcasts about any other playlist therefore leave this screen
        // untouched.
        if (activity.isServicePlayingPlaylist()) {
            if ("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.STATE");
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing.
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped:
                        Radio48764.resetPosition(activity);
                        Radio48764.showPlaying(activity, false);
                        Radio48764.stopTimeBlinking(activity);
                        // On stop the title is cleared, unless it is null or already shows the
                        // no-track text, in which case it stays as it is.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            Radio48764.showStatusText(activity, "");
                        }
                        break;
                    case Preparing:
                        if (activity.audioService != null) {
                            Radio48764.showStatusText(activity, activity.audioService.getNowPlayingText());
                        }
                        // Preparing sets the title from the service and zeroes the seek bar and
                        // the time before the new track starts reporting its position.
                        Radio48764.showPlaying(activity, true);
                        Radio48764.stopTimeBlinking(activity);
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        Radio48764.showTimeText(activity, "0:00");
                        break;
                    case Playing:
                        activity.updateNowPlaying();
                        Radio48764.showPlaying(activity, true);
                        Radio48764.stopTimeBlinking(activity);
                        break;
                    // Paused leaves the last time on screen and starts the blinking timer, while
                    // every other state stops the timer.
                    case Paused:
                        Radio48764.showPlaying(activity, false);
                        Radio48764.startTimeBlinking(activity);
                        break;
                    default:
                        break;
                }
                // The cast assumes the activity's adapter extends BaseAdapter.
                // notifyDataSetChanged lets the rows redraw to show the new playback state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0. The same value drives both the
                    // seek bar and the formatted time text.
                    int pos = intent.getIntExtra("com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(pos);
                    Radio48764.showTimeText(activity, Radio48764.formatTime(pos));
                } else {
                    // Without a seek bar only the time text is updated.
                    int pos = intent.getIntExtra("com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
                    Radio48764.showTimeText(activity, Radio48764.formatTime(pos));
                }
            } else if ("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown as received, except when the service has stopped and the
                // title is not the no-track text; then the title is blanked instead. Empty or
                // missing text shows the no-track string.
                if (text != null && text.length() != 0) {
                    if (activity.audioService != null
                            && activity.audioService.getPlaybackState() == PlaybackState.Stopped &&
                            activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        // Clear the title once playback has stopped
                        text = "";
                    }
                } else {
                    text = activity.getString(R.string.no_track);
                }

                Radio48764.showStatusText(activity, text);
            } else if ("com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev315366.app311103.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio48764.showStatusText(activity, errorMessage);
                }
            }
        }
    }
}
