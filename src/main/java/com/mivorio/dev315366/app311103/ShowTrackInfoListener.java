/*
 * Turns received Shoutcast metadata for one item into the player's track info fields, then clears
 * the pending item and info task, resets the scroll position and shows dialog 2, logging an
 * analytics event last.
 */
package com.mivorio.dev315366.app311103;

final class ShowTrackInfoListener implements
		ShoutcastMetadataListener
{
	final Radio48767 fRadio;
	final AudioItem fItem;
	
	ShowTrackInfoListener(Radio48767 radio, AudioItem item)
	{
		fRadio = radio;
		fItem = item;
	}
	
	@Override
	public void onMetadataReceived(ShoutcastMetadata metadata)
	{
		// Remove the progress dialog box
		fRadio.removeDialog(3);
		
		// Clear the pending item
		Radio48767.clearPendingTrackItem(fRadio);
		
		// A null result and the shared empty instance, compared by reference, both fall back to
		// the bare item title with no Shoutcast text.
		if (metadata != null &&
				metadata != ShoutcastMetadata.empty()) {

			String newline =
					System.getProperty("line.separator");

			// A non-empty song title follows the item title after two line separators, leaving a
			// blank line between them.
			if (metadata.getSongTitle().length() > 0) {
				fRadio.trackInfoTitle =
						fItem.getTitle() + newline + newline +
						metadata.getSongTitle();
			}
			else {
				fRadio.trackInfoTitle =
						fItem.getTitle();
			}

			// A nonzero stream status selects the online string; five lines follow: status,
			// current and unique listeners, peak, maximum, bitrate.
			fRadio.trackInfoShoutcast =
					(metadata.getStreamStatus() != 0 ? fRadio.getString(R.string.metadata_status_online) :
					fRadio.getString(R.string.metadata_status_offline)) +
					newline +
					fRadio.getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners()) +
					newline +
					fRadio.getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners()) +
					newline +
					fRadio.getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners()) +
					newline +
					fRadio.getString(R.string.metadata_bitrate,
							metadata.getBitrate());
		}
		else {
			fRadio.trackInfoTitle = fItem.getTitle();
			fRadio.trackInfoShoutcast = "";
		}
		
		fRadio.trackInfoArtist = "";
		fRadio.trackInfoAlbum = "";
		fRadio.trackInfoYear = "";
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
				"7.html");
	}

}
