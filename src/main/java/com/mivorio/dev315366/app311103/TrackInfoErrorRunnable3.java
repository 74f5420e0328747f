/*
 * Shows the track info dialog from the item alone: removes dialog 3, clears the pending item and
 * info task, fills title and description, blanks the other fields, resets scrolling and logs an
 * error-labelled event.
 */
package com.mivorio.dev315366.app311103;

final class TrackInfoErrorRunnable3 implements Runnable
{
	final Radio48767 fRadio;
	final AudioItem fItem;

	TrackInfoErrorRunnable3(Radio48767 radio, AudioItem item)
	{
		fRadio = radio;
		fItem = item;
	}
	
	@Override
	public void run()
	{
		fRadio.removeDialog(3);
		
		Radio48767.clearPendingTrackItem(fRadio);
		Radio48767.clearInfoTask(fRadio);

		fRadio.trackInfoTitle = fItem.getTitle();
		fRadio.trackInfoArtist = "";
		fRadio.trackInfoAlbum = "";
		fRadio.trackInfoYear = "";
		fRadio.trackInfoShoutcast = "";
		fRadio.trackInfoDescription = fItem.getDescription();
		Radio48767.resetScrollY(fRadio);
		
		fRadio.showingTrackInfo = true;
		fRadio.showDialog(2);		

		Analytics.trackEvent(
				"Radio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
