/*
 * Forwards a loaded track info to the owner and records the error text for two codes.
 */
package com.mivorio.dev396765.app375028;

final class Radio68134_StreamInfoListener implements TrackLoader.LoadListener
{
	final Radio68134 outer;
	final AudioItem item;
	
	Radio68134_StreamInfoListener( Radio68134 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded( TrackInfo trackInfo )
	{
		outer.showTrackInfo( item, trackInfo );
	}

	@Override
	public final void onError( String html, int error )
	{
		// Only -3 and -1 store the text; other codes leave lastBadHtml unchanged.
		if ( error == -3 || error == -1 )
		{
			outer.lastBadHtml = html;
		}
	}
}
