package com.mivorio.dev315366.app311103;

final class TrackInfoCallback implements ShoutcastMetadataListener
{
	final Radio48764 radio;
	final AudioItem track;

	TrackInfoCallback( final Radio48764 activity, final AudioItem item )
	{
		radio = activity;
		track = item;
	}

	/**
	 * Dialog 3 is removed and the task cleared before the result is shown in dialog 2.
	 */
	public final void a(final ShoutcastMetadata metadata)
	{
		radio.removeDialog( 3 );

		Radio48764.clearTrackInfoTask( radio );

		// A null result, or the exact ShoutcastMetadata.a() instance (same reference), shows the
		// track title alone with no stream lines.
		if( metadata == null || metadata == ShoutcastMetadata.a() )
		{
			radio.trackInfoTitle = track.c();
			radio.trackInfoShoutcast = "";
		}
		else
		{
			final String separator = System.getProperty( "line.separator" );
			String extra = "";

			// The doubled separator leaves a blank line, e.g. "Title\n\nh-text" on a "\n"
			// platform.
			if( metadata.h().length() > 0 )
				radio.trackInfoTitle = track.c() + separator + separator + metadata.h();
			else
				radio.trackInfoTitle = track.c();

			// Any nonzero c() shows the online text; only 0 shows offline.
			if( metadata.c() != 0 )
				extra += radio.getString( R.string.metadata_status_online );
			else
				extra += radio.getString( R.string.metadata_status_offline );

			extra += separator + radio.getString( R.string.metadata_current_listeners,metadata.b(),metadata.f() );
			extra += separator + radio.getString( R.string.metadata_peak_listeners,metadata.d() );
			extra += separator + radio.getString( R.string.metadata_max_listeners,metadata.e() );
			extra += separator + radio.getString( R.string.metadata_bitrate,metadata.g() );

			radio.trackInfoShoutcast = extra;
		}

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoExtra = track.d();

		Radio48764.updateTrackInfoFields( radio );

		radio.showingTrackInfo = true;

		Radio48764.prepareTrackInfo( radio );
		radio.showDialog( 2 );

		Analytics.b("Radio","Show Track Info","7.html");
	}
}
