/*
 * Fills the owner's track info fields from the item and a metadata result, then shows dialog 2 and
 * logs a MediaMetadata event. Title and description always come from the item, and Shoutcast is
 * always blanked.
 */
package com.mivorio.dev396765.app375028;

final class Radio169586_MetadataCallback implements MetadataCallback {
    final Radio169586 owner;
    final AudioItem item;

    Radio169586_MetadataCallback(Radio169586 radio169586, AudioItem audioitem) {
        owner = radio169586;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result is accepted: artist, album and year become empty strings instead of being
        // read, so a missing result still opens the dialog.
        if(trackmetadata != null) {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDisplay();
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
