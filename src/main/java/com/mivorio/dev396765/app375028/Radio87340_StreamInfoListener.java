/*
 * Passes stream info loaded for an audio item to the activity, and on some errors keeps the
 * failing result on the activity.
 */
package com.mivorio.dev396765.app375028;

    final class Radio87340_StreamInfoListener implements TrackLoader.LoadListener {

        private final Radio87340 activity;
        private final AudioItem item;

        Radio87340_StreamInfoListener(
            Radio87340 activity,
            AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(
            TrackInfo info
        ) {
            // Hands over the item this listener was created with, together with the loaded info.
            activity.showTrackInfo(item, info);
        }

        @Override
        public final void onError(
            String result,
            int error
        ) {
            // Only error codes -3 and -1 keep the failing stream URL in lastBadHtml; other errors are
            // ignored.
            if ((error == -3) ||
                (error == -1)) {
                activity.lastBadHtml = result;
            }
        }

    }
