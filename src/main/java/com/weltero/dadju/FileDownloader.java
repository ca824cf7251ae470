/*
 * One IntentService worker runs the downloads in order, while CANCEL intents are caught in
 * onStartCommand on the main thread and act on the running download through three volatile fields.
 * The body streams into a .part file beside the target and is renamed only when complete, so the
 * target path never holds a partial file. Each download ends in exactly one of the DOWNLOADED,
 * CANCELLED or ERROR broadcasts, all carrying FROM_URI; DOWNLOADING goes out only after the status
 * and type checks pass.
 */
package com.weltero.dadju;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time, and tells of it in
 * com.weltero.dadju.FileDownloader.broadcast.* intents. A CANCEL intent for the URI in progress
 * stops it at once.
 */
public class FileDownloader extends IntentService
{
    /**
     * Written by the worker and read on the main thread, hence volatile; null between downloads,
     * so a cancel then matches nothing.
     */
    private volatile String downloadingUri;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /** A cancel is handled here, on arrival, not behind the download it cancels. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A CANCEL for a URI that is not downloading at this moment, such as one still queued, is
        // dropped and leaves queued intents in place.
        if(intent != null && "com.weltero.dadju.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            String uri = intent.getStringExtra("com.weltero.dadju.extra.FROM_URI");
            HttpURLConnection current = connection;
            if(uri != null && uri.equals(downloadingUri))
            {
                // Set before the disconnect so the worker, seeing the read fail, reports CANCELLED
                // rather than ERROR.
                cancelled = true;
                // Closing the connection ends a read that waits on the server; it can block, so
                // not on the main thread.
                if(current != null)
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(current::disconnect);
            }
            // Returning without calling super keeps the CANCEL out of the worker queue, so it is
            // never handled as a download.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri = intent.getStringExtra("com.weltero.dadju.extra.FROM_URI");
        String path = intent.getStringExtra("com.weltero.dadju.extra.TO_PATH");
        String accept = intent.getStringExtra("com.weltero.dadju.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.weltero.dadju.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.weltero.dadju.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.weltero.dadju.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(path);
        File part = new File(path + ".part");
        // Reset for each download, so a flag left by an earlier cancel does not stop this one.
        cancelled = false;
        downloadingUri = uri;
        try
        {
            // Checked before connecting, so an existing file without OVERWRITE costs no request
            // and ends in ERROR.
            if(file.exists() && !overwrite)
                throw new IOException("File exists: " + path);
            connection = (HttpURLConnection)new URL(uri).openConnection();
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Integer division keeps only the class: 200 and 206 give 2, 304 gives 3, 404 gives 4,
            // so only 2xx codes pass.
            if(code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Only the media type counts, trimmed and lowercased: "text/html; charset=utf-8" is
            // matched as "text/html", so list entries must be lowercase and carry no parameters.
            if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable type: " + type);
            Intent downloading = broadcast("DOWNLOADING", uri);
            downloading.putExtra("com.weltero.dadju.extra.TO_PATH", path);
            sendBroadcast(downloading);
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read of up to 8192 bytes; a read blocked on the
                // server is ended by the disconnect instead.
                for(int n; !cancelled && (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            // A cancelled loop exits normally, so this sends it down the failure path that deletes
            // the .part file.
            if(cancelled)
                throw new IOException("Cancelled");
            // renameTo reports failure by returning false rather than throwing, so the result has
            // to be checked here.
            if(!part.renameTo(file))
                throw new IOException("Could not write " + path);
            Intent downloaded = broadcast("DOWNLOADED", uri);
            downloaded.putExtra("com.weltero.dadju.extra.TO_PATH", path);
            downloaded.putExtra("com.weltero.dadju.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloaded);
        } catch(IOException | RuntimeException e)
        {
            // The .part file is removed on every failure; a file already at the target path is
            // left alone.
            part.delete();
            if(cancelled)
            {
                sendBroadcast(broadcast("CANCELLED", uri));
            } else
            {
                Intent error = broadcast("ERROR", uri);
                // String.valueOf turns a null message into "null", so the extra is never null.
                error.putExtra("com.weltero.dadju.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
                sendBroadcast(error);
            }
        } finally
        {
            // Cleared before the disconnect, so a cancel arriving now finds no running download.
            downloadingUri = null;
            if(connection != null)
                connection.disconnect();
            connection = null;
        }
    }

    private static Intent broadcast(String name, String uri)
    {
        Intent intent = new Intent("com.weltero.dadju.FileDownloader.broadcast." + name);
        intent.putExtra("com.weltero.dadju.extra.FROM_URI", uri);
        return intent;
    }
}
