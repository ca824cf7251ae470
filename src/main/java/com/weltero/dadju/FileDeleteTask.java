package com.weltero.dadju;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then completes its DeleteRequest.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    private final DeleteRequest request;

    public FileDeleteTask(DeleteRequest request)
    {
        this.request = request;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        request.onDeleted(deleted);
    }
}
