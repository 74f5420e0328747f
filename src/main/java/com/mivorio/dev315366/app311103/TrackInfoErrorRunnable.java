package com.mivorio.dev315366.app311103;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio48764 radio;
	final AudioItem track;

	TrackInfoErrorRunnable( final Radio48764 activity, final AudioItem item )
	{
		radio = activity;
		track = item;
	}

	/**
	 * Fallback when track info cannot be read: title and description come from the item, all other
	 * fields are blank, and dialog 2 is still shown.
	 */
	public final void run()
	{
		radio.removeDialog( 3 );

		Radio48764.clearTrackInfoItem( radio );
		Radio48764.clearTrackInfoLoader( radio );

		radio.trackInfoTitle = track.getTitle();

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.getDescription();

		Radio48764.resetTrackInfoScroll( radio );

		radio.showingTrackInfo = true;
		radio.showDialog( 2 );

		Analytics.trackEvent("Radio","Show Track Info","Error (AssetFileDescriptor)");
	}
}
