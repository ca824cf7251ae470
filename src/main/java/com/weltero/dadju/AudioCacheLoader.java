package com.weltero.dadju;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.nio.file.Files;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME and broadcasts it in
 * com.weltero.dadju.AudioCacheLoader.broadcast.LOADED, or ERROR when the file is missing or
 * unreadable.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.weltero.dadju.extra.FILENAME");
        Intent done = new Intent("com.weltero.dadju.AudioCacheLoader.broadcast.ERROR");
        Parcel parcel = Parcel.obtain();
        try
        {
            byte[] bytes = Files.readAllBytes(getFileStreamPath(filename).toPath());
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            done.putExtra("com.weltero.dadju.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            done.setAction("com.weltero.dadju.AudioCacheLoader.broadcast.LOADED");
        } catch(Exception e)
        {
            // The ERROR action stays.
        } finally
        {
            parcel.recycle();
        }
        done.putExtra("com.weltero.dadju.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
