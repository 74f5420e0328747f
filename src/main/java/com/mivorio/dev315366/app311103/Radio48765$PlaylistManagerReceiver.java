/*
 * Adopts playlists produced by the playlist manager service into the owning Radio48765 screen. On
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED it takes the manager's static current playlist, forces
 * repeat to OFF and keeps the owner's shuffle setting. It then syncs that playlist with the audio
 * service and redraws the list, and a load also writes the playlist back to storage.
 * PLAYLIST_NOT_LOADED starts an expansion. That expansion reports back as PLAYLIST_EXPANDED or as
 * ERROR with status ERROR_EXPANDING, and either one hides the refresh spinner. The owner registers
 * this receiver in onStart and unregisters it in onStop.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48765$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio48765 owner;

    public Radio48765$PlaylistManagerReceiver(Radio48765 context) {
        this.owner = context;
    }

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if ("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// syncPlaylists ends false when no service is bound or the service holds a different
			// playlist; a service with no playlist at all still counts as in sync. It is computed
			// before the owner's playlist is replaced, so the comparison uses the previous
			// playlist.
			boolean syncPlaylists = true;
			if ((this.owner.audioService == null) || ((owner.audioService.getPlaylist() != null)
				&& !owner.audioService.getPlaylist().isSamePlaylist(this.owner.playlist))) {
				syncPlaylists = false;
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			// This is also read before the replacement, so the mode comes from the old playlist,
			// else from the service, else SEQUENTIAL.
			PlaylistMode shuffleMode = owner.getPlaylistMode();
			Playlist playlist = Radio48765_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.owner.playlist = playlist;
				this.owner.playlist.setRepeatMode(repeatMode);
				this.owner.playlist.setPlaylistMode(shuffleMode);
				// syncServicePlaylist copies the service's current track index and playback state
				// into the new playlist before the list is redrawn.
				this.owner.syncServicePlaylist(this.owner.playlist);

				this.owner.refreshList(owner.getListView());
				// Only the load path saves here; the expand request already asks the manager to
				// save after expanding.
				this.owner.savePlaylist();
				// A true syncPlaylists implies that audioService was non-null when the flag was
				// computed.
				if (syncPlaylists) {
					this.owner.audioService.setPlaylist(this.owner.playlist);
					this.owner.audioService.notifyPlaylistChanged();
				}

				owner.updatePlaybackUi();
				if ((this.owner.audioService != null)
					&& this.owner.isPlayingThisPlaylist()) {
					// A paused service restarts the progress timer, matching how the audio service
					// receiver handles Paused.
					if (this.owner.audioService.getPlaybackState() == PlaybackState.Paused) {
						if (this.owner.progressTimer != null) {
							owner.progressTimer.start();
						}
					}
				}
			}
		} else if ("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load falls back to expanding the playlist from the resource arrays.
			owner.expandPlaylist();
		} else if ("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean syncPlaylists = true;
			if ((this.owner.audioService == null) || ((owner.audioService.getPlaylist() != null)
				&& !owner.audioService.getPlaylist().isSamePlaylist(this.owner.playlist))) {
				syncPlaylists = false;
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode shuffleMode = owner.getPlaylistMode();
			Playlist playlist = Radio48765_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.owner.playlist = playlist;
				this.owner.playlist.setRepeatMode(repeatMode);
				this.owner.playlist.setPlaylistMode(shuffleMode);
				this.owner.syncServicePlaylist(this.owner.playlist);

				this.owner.refreshList(owner.getListView());
				if (syncPlaylists) {
					this.owner.audioService.setPlaylist(this.owner.playlist);
					this.owner.audioService.notifyPlaylistChanged();
				}
			}
			// The spinner is hidden even when the manager returned no playlist.
			this.owner.hideRefreshProgress();
		} else if ("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// nothing to do once the playlist is saved
		} else if ("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException if STATUS is not a PlaylistStatus name.
				// Only ERROR_EXPANDING has an effect.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					this.owner.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}

}
