/*
 * Runs as an Android service that keeps a map of audio URIs to cached files and coordinates three
 * helper services: a loader and a saver that move the map to and from a file, and a downloader
 * that fetches audio. Requests arrive as onStartCommand intents or bound calls; results return as
 * broadcasts to the three receivers registered in onCreate, which update the shared fields cache,
 * loading, loadingFileName, saving, savingFileName, pendingLoadName and pendingSaveName and then
 * re-broadcast under AudioCache actions. The CacheManager methods delegate to cache and return
 * empty values once onDestroy has set it to null.
 */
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

public class AudioCacheService extends Service
    implements CacheManager
{
    /**
     * Name of the file the current map was loaded from; onDestroy and requestLoad save the map
     * back under it. Empty until a LOADED broadcast sets it.
     */
    String pendingSaveName = "";
    /**
     * File to load once the save started by requestLoad reports back; empty when no load is
     * waiting.
     */
    String pendingLoadName = "";
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    /**
     * Holds an AudioCacheMap or null at every assignment in this code, which saveCache relies on
     * when it casts it to send as a Parcelable extra.
     */
    CacheManager cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    CacheListener listener;
    /**
     * Name of the file the loader is working on, or empty; loadCache uses it to refuse a duplicate
     * load and the loader receiver to match results.
     */
    String loadingFileName;
    boolean loading;
    /**
     * Name of the file the saver is working on, or empty; saveCache uses it to refuse a duplicate
     * save and the saver receiver to match results.
     */
    String savingFileName;
    boolean saving;

    public AudioCacheService() {}

    @Override
    public final CacheItem getCacheItem(String uri)
    {
        // Each CacheManager method checks cache because onDestroy sets it to null; afterwards they
        // return values such as "", ItemStatus.NONE, false or CacheItem.empty() instead of
        // throwing.
        return cache != null ? cache.getCacheItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath()
    {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate()
    {
        // A missing map or the EMPTY sentinel is replaced with a fresh AudioCacheMap, so updates
        // never go to the sentinel.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new CacheMapListener(this));
        // NetworkChecker gets the application context, which outlives this service, before
        // downloadFile or deleteCachedFile call isOnline.
        NetworkChecker.context = getApplicationContext();
        // Each receiver is created and registered only if its field is null, and the matching busy
        // flag and file name start cleared.
        if(downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.weltero.dadju.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.weltero.dadju.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.weltero.dadju.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.weltero.dadju.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if(downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, downloaderFilter);
        }
        if(saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.weltero.dadju.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.weltero.dadju.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.weltero.dadju.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if(saverReceiver != null)
            {
                registerLocalReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.weltero.dadju.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.weltero.dadju.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.weltero.dadju.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null)
            {
                registerLocalReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // RECEIVER_NOT_EXPORTED keeps the receivers from getting broadcasts sent by other apps;
        // the overload taking that flag exists only from API 33, so older devices use the plain
        // call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered and their state cleared before the map is saved and dropped.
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
        // The map is saved under the name it was loaded from; saveCache does nothing when that
        // name is empty.
        saveCache(pendingSaveName);
        if(cache != null)
            cache.setListener(null);
        // From here on every delegating method returns its empty value.
        cache = null;
    }

    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START does nothing beyond starting the service, SET_ITEM is accepted but ignored, and
        // unknown actions are ignored too.
        String action = intent.getAction();
        if(!action.equals("com.weltero.dadju.AudioCache.action.START")) {
            if(action.equals("com.weltero.dadju.AudioCache.action.SAVE_CACHE"))
            {
                String fileName = intent.getStringExtra("com.weltero.dadju.extra.FILENAME");
                // A missing or empty file name falls back to the default cache file, for both
                // SAVE_CACHE and LOAD_CACHE.
                if(fileName == null || fileName.length() == 0)
                    fileName = "com.weltero.dadju_cache.dat";
                saveCache(fileName);
            } else if(action.equals("com.weltero.dadju.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.weltero.dadju.extra.FILENAME");
                if(fileName == null || fileName.length() == 0)
                    fileName = "com.weltero.dadju_cache.dat";
                loadCache(fileName);
            } else if(!action.equals("com.weltero.dadju.AudioCache.action.SET_ITEM")) {
                // DOWNLOAD reads OVERWRITE and AUTOPLAY with false as the default; DELETE needs
                // only FROM_URI.
                if(action.equals("com.weltero.dadju.AudioCache.action.DOWNLOAD"))
                    downloadFile(intent.getStringExtra("com.weltero.dadju.extra.FROM_URI"), intent.getBooleanExtra("com.weltero.dadju.extra.OVERWRITE", false), intent.getBooleanExtra("com.weltero.dadju.extra.AUTOPLAY", false));
                else if(action.equals("com.weltero.dadju.AudioCache.action.DELETE"))
                    deleteCachedFile(intent.getStringExtra("com.weltero.dadju.extra.FROM_URI"));
            }
        }
        // The system does not restart the service after it is killed.
        return START_NOT_STICKY;
    }

    private void saveCache(String fileName)
    {
        // A second request for the file already being saved is dropped, but a different name
        // starts another save and replaces savingFileName, so only the newest save's result is
        // matched by the saver receiver.
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.weltero.dadju.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.weltero.dadju.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    @Override
    public final void setProgress(String uri, int progress)
    {
        if(cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void setItemProgress(String uri, int progress, ItemStatus status)
    {
        if(cache != null)
            cache.setItemProgress(uri, progress, status);
    }

    @Override
    public final void setStatus(String uri, ItemStatus status)
    {
        if(cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public final boolean contains(String uri)
    {
        return cache != null && cache.contains(uri);
    }

    @Override
    public final void setFilePath(String uri, String path)
    {
        if(cache != null)
            cache.setFilePath(uri, path);
    }

    @Override
    public final boolean isCached(String uri)
    {
        return cache != null && cache.isCached(uri);
    }

    @Override
    public final void setCached(String uri, boolean cached)
    {
        if(cache != null)
            cache.setCached(uri, cached);
    }

    @Override
    public final ItemStatus getStatus(String uri)
    {
        return cache != null ? cache.getStatus(uri) : ItemStatus.NONE;
    }

    @Override
    public final String getFilePath(String uri)
    {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri)
    {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String generateFileName(String uri)
    {
        return cache != null ? cache.generateFileName(uri) : "";
    }

    /**
     * Returns false when the URI is empty, cache is null, or the device is offline.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay)
    {
        // A cached item whose file still exists is answered at once with ALREADY_IN_CACHE and
        // status READY, with no download; if the file is gone, or overwrite is set, the code falls
        // through to a fresh download.
        if(cache != null && uri != null && uri.length() > 0) {
            if(!overwrite && cache.isCached(uri))
            {
                String path = cache.getFilePath(uri);
                if((new File(path)).exists())
                {
                    cache.setStatus(uri, ItemStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.weltero.dadju.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.weltero.dadju.extra.FROM_URI", uri);
                    broadcast.putExtra("com.weltero.dadju.extra.TO_PATH", path);
                    broadcast.putExtra("com.weltero.dadju.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                    return true;
                }
            }
            // Offline, the method returns false without changing the item's status.
            if(NetworkChecker.isOnline())
            {
                cache.setStatus(uri, ItemStatus.QUEUED);
                // The cache directory is created first, then a newly generated file name is stored
                // as the item's path and sent to the downloader as TO_PATH.
                new File(cache.getCachePath()).mkdirs();
                String path = cache.generateFileName(uri);
                cache.setFilePath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.weltero.dadju.extra.FROM_URI", uri);
                intent.putExtra("com.weltero.dadju.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.weltero.dadju.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.weltero.dadju.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.weltero.dadju.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.weltero.dadju.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Example: with pendingSaveName "a.dat", requestLoad("b.dat") sets pendingLoadName to "b.dat"
     * and saves "a.dat"; the saver receiver then calls loadCache("b.dat"), and the LOADED
     * broadcast makes "b.dat" the new pendingSaveName. With no file loaded yet, the load starts at
     * once.
     */
    public final void requestLoad(String fileName)
    {
        // With a cache already loaded, save it first; the saver receiver then loads the pending file.
        if(fileName != null && fileName.length() > 0)
            if(pendingSaveName == null || pendingSaveName.length() == 0)
                loadCache(fileName);
            else
            if(!fileName.equals(pendingSaveName))
            {
                pendingLoadName = fileName;
                saveCache(pendingSaveName);
            } else
            {
                // Requesting the file already loaded starts nothing and cancels any waiting load.
                pendingLoadName = "";
            }
    }

    final void loadCache(String fileName)
    {
        // Loading the file already in progress is refused; pendingLoadName is cleared when it
        // names this file so the saver receiver does not start it a second time.
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.weltero.dadju.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            if(fileName.equals(pendingLoadName))
                pendingLoadName = "";
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    public final void cancelDownload(String uri)
    {
        if(cache != null && uri != null && uri.length() > 0)
        {
            ItemStatus status = cache.getStatus(uri);
            // A cancel request goes to the downloader only while the item is DOWNLOADING; a QUEUED
            // item or any other status is left alone.
            if(status != ItemStatus.QUEUED && status == ItemStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.weltero.dadju.FileDownloader.action.CANCEL");
                intent.setClass(this, FileDownloader.class);
                intent.putExtra("com.weltero.dadju.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(String uri)
    {
        // Acts only while NetworkChecker reports online and the item is marked cached; otherwise
        // returns false.
        if(cache != null && uri != null && uri.length() > 0 && NetworkChecker.isOnline() && cache.isCached(uri))
        {
            String path = cache.getFilePath(uri);
            if(path != null && path.length() > 0)
                if((new File(path)).exists()) {
                    new FileDeleteTask(new DeleteRequest(this, uri, path)).execute(path);
                } else {
                    cache.setCached(uri, false);
                    cache.setStatus(uri, ItemStatus.READY);
                }
        } else {
        return false;
        }
        return true;
    }

    /**
     * Every broadcast method sends an implicit intent with the DEFAULT category, so it reaches
     * filters that list that category.
     */
    final void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FROM_URI", uri);
        intent.putExtra("com.weltero.dadju.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FROM_URI", uri);
        intent.putExtra("com.weltero.dadju.extra.TO_PATH", path);
        intent.putExtra("com.weltero.dadju.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FROM_URI", uri);
        intent.putExtra("com.weltero.dadju.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Both the loader and saver receivers use this, so the CANCELLED action alone does not say
     * which operation was cancelled; only FILENAME tells them apart.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * broadcastError, broadcastErrorMessage and broadcastFileError all send the same ERROR action:
     * the first with an empty FILE extra, the second with the message in FILE, the third with the
     * file in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String uri, ItemStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status travels as its enum name, which receivers can turn back into an ItemStatus
        // with valueOf.
        intent.putExtra("com.weltero.dadju.extra.STATUS", status.name());
        intent.putExtra("com.weltero.dadju.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.FILE", message);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.weltero.dadju.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltero.dadju.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.weltero.dadju.extra.FILE", file);
        sendBroadcast(intent);
    }
}
