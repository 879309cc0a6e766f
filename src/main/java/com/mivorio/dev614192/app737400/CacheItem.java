/*
 * A mutable record of one cached uri: where its file is, how far the download has got, where
 * playback stopped and its current status.
 */
package com.mivorio.dev614192.app737400;

// One cache entry. The uri is its key in the store.
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Empty until a path is assigned.
     */
    public String path = "";
    public int progress;
    public int playbackPosition;
    public boolean downloaded;
    /**
     * NONE is also what the shared empty() entry reports for uris the store does not hold.
     */
    public CacheStatus status = CacheStatus.NONE;

    // Shared answer for uris the store does not hold; never modified.
    public static CacheItem empty() {
        return EMPTY;
    }
}
