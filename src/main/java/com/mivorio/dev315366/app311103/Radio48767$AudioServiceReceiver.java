/*
 * Mirrors the audio service's playback broadcasts onto the activity's controls, but only while the
 * service is playing the activity's own playlist. The activity creates and registers it in onStart
 * and unregisters it in onStop. It reads the activity's audioService, seekBar and statusText
 * fields directly and changes the screen through Radio48767's static helpers. STATE_CHANGED sets
 * buttons, blinking and elapsed time per PlaybackState and then redraws the list. POSITION_CHANGED
 * moves the seek bar and elapsed text, while NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the track
 * title.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio48767$AudioServiceReceiver extends BroadcastReceiver
{

    /**
     * Set once in the constructor; every branch reads and updates the activity through it.
     */
    final Radio48767 activity;

    public Radio48767$AudioServiceReceiver(Radio48767 activity)
    {
        super();
        this.activity = activity;
    }

    /**
     * Every action is dropped unless the service and the activity hold the same playlist.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // isPlayingThisPlaylist needs a service, a playlist and isSamePlaylist agreeing, so
        // broadcasts about another playlist change nothing on screen.
        if(activity.isPlayingThisPlaylist())
        {
            if("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.STATE");
                intent.getIntExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the extra names no PlaybackState
                // constant, and NullPointerException when the extra is absent.
                switch(PlaybackState.valueOf(stateString))
                {
                // Preparing: the title comes from the service when one is set, pause is shown,
                // blinking stops and the position resets to 0:00.
                case Preparing:
                    if(activity.audioService != null)
                        Radio48767.updateTrackTitle(activity, activity.audioService.getNowPlayingText());
                    Radio48767.refreshPlayButtons(activity, true);
                    Radio48767.stopTimeBlinking(activity);
                    if(activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    Radio48767.updateElapsedText(activity, "0:00");
                    break;

                // Stopped: resetSeekBar looks the bar up if needed and zeroes it along with the
                // elapsed text, play is shown again and blinking stops.
                case Stopped:
                    Radio48767.resetSeekBar(activity);
                    Radio48767.refreshPlayButtons(activity, false);
                    Radio48767.stopTimeBlinking(activity);
                    // The title is cleared unless it is exactly the no_track string; a null
                    // statusText leaves the title as it is.
                    if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        Radio48767.updateTrackTitle(activity, "");
                    break;

                // Playing: updateNowPlaying refreshes the elapsed time and buttons and, while
                // playing, posts the position updater one second later; the explicit
                // refreshPlayButtons(true) then shows pause.
                case Playing:
                    Radio48767.isSeekable();
                    Radio48767.showsElapsedTime();
                    activity.updateNowPlaying();
                    Radio48767.refreshPlayButtons(activity, true);
                    Radio48767.stopTimeBlinking(activity);
                    break;

                // Paused: play is shown again and the elapsed time starts blinking through the
                // activity's progress timer.
                case Paused:
                    Radio48767.refreshPlayButtons(activity, false);
                    Radio48767.startTimeBlinking(activity);
                    break;

                default:
                    break;
                }
                // After every state change the list is redrawn so rows that depend on playback
                // state follow it; the cast requires the adapter to be a BaseAdapter.
                BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
                if(listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            } else
            if("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is moved only when it has already been looked up; otherwise only
                // the elapsed text changes. A missing extra counts as position 0, shown as 0:00.
                if(activity.seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    Radio48767.updateElapsedText(activity, Radio48767.formatPosition(position));
                } else
                {
                    Radio48767.showsElapsedTime();
                    int position = intent.getIntExtra("com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
                    Radio48767.updateElapsedText(activity, Radio48767.formatPosition(position));
                }
            } else
            if("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track string.
                Radio48767.showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // A non-empty text is blanked when the service is stopped and the current
                    // title is not no_track, matching what the Stopped case does to the title.
                    if(activity.audioService != null && activity.audioService.getPlaybackState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        nowPlayingText = "";
                } else
                {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                Radio48767.updateTrackTitle(activity, nowPlayingText);
            } else
            if(!"com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev315366.app311103.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED fails the first test and changes nothing, so only ERROR reaches
                // here; an error without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    Radio48767.updateTrackTitle(activity, errorMessage);
            }
        }
    }
}
