/*
 * Ends a failed track-info request on the activity. It clears the pending item and the task,
 * resets the dialog fields and scroll position, marks the dialog as showing and opens dialog 2.
 * The failure is logged to Analytics with its own label.
 */
package com.mivorio.dev315366.app311103;

final class ItemFailureRunnable implements Runnable
{
	final Radio48763 radio;
	final AudioItem track;

	ItemFailureRunnable( final Radio48763 activity, final AudioItem item )
	{
		radio = activity;
		track = item;
	}

	/**
	 * Fallback when track info cannot be read: title and description come from the item, all
	 * other fields are blank, and dialog 2 is still shown.
	 */
	public final void run()
	{
		radio.removeDialog( 3 );

		radio.pendingTrackInfoItem = null;
		radio.trackInfoTask = null;

		radio.trackInfoTitle = track.getTitle();

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.getDescription();
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog( 2 );

		Analytics.trackEvent( "Radio", "Show Track Info", "Error (AssetFileDescriptor)" );
	}
}
