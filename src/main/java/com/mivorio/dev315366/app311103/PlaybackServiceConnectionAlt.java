package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, the activity's playlist is reconciled with whichever playlist the service already
 * holds.
 */
final class PlaybackServiceConnectionAlt implements
		ServiceConnection
{
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
        // Attach the audio service (using the service binder)
        fRadio.audioService =
        		(AudioService) ((ServiceBinder) service).getService();
        fRadio.serviceBound = true;

        // Update the now playing state
        fRadio.updateNowPlaying();
        
        // If we're paused on the service, then switch our UI
        // to paused status
        if (fRadio.audioService != null &&
        		fRadio.isPlayingThisPlaylist() &&
        		fRadio.audioService.getPlaybackState() ==
        		PlaybackState.Paused) {
        	
        	// The paused UI is shown only when the service is paused on this activity's own
        	// playlist.
        	fRadio.startTimeBlinking();
        }

        // If we have a playlist and an audio service, then
        // we need to attach it to the service and switch
        // auto-resume off.
        if (fRadio.playlist != null &&
        		fRadio.audioService != null) {

        	// Get the audio service playlist
			Playlist servicePlaylist =
					fRadio.audioService.getPlaylist();
			
			// If the audio service playlist isn't available,
			//   or is empty, then just move our playlist over
			if (servicePlaylist == null ||
					servicePlaylist.size() == 0) {

				// A missing or empty service playlist is replaced by ours, which is prepared, and
				// auto-resume is switched off.
				fRadio.audioService.setPlaylist(fRadio.playlist);
				fRadio.audioService.notifyPlaylistChanged();

				fRadio.audioService.setAutoResume(false);
			}
			else {
				
				// If the audio service has items, then
				//   we need to see if they are the same
				if (fRadio.playlist.isSamePlaylist(
						servicePlaylist)) {
					
					// This is the same playlist,
					// so reference it
					fRadio.playlist =
							servicePlaylist;
					
					// With the same items, the activity switches to the service's own instance. If
					// the service holds different items, neither playlist is changed.
					fRadio.audioService.notifyPlaylistChanged();
					fRadio.audioService.setAutoResume(false);
					
					// Now we need to set the playlist
					PlaylistAdapter adapter = (PlaylistAdapter)
						fRadio.getListAdapter();
					// The cast requires a PlaylistAdapter. With no adapter yet, there is nothing
					// to update.
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
			}

			// A pending auto-play starts the first track,
			// and the flag is cleared.
			if (fRadio.autoPlayPending) {
				// autoPlayPending is only checked when both a playlist and the service exist.
				fRadio.playTrack(0);
				fRadio.autoPlayPending = false;
			}
        }
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Only the bound flag is cleared, and audioService keeps its last value.
		fRadio.serviceBound = false;
	}
	
	final Radio48768 fRadio;
	PlaybackServiceConnectionAlt(Radio48768 radio)
	{
		fRadio = radio;
	}
}
