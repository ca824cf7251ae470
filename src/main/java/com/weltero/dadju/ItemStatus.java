package com.weltero.dadju;

/**
 * The state of one cache entry. It travels in broadcasts by name().
 */
public enum ItemStatus
{
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
