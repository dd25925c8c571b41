/*
 * Runs on an IntentService worker thread: it loads one saved cache file and reports the outcome by
 * local broadcast. The broadcast action ends in LOADED, FILE_NOT_FOUND or ERROR. It carries the
 * file name and echoes the caller's MERGE_AND_DELETE flag (default false), so the receiver can
 * decide what to do with the loaded map.
 */
package com.calvotro.edsheeran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the internal cache file FILENAME into a map and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.calvotro.edsheeran.extra.FILENAME");
        String result = "LOADED";
        // A fresh map with no delete listener, sized by the service default, so loading never
        // mixes with a map already registered.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // FileNotFoundException must be caught before IOException because it is a subclass.
        // Registration is skipped on either failure, since it sits after the read.
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
            AudioCacheService.registerCache(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.calvotro.edsheeran.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvotro.edsheeran.extra.FILENAME", filename);
        broadcast.putExtra("com.calvotro.edsheeran.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.calvotro.edsheeran.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
