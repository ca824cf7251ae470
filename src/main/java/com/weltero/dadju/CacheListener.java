package com.weltero.dadju;

/**
 * What the cache map tells of an entry.
 */
public interface CacheListener
{
    void onStatusChanged(String uri, ItemStatus status);

    void onProgressChanged(String uri, int progress);
}
