/*
 * Runnable for an item whose track info could not be read: it dismisses dialog 3, clears and
 * prepares the track-info dialog, and fills only the title and description from the item, with the
 * other fields blank. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app375028;

final class ErrorTrackInfoTask
        implements Runnable
{
    final Shoutcastradio_1608754109_ee9094d952 outer;
    final AudioItem item;

    ErrorTrackInfoTask(Shoutcastradio_1608754109_ee9094d952 player, AudioItem audioItem)
    {
        outer = player;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Unlike the metadata path, prepareTrackInfoDialog runs here before the fields are filled
        // and before showingTrackInfo is set.
        this.outer.clearTrackInfo();
        this.outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.updateTrackInfoViews();
        // Set only after the views are updated, so the flag is raised only once the dialog content
        // is complete.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
