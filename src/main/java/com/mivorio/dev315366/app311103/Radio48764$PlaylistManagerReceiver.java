/*
 * Handles the result broadcasts of Radio48764_PlaylistManager. For a loaded or expanded playlist,
 * the new playlist is taken from the manager's static current playlist and given repeat off and
 * the activity's playlist mode. It then becomes the activity's playlist, is synced into the audio
 * service and is shown in the list. After a load it is also saved, and the now-playing area is
 * refreshed. A failed load falls back to expanding the playlist, and an expansion result or
 * expansion error hides the refresh spinner.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48764$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Radio48764 activity;

    public Radio48764$PlaylistManagerReceiver(Radio48764 activity) {
		super();
		this.activity = activity;
	}

	@Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // syncPlaylists is decided before activity.playlist is replaced, so it compares the
            // service's playlist with the old one.
            boolean syncPlaylists = false;
            if (activity.audioService != null) {
                Playlist serviceList = activity.audioService.getPlaylist();
                // A service with no playlist, or one on the activity's current playlist, is moved
                // to the new one. A service playing some other playlist is left alone.
                if (serviceList == null || serviceList.isSamePlaylist(activity.playlist)) {
                    syncPlaylists = true;
                }
            }
            // Repeat is forced off on each new playlist. The playlist mode is read while
            // activity.playlist still holds the old playlist, so the shuffle setting carries over.
            final RepeatMode repeatMode = RepeatMode.OFF;
            final PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Radio48764_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                newPlaylist.setRepeatMode(repeatMode);
                newPlaylist.setPlaylistMode(playlistMode);
                // syncServicePlaylist copies the service's current track and playback state into
                // the new playlist before the list is redrawn.
                Radio48764.syncServicePlaylist(activity, activity.playlist);
                Radio48764.updateList(activity, activity.getListView());
                // Starts the manager's SAVE action so the freshly loaded playlist is written back
                // to its JSON file.
                activity.savePlaylist();
                if (syncPlaylists) {
                    // audioService cannot be null here, because syncPlaylists only becomes true
                    // inside the non-null check above.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                activity.updateNowPlaying();
                // A paused service gets its time blinking restarted, since updateNowPlaying only
                // posts the progress runnable while playing.
                if (activity.audioService != null && activity.isServicePlayingPlaylist()) {
                    if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                        Radio48764.startTimeBlinking(activity);
                    }
                }
            }
        } else if ("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // expandPlaylist starts the manager's EXPAND action and shows the spinner when it
            // could build a playlist. The EXPANDED and ERROR branches below hide that spinner.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // The same sync decision as for a load. Unlike the load branch, this one does not save
            // or refresh now-playing, and it hides the spinner even when the manager returned no
            // playlist.
            boolean syncPlaylists = false;
            if (activity.audioService != null) {
                Playlist serviceList = activity.audioService.getPlaylist();
                if (serviceList == null || serviceList.isSamePlaylist(activity.playlist)) {
                    syncPlaylists = true;
                }
            }
            final RepeatMode repeatMode = RepeatMode.OFF;
            final PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Radio48764_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                newPlaylist.setRepeatMode(repeatMode);
                newPlaylist.setPlaylistMode(playlistMode);
                Radio48764.syncServicePlaylist(activity, activity.playlist);
                Radio48764.updateList(activity, activity.getListView());
                if (syncPlaylists) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
            activity.hideProgress();
        } else if ("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // Playlist saved
        } else if ("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING leads to any step: hiding the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
