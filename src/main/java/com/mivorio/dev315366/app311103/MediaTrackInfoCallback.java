/*
 * Delivers read tags to Radio48763 on the UI thread. It closes dialog 3, fills the track-info
 * fields from the item and the metadata, marks the dialog as showing, clears the task and opens
 * dialog 2. It then logs which path supplied the info.
 */
package com.mivorio.dev315366.app311103;

final class MediaTrackInfoCallback implements MetadataCallback
{
	final Radio48763 radio;
	final AudioItem track;

	MediaTrackInfoCallback( final Radio48763 activity, final AudioItem item )
	{
		radio = activity;
		track = item;
	}

	/**
	 * Dialog 3 is removed and the pending item cleared before the result is shown in dialog 2.
	 */
	public final void onMetadataReceived( final TrackMetadata metadata )
	{
		radio.removeDialog( 3 );

		radio.pendingTrackInfoItem = null;

		radio.trackInfoTitle = track.getTitle();

		// A null result blanks artist, album and year so values from an earlier track do not carry
		// over.
		if( metadata != null )
		{
			radio.trackInfoArtist = metadata.getArtist();
			radio.trackInfoAlbum = metadata.getAlbum();
			radio.trackInfoYear = metadata.getYear();
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Always cleared, because this path has no stream statistics.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.getDescription();
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		// Unlike ItemFailureRunnable, which clears the task at the start, this clears it only
		// after every field has been written.
		radio.trackInfoTask = null;
		radio.showDialog( 2 );

		Analytics.trackEvent( "Radio", "Show Track Info", "MediaMetadata" );
	}
}
