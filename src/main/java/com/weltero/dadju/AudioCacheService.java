package com.weltero.dadju;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound service that fronts a CacheManager map and drives the loader, saver and downloader
 * services through intents. It tracks their progress with the three broadcast receivers below.
 */
public class AudioCacheService extends Service
    implements CacheManager
{
    /**
     * File the current map was loaded from, and the target for the save in onDestroy and
     * requestLoad. The loader receiver sets it on LOADED.
     */
    String pendingSaveName = "";
    /**
     * File to load once the running save finishes. The saver receiver consumes it.
     */
    String pendingLoadName = "";
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    CacheManager cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    CacheListener listener;
    /**
     * loadingFileName and savingFileName hold the file in flight, or "" when idle. Receivers
     * ignore any broadcast whose file name differs.
     */
    String loadingFileName;
    boolean loading;
    String savingFileName;
    boolean saving;

    public AudioCacheService() {}

    /**
     * Every delegating method returns a neutral default (empty item, "", false, NONE) once
     * onDestroy has set cache to null.
     */
    @Override
    public final CacheItem getCacheItem(String s)
    {
        return cache != null ? cache.getCacheItem(s) : CacheItem.empty();
    }

    @Override
    public final String getCachePath()
    {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate()
    {
        // Swap in a new map when the field is null or holds the static EMPTY instance, so a
        // listener is never attached to the shared map.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new CacheMapListener(this));
        NetworkChecker.context = getApplicationContext();
        if(downloaderReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.weltero.dadju.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.weltero.dadju.FileDownloader.broadcast.DOWNLOADING");
            intentfilter.addAction("com.weltero.dadju.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.weltero.dadju.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if(downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, intentfilter);
        }
        if(saverReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.weltero.dadju.AudioCacheSaver.broadcast.SAVED");
            intentfilter1.addAction("com.weltero.dadju.AudioCacheSaver.broadcast.CANCELLED");
            intentfilter1.addAction("com.weltero.dadju.AudioCacheSaver.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if(saverReceiver != null)
            {
                registerLocalReceiver(saverReceiver, intentfilter1);
                saving = false;
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.weltero.dadju.AudioCacheLoader.broadcast.LOADED");
            intentfilter2.addAction("com.weltero.dadju.AudioCacheLoader.broadcast.CANCELLED");
            intentfilter2.addAction("com.weltero.dadju.AudioCacheLoader.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null)
            {
                registerLocalReceiver(loaderReceiver, intentfilter2);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED exists only from API 33, and it keeps broadcasts from other apps out
     * of these receivers. Earlier versions fall back to the two-argument overload.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before cache is nulled below. They dereference service.cache
        // without a null check.
        if(downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // savingFileName was reset just above, so this final save cannot be skipped as a
        // duplicate. Its SAVED broadcast is no longer received. It must run while cache is still
        // non-null, because saveCache does nothing without it.
        saveCache(pendingSaveName);
        if(cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public final void setListener(CacheListener cachelistener)
    {
        listener = cachelistener;
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // Actions not listed here, including START and SET_ITEM, do nothing.
        String s = intent.getAction();
        if(!s.equals("com.weltero.dadju.AudioCache.action.START")) {
            if(s.equals("com.weltero.dadju.AudioCache.action.SAVE_CACHE"))
            {
                // A missing or empty file name falls back to the default cache file. The same
                // applies to LOAD_CACHE below.
                String s1 = intent.getStringExtra("com.weltero.dadju.extra.FILENAME");
                if(s1 == null || s1.length() == 0)
                    s1 = "com.weltero.dadju_cache.dat";
                saveCache(s1);
            } else if(s.equals("com.weltero.dadju.AudioCache.action.LOAD_CACHE"))
            {
                String s2 = intent.getStringExtra("com.weltero.dadju.extra.FILENAME");
                if(s2 == null || s2.length() == 0)
                    s2 = "com.weltero.dadju_cache.dat";
                loadCache(s2);
            } else if(!s.equals("com.weltero.dadju.AudioCache.action.SET_ITEM")) {
                if(s.equals("com.weltero.dadju.AudioCache.action.DOWNLOAD"))
                    downloadFile(intent.getStringExtra("com.weltero.dadju.extra.FROM_URI"), intent.getBooleanExtra("com.weltero.dadju.extra.OVERWRITE", false), intent.getBooleanExtra("com.weltero.dadju.extra.AUTOPLAY", false));
                else if(s.equals("com.weltero.dadju.AudioCache.action.DELETE"))
                    deleteCachedFile(intent.getStringExtra("com.weltero.dadju.extra.FROM_URI"));
            }
        }
        // The system does not restart the service after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra, which requires cache to be an
     * AudioCacheMap. A request for the file already being saved is dropped.
     */
    private void saveCache(String s)
    {
        if(s != null && s.length() > 0 && cache != null && !s.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.weltero.dadju.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.weltero.dadju.extra.FILENAME", s);
            saving = true;
            savingFileName = s;
            startService(intent);
        }
    }

    @Override
    public final void setProgress(String s, int i)
    {
        if(cache != null)
            cache.setProgress(s, i);
    }

    @Override
    public final void setItemProgress(String s, int i, ItemStatus itemstatus)
    {
        if(cache != null)
            cache.setItemProgress(s, i, itemstatus);
    }

    @Override
    public final void setStatus(String s, ItemStatus itemstatus)
    {
        if(cache != null)
            cache.setStatus(s, itemstatus);
    }

    @Override
    public final boolean contains(String s)
    {
        return cache != null && cache.contains(s);
    }

    @Override
    public final void setFilePath(String s, String s1)
    {
        if(cache != null)
            cache.setFilePath(s, s1);
    }

    @Override
    public final boolean isCached(String s)
    {
        return cache != null && cache.isCached(s);
    }

    @Override
    public final void setCached(String s, boolean flag)
    {
        if(cache != null)
            cache.setCached(s, flag);
    }

    @Override
    public final ItemStatus getStatus(String s)
    {
        return cache != null ? cache.getStatus(s) : ItemStatus.NONE;
    }

    @Override
    public final String getFilePath(String s)
    {
        return cache != null ? cache.getFilePath(s) : "";
    }

    @Override
    public final String getFileName(String s)
    {
        return cache != null ? cache.getFileName(s) : "";
    }

    @Override
    public final String generateFileName(String s)
    {
        return cache != null ? cache.generateFileName(s) : "";
    }

    /**
     * flag is "overwrite" and flag1 is "autoplay". Returns false when the URI is empty, cache is
     * null, or the device is offline.
     */
    public final boolean downloadFile(String s, boolean flag, boolean flag1)
    {
        if(cache != null && s != null && s.length() > 0) {
            // A cached entry counts only if its file still exists on disk. If the file is gone,
            // the code falls through and downloads again.
            if(!flag && cache.isCached(s))
            {
                String s1 = cache.getFilePath(s);
                if((new File(s1)).exists())
                {
                    cache.setStatus(s, ItemStatus.READY);
                    Intent intent1 = new Intent();
                    intent1.setAction("com.weltero.dadju.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.weltero.dadju.extra.FROM_URI", s);
                    intent1.putExtra("com.weltero.dadju.extra.TO_PATH", s1);
                    intent1.putExtra("com.weltero.dadju.extra.AUTOPLAY", flag1);
                    sendBroadcast(intent1);
                    return true;
                }
            }
            if(NetworkChecker.isOnline())
            {
                // The status is set to QUEUED and the generated path stored before the downloader
                // starts, so TO_PATH reads back the stored path.
                cache.setStatus(s, ItemStatus.QUEUED);
                new File(cache.getCachePath()).mkdirs();
                String s2 = cache.generateFileName(s);
                cache.setFilePath(s, s2);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.weltero.dadju.extra.FROM_URI", s);
                intent.putExtra("com.weltero.dadju.extra.TO_PATH", cache.getFilePath(s));
                intent.putExtra("com.weltero.dadju.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.weltero.dadju.extra.AUTOPLAY", flag1);
                // The downloader always gets OVERWRITE false, whatever the caller passed. The path
                // is freshly generated by this point.
                intent.putExtra("com.weltero.dadju.extra.OVERWRITE", false);
                ArrayList<String> arraylist = new ArrayList<String>();
                arraylist.add("text/html");
                intent.putStringArrayListExtra("com.weltero.dadju.extra.UNACCEPTABLE_MIME_TYPES", arraylist);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Example: with cache a.dat loaded, requestLoad("b.dat") saves a.dat first and queues b.dat.
     * requestLoad("a.dat") only clears any queued load. With nothing loaded, the load starts at
     * once.
     */
    public final void requestLoad(String s)
    {
        // With a cache already loaded, save it first; the saver receiver then loads the pending file.
        if(s != null && s.length() > 0)
            if(pendingSaveName == null || pendingSaveName.length() == 0)
                loadCache(s);
            else
            if(!s.equals(pendingSaveName))
            {
                pendingLoadName = s;
                saveCache(pendingSaveName);
            } else
            {
                pendingLoadName = "";
            }
    }

    /**
     * A request for the file already loading is dropped. Starting a load clears the queue entry
     * for the same file.
     */
    final void loadCache(String s)
    {
        if(s != null && s.length() > 0 && cache != null && !s.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.weltero.dadju.extra.FILENAME", s);
            loading = true;
            loadingFileName = s;
            startService(intent);
            if(s.equals(pendingLoadName))
                pendingLoadName = "";
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Sends a cancel only while the item is DOWNLOADING. QUEUED items are left alone.
     */
    public final void cancelDownload(String s)
    {
        if(cache != null && s != null && s.length() > 0)
        {
            ItemStatus itemstatus = cache.getStatus(s);
            if(itemstatus != ItemStatus.QUEUED && itemstatus == ItemStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.weltero.dadju.FileDownloader.action.CANCEL");
                intent.setClass(this, FileDownloader.class);
                intent.putExtra("com.weltero.dadju.extra.FROM_URI", s);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a delete has started or the stale entry has been reset. Deletion runs
     * asynchronously in FileDeleteTask, so the file may still exist when this returns.
     */
    public final boolean deleteCachedFile(String s)
    {
        if(cache != null && s != null && s.length() > 0 && NetworkChecker.isOnline() && cache.isCached(s))
        {
            String s1 = cache.getFilePath(s);
            if(s1 != null && s1.length() > 0)
                if((new File(s1)).exists()) {
                    new FileDeleteTask(new DeleteRequest(this, s, s1)).execute(s1);
                } else {
                    // The recorded file is already missing, so only the entry is reset.
                    cache.setCached(s, false);
                    cache.setStatus(s, ItemStatus.READY);
                }
        } else {
        // Offline, an uncached URI, an empty URI or a null cache all return false. An empty stored
        // path still returns true.
        return false;
        }
        return true;
    }

    final void broadcastSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FILENAME", s);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FROM_URI", s);
        intent.putExtra("com.weltero.dadju.extra.TO_PATH", s1);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FILENAME", s);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String s, String s1, boolean flag)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FROM_URI", s);
        intent.putExtra("com.weltero.dadju.extra.TO_PATH", s1);
        intent.putExtra("com.weltero.dadju.extra.AUTOPLAY", flag);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FROM_URI", s);
        intent.putExtra("com.weltero.dadju.extra.TO_PATH", s1);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FILENAME", s);
        sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // A generic error carries an empty FILE extra.
        intent.putExtra("com.weltero.dadju.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String s, ItemStatus itemstatus)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status travels as the enum name, so receivers must map it back with
        // ItemStatus.valueOf.
        intent.putExtra("com.weltero.dadju.extra.STATUS", itemstatus.name());
        intent.putExtra("com.weltero.dadju.extra.FILE", s);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FILE", s);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.ERROR_MESSAGE", s1);
        intent.putExtra("com.weltero.dadju.extra.FILE", s);
        sendBroadcast(intent);
    }
}
