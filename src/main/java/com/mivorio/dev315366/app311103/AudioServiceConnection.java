/*
 * Connects a Radio48766 activity to the audio service and keeps the two in step. Once connected,
 * it stores the service, marks it bound and refreshes the now-playing display. It then reconciles
 * the activity's playlist with the service's and starts a pending auto-play. On disconnect it only
 * resets the bound flag. All state is in fields of the Radio48766 given to the constructor.
 */
package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Radio48766 radio;

    AudioServiceConnection(Radio48766 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
        // The binder must be a ServiceBinder that returns an AudioService, or these casts throw
        // ClassCastException.
        radio.audioService = (AudioService) ((ServiceBinder) rawBinder).getService();

        radio.serviceBound = true;
        radio.updateNowPlaying();

        // Only a paused service that is playing this activity's playlist calls startTimeBlinking.
        if ((radio.audioService != null) && radio.isPlayingThisPlaylist() && radio.audioService.getPlaybackState() == PlaybackState.Paused) {
            Radio48766.startTimeBlinking(radio);
        }

        if ((radio.playlist != null) && (radio.audioService != null)) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();

            // An absent or empty service playlist is replaced by the activity's own playlist.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.notifyPlaylistChanged();
                radio.audioService.setAutoResume(Radio48766.usesAudioCache());
            } else if (radio.playlist.isSamePlaylist(servicePlaylist)) {
                // For a matching playlist, the activity and its list adapter take the service's
                // instance, so all of them share one object. A different non-empty playlist leaves
                // both sides unchanged.
                radio.playlist = servicePlaylist;
                radio.audioService.notifyPlaylistChanged();
                radio.audioService.setAutoResume(Radio48766.usesAudioCache());

                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // Runs only after the playlist sync and only when both playlist and service are
            // non-null; clearing the flag keeps auto-play to one run.
            if (radio.autoPlayPending) {
                Radio48766.playFirstTrack(radio);
                Radio48766.clearAutoPlayPending(radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }
}
