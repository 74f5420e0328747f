/*
 * Fills the activity's track-info fields from a TrackMetadata result and shows dialog 2. Title and
 * description always come from the item, artist, album and year from the metadata, and the stream
 * text is emptied.
 */
package com.mivorio.dev315366.app311103;

final class TrackMetadataCallback implements MetadataCallback
{
	final Radio48764 radio;
	final AudioItem track;

	TrackMetadataCallback( final Radio48764 activity, final AudioItem item )
	{
		radio = activity;
		track = item;
	}

	public final void onMetadataReceived( final TrackMetadata metadata )
	{
		radio.removeDialog( 3 );

		Radio48764.clearTrackInfoItem( radio );

		radio.trackInfoTitle = track.getTitle();

		// A null result blanks artist, album and year instead of keeping an earlier lookup's
		// values.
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

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.getDescription();

		// Scroll is reset before showing so a new dialog opens at the top.
		Radio48764.resetTrackInfoScroll( radio );

		radio.showingTrackInfo = true;

		Radio48764.clearTrackInfoLoader( radio );
		radio.showDialog( 2 );

		Analytics.trackEvent("Radio","Show Track Info","MediaMetadata");
	}
}
