package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Adopts playlists finished by the playlist manager service and ends the refresh spinner.
 */
public class Radio48768$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio48768 activity;

    public Radio48768$PlaylistManagerReceiver(Radio48768 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String str = intent.getAction();
        int i = 1;
        Playlist playlist;
        if ("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str)) {
            // Computed against the activity's old playlist, before it is replaced below. i stays 1
            // only when the service exists and holds no playlist or one with the same source, so
            // audioService is non-null wherever i != 0.
            if ((this.activity.audioService == null) || (((this.activity.audioService.getPlaylist()) != null) && (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))) {
                i = 0;
            }
            // A loaded playlist always starts with repeat off and the activity's current shuffle
            // mode.
            RepeatMode localRepeatMode = RepeatMode.OFF;
            PlaylistMode localPlaylistMode = this.activity.getPlaylistMode();
            playlist = Radio48768_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(localRepeatMode);
                this.activity.playlist.setPlaylistMode(localPlaylistMode);

                this.activity.syncServicePlaylist(this.activity.playlist);

                this.activity.updateListAdapter(this.activity.getListView());
                // The loaded playlist is written back at once.
                this.activity.savePlaylist();

                if (i != 0) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
                this.activity.updateNowPlaying();
                if ((this.activity.audioService != null) && (this.activity.isPlaybackActive())
                        && (this.activity.audioService.getPlaybackState() == PlaybackState.Paused))
                    this.activity.startTimeBlinking();
            }
        } else if ("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str)) {
            // Nothing could be loaded, so the playlist is built afresh by expanding.
            this.activity.expandPlaylist();
        } else if ("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str)) {
            if ((this.activity.audioService == null) || (((this.activity.audioService.getPlaylist()) != null) && (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))) {
                i = 0;
            }
            RepeatMode localRepeatMode = RepeatMode.OFF;
            PlaylistMode localPlaylistMode = this.activity.getPlaylistMode();
            playlist = Radio48768_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(localRepeatMode);
                this.activity.playlist.setPlaylistMode(localPlaylistMode);

                this.activity.syncServicePlaylist(this.activity.playlist);

                this.activity.updateListAdapter(this.activity.getListView());

                if (i != 0) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
            }
            // The spinner is hidden even when no playlist was produced.
            this.activity.hideRefreshProgress();
        } else if (!"com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) {
            if ("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.ERROR".equals(str)) {
                String status = intent.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING hides the
                    // spinner.
                    PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(status);
                    switch (localPlaylistStatus) {
                        case ERROR_EXPANDING:
                            this.activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
