package com.galrimex.ost.boruto.full.mp3;

/** Told by the cache map of every status change of an entry. */
public interface CacheListener {

    /**
     * status is the new state of the entry keyed by uri, the track URL.
     */
    void onStatusChange(String uri, CacheItem.CacheState status);
}
