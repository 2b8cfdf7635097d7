package com.mivorio.dev396765.app375028;

/**
 * The bound service a station keeps in its trackInfoLoader field while it is connected
 * (AudioCacheService). The stations use no member of it, so it declares none.
 */
public interface TrackInfoLoader {
}
