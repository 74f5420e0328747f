/*
 * Completes the playlist round trip that Radio48769 starts with loadPlaylist or expandPlaylist. On
 * a loaded or expanded broadcast it takes the playlist left in Radio48769_PlaylistManager's static
 * slot, installs it in the activity and its list, and hands it to the audio service. A failed load
 * falls back to a fresh expansion, and an ERROR broadcast whose status is ERROR_EXPANDING clears
 * the refresh spinner. The syncWithService decision is made before radio.playlist is replaced, so
 * it compares the service's playlist with the old one.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48769$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio48769 radio;

    public Radio48769$PlaylistManagerReceiver(Radio48769 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean syncWithService;
        String action = intent.getAction();

        if ("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                action)) {
            syncWithService = false;

            // The service takes the new playlist only if it has none yet or holds the same logical
            // playlist the activity showed until now. A service busy with another playlist is left
            // alone.
            if (radio.audioService != null && (radio.audioService.getPlaylist() == null
                    || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))) {
                syncWithService = true;
            }

            // Repeat is forced off. The shuffle mode comes from getPlaylistMode, which is read
            // before the swap and so still reflects the old playlist, keeping the user's choice.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = radio.getPlaylistMode();
            // If the manager left no playlist in the slot, nothing changes and the current list
            // stays.
            Playlist p = Radio48769_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                radio.playlist = p;

                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);
                // pushPlaylistToService keeps the service's current track selected in the new
                // playlist and returns early when the service holds an unrelated playlist. The
                // syncWithService step below then sets the playlist outright.
                Radio48769.pushPlaylistToService(radio, radio.playlist);

                radio.refreshList(radio.getListView());

                // Only the loaded case saves here. The expand request already asked the manager to
                // save after expanding.
                radio.savePlaylist();

                // Hand the new playlist to the service if it had none or
                // the same one
                if (syncWithService) {
                    // audioService is non-null here, because syncWithService was only set when it
                    // was non-null.
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.notifyPlaylistChanged();
                }

                radio.updateNowPlaying();

                // When the reloaded playlist is the one paused in the service, the paused time
                // resumes blinking.
                if (radio.audioService != null && radio.isPlayingThisPlaylist()
                        && radio.audioService.getPlaybackState() == PlaybackState.Paused) {
                    Radio48769.startTimeBlinking(radio);
                }
            }
        }
        else if ("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // When a stored playlist could not be loaded, a new expansion starts. Its result comes
            // back to this receiver as PLAYLIST_EXPANDED.
            radio.expandPlaylist();
        }
        else if ("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            syncWithService = false;

            if (radio.audioService != null && (radio.audioService.getPlaylist() == null
                    || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))) {
                syncWithService = true;
            }

            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = radio.getPlaylistMode();
            Playlist p = Radio48769_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                radio.playlist = p;

                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);
                Radio48769.pushPlaylistToService(radio, radio.playlist);

                radio.refreshList(radio.getListView());

                // Hand the new playlist to the service if it had none or
                // the same one
                if (syncWithService) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.notifyPlaylistChanged();
                }
            }

            // The spinner is hidden even when the slot was empty, so a finished expansion never
            // leaves it spinning.
            radio.hideRefreshProgress();
        }
        else if (!"com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                action)
                && "com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.ERROR".equals(action)) {

            // Determine what was done with the playlist
            String statusStr = intent.getStringExtra(
                    "com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                PlaylistStatus playlistStatus;
                try {
                    playlistStatus = PlaylistStatus.valueOf(
                            statusStr);
                }
                catch (IllegalArgumentException ex) {
                    // An unknown status name is ignored instead of crashing the receiver.
                    return;
                }
                // Only ERROR_EXPANDING changes the UI; other error statuses leave the screen as it
                // is.
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        radio.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
