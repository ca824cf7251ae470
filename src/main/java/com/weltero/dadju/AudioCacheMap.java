/*
 * Keeps one cache entry per URI in insertion order and tells an optional listener of each status
 * and progress write. Setters create an entry on first use through item(), while getters fall back
 * to a fresh CacheItem.empty() without storing it, so reading a URI never makes contains() true.
 * writeToParcel and CREATOR define the bytes the saver writes and the loader reads: a count, then
 * five fields per entry in a fixed order. The listener is not written, so a map built by CREATOR
 * has none until setListener is called.
 */
package com.weltero.dadju;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries in memory. It is parceled whole to the saver and from the loader; its listener
 * is not.
 */
public class AudioCacheMap implements CacheManager, Parcelable
{
    /** A shared map that gets no listener. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so entries are parceled, and read back, in the order
     * their URIs were first written.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Null means no one is told; only setProgress and setStatus consult it, so setFilePath and
     * setCached change an entry silently.
     */
    private CacheListener listener;

    public AudioCacheMap() {}

    /** The entry of the URI, added when it is new. */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if(item == null)
        {
            // empty() builds a new object on every call, so each stored entry is its own and never
            // shared with another URI.
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getCacheItem(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown URI gets a new neutral entry that is not stored, so writing to its fields
        // changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath()
    {
        // Recomputed on every call from the external storage root; building the File creates no
        // folder.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.weltero.dadju").getPath();
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress)
    {
        // The entry is created before the listener is told, so progress for an unknown URI adds it
        // first.
        item(uri).progress = progress;
        if(listener != null)
            listener.onProgressChanged(uri, progress);
    }

    @Override
    public void setItemProgress(String uri, int progress, ItemStatus status)
    {
        // Progress is set and told before status, so a listener hears onProgressChanged before
        // onStatusChanged.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, ItemStatus status)
    {
        item(uri).status = status;
        if(listener != null)
            listener.onStatusChanged(uri, status);
    }

    @Override
    public boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    @Override
    public void setFilePath(String uri, String path)
    {
        item(uri).filePath = path;
    }

    @Override
    public boolean isCached(String uri)
    {
        // Reads through getCacheItem, so an unknown URI gives false without being added.
        return getCacheItem(uri).cached;
    }

    @Override
    public void setCached(String uri, boolean cached)
    {
        item(uri).cached = cached;
    }

    @Override
    public ItemStatus getStatus(String uri)
    {
        return getCacheItem(uri).status;
    }

    @Override
    public String getFilePath(String uri)
    {
        return getCacheItem(uri).filePath;
    }

    @Override
    public String getFileName(String uri)
    {
        // For an unknown URI the path is "", and new File("").getName() is also "".
        return new File(getFilePath(uri)).getName();
    }

    /** The URI's last path segment, numbered when a file of that name is already there. */
    @Override
    public String generateFileName(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        // Characters other than ASCII letters, digits, underscore, dot and hyphen become
        // underscores, so a last segment "my song.mp3" becomes "my_song.mp3".
        name = name == null ? "" : name.replaceAll("[^\\w.-]", "_");
        // An empty name or one of only dots, such as "..", would name the folder itself or its
        // parent, so it becomes "audio".
        if(name.replace(".", "").length() == 0)
            name = "audio";
        File file = new File(getCachePath(), name);
        // Adds a counter prefix until the name is free: with a.mp3 present it tries 1_a.mp3, then
        // 2_a.mp3; only files existing at call time count.
        for(int i = 1; file.exists(); i++)
            file = new File(getCachePath(), i + "_" + name);
        return file.getPath();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The count goes first so createFromParcel knows how many entries follow.
        parcel.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            parcel.writeString(entry.getKey());
            parcel.writeString(item.filePath);
            parcel.writeInt(item.cached ? 1 : 0);
            // Status is stored by name, so reading back depends on constant names rather than
            // their order; a renamed ItemStatus constant makes valueOf fail for older files.
            parcel.writeString(item.status.name());
            parcel.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel parcel)
        {
            AudioCacheMap map = new AudioCacheMap();
            // Reads in the order writeToParcel wrote: key, path, cached flag, status name,
            // progress; Java evaluates arguments left to right, which keeps the reads in that
            // order.
            for(int n = parcel.readInt(); n > 0; n--)
                map.items.put(parcel.readString(), new CacheItem(parcel.readString(), parcel.readInt() != 0, ItemStatus.valueOf(parcel.readString()), parcel.readInt()));
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
