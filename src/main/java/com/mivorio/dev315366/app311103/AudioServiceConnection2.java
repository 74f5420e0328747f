package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playlist screen to the audio service. When the service holds the same playlist, the
 * screen takes over the service's instance.
 */
final class AudioServiceConnection2 implements ServiceConnection {
    final Radio48769 radio;

    AudioServiceConnection2(Radio48769 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder, or this cast throws.
        radio.audioService = (AudioService)((ServiceBinder)service).getService();
        radio.serviceBound = true;

        radio.updateNowPlaying();
        // A paused session of this playlist starts the time blinking.
        if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getPlaybackState() == PlaybackState.Paused) {
            Radio48769.startTimeBlinking(radio);
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist activePlaylist = radio.audioService.getPlaylist();
            // If the service has no playlist or an empty one, it takes this playlist without
            // starting playback.
            if (activePlaylist == null || activePlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.notifyPlaylistChanged();
                radio.audioService.setAutoResume(false);
            } else if (radio.playlist.isSamePlaylist(activePlaylist)) {
                radio.playlist = activePlaylist;
                radio.audioService.notifyPlaylistChanged();
                radio.audioService.setAutoResume(false);

                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(activePlaylist);
                }
            }

            // A pending auto-play starts the first track only after the playlist has been settled.
            if (radio.autoPlayPending) {
                radio.playTrack(0);
                radio.autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }
}
