/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist becomes
 * the activity's playlist, with repeat off and the activity's current playlist mode, and is handed
 * to the audio service and redrawn in the list; only a loaded one is saved again here. A failed
 * load starts an expansion, and the refresh spinner is hidden when an expansion ends or reports
 * ERROR_EXPANDING. The new playlist is read from the manager's static current playlist, not from
 * the intent.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48766$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio48766 activity;
	
	public Radio48766$PlaylistManagerReceiver(Radio48766 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
    	// Decides whether the service also takes the new playlist directly, after
    	// syncServicePlaylist has run.
    	boolean syncPlayback = true;
		String action = intent.getAction();
		if ("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    	// With && binding tighter than ||, this turns false when the service is unbound or
	    	// holds a different playlist; a bound service with no playlist keeps syncPlayback
	    	// true. A true value therefore also guarantees audioService is non-null below.
	    	if (activity.audioService == null || activity.audioService.getPlaylist() != null
	    			&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
	    		syncPlayback = false;
	    	}
	        RepeatMode repeatMode = Radio48766.defaultRepeatMode();
	        // Read before activity.playlist is replaced, so the mode comes from the old playlist,
	        // else from the service, else SEQUENTIAL.
	        PlaylistMode playlistMode = activity.getPlaylistMode();
	        Playlist newPlaylist = Radio48766_PlaylistManager.getCurrentPlaylist();
	        // With no current playlist in the manager, the activity keeps its old one.
	        if (newPlaylist != null) {
	        	activity.playlist = newPlaylist;
	        	activity.playlist.setRepeatMode(repeatMode);
	        	activity.playlist.setPlaylistMode(playlistMode);
	        	Radio48766.syncServicePlaylist(activity, activity.playlist);
	    		Radio48766.refreshList(activity, activity.getListView());
	    		// Only the load branch saves here; an expansion asks the manager to save through
	    		// SAVE_AFTER_EXPANDING.
	    		activity.savePlaylist();
	    		if (syncPlayback) {
	                activity.audioService.setPlaylist(activity.playlist);
	                activity.audioService.notifyPlaylistChanged();
	    		}
	    		Radio48766.usesSeekBar();
	    		Radio48766.showsElapsedTime();
	        	activity.updateNowPlaying();
	        	// A paused service on this playlist gets its time blinking back, which
	        	// updateNowPlaying does not start.
	        	if (activity.audioService != null && activity.isPlayingThisPlaylist() && 
	        			activity.audioService.getPlaybackState() == PlaybackState.Paused) {
	        		Radio48766.startTimeBlinking(activity);
	        	}
	        	Radio48766.usesAudioCache();
	        }
		}
		else if ("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		}
		else if ("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    	if (activity.audioService == null || activity.audioService.getPlaylist() != null
	    			&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
	    		syncPlayback = false;
	    	}
	        RepeatMode repeatMode = Radio48766.defaultRepeatMode();
	        PlaylistMode playlistMode = activity.getPlaylistMode();
	        Playlist newPlaylist = Radio48766_PlaylistManager.getCurrentPlaylist();
	        if (newPlaylist != null) {
	        	activity.playlist = newPlaylist;
	        	activity.playlist.setRepeatMode(repeatMode);
	        	activity.playlist.setPlaylistMode(playlistMode);
	        	Radio48766.syncServicePlaylist(activity, activity.playlist);
	    		Radio48766.refreshList(activity, activity.getListView());
	    		if (syncPlayback) {
	                activity.audioService.setPlaylist(activity.playlist);
	                activity.audioService.notifyPlaylistChanged();
	    		}
	    		Radio48766.usesAudioCache();
	        }
        	// The spinner is hidden even when the manager has no playlist to offer.
        	activity.hideRefreshProgress();
		}
		else if ("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws unless the status names a PlaylistStatus constant; only
				// ERROR_EXPANDING is acted on, ending the spinner started by expandPlaylist.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING: {
					activity.hideRefreshProgress();
					break;
				}
				default:
					break;
				}
			}
		}
	}
}
