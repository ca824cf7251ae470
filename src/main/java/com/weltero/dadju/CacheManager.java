package com.weltero.dadju;

/**
 * The cache entries of audio files, keyed by their URI. An unknown URI reads as the neutral
 * defaults ("", false, NONE).
 */
public interface CacheManager
{
    CacheItem getCacheItem(String uri);

    /** The folder that downloads go to. */
    String getCachePath();

    /** Receives each status and progress change; null removes it. */
    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setItemProgress(String uri, int progress, ItemStatus status);

    void setStatus(String uri, ItemStatus status);

    boolean contains(String uri);

    void setFilePath(String uri, String path);

    boolean isCached(String uri);

    void setCached(String uri, boolean cached);

    ItemStatus getStatus(String uri);

    String getFilePath(String uri);

    /** The name part of the stored path. */
    String getFileName(String uri);

    /** A new path in the cache folder that no file holds yet. */
    String generateFileName(String uri);
}
