/*
 * Connects the Radio48763 screen to AudioService. Once bound, it stores the service on the screen,
 * refreshes the now-playing display and restarts the progress timer if the service is paused on
 * this playlist. It then settles playlists so that screen and service use one Playlist object, and
 * runs any play that was asked for before binding finished. All of its work goes through fields
 * and methods of the screen.
 */
package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioConnection implements ServiceConnection
{
	final Radio48763 radio;

	AudioConnection( final Radio48763 activity )
	{
		radio = activity;
	}

	/**
	 * The bound flag and service are set before the display refresh, since the refresh reads them.
	 */
	public final void onServiceConnected( final ComponentName name, final IBinder service )
	{
		// The cast expects the ServiceBinder that AudioService.onBind returns.
		radio.audioService = (AudioService)((ServiceBinder)service).getService();
		radio.serviceBound = true;

		radio.refreshNowPlaying();

		// A service paused on this playlist gets the time blink back.
		if( radio.isServicePlayingPlaylist() && radio.audioService.getPlaybackState() == PlaybackState.Paused )
			radio.progressTimer.start();

		if( radio.playlist != null && radio.audioService != null )
		{
			final Playlist serviceList = radio.audioService.getPlaylist();

			// The service with no items takes ours; the same playlist in the service is adopted
			// and the adapter repointed; otherwise both lists stay as they are.
			if( serviceList == null || serviceList.size() == 0 )
			{
				radio.audioService.setPlaylist( radio.playlist );
				radio.audioService.notifyPlaylistChanged();
				// autoResume is cleared so that an automatic pause from before the handover is not
				// resumed by a later focus gain or PLAY_IF_PAUSED.
				radio.audioService.setAutoResume( false );
			}
			else if( radio.playlist.isSamePlaylist( serviceList ) )
			{
				// The screen drops its own copy and takes the service's instance, so changes the
				// service makes to it show on screen.
				radio.playlist = serviceList;
				radio.audioService.notifyPlaylistChanged();
				radio.audioService.setAutoResume( false );

				final PlaylistAdapter adapter = ((PlaylistAdapter)radio.getListAdapter());

				if( adapter != null )
					adapter.setPlaylist( serviceList );
			}

			// updateListAdapter runs the pending play and clears the flag.
			if( radio.autoPlayPending )
				radio.updateListAdapter( radio.getListView() );
		}
	}

	/**
	 * Only the flag is cleared; the audioService reference is left in place.
	 */
	public final void onServiceDisconnected( final ComponentName name )
	{
		radio.serviceBound = false;
	}
}
