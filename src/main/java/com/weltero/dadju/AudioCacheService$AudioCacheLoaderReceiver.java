/*
 * Receives the loader service's LOADED, CANCELLED and ERROR broadcasts and applies the outcome to
 * the shared fields of the AudioCacheService that registered it. A broadcast is acted on only when
 * its file name equals service.loadingFileName, so results for a load that is no longer current
 * are dropped. On success the parcelled map replaces service.cache and its file becomes
 * pendingSaveName, the name the service later saves under. Each handled outcome is re-broadcast
 * and ends with the loading state cleared.
 */
package com.weltero.dadju;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver 
{

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
	    this.service = service;
    }

	/* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	String action = intent.getAction();
		if ("com.weltero.dadju.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.weltero.dadju.extra.FILENAME");
			// A null or non-matching name is ignored, including one arriving after loadingFileName
			// has been reset to empty.
			if(filename != null && filename.equals(service.loadingFileName)) {
				service.pendingSaveName = filename;
				service.cache = (AudioCacheMap)intent.getParcelableExtra("com.weltero.dadju.extra.AUDIO_CACHE");
				if(filename.equals(service.pendingLoadName))
					service.pendingLoadName = "";
				// The listener set in onCreate belonged to the map being replaced, so the new map
				// gets a listener of its own here.
				service.cache.setListener(new LoaderCacheListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if ("com.weltero.dadju.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.weltero.dadju.extra.FILENAME");
			if(filename != null && filename.equals(service.loadingFileName)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if ("com.weltero.dadju.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.weltero.dadju.extra.FILENAME");
			if(filename != null && filename.equals(service.loadingFileName)) {
				// Unlike LOADED and CANCELLED, the re-broadcast error carries no file name.
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		
    }
    
	final AudioCacheService service;

}
