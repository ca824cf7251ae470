package com.weltero.dadju;

/**
 * The listener set on a map that was loaded from a file: the same as the service's own.
 */
public class LoaderCacheListener extends CacheMapListener
{
    public LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver)
    {
        super(receiver.service);
    }
}
