/*
 * Callback that copies a metadata result into the owner's track-info fields, then swaps dialog 3
 * for dialog 2 and logs an analytics event. Title and description always come from the audio item,
 * never from the metadata.
 */
package com.mivorio.dev396765.app375028;

final class MetadataTrackInfoCallback implements MetadataCallback {
    final Radio68128 owner;
    final AudioItem item;

    MetadataTrackInfoCallback(Radio68128 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        owner.removeDialog(3);

        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with empty artist, album and year rather than
        // stale values.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast info is blanked on both paths.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;

        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
