/*
 * Receives the saver service's SAVED, CANCELLED and ERROR broadcasts for the AudioCacheService
 * that registered it. A broadcast counts only when its file name equals service.savingFileName.
 * The matching branch re-broadcasts the outcome, clears the saving state and then starts any load
 * that requestLoad held back until this save finished.
 */
package com.weltero.dadju;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	/* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
		String action = intent.getAction();
		if ("com.weltero.dadju.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.weltero.dadju.extra.FILENAME");
			if(filename != null && filename.equals(service.savingFileName)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFileName = "";
				// A held-back load runs whatever the save outcome: after requestLoad("b.dat")
				// while "a.dat" was loaded, a SAVED, CANCELLED or ERROR for "a.dat" each lead to
				// loadCache("b.dat"), and clearing pendingLoadName stops it from starting twice.
				if(service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
					service.loadCache(service.pendingLoadName);
					service.pendingLoadName = "";
				}
			}
		} else if ("com.weltero.dadju.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.weltero.dadju.extra.FILENAME");
			if(filename != null && filename.equals(service.savingFileName)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFileName = "";
				if(service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
					service.loadCache(service.pendingLoadName);
					service.pendingLoadName = "";
				}
			}
		} else if ("com.weltero.dadju.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.weltero.dadju.extra.FILENAME");
			if(filename != null && filename.equals(service.savingFileName)) {
				// The ERROR re-broadcast carries no file name, unlike SAVED and CANCELLED, so
				// listeners cannot tell which save failed from it.
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				if(service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
					service.loadCache(service.pendingLoadName);
					service.pendingLoadName = "";
				}
			}
		}
    }
    
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
	    this.service = service;
    }

    final AudioCacheService service;
}
