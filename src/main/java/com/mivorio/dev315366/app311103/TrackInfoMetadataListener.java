package com.mivorio.dev315366.app311103;

/**
 * Fills track info from file tag metadata. Title and description always come from the item, and
 * the Shoutcast text is always blank.
 */
final class TrackInfoMetadataListener implements
		MetadataCallback
{
	final Radio48767 fRadio;
	final AudioItem fItem;
	
	TrackInfoMetadataListener(Radio48767 radio, AudioItem item)
	{
		fRadio = radio;
		fItem = item;
	}
	
	@Override
	public void onMetadataReceived(TrackMetadata metadata)
	{
		// Remove the progress dialog box
		fRadio.removeDialog(3);

		// Clear the pending item
		Radio48767.clearPendingTrackItem(fRadio);
		
		fRadio.trackInfoTitle = fItem.getTitle();
		// Null metadata leaves artist, album and year blank instead of failing.
		if (metadata != null) {
			fRadio.trackInfoArtist = metadata.getArtist();
			fRadio.trackInfoAlbum = metadata.getAlbum();
			fRadio.trackInfoYear = metadata.getYear();
		}
		else {
			fRadio.trackInfoArtist = "";
			fRadio.trackInfoAlbum = "";
			fRadio.trackInfoYear = "";
		}
		fRadio.trackInfoShoutcast = "";
		fRadio.trackInfoDescription = fItem.getDescription();
		
		// Reset the saved scroll position
		Radio48767.resetScrollY(fRadio);
		
		// Mark the track info as showing
		fRadio.showingTrackInfo = true;

		// Clear the finished task
		Radio48767.clearInfoTask(fRadio);

		// Instantiate the dialog
		fRadio.showDialog(2);
		
		Analytics.trackEvent(
				"Radio",
				"Show Track Info",
				"MediaMetadata");
	}

}
