package com.weltero.dadju;

/**
 * The service's listener on its map: broadcasts each status change and passes every event on to
 * the client's listener, when one is set.
 */
public class CacheMapListener implements CacheListener
{
    final AudioCacheService service;

    public CacheMapListener(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, ItemStatus status)
    {
        service.broadcastStatusChange(uri, status);
        if(service.listener != null)
            service.listener.onStatusChanged(uri, status);
    }

    @Override
    public void onProgressChanged(String uri, int progress)
    {
        if(service.listener != null)
            service.listener.onProgressChanged(uri, progress);
    }
}
