package com.weltero.dadju;

/**
 * One file deletion for the service: what FileDeleteTask reports back on the main thread.
 */
public class DeleteRequest
{
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public DeleteRequest(AudioCacheService service, String uri, String path)
    {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onDeleted(boolean deleted)
    {
        if(deleted)
        {
            service.setCached(uri, false);
            service.setStatus(uri, ItemStatus.READY);
            service.broadcastDeleted(uri, path);
        } else
        {
            service.broadcastFileError(path, "Could not delete " + path);
        }
    }
}
