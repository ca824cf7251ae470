/*
 * Runs real HTTP downloads against a local server on a system-chosen port, so connection, type
 * check and streaming are all exercised. Each handler sends four bytes and flushes; with hold it
 * then waits on a latch, so the test can cancel while the transfer is still open. stop also
 * releases the latch so a held handler does not sit out its ten-second wait after the test.
 */
package com.weltero.dadju;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Download and cancel, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private final ServiceHost host = new ServiceHost();
    private final AudioCacheService service = host.service(AudioCacheService.class);
    /**
     * Long enough to split into four bytes sent at once and the rest sent later.
     */
    private final byte[] audio = "ID3 bytes of a song".getBytes();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on a server thread and read by the test thread, hence volatile.
     */
    private volatile String accepted;
    private HttpServer server;

    @Before
    public void serve() throws IOException
    {
        // Port 0 lets the system pick a free port; uri() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> reply(exchange, "audio/mpeg", false));
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", false));
        server.createContext("/held.mp3", exchange -> reply(exchange, "audio/mpeg", true));
        server.start();
    }

    @After
    public void stop()
    {
        release.countDown();
        server.stop(0);
    }

    /** Sends the first bytes, and with hold the rest only once the test releases them. */
    private void reply(HttpExchange exchange, String type, boolean hold) throws IOException
    {
        // Records the Accept header of the latest request so a test can check what the service
        // asked for.
        accepted = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length is the whole body, so the client keeps reading for the rest instead
        // of ending after four bytes.
        exchange.sendResponseHeaders(200, audio.length);
        OutputStream body = exchange.getResponseBody();
        body.write(audio, 0, 4);
        body.flush();
        try
        {
            if(hold)
                release.await(10, TimeUnit.SECONDS);
        } catch(InterruptedException e)
        {
            // Restores the interrupt flag and still sends the rest, so the response completes.
            Thread.currentThread().interrupt();
        }
        body.write(audio, 4, audio.length - 4);
        exchange.close();
    }

    private String uri(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Test
    public void downloadFetchesIntoTheCache() throws Exception
    {
        String uri = uri("a.mp3");
        host.send("DOWNLOAD", uri);
        host.runUntilDone();
        String path = service.getFilePath(uri);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accepted);
        assertEquals(path, host.broadcasts("DOWNLOADED").get(0).getStringExtra("com.weltero.dadju.extra.TO_PATH"));
        assertEquals(ItemStatus.DOWNLOADED, service.getStatus(uri));
        // A second DOWNLOAD of a URI already fetched sends no request: it broadcasts
        // ALREADY_IN_CACHE and sets the status to READY.
        host.send("DOWNLOAD", uri);
        host.runUntilDone();
        assertEquals(1, host.broadcasts("ALREADY_IN_CACHE").size());
        assertEquals(ItemStatus.READY, service.getStatus(uri));
    }

    @Test
    public void unacceptableTypeAndMissingFileEndInError() throws Exception
    {
        // "page.mp3" answers with text/html and fails the type check; no context matches
        // "missing.mp3", so the server answers 404.
        for(String name : new String[] {"page.mp3", "missing.mp3"})
        {
            host.send("DOWNLOAD", uri(name));
            host.runUntilDone();
            assertEquals(ItemStatus.ERROR, service.getStatus(uri(name)));
            // Neither failure leaves a file at the generated path.
            assertFalse(new File(service.getFilePath(uri(name))).exists());
        }
        assertEquals(2, host.broadcasts("ERROR").size());
    }

    @Test
    public void cancelStopsTheTransfer() throws Exception
    {
        String uri = uri("held.mp3");
        host.send("DOWNLOAD", uri);
        // Pumps started intents and the main looper every 10 ms, for up to ten seconds, until the
        // service has heard DOWNLOADING; the handler is then blocked on the latch.
        for(long end = System.currentTimeMillis() + 10000; service.getStatus(uri) != ItemStatus.DOWNLOADING && System.currentTimeMillis() < end; Thread.sleep(10))
        {
            host.handOver();
            shadowOf(getMainLooper()).idle();
        }
        service.cancelDownload(uri);
        // handOver delivers the CANCEL to the downloader's onStartCommand while the transfer still
        // waits; only then is the server released.
        host.handOver();
        release.countDown();
        host.runUntilDone();
        assertEquals(ItemStatus.CANCELLED, service.getStatus(uri));
        String path = service.getFilePath(uri);
        assertFalse(new File(path).exists());
        // Neither the target nor its .part file remains after the cancel.
        assertFalse(new File(path + ".part").exists());
    }
}
