/*
 * Runs the Engine in the foreground with a progress notification, so generation goes on when the
 * app is left. Requests run one after another on one worker thread; progress, the made asset ids
 * and errors go out as broadcasts to this app's own package, where MainActivity's receiver shows
 * them.
 */
package com.caldarel.studio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each start command queues one request on the single worker thread, so runs never overlap.
 */
public final class GenService extends Service {
    private static final String CHANNEL = "generation";
    private static final int NOTE_ID = 1;
    /**
     * Static and volatile so that cancelCurrent, called from the activity, reaches the engine
     * running on the worker; it is null between runs.
     */
    private static volatile Engine current;
    /**
     * One thread, so requests run in the order they arrive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * startForegroundService requires a prompt startForeground call, which onStartCommand makes
     * before it queues the work.
     */
    public static void enqueue(Context context, Engine.Request r) {
        context.startForegroundService(new Intent(context, GenService.class).putExtra("request", r));
    }

    /**
     * Stops only the running request; requests already queued still run.
     */
    public static void cancelCurrent() {
        Engine e = current;
        if (e != null) {
            e.cancel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel that already exists is allowed, so this can run on every start.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "التوليد", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTE_ID, note("بدا التوليد…", 0), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // A null intent or a missing extra still reaches stopSelf, so that start is closed out.
        Engine.Request r = intent == null ? null : (Engine.Request) intent.getSerializableExtra("request");
        worker.execute(() -> {
            if (r != null) {
                generate(r, nm);
            }
            // Stops only when no later request has started the service since this one.
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    private void generate(Engine.Request r, NotificationManager nm) {
        Engine engine = new Engine(this);
        // Set before run so that a cancel can land during the voice and picture steps; cleared in
        // finally.
        current = engine;
        try {
            // The callback runs on the worker thread; it updates the notification and broadcasts
            // the same message and percent.
            List<Store.Asset> made = engine.run(r, (message, percent) -> {
                nm.notify(NOTE_ID, note(message, percent));
                send(new Intent("com.caldarel.studio.PROGRESS").putExtra("message", message).putExtra("percent", percent));
            });
            List<String> ids = new ArrayList<>();
            for (Store.Asset a : made) {
                ids.add(a.id);
            }
            // Ids are joined with commas in output order; receivers split them back apart.
            send(new Intent("com.caldarel.studio.DONE").putExtra("assetIds", String.join(",", ids)));
        } catch (CancellationException e) {
            send(new Intent("com.caldarel.studio.ERROR").putExtra("message", "توقف التوليد"));
        } catch (Exception e) {
            send(new Intent("com.caldarel.studio.ERROR").putExtra("message", "ما قدرش يتصايب الفيديو: " + e.getMessage()));
        } finally {
            current = null;
        }
    }

    private void send(Intent intent) {
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    private Notification note(String message, int percent) {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("يوسف Studio")
                .setContentText(message)
                .setProgress(100, percent, false)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // shutdown lets requests already queued finish but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
