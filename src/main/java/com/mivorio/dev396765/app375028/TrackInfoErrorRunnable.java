/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast cleared. It first removes dialog 3 and closes the metadata retriever, then
 * shows dialog 2 and logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev396765.app375028;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio117330 radio;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio117330 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.closeMetadataRetriever();
        radio.updateTrackInfoView();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.loadTrackInfoView();

        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
