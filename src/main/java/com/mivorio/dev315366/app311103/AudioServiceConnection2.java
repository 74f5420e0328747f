package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playlist screen to the audio service. When the two playlists differ, the service's
 * playlist wins.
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
        Radio48769.refreshPlaybackState();

        radio.updateNowPlaying();
        // A paused session of this playlist needs its controls redrawn.
        if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getPlaybackState() == PlaybackState.Paused) {
            radio.updatePlaybackUi();
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist activePlaylist = radio.audioService.getPlaylist();
            // If the service has no playlist or an empty one, it takes this playlist and starts
            // playing.
            if (activePlaylist == null || activePlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.play();
                radio.audioService.setPlaylistOffset(Radio48769.getPlaylistOffset());
            } else if (radio.playlist.isDifferentFrom(activePlaylist)) {
                radio.playlist = activePlaylist;
                radio.audioService.play();
                radio.audioService.setPlaylistOffset(Radio48769.getPlaylistOffset());
                Radio48769.getPlaylistOffset();

                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(activePlaylist);
                }
            }

            Radio48769.getPlaylistOffset();
            // The selection is restored only after the playlist has been settled.
            if (radio.pendingSelection) {
                radio.restorePlaylistSelection();
                radio.scrollToSelection();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }
}
