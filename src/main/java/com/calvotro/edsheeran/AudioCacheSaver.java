/*
 * Runs as a foreground IntentService and writes the map registered under a file name to the app's
 * private file of the same name. It then reports SAVED or ERROR by local broadcast, echoing the
 * file name. It only writes what is already registered, so the map must have been registered by
 * the loader or by other code beforehand.
 */
package com.calvotro.edsheeran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that internal file.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Distinct from the updater's notification id, so the two foreground notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
        // The base class then queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.calvotro.edsheeran.extra.FILENAME");
        String result = "ERROR";
        // With no map registered, the file is left untouched and ERROR is broadcast.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            // MODE_PRIVATE replaces the file's previous content, so the file holds exactly the
            // map's current items.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.calvotro.edsheeran.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvotro.edsheeran.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
