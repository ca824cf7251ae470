package com.weltero.dadju;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: does Android's part for AudioCacheService under Robolectric, and no more. It creates
 * the service, sends it the intents named in -Dintents, hands every intent that a service starts
 * to the service that the intent names, and prints each AudioCache broadcast with its extras.
 * Left out of the default test run:
 *   mvn -q test -Dtest=ServiceHost -Dintents="DOWNLOAD http://127.0.0.1:8000/a.mp3,SAVE_CACHE my.dat"
 * Each intent is an AudioCache.action name with its FROM_URI (DOWNLOAD, DELETE) or FILENAME
 * (SAVE_CACHE, LOAD_CACHE).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost
{
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new LinkedHashMap<Class<?>, Service>();
    private int startId;

    /** The running service of that class, created as Android does on its first intent. */
    <T extends Service> T service(Class<T> type)
    {
        Service service = running.get(type);
        if(service == null)
        {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return type.cast(service);
    }

    /** Hands each intent that was started to the service that it names, through onStartCommand. */
    boolean handOver() throws ClassNotFoundException
    {
        boolean any = false;
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true)
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        return any;
    }

    /** Runs the main looper, the services' worker threads and the AsyncTasks until all is done. */
    void runUntilDone() throws Exception
    {
        ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
        for(int quiet = 0; quiet < 3; )
        {
            boolean busy = handOver();
            for(Service service : running.values())
                if(service instanceof IntentService)
                    shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            busy |= !shadowOf(getMainLooper()).isIdle() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            shadowOf(getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    /** Destroys AudioCacheService, lets the save that it starts finish, then the other services. */
    void destroyAll() throws Exception
    {
        running.remove(AudioCacheService.class).onDestroy();
        runUntilDone();
        for(Service service : running.values())
            service.onDestroy();
        running.clear();
    }

    /** Starts AudioCacheService with an AudioCache action and its FROM_URI or FILENAME. */
    void send(String action, String value)
    {
        Intent intent = new Intent(app, AudioCacheService.class).setAction("com.weltero.dadju.AudioCache.action." + action);
        if(value != null)
            intent.putExtra(action.equals("DOWNLOAD") || action.equals("DELETE") ? "com.weltero.dadju.extra.FROM_URI" : "com.weltero.dadju.extra.FILENAME", value);
        app.startService(intent);
    }

    /** The AudioCache broadcasts of that name sent so far, such as "DOWNLOADED". */
    List<Intent> broadcasts(String name)
    {
        List<Intent> found = new ArrayList<Intent>();
        for(Intent broadcast : shadowOf(app).getBroadcastIntents())
            if(broadcast.getAction().equals("com.weltero.dadju.AudioCache.broadcast." + name))
                found.add(broadcast);
        return found;
    }

    @Test
    public void run() throws Exception
    {
        service(AudioCacheService.class);
        for(String spec : System.getProperty("intents", "").split(","))
        {
            String[] words = spec.trim().split("\\s+", 2);
            if(words[0].isEmpty())
                continue;
            send(words[0], words.length > 1 ? words[1] : null);
            runUntilDone();
        }
        destroyAll();
        for(Intent broadcast : shadowOf(app).getBroadcastIntents())
            if(broadcast.getAction().startsWith("com.weltero.dadju.AudioCache.broadcast."))
                System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
    }
}
