/*
 * Applies the playlist manager service's broadcasts to the Radio48768 screen. Loaded and expanded
 * broadcasts take the manager's current playlist, force repeat off and keep the screen's shuffle
 * mode. The playlist is then installed as the activity's playlist, passed to the playback service
 * and shown in a rebuilt list. The loaded path also saves it and refreshes the now-playing
 * display, while the expanded path hides the refresh spinner. A not-loaded broadcast makes the
 * activity expand the playlist from its resources, saved broadcasts are ignored, and errors hide
 * the spinner only when expansion failed.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48768$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio48768 activity;

    public Radio48768$PlaylistManagerReceiver(Radio48768 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This is used as a boolean. 1 means the service should also be given the new playlist
        // below, and 0 means the service is left alone.
        int syncWithService = 1;
        Playlist playlist;
        if ("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed against the activity's old playlist, before it is replaced below.
            // syncWithService stays 1 only when the service exists and holds no playlist or one
            // with the same source, so audioService is non-null wherever syncWithService != 0.
            if ((this.activity.audioService == null) || (((this.activity.audioService.getPlaylist()) != null) && (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))) {
                syncWithService = 0;
            }
            // Repeat is always reset to OFF for a loaded playlist, whatever repeat mode was stored
            // earlier.
            RepeatMode repeatMode = RepeatMode.OFF;
            // This is read before the playlist is replaced, so the mode comes from the activity's
            // old playlist, else from the service, else SEQUENTIAL.
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            playlist = Radio48768_PlaylistManager.getCurrentPlaylist();
            // With no current playlist in the manager, the activity keeps its existing playlist
            // and list.
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);

                this.activity.syncServicePlaylist(this.activity.playlist);

                this.activity.updateListAdapter(this.activity.getListView());
                // Writes the playlist back through the manager, which also makes it the manager's
                // current playlist.
                this.activity.savePlaylist();

                // syncServicePlaylist can return without handing over the playlist. This repeats
                // the hand-over when, before the swap, the service held no playlist or one from
                // the same source.
                if (syncWithService != 0) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
                this.activity.updateNowPlaying();
                // Restores the blinking time label when the service is paused on this playlist,
                // since updateNowPlaying does not start the blinking.
                if ((this.activity.audioService != null) && (this.activity.isPlayingThisPlaylist())
                        && (this.activity.audioService.getPlaybackState() == PlaybackState.Paused))
                    this.activity.startTimeBlinking();
            }
        } else if ("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            this.activity.expandPlaylist();
        } else if ("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // This is the same test as in the loaded branch, again made before the activity's
            // playlist is replaced.
            if ((this.activity.audioService == null) || (((this.activity.audioService.getPlaylist()) != null) && (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))) {
                syncWithService = 0;
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            playlist = Radio48768_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);

                this.activity.syncServicePlaylist(this.activity.playlist);

                this.activity.updateListAdapter(this.activity.getListView());

                if (syncWithService != 0) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
            }
            // Runs even when no playlist came back, so the spinner does not stay after an expanded
            // broadcast.
            this.activity.hideRefreshProgress();
        } else if (!"com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            if ("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        // Only a failed expansion clears the spinner; other error statuses leave
                        // it as it is.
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
