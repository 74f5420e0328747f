package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnection implements ServiceConnection
{
	final Radio48764 radio;

	RadioServiceConnection( final Radio48764 activity )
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

		Radio48764.refreshControls();

		radio.updateNowPlaying();

		// Restore the paused state when the service is paused on this playlist.
		if( radio.audioService != null && radio.isServicePlayingPlaylist() && radio.audioService.u() == PlaybackState.Paused )
			Radio48764.restorePausedState( radio );

		if( radio.playlist != null && radio.audioService != null )
		{
			final Playlist serviceList = radio.audioService.t();

			// Three cases: the service has no items, so it takes ours; a(serviceList) holds, so we
			// adopt the service's list and repoint the adapter; otherwise both lists stay as they
			// are.
			if( serviceList == null || serviceList.c() == 0 )
			{
				// The service has no playlist so give it this one.
				radio.audioService.a( radio.playlist );
				radio.audioService.b();
				radio.audioService.c( Radio48764.getPlaylistKey() );
			}
			else if( radio.playlist.a( serviceList ) )
			{
				// Take over the service's playlist.
				radio.playlist = serviceList;
				radio.audioService.b();
				radio.audioService.c( Radio48764.getPlaylistKey() );
				Radio48764.getPlaylistKey();

				final PlaylistAdapter adapter = ((PlaylistAdapter)radio.getListAdapter());

				if( adapter != null )
					adapter.a( serviceList );
			}

			Radio48764.getPlaylistKey();

			// Selection is restored before the scroll position so the scroll applies to the
			// restored list.
			if( radio.selectionPending )
			{
				Radio48764.restoreSelection( radio );
				Radio48764.restoreScrollPosition( radio );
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
