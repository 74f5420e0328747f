package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryRadioServiceConnection implements ServiceConnection
{
	final Radio48765 radio;

	SecondaryRadioServiceConnection( final Radio48765 activity )
	{
		radio = activity;
	}

	/**
	 * The bound flag and service are set before controls refresh, since the refresh may read them.
	 */
	public final void onServiceConnected( final ComponentName name, final IBinder service )
	{
		radio.audioService = (AudioService)((ServiceBinder)service).getService();
		radio.serviceBound = true;

		radio.updatePlaybackUi();

		// Restore the paused state when the service is paused on this playlist.
		if( radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getPlaybackState() == PlaybackState.Paused && radio.progressTimer != null )
			radio.progressTimer.start();

		if( radio.playlist != null && radio.audioService != null )
		{
			final Playlist serviceList = radio.audioService.getPlaylist();

			// Three cases: the service has no items, so it takes ours; isSamePlaylist holds, so we
			// adopt the service's list and repoint the adapter; otherwise both lists stay as they
			// are.
			if( serviceList == null || serviceList.size() == 0 )
			{
				// The service has no playlist so give it this one.
				radio.audioService.setPlaylist( radio.playlist );
				radio.audioService.notifyPlaylistChanged();
				radio.audioService.setAutoResume( false );
			}
			else if( radio.playlist.isSamePlaylist( serviceList ) )
			{
				// Take over the service's playlist.
				radio.playlist = serviceList;
				radio.audioService.notifyPlaylistChanged();
				radio.audioService.setAutoResume( false );

				final PlaylistAdapter adapter = ((PlaylistAdapter)radio.getListAdapter());

				if( adapter != null )
					adapter.setPlaylist( serviceList );
			}

			// A pending auto-play starts the first track, and the flag is cleared.
			if( radio.autoPlayPending )
			{
				radio.playTrack( 0 );
				radio.autoPlayPending = false;
			}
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
