/*
 * Applies results from Radio48763_PlaylistManager to the activity. A loaded or expanded playlist
 * becomes the activity's playlist with repeat OFF and the shuffle mode in use before the swap, is
 * merged with whatever the audio service holds, and redraws the list. A failed load falls back to
 * an expansion request, whose result returns here as PLAYLIST_EXPANDED. The two success paths
 * share the merge, but a loaded list is also saved, refreshes now-playing and restarts the paused
 * timer, while an expanded list ends the refresh spinner. An ERROR_EXPANDING status also ends the
 * spinner.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48763$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio48763 activity;
    public Radio48763$PlaylistManagerReceiver(
            Radio48763 activity) {
        super();
        this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced, so it compares the service's list with the
            // activity's previous one: true when the service holds no list or that same list,
            // false when no service is bound or it holds another list.
            boolean syncPlaylists = activity.audioService != null &&
            		(activity.audioService.getPlaylist() == null ||
            		activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // getPlaylistMode is called before the swap, so the mode comes from the old activity
            // playlist, then the service, then SEQUENTIAL; repeat is reset to OFF for every
            // arriving list.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // The manager keeps the playlist in a shared static slot; a null result leaves the
            // activity's playlist and the service untouched.
            Playlist p = Radio48763_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                if (activity.audioService != null && activity.playlist != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean carryOn = true;
                    // With a service list present: the same list keeps going, a list that
                    // isSamePlaylist accepts gets its index re-pointed, and any other list sets
                    // carryOn false so the service keeps its own. With no service list, carryOn
                    // stays true and the service takes the new one.
                    if (servicePlaylist != null) {
                        if (servicePlaylist.equals(activity.playlist)) {
                            carryOn = true;
                        } else if (servicePlaylist.isSamePlaylist(activity.playlist)) {
                            carryOn = true;
                            // Starts from the service's index; if that is -1 or its item is not
                            // the service's current item, the current item is searched in the new
                            // list by item and then by uri. Example: index -1 and the playing item
                            // at position 5 of the new list gives 5; not found gives -1.
                            int expectedPosition = servicePlaylist.getCurrentIndex();
                            if (expectedPosition == -1 ||
                                    !AudioItem.isSameItem(servicePlaylist.getItem(expectedPosition),
                                    activity.audioService.getCurrentItem())) {
                                AudioItem nowPlaying = activity.audioService.getCurrentItem();
                                expectedPosition = nowPlaying != null ?
                                        activity.playlist.indexOf(nowPlaying) : -1;
                                if (expectedPosition == -1) {
                                    expectedPosition = nowPlaying != null ?
                                    		activity.playlist.indexOfUri(nowPlaying.getUri())
                                            : -1;
                                }
                            }
                            // Only a position isValidIndex accepts is applied, so an item that was
                            // not found leaves the new list's index as it was built.
                            if (activity.playlist.isValidIndex(expectedPosition)) {
                                activity.playlist.setCurrentIndex(expectedPosition);
                            }
                        } else {
                            carryOn = false;
                        }
                        if (carryOn) {
                            // The new list takes the service's playback state, so
                            // savePlaybackState later stores the live state.
                            activity.playlist.setPlaybackState(
                                    activity.audioService.getPlaybackState());
                        }
                    }
                    if (carryOn) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.notifyPlaylistChanged();
                    }
                }
                // Installs or updates the adapter, restores the saved scroll position and may
                // start a pending auto-play.
                activity.updateListAdapter(activity.getListView());
                activity.savePlaylist();
                // Can hand the list over even when carryOn was false: if the service held the
                // activity's previous list and the new list is not the same, carryOn is false but
                // syncPlaylists is true, so the service still gets the new list.
                if (syncPlaylists) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                activity.refreshNowPlaying();
                // Matches the Paused branch of the audio receiver, so a list loaded while paused
                // starts the timer too.
                if (activity.audioService != null && activity.isServicePlayingPlaylist()) {
                    PlaybackState playerState = activity.audioService.getPlaybackState();
                    if (playerState == PlaybackState.Paused) {
                        if (activity.progressTimer != null) {
                            activity.progressTimer.start();
                        }
                    }
                }
            }
	    } else if ("com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        // Falls back to expanding from the resource arrays; expandPlaylist shows the spinner
	        // and the result returns as PLAYLIST_EXPANDED.
	        activity.expandPlaylist();
	    } else if ("com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same merge as the loaded case, without savePlaylist, refreshNowPlaying or the timer
            // start; the expand request itself carries SAVE_AFTER_EXPANDING.
            boolean syncPlaylists = activity.audioService != null &&
            		(activity.audioService.getPlaylist() == null ||
            		activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist p = Radio48763_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                if (activity.audioService != null && activity.playlist != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean carryOn = true;
                    if (servicePlaylist != null) {
                        if (servicePlaylist.equals(activity.playlist)) {
                            carryOn = true;
                        } else if (servicePlaylist.isSamePlaylist(activity.playlist)) {
                            carryOn = true;
                            int expectedPosition = servicePlaylist.getCurrentIndex();
                            if (expectedPosition == -1 ||
                                    !AudioItem.isSameItem(servicePlaylist.getItem(expectedPosition),
                                    activity.audioService.getCurrentItem())) {
                                AudioItem nowPlaying = activity.audioService.getCurrentItem();
                                expectedPosition = nowPlaying != null ?
                                        activity.playlist.indexOf(nowPlaying) : -1;
                                if (expectedPosition == -1) {
                                    expectedPosition = nowPlaying != null ?
                                    		activity.playlist.indexOfUri(nowPlaying.getUri())
                                            : -1;
                                }
                            }
                            if (activity.playlist.isValidIndex(expectedPosition)) {
                                activity.playlist.setCurrentIndex(expectedPosition);
                            }
                        } else {
                            carryOn = false;
                        }
                        if (carryOn) {
                            activity.playlist.setPlaybackState(
                                    activity.audioService.getPlaybackState());
                        }
                    }
                    if (carryOn) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.notifyPlaylistChanged();
                    }
                }
                activity.updateListAdapter(activity.getListView());
                if (syncPlaylists) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
            // The spinner is cleared even when no playlist came back.
            activity.hideRefreshProgress();
		} else if ("com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    } else if ("com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.broadcast.ERROR".equals(action)) {
	        // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING clears
	        // the spinner, and any other status changes nothing.
	        String status = intent.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS");
	        if (status != null) {
	        	PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
	        	switch (pStatus) {
		            case ERROR_EXPANDING:
		                activity.hideRefreshProgress();
		                break;
		            default:
		                break;
	        	}
	        }
	    }
    }
}
