/*
 * Turns the audio service's broadcasts into updates of the activity's title, elapsed time, seek
 * bar, play and pause buttons and time blinking. Each broadcast is first checked against the
 * activity's playlist, and nothing happens unless the service is playing that same playlist. The
 * state, position, now-playing text and error actions each take their own branch, and any other
 * action has no effect. The activity registers an instance in onStart and unregisters it in
 * onStop, so updates arrive only while it is started.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio48766$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Activity whose fields and static helpers every branch reads and writes; set once by the
	 * constructor.
	 */
	final Radio48766 activity;
	
	public Radio48766$AudioServiceReceiver(Radio48766 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// isPlayingThisPlaylist is also false while the service is unbound or the activity has no
		// playlist, so broadcasts that arrive before binding are dropped too.
		if (!activity.isPlayingThisPlaylist()) {
			return;
		}
		
		if ("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.STATE");
			intent.getIntExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 0);
			// The STATE extra must be present and spell a PlaybackState constant exactly; valueOf
			// throws on a null or unknown name.
			PlaybackState state = PlaybackState.valueOf(stateName);
			switch (state) {
			case Preparing: {
				// Preparing shows the new track from its start: its title, the pause button, a
				// steady clock, and a seek bar and clock set back to zero.
				if (activity.audioService != null) {
					Radio48766.showTrackTitle(activity, activity.audioService.getNowPlayingText());
				}
				Radio48766.showPlaying(activity, true);
				Radio48766.stopTimeBlinking(activity);
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				Radio48766.showTimeText(activity, "0:00");
				break;
			}
			case Playing: {
				Radio48766.usesSeekBar();
				Radio48766.showsElapsedTime();
				activity.updateNowPlaying();
				Radio48766.showPlaying(activity, true);
				Radio48766.stopTimeBlinking(activity);
				break;
			}
			case Paused: {
				Radio48766.showPlaying(activity, false);
				// While paused the elapsed time blinks, driven by the activity's progressTimer
				// until a later state stops it.
				Radio48766.startTimeBlinking(activity);
				break;
			}
			case Stopped: {
				Radio48766.resetPosition(activity);
				Radio48766.showPlaying(activity, false);
				Radio48766.stopTimeBlinking(activity);
				String title = activity.statusText;
				// A real track title is blanked when playback stops, but the no-track label, or a
				// missing title, is left on screen.
				if (title != null && !title.equals(activity.getString(R.string.no_track))) {
					title = "";
					Radio48766.showTrackTitle(activity, title);
				}
				break;
			}
			default:
				break;
			}
			
			// Every state change redraws the list so its rows follow the service; the cast relies
			// on the adapter being the PlaylistAdapter set by updateListAdapter.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED".equals(action)) {
			final SeekBar seekBar = activity.seekBar;
			if (seekBar != null) {
				// The seek bar and the clock show the same position; formatTime turns it into text
				// through FormatUtils.formatDuration.
				int position = intent.getIntExtra("com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				Radio48766.showTimeText(activity, Radio48766.formatTime(position));
			}
			else {
					// Without a seek bar only the clock is updated; setTimeText looks up its own
					// view.
					Radio48766.showsElapsedTime();
					int position = intent.getIntExtra("com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
					Radio48766.showTimeText(activity, Radio48766.formatTime(position));
			}
		}
		else if ("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			Radio48766.showsNowPlayingText();
			String title = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.NOW_PLAYING_TEXT");
			// A missing or empty now-playing text shows the no-track label instead.
			if (title == null || title.length() == 0) {
				title = activity.getString(R.string.no_track);
			}
			else {
				// When the service has stopped and a real title is already shown, the incoming
				// text is replaced by an empty string, so a stopped player keeps a blank title.
				if (activity.audioService != null && 
						activity.audioService.getPlaybackState() == PlaybackState.Stopped) {
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						title = "";
					}
				}
			}
			Radio48766.showTrackTitle(activity, title);
		}
		else if ("com.mivorio.dev315366.app311103.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.ERROR_MESSAGE");
			// An error replaces the title with its message; without a message the title stays as
			// it was.
			if (errorMessage != null) {
				Radio48766.showTrackTitle(activity, errorMessage);
			}
		}
	}
}
