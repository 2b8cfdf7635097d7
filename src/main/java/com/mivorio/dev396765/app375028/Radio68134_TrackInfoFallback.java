/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * Shoutcast.
 */
package com.mivorio.dev396765.app375028;

final class Radio68134_TrackInfoFallback implements Runnable
{
	final Radio68134 outer;
	final AudioItem item;
	
	Radio68134_TrackInfoFallback( Radio68134 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog( 3 ); // loading
		outer.finishTrackInfoLookup();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Runs after every field is set, so the update uses this item's values.
		outer.updateTrackMetadata();
		outer.showingTrackInfo = true;
		outer.showDialog( 2 ); // trackInfo
		Analytics.logEvent( "Radio", "Show Track Info", "Error (AssetFileDescriptor)" );
	}
}
