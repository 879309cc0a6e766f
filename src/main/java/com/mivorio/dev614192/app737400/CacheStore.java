/*
 * Stores one CacheItem per uri, which holds its download progress, status, file path and
 * downloaded flag. Status changes are reported to the single CacheListener. Its uris are the same
 * strings the playlist items use.
 */
package com.mivorio.dev614192.app737400;

// Per-uri download cache entries, implemented by AudioCacheMap and by AudioCacheService.
public interface CacheStore {
    /**
     * Told the uri and the new status whenever an entry's status changes.
     */
    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    boolean isDownloaded(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    /**
     * Sets the progress and the status in a single call.
     */
    void updateItem(String uri, int progress, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setFilePath(String uri, String filepath);

    void setDownloaded(String uri, boolean downloaded);

    String generatePath(String uri);
}
