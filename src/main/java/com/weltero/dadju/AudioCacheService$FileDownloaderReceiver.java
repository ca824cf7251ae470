/*
 * Turns the file downloader's progress broadcasts into status changes on service.cache and into
 * the service's own broadcasts. Each action is handled only for a non-empty URI already present in
 * the cache, so broadcasts about unknown URIs are ignored. An item moves from QUEUED, set by
 * downloadFile, to DOWNLOADING and then to DOWNLOADED, CANCELLED or ERROR here.
 */
package com.weltero.dadju;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver 
{
	/* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	String action = intent.getAction();
		if ("com.weltero.dadju.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.weltero.dadju.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0  && service.cache.contains(fromUri)) {
				String toPath =  intent.getStringExtra("com.weltero.dadju.extra.TO_PATH");
				service.cache.setStatus(fromUri, ItemStatus.DOWNLOADING);
				service.broadcastDownloading(fromUri, toPath);
			}
		}
		// This is a separate if rather than else-if, so a DOWNLOADING broadcast is also tested
		// against the remaining actions, none of which match it.
		if ("com.weltero.dadju.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fromUri = intent.getStringExtra("com.weltero.dadju.extra.FROM_URI");
			if(fromUri == null || fromUri.length() <= 0  || !service.cache.contains(fromUri)) {
				return;
			}
			String toPath =  intent.getStringExtra("com.weltero.dadju.extra.TO_PATH");
			// Marking the item cached is what lets a later downloadFile without overwrite find the
			// file and skip downloading it again.
			service.cache.setCached(fromUri, true);
			service.cache.setStatus(fromUri, ItemStatus.DOWNLOADED);
			boolean autoplay =  intent.getBooleanExtra("com.weltero.dadju.extra.AUTOPLAY", false);
			service.broadcastDownloaded(fromUri, toPath, autoplay);
		} else if ("com.weltero.dadju.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.weltero.dadju.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
				// Cancellation only updates the item's status; no service broadcast is sent for
				// it.
				service.cache.setStatus(fromUri, ItemStatus.CANCELLED);
			}
		} else if ("com.weltero.dadju.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.weltero.dadju.extra.FROM_URI");
			if(fromUri == null || fromUri.length() <= 0 || !service.cache.contains(fromUri)) {
				return;
			}
			service.cache.setStatus(fromUri, ItemStatus.ERROR);
			String errormessage = intent.getStringExtra("com.weltero.dadju.extra.ERROR_MESSAGE");
			// A non-empty message goes out in the FILE extra of the ERROR broadcast; otherwise
			// that extra is sent empty.
			if(errormessage != null && errormessage.length() > 0) {
				service.broadcastErrorMessage(errormessage);
			} else {
				service.broadcastError();
			}
		}
    }
    
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
	{
	    this.service = service;
    }

    final AudioCacheService service;
}
