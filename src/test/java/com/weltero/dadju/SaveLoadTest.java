/*
 * Tests the round trip through SAVE_CACHE and LOAD_CACHE intents, each driven to completion by
 * send. A load replaces the service's entries with those in the file, and the loaded map keeps
 * broadcasting status changes. Further tests cover requestLoad saving the current file before
 * loading another, repeated loads of a missing file, and the save on destroy.
 */
package com.weltero.dadju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Save and load. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest
{
    private final ServiceHost host = new ServiceHost();
    private final AudioCacheService service = host.service(AudioCacheService.class);

    private void send(String action, String filename) throws Exception
    {
        host.send(action, filename);
        host.runUntilDone();
    }

    @Test
    public void saveThenLoadBringsEntriesBack() throws Exception
    {
        service.setFilePath("u1", "/cache/a.mp3");
        service.setCached("u1", true);
        service.setStatus("u1", ItemStatus.DOWNLOADED);
        send("SAVE_CACHE", "a.dat");
        // These changes come after the save, so the load below puts back the saved values.
        service.setCached("u1", false);
        service.setStatus("u1", ItemStatus.READY);
        send("LOAD_CACHE", "a.dat");
        assertEquals("/cache/a.mp3", service.getFilePath("u1"));
        assertTrue(service.isCached("u1"));
        assertEquals(ItemStatus.DOWNLOADED, service.getStatus("u1"));
        assertEquals(1, host.broadcasts("SAVED").size());
        assertEquals("a.dat", host.broadcasts("LOADED").get(0).getStringExtra("com.weltero.dadju.extra.FILENAME"));
        // The loaded map tells its changes too.
        service.setStatus("u2", ItemStatus.QUEUED);
        // Index 2 because the two earlier setStatus calls broadcast first; this one comes through
        // the loaded map's listener.
        assertEquals("u2", host.broadcasts("STATUS_CHANGE").get(2).getStringExtra("com.weltero.dadju.extra.FILE"));
    }

    @Test
    public void requestLoadSavesTheLoadedFileFirst() throws Exception
    {
        service.setStatus("u1", ItemStatus.READY);
        send("SAVE_CACHE", "a.dat");
        send("SAVE_CACHE", "b.dat");
        send("LOAD_CACHE", "a.dat");
        service.setStatus("u2", ItemStatus.READY);
        // Loading b.dat first writes the current entries back to a.dat, the file loaded last, so
        // u2 is absent from b.dat but returns when a.dat is loaded again.
        service.requestLoad("b.dat");
        host.runUntilDone();
        assertFalse(service.contains("u2"));
        service.requestLoad("a.dat");
        host.runUntilDone();
        assertTrue(service.contains("u2"));
    }

    @Test
    public void loadOfMissingFileEndsInErrorAndCanStartAgain() throws Exception
    {
        send("LOAD_CACHE", "none.dat");
        // A failed load does not block the next one; each attempt broadcasts ERROR.
        send("LOAD_CACHE", "none.dat");
        assertEquals(2, host.broadcasts("ERROR").size());
    }

    @Test
    public void destroySavesTheLoadedFile() throws Exception
    {
        // With an empty FILENAME the service uses com.weltero.dadju_cache.dat, which destroy saves
        // to and the next service then loads by name.
        send("SAVE_CACHE", "");
        send("LOAD_CACHE", "");
        service.setStatus("u1", ItemStatus.READY);
        host.destroyAll();
        AudioCacheService next = host.service(AudioCacheService.class);
        send("LOAD_CACHE", "com.weltero.dadju_cache.dat");
        assertTrue(next.contains("u1"));
    }
}
