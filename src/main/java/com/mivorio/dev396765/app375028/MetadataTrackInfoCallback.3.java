package com.mivorio.dev396765.app375028;

final class MetadataTrackInfoCallback
        implements MetadataCallback
{
    final Shoutcastradio_1608754109_ee9094d952 outer;
    final AudioItem item;

    MetadataTrackInfoCallback(Shoutcastradio_1608754109_ee9094d952 player, AudioItem audioItem)
    {
        outer = player;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // The dialog with id 3 is removed before dialog 2 is shown with the track details.
        outer.removeDialog(3);
        Shoutcastradio_1608754109_ee9094d952.access$5200(this.outer);
        outer.trackInfoTitle = this.item.title;
        if (metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Shoutcastradio_1608754109_ee9094d952.access$5000(outer);
        // The flag is set before access$5400 runs, in case that method reads it.
        outer.showingTrackInfo = true;
        Shoutcastradio_1608754109_ee9094d952.access$5400(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
