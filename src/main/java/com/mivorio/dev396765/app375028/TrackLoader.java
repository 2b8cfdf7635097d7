package com.mivorio.dev396765.app375028;

/**
 * Owner of the listener the stream task reports to, as the stations' stream-listener helpers spell it.
 */
public interface TrackLoader {

    /**
     * Both calls arrive from onPostExecute on the main thread; on failure onError always comes
     * before onLoaded.
     */
    interface LoadListener {
        /** The stream's info; TrackInfo.empty() after onError. */
        void onLoaded(TrackInfo info);

        /** Reading the status page for the stream url failed; the codes are listed in StreamInfoTask. */
        void onError(String url, int code);
    }
}
