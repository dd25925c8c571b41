/*
 * Runs as a foreground IntentService that handles only SET_DOWNLOADED. It marks one key as
 * downloaded, with its file path, in a named cache file. If a map is registered under that name it
 * is updated in memory; otherwise the file is read into a fresh map first. Either way the whole
 * map is written back. A local broadcast then reports SAVED, with the path, the autoplay flag and
 * the pending intent, or ERROR; both carry the key.
 */
package com.calvotro.edsheeran;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the active one.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Distinct from the saver's notification id.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.calvotro.edsheeran.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.calvotro.edsheeran.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calvotro.edsheeran.extra.KEY");
        String path = intent.getStringExtra("com.calvotro.edsheeran.extra.PATH");
        // Starts as ERROR and becomes SAVED only after the write succeeds, so any IOException,
        // including a missing file, leaves ERROR.
        Intent broadcast = new Intent("com.calvotro.edsheeran.AudioCacheUpdater.broadcast.ERROR");
        try {
            // Using the registered map keeps the in-memory copy and the file in step.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                }
            }
            // setPath and setCached both touch the item, making it the most recently used, so the
            // trim run by setCached evicts other items first.
            map.setPath(key, path);
            map.setCached(key, true);
            // On a freshly read map this notifies nobody, because read() sets no status listener.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvotro.edsheeran.extra.AUTOPLAY_INTENT");
            broadcast.setAction("com.calvotro.edsheeran.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.calvotro.edsheeran.extra.PATH", path);
            broadcast.putExtra("com.calvotro.edsheeran.extra.AUTOPLAY", intent.getBooleanExtra("com.calvotro.edsheeran.extra.AUTOPLAY", false));
            broadcast.putExtra("com.calvotro.edsheeran.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The key goes on both the success and error broadcasts, so receivers can match either to
        // the request.
        broadcast.putExtra("com.calvotro.edsheeran.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
