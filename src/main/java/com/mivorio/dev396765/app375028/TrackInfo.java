package com.mivorio.dev396765.app375028;

/**
 * What a live stream's SHOUTcast server tells about it on its status page 7.html (read by
 * StreamInfoTask). empty() is the one result that holds nothing; stations compare with it by identity.
 */
public final class TrackInfo {
    /**
     * The single empty result; callers test for it with ==, so no other instance may stand for
     * "nothing".
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    /** 0 = offline (no source feeds the server), otherwise online. */
    public final int status;
    private final String songTitle;

    /** The values in the order 7.html lists them. */
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        // Parameters follow the page's order, not the fields': status is the second value,
        // uniqueListeners the fifth.
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The title the stream plays now; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
