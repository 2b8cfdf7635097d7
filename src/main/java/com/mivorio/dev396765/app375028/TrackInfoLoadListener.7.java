package com.mivorio.dev396765.app375028;

/**
 * Passes loaded track info to the radio for the item that was current when the lookup started.
 */
final class TrackInfoLoadListener implements TrackInfoLoader.LoadListener {

        /**
         * {@link Radio87354} instance which is active when this load listener is created.
         */
        final Radio87354 radio;

        /**
         * {@link AudioItem} instance which is active when this load listener is created.
         */
        final AudioItem item;

        /**
         * Constructor.
         *
         * @param radio The radio instance which is active when this load listener is created.
         * @param item  The item instance which is active when this load listener is created.
         */
        TrackInfoLoadListener(final Radio87354 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // item is the track we're getting info for, and trackInfo is the TrackInfo object - if we do have it
            radio.handleTrackInfo(item, trackInfo);
        }

        @Override
        public final void onLoadError(final String html, final int errorCode) {
            // Only error codes -3 and -1 keep the page HTML on the radio; other errors are ignored
            // here.
            if (errorCode == -3 || errorCode == -1) {
                radio.lastBadPageHtml = html;
            }
        }
}
