/*
 * Tests the service through its own methods and through DELETE intents, with ServiceHost doing
 * Android's part and recording broadcasts. A status set on the service reaches both a bound
 * client's listener and a STATUS_CHANGE broadcast, while reading an unknown URI gives neutral
 * defaults without adding it. Deletion is tried on a cached file, an uncached entry and a path
 * that cannot be removed.
 */
package com.weltero.dadju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Bound access and delete. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String URI = "http://localhost/a.mp3";
    private final ServiceHost host = new ServiceHost();
    /**
     * onBind is called on the instance ServiceHost keeps running, so intents sent through host
     * reach the same object the test calls.
     */
    private final AudioCacheService service = ((ServiceBinder)host.service(AudioCacheService.class).onBind(new Intent())).getService();

    @Test
    public void boundClientHearsStatusChanges()
    {
        List<String> heard = new ArrayList<String>();
        service.setListener(new CacheListener()
        {
            @Override
            public void onStatusChanged(String uri, ItemStatus status)
            {
                heard.add(uri + " " + status);
            }

            @Override
            public void onProgressChanged(String uri, int progress) {}
        });
        // setStatus on an unknown URI adds the entry, which the contains check below relies on.
        service.setStatus(URI, ItemStatus.QUEUED);
        assertEquals(List.of(URI + " QUEUED"), heard);
        Intent change = host.broadcasts("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra("com.weltero.dadju.extra.STATUS"));
        assertEquals(URI, change.getStringExtra("com.weltero.dadju.extra.FILE"));
        assertTrue(service.contains(URI));
        assertEquals(ItemStatus.QUEUED, service.getCacheItem(URI).status);
        // Reading a URI never written must not add it, unlike a write.
        String unknown = "http://localhost/b.mp3";
        assertFalse(service.contains(unknown));
        assertEquals(ItemStatus.NONE, service.getStatus(unknown));
        assertEquals("", service.getFilePath(unknown));
        assertFalse(service.isCached(unknown));
    }

    @Test
    public void offlineDownloadDoesNothing()
    {
        // With no active network the service counts as offline, so downloadFile returns false and
        // records no entry.
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(URI, false, false));
        assertFalse(service.contains(URI));
    }

    /**
     * Creates a real empty file in the cache folder and records it as the URI's path, with the
     * cached flag as given.
     */
    private File cachedFile(boolean cached) throws Exception
    {
        File file = new File(service.getCachePath(), "a.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.setFilePath(URI, file.getPath());
        service.setCached(URI, cached);
        return file;
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception
    {
        File file = cachedFile(true);
        // The deletion completes later on the main thread, so runUntilDone must run before
        // anything is checked.
        host.send("DELETE", URI);
        host.runUntilDone();
        assertFalse(file.exists());
        assertFalse(service.isCached(URI));
        // A successful delete keeps the entry, now uncached and READY, rather than removing it.
        assertEquals(ItemStatus.READY, service.getStatus(URI));
        Intent deleted = host.broadcasts("DELETED").get(0);
        assertEquals(URI, deleted.getStringExtra("com.weltero.dadju.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.weltero.dadju.extra.TO_PATH"));
    }

    @Test
    public void deleteFailuresAndUncachedUris() throws Exception
    {
        File file = cachedFile(false);
        host.send("DELETE", URI);
        host.runUntilDone();
        assertTrue(file.exists());
        // An entry not marked cached is not deleted, and no broadcast at all is sent for it.
        assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
        // A folder that holds a file can't be deleted: an ERROR broadcast names it.
        file.delete();
        new File(file, "inside").mkdirs();
        service.setCached(URI, true);
        host.send("DELETE", URI);
        host.runUntilDone();
        // The error's FILE extra holds the path, not the URI, and the cached flag stays true after
        // the failure.
        assertEquals(file.getPath(), host.broadcasts("ERROR").get(0).getStringExtra("com.weltero.dadju.extra.FILE"));
        assertTrue(service.isCached(URI));
    }
}
