/*
 * Each request runs on the IntentService worker thread, one after another, so saves never overlap.
 * The map is flattened into a pooled Parcel whose raw bytes become the file, and the Parcel is
 * recycled whether the write worked or not. FILENAME goes back in the broadcast so a receiver can
 * tell which save finished.
 */
package com.weltero.dadju;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AUDIO_CACHE map, as its Parcelable writes it, to FILENAME among the app's private
 * files, then broadcasts com.weltero.dadju.AudioCacheSaver.broadcast.SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.weltero.dadju.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.weltero.dadju.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        // Any exception here, including one from a null map, gives ERROR.
        try(FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
        {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch(Exception e)
        {
            result = "ERROR";
        } finally
        {
            parcel.recycle();
        }
        Intent done = new Intent("com.weltero.dadju.AudioCacheSaver.broadcast." + result);
        done.putExtra("com.weltero.dadju.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
