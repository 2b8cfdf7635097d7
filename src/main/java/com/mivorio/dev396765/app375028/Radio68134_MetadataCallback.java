/*
 * Shows dialog 2 with the item's title and description and any metadata artist, album and year,
 * then logs a MediaMetadata event.
 */
package com.mivorio.dev396765.app375028;

final class Radio68134_MetadataCallback implements MetadataCallback
{
	final Radio68134 outer;
	final AudioItem item;
	
	Radio68134_MetadataCallback( Radio68134 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata( TrackMetadata meta )
	{
		outer.removeDialog( 3 ); // loading
		outer.finishTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		// Null metadata yields empty artist, album and year instead of an exception.
		if ( meta != null )
		{
			outer.trackInfoArtist = meta.artist;
			outer.trackInfoAlbum = meta.album;
			outer.trackInfoYear = meta.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackMetadata();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog( 2 ); // trackInfo
		Analytics.logEvent( "Radio", "Show Track Info", "MediaMetadata" );
	}
}
