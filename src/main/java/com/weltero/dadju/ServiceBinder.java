/*
 * Gives a client bound in the same process the service object itself, so its calls go straight to
 * it.
 */
package com.weltero.dadju;

import android.os.Binder;

/**
 * Hands a bound client the service.
 */
public class ServiceBinder extends Binder
{
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service)
    {
        this.service = service;
    }

    public AudioCacheService getService()
    {
        return service;
    }
}
