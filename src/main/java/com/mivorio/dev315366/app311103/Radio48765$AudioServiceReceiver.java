/*
 * Mirrors audio service broadcasts onto the owning Radio48765 screen. State changes swap the play
 * and pause buttons and reset the seek bar and elapsed time. They start the progress timer on
 * Paused, stop it in the other handled states, and then redraw the track list. Position changes
 * move the seek bar and time label, and now-playing text or error broadcasts rewrite the track
 * title. A broadcast is dropped unless the service holds the owner's playlist. The owner registers
 * this receiver in onStart and unregisters it in onStop, and the receiver writes the owner's
 * package-visible fields directly.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio48765$AudioServiceReceiver extends BroadcastReceiver {

    final Radio48765 owner;

	/**
	 * The owner is fixed at construction, and every handler below reads and writes its views and
	 * fields.
	 */
	public Radio48765$AudioServiceReceiver(Radio48765 context) {
        this.owner = context;
    }

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// The playlist check runs before the action is examined, so it filters position, title and
		// error broadcasts as well as state changes.
		if (!this.owner.isPlayingThisPlaylist()) return;
		if ("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.STATE");
			intent.getIntExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 0);
			// Enum.valueOf throws IllegalArgumentException for a name that is not a PlaybackState
			// constant, and NullPointerException when the STATE extra is missing.
			PlaybackState state = PlaybackState.valueOf(stateName);
			switch (state) {
			case Stopped:
				// The owner's onStop clears the seek bar reference, so it is looked up again here
				// before being reset.
				if (owner.seekBar == null) {
					owner.seekBar = (SeekBar)owner.findViewById(R.id.seekbar);
				}
				if (owner.seekBar != null)
					owner.seekBar.setProgress(0);
				owner.setCurrentTime("0:00");
				owner.updatePlayButtons(false);
				// The time view is made VISIBLE right after the timer stops, and only when both
				// the timer and the view exist.
				if (owner.progressTimer != null) {
					if (owner.currentTimeView != null) {
						owner.progressTimer.stop();
						owner.currentTimeView.setVisibility(View.VISIBLE);
					}
				}
				// The title is blanked unless it currently shows the no_track text, so a "no
				// track" message survives a stop.
				if (owner.statusText != null && !owner.statusText.equals(owner.getString(R.string.no_track))) {
					owner.setTrackTitle("");
				}
				break;
			case Preparing:
				// While preparing, the title comes straight from the service's now-playing text,
				// and the seek bar and time restart at zero.
				if (owner.audioService != null) {
					String title = owner.audioService.getNowPlayingText();
					owner.setTrackTitle(title);
				}
				owner.updatePlayButtons(true);
				if (owner.progressTimer != null) {
					if (owner.currentTimeView != null) {
						owner.progressTimer.stop();
						owner.currentTimeView.setVisibility(View.VISIBLE);
					}
				}
				if (owner.seekBar != null)
					owner.seekBar.setProgress(0);
				owner.setCurrentTime("0:00");
				break;
			case Playing:
				// updatePlaybackUi sets the time from the service's current position and schedules
				// the time updater, so this case only handles the buttons and the timer.
				owner.updatePlaybackUi();
				owner.updatePlayButtons(true);
				if (owner.progressTimer != null) {
					if (owner.currentTimeView != null) {
						owner.progressTimer.stop();
						owner.currentTimeView.setVisibility(View.VISIBLE);
					}
				}
				break;
			case Paused:
				owner.updatePlayButtons(false);
				if (owner.progressTimer != null) {
					// Paused is the only state that starts the progress timer; Stopped, Preparing
					// and Playing stop it.
					owner.progressTimer.start();
				}
				break;
			default:
				break;
			}
			// Rows are redrawn after each state broadcast so the list can show the new state of
			// the current track. The cast assumes the list adapter is a BaseAdapter.
			BaseAdapter listAdapter = (BaseAdapter)owner.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED".equals(action)) {
			if (owner.seekBar != null) {
				// Both branches format the same SEEK_POSITION extra, which defaults to 0. They
				// differ only in whether a seek bar exists to move.
				int position = intent.getIntExtra("com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
				owner.seekBar.setProgress(position);
				String text = FormatUtils.formatDuration(position);
				owner.setCurrentTime(text);
			} else {
				int position = intent.getIntExtra("com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
				String text = FormatUtils.formatDuration(position);
				owner.setCurrentTime(text);
			}
		} else if ("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String title = intent
				.getStringExtra("com.mivorio.dev315366.app311103.extra.NOW_PLAYING_TEXT");
			// A missing or empty text becomes the no_track string. A non-empty text is blanked
			// when the service is Stopped and the current title is not no_track. For example, with
			// the service stopped and statusText "Song A", a new text "Song B" leaves the title
			// empty.
			if ((title == null) || (title.length() == 0)) {
				title = owner.getString(R.string.no_track);
			} else {
				if ((owner.audioService != null)
					&& (owner.audioService.getPlaybackState() == PlaybackState.Stopped)) {
					if ((owner.statusText != null)
						&& !owner.statusText.equals(owner.getString(R.string.no_track))) {
						title = "";
					}
				}
			}
			owner.setTrackTitle(title);
		} else if ("com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED".equals(action)) {
			// nothing to update on track change
		} else if ("com.mivorio.dev315366.app311103.broadcast.ERROR".equals(action)) {
			String errorMessage = intent
				.getStringExtra("com.mivorio.dev315366.app311103.extra.ERROR_MESSAGE");
			// A broadcast without ERROR_MESSAGE leaves the title unchanged.
			if (errorMessage != null)
				this.owner.setTrackTitle(errorMessage);
		}
	}

}
