/*
 * Turns the audio service's broadcasts into updates of the activity's play and pause buttons, seek
 * bar, elapsed-time text and track title. A broadcast is dropped unless isServicePlayingPlaylist
 * says the bound service holds the activity's own playlist. A state change updates buttons, timer
 * and seek bar for that state and then redraws the list rows. Position, now-playing text and error
 * broadcasts each change one or two views and return. The receiver works directly on
 * package-visible fields of the activity, which registers it in onStart and unregisters it in
 * onStop.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio48763$AudioServiceReceiver extends BroadcastReceiver {
	final Radio48763 activity;
	public Radio48763$AudioServiceReceiver(
			Radio48763 activity) {
		super();
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every action is ignored unless the service is bound and holds this activity's playlist,
		// so broadcasts about another list leave the screen alone.
		if (activity.isServicePlayingPlaylist()) {
			if ("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.STATE");
				intent.getIntExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE",
						0);
				// The STATE extra must be the exact name of a PlaybackState constant; valueOf
				// throws for a missing or unknown name.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
					// A new track is starting: the title comes from the service, the pause button
					// shows, the timer stops with the time visible, and the seek bar and time text
					// reset to zero.
					case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
						// The true argument is checked again inside against
						// isServicePlayingPlaylist, which has already passed here.
						activity.updatePlayPauseButtons(true);
                        if (activity.progressTimer != null &&
                        		activity.timeCurrentView != null) {
                            activity.progressTimer.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
						break;
					// refreshNowPlaying reads the position from the service and, while it plays,
					// posts refreshRunnable for one second later.
					case Playing:
						activity.refreshNowPlaying();
						activity.updatePlayPauseButtons(true);
                        if (activity.progressTimer != null &&
                        		activity.timeCurrentView != null) {
                            activity.progressTimer.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
						break;
					// progressTimer runs only in the paused state; the Preparing, Playing and
					// Stopped branches stop it and make the time view visible again.
					case Paused:
						activity.updatePlayPauseButtons(false);
			            if (activity.progressTimer != null) {
			                activity.progressTimer.start();
			            }
						break;
					// onStop clears seekBar, so it is looked up again before being reset. The
					// title is blanked only when it holds text other than no_track; a null
					// statusText leaves it unchanged.
					case Stopped:
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
						activity.updatePlayPauseButtons(false);
                        if (activity.progressTimer != null &&
                        		activity.timeCurrentView != null) {
                            activity.progressTimer.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.statusText != null &&
                        		!activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change, including states with no branch of
				// their own.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(FormatUtils.formatDuration(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
                    activity.setTimeText(FormatUtils.formatDuration(position));
                }
				return;
            } else if ("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. Otherwise, when the service is stopped and
				// the title already shows something other than no_track, the text is blanked
				// instead, so a late update cannot bring a title back after a stop.
				if (msg == null || msg.length() == 0) {
				    msg = activity.getString(R.string.no_track);
				} else if (activity.audioService != null &&
				        activity.audioService.getPlaybackState() == PlaybackState.Stopped &&
				        activity.statusText != null &&
				        !activity.statusText.equals(activity.getString(R.string.no_track))) {
				    msg = "";
				}
				activity.setTrackTitle(msg);
				return;
			} else if ("com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev315366.app311103.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title in place.
				String errorMsg = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
				    activity.setTrackTitle(errorMsg);
                }
				return;
			}
		}
	}
}
