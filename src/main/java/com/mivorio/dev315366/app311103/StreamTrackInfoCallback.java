/*
 * Fills the radio screen's track-info fields from a stream's SHOUTCAST statistics and opens dialog
 * 2 to show them. The title gains the current song when one is known, the extra text lists status,
 * listeners and bitrate, and artist, album and year are set empty. trackInfoTask is cleared before
 * showDialog, marking the request as finished.
 */
package com.mivorio.dev315366.app311103;

final class StreamTrackInfoCallback implements ShoutcastMetadataListener
{
	final Radio48763 radio;
	final AudioItem track;

	StreamTrackInfoCallback( final Radio48763 activity, final AudioItem item )
	{
		radio = activity;
		track = item;
	}

	/**
	 * Dialog 3 is removed and the pending item cleared before the result is shown in dialog 2.
	 */
	public final void onMetadataReceived( final ShoutcastMetadata metadata )
	{
		radio.removeDialog( 3 );

		radio.pendingTrackInfoItem = null;

		// A null result, or the ShoutcastMetadata.empty() instance (same reference), shows the
		// track title alone with no stream lines.
		if( metadata == null || metadata == ShoutcastMetadata.empty() )
		{
			radio.trackInfoTitle = track.getTitle();
			radio.trackInfoShoutcast = "";
		}
		else
		{
			// Every line is joined with the platform separator, "\n" on Android.
			final String separator = System.getProperty( "line.separator" );
			String extra = "";

			// The doubled separator leaves a blank line before the song title.
			if( metadata.getSongTitle().length() > 0 )
				radio.trackInfoTitle = track.getTitle() + separator + separator + metadata.getSongTitle();
			else
				radio.trackInfoTitle = track.getTitle();

			// Any nonzero status shows the online text; only 0 shows offline.
			if( metadata.getStreamStatus() != 0 )
				extra += radio.getString( R.string.metadata_status_online );
			else
				extra += radio.getString( R.string.metadata_status_offline );

			// Example: 12 current and 30 unique listeners fill the two placeholders of
			// metadata_current_listeners in that order.
			extra += separator + radio.getString( R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners() );
			extra += separator + radio.getString( R.string.metadata_peak_listeners, metadata.getPeakListeners() );
			extra += separator + radio.getString( R.string.metadata_max_listeners, metadata.getMaxListeners() );
			extra += separator + radio.getString( R.string.metadata_bitrate, metadata.getBitrate() );

			radio.trackInfoShoutcast = extra;
		}

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = track.getDescription();
		// The dialog opens at the top instead of at an offset kept from an earlier track, since
		// ScrollRunnable scrolls to this value.
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.trackInfoTask = null;
		radio.showDialog( 2 );

		Analytics.trackEvent( "Radio", "Show Track Info", "7.html" );
	}
}
