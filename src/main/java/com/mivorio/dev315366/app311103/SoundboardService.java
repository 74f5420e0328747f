/*
 * Audio service for a soundboard that routes start intents by their action string to the inherited
 * play, pause, skip, stop, rewind, URL and conditional pause or play handlers, and supplies those
 * action names and its notification ids. Starting a sound while one is already playing first
 * rewinds the player to zero, then runs the normal start path. Once the player is prepared, the
 * state becomes Playing, the notification shows the now-playing text, and the player starts.
 */
package com.mivorio.dev315366.app311103;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getStartNotificationId() {
        return 1;
    }

    @Override
    final int getStopNotificationId() {
        return 2;
    }

    @Override
    public final String getActionPlay() {
        return "com.mivorio.dev315366.app311103." + "soundboard.action.PLAY";
    }

    @Override
    public final String getActionPause() {
        return "com.mivorio.dev315366.app311103." + "soundboard.action.PAUSE";
    }

    @Override
    public final String getActionStop() {
        return "com.mivorio.dev315366.app311103." + "soundboard.action.STOP";
    }

    @Override
    public final String getActionSkip() {
        return "com.mivorio.dev315366.app311103." + "soundboard.action.SKIP";
    }

    @Override
    public final String getActionRewind() {
        return "com.mivorio.dev315366.app311103." + "soundboard.action.REWIND";
    }

    @Override
    final void updateFocusState() {
        // Focus on the music stream is requested only when not already focused and a helper
        // exists; a refused request leaves the state as it was, so the next call asks again.
        if (focusState != FocusState.Focused && focusHelper != null) {
            if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void startPlayback(Intent intent) {
        // Restart a sound that is already playing from the beginning
        if (playbackState == PlaybackState.Playing && player != null && player.supports(MediaAction.SEEK_TO)) {
            // The rewind is guarded by the supports check because not every player can seek;
            // without it, the sound is passed straight to the base start.
            player.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    protected final void onPlaybackPause() {
    }

    @Override
    protected final void onPlaybackResume() {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onPlaybackStop() {
    }

    @Override
    protected final void onSourceChanged(String url) {
    }

    @Override
    protected final void onSourceProgress(String url, long progress) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once preparation finishes; the notification text is the now-playing text followed
        // by the localized playing label in parentheses, for example a title T and label L give "T
        // (L)".
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Each comparison calls equals on the known action string, so a null action matches
            // nothing and, like an unknown action, falls through with no request processed.
            if (getActionPlay().equals(action)) {
                startPlayback(intent);
            } else if (getActionPause().equals(action)) {
                processPauseRequest(true);
            } else if (getActionSkip().equals(action)) {
                processSkipRequest();
            } else if (getActionStop().equals(action)) {
                processStopRequest();
            } else if (getActionRewind().equals(action)) {
                processRewindRequest();
            } else if ("com.mivorio.dev315366.app311103.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.mivorio.dev315366.app311103.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                processPauseIfPlayingRequest();
            } else if ("com.mivorio.dev315366.app311103.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }

        return START_NOT_STICKY; // Don't recreate if killed!
    }
}
