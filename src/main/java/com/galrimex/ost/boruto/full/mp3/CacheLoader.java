package com.galrimex.ost.boruto.full.mp3;

/**
 * The offline cache, keyed by track URL. AudioCacheMap holds it; AudioCacheService delegates to
 * its map.
 */
public interface CacheLoader {

    /**
     * True for any entry, including one not yet downloaded; isCached also needs the download to be
     * complete.
     */
    boolean contains(String uri);

    /** The entry exists and its download completed. */
    boolean isCached(String uri);

    /** The entry, or an empty one; never null. */
    CacheItem getItem(String uri);

    CacheItem.CacheState getStatus(String uri);

    /** Path of the downloaded copy, or ""; never null. */
    String getFilePath(String uri);

    String getCacheDirPath();

    /** Path the download is written to until it completes, or "". */
    String getPartialPath(String uri);

    /** A new unique file path in the cache folder. */
    String generatePath(String uri);

    void setProgress(String uri, int percent);

    void setItemStatus(String uri, int percent, CacheItem.CacheState status);

    /** Creates the entry if absent. */
    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean value);

    void setListener(CacheListener listener);
}
