/*
 * Sends a finished track-info load to the owner for display and, on errors, keeps the received
 * text for two codes.
 */
package com.mivorio.dev396765.app375028;

    final class Radio68129_StreamInfoListener implements TrackLoader.LoadListener {
        final Radio68129 owner;

        @Override
        public final void onLoaded (TrackInfo trackInfo) {
            owner.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String htmlReceived, int htmlLength) {
            // Only codes -3 and -1 store the text; for example, -2 leaves the owner's lastBadHtml
            // untouched.
            if (htmlLength == -3 || htmlLength == -1) {
                owner.lastBadHtml = htmlReceived;
            }

        }

        Radio68129_StreamInfoListener (Radio68129 Radio68128_instance, AudioItem audioItem) {
            owner = Radio68128_instance;
            this.item = audioItem;
        }

        final AudioItem item;

    }
