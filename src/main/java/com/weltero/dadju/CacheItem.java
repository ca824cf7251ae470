package com.weltero.dadju;

/**
 * One URI's cache entry.
 */
public class CacheItem
{
    public String filePath;
    public boolean cached;
    public ItemStatus status;
    public int progress;

    CacheItem(String filePath, boolean cached, ItemStatus status, int progress)
    {
        this.filePath = filePath;
        this.cached = cached;
        this.status = status;
        this.progress = progress;
    }

    /** The neutral entry of an unknown URI. */
    public static CacheItem empty()
    {
        return new CacheItem("", false, ItemStatus.NONE, 0);
    }
}
