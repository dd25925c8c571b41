/*
 * Keeps a map of downloaded audio items for each named cache file and runs the work around it as
 * an Android service. It starts downloader, loader, saver and updater services with intents, and
 * four inner receivers react to their local broadcasts. The active map is held in cache and its
 * file name in currentFile, while other maps sit in a static registry keyed by file name that
 * getCache reads. Status changes stamp the cache as changed, and a changed cache is saved when the
 * last tracked download ends or the service is destroyed. Selecting another file always saves the
 * current one. Every outcome is sent on again to local listeners under this service's own
 * AudioCache actions.
 */
package com.calvotro.edsheeran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache. The public methods act on whichever map is active and give back neutral
 * values (an empty item, false or an empty string) when cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Name of the cache file the active map belongs to. It stays empty until a file is selected,
     * and while it is empty selectCache lets the first chosen file take over the entries already
     * held.
     */
    private String currentFile = "";
    /**
     * Name of the file a loader run was started for. startLoading will not start a second run for
     * the same name, and the loader receiver resets it to empty when a matching result arrives.
     */
    private String loadingFile;
    /**
     * Name of the file a save was started for. startSaving skips a second save of the same name
     * until the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFile;
    /**
     * File to load once the running save ends. The saver receiver starts that load and clears the
     * field, and startLoading clears it when it loads the same name directly, so the file is never
     * loaded twice.
     */
    private String queuedFile = "";

    /**
     * Set in onCreate. All broadcasts and receiver registrations of this service go through this
     * in-process manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy. The null checks prevent a second registration.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map this service creates or adopts. It turns a map's delete result into
     * either a DELETED broadcast or an error broadcast that names the file.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String parentKey, String key, boolean success) {
            if (success) {
                broadcastDeleted(parentKey, key);
            } else {
                broadcastErrorMessage(parentKey, getString(R.string.unable_to_delete_file, key));
            }
        }
    };

    /**
     * Map made when the instance is built. onCreate keeps it unless it is null or the shared EMPTY
     * map, and activateCache or mergeAndDelete replace it later.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * Attached to each active map. Every status change stamps lastChangedTime, which makes the
     * cache dirty, is then broadcast, and is finally passed to statusListener if one is set.
     */
    private AudioCache.StatusListener cacheStatusListener = new AudioCache.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            markChanged();
            broadcastCacheStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Extra listener, called after the broadcast and skipped when null.
     */
    private AudioCache.StatusListener statusListener;

    /**
     * Dirty tracking by wall-clock stamps that isCacheDirty compares. A change at 1000 ms after a
     * save at 900 ms leaves the cache dirty until a later SAVED result moves lastSavedTime past
     * 1000.
     */
    private long lastChangedTime;
    private long lastSavedTime;

    /**
     * Keys whose download result this service is waiting for. Null stands for an empty set: the
     * set is created on the first add and dropped when its last key is removed.
     */
    private Set<String> pendingDownloads;

    /**
     * Counts foreground-notification starts. onDownloadFinished lowers it, and at zero it saves a
     * changed cache and removes the notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Process-wide registry of maps by cache-file name, created lazily as a ConcurrentHashMap.
     * Being static, it outlives a single service instance.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Size handed to each new AudioCacheMap created here.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts as one active download. Calling startForeground again with the same id
     * replaces the shown notification instead of adding a second one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markChanged() {
        lastChangedTime = System.currentTimeMillis();
    }

    /**
     * Adding a key that is already pending changes nothing, because the set holds each key only
     * once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Removing from a null set does nothing. Emptying the set resets it to null, so
     * isPendingDownload only needs its null check to answer false.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Returns false for a null key or when nothing is pending. startDownload uses it to skip a
     * repeat request, and the receivers use it to decide whether a result ends one of this
     * service's downloads.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Called once for each download that ends. With two running, the first call leaves 1 and keeps
     * the notification. The second reaches 0, saves the cache if it changed, and removes the
     * notification. The clamp to zero keeps extra calls from driving the count negative.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. For
     * example, "a/b/c.mp3" gives "c.mp3" and "c.mp3" stays as it is. Null gives an empty string.
     */
    static String baseName(String filename) {
        if (filename == null)
            return "";
        int n = filename.lastIndexOf('/');
        if (n < 0)
            n = filename.lastIndexOf('\\');
        if (n >= 0)
            filename = filename.substring(n+1);
        return filename;
    }

    /**
     * Asks the updater service to record a finished download in another cache file, and does
     * nothing if any argument is null or empty. Extras of the download intent, such as the
     * autoplay flag and intent, are copied first, so the three extras put after them take
     * precedence.
     */
    private void startCacheUpdate(String cacheFile, String key, String path, Intent autoplayIntent) {
        if (cacheFile != null  && !cacheFile.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.calvotro.edsheeran.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (autoplayIntent != null)
                intent.putExtras(autoplayIntent.getExtras());
            intent.putExtra("com.calvotro.edsheeran.extra.AUDIO_CACHE_FILENAME", cacheFile);
            intent.putExtra("com.calvotro.edsheeran.extra.KEY", key);
            intent.putExtra("com.calvotro.edsheeran.extra.PATH", path);
            // The compat helper uses startForegroundService on Android 8 and later and
            // startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Registers a map under a file name, or removes the entry when the map is null. Null or empty
     * names are ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(fileName, cache);
            }
            else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null when the name is empty, unknown, or no map has been registered yet.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                return caches.get(fileName);
            }
        }
        return null;
    }

    /**
     * Records in private preferences that a cache file was not found, under "notfound_" followed
     * by its name. mergeCache reads this flag and skips such files. apply writes in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Sends this service's DOWNLOADED action with the key as FROM_URI and the local file as
     * TO_PATH. The broadcasts that follow use the same shape.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.edsheeran.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.edsheeran.extra.FROM_URI", key);
        intent.putExtra("com.calvotro.edsheeran.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds a cached file still on disk and so does not download it.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.edsheeran.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.edsheeran.extra.FROM_URI", key);
        intent.putExtra("com.calvotro.edsheeran.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * cacheListener also calls this, passing the parent key as the key and the deleted key as the
     * path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.edsheeran.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.edsheeran.extra.FROM_URI", key);
        intent.putExtra("com.calvotro.edsheeran.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name, so status must not be null.
     */
    final void broadcastCacheStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.edsheeran.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.edsheeran.extra.STATUS", status.name());
        intent.putExtra("com.calvotro.edsheeran.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.edsheeran.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.edsheeran.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.edsheeran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.edsheeran.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.edsheeran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.edsheeran.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.calvotro.edsheeran.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load or a save of the matching file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.edsheeran.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.edsheeran.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void markSaved() {
        lastSavedTime = System.currentTimeMillis();
    }

    /**
     * True only when a change was stamped after the last save. Equal stamps count as clean.
     */
    private boolean isCacheDirty() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * An unregistered file gets a fresh map, holding the current entries with copyFromCurrent,
     * that is registered at once and filled by a background load. A registered map takes over the
     * listeners and, with copyFromCurrent, absorbs the entries of the map it replaces. Either way the file becomes current.
     */
    private void activateCache(String fileName, boolean copyFromCurrent) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            AudioCacheMap current = cache;
            // The old map is kept in current so that its entries can still be merged into the
            // fresh map.
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            if (copyFromCurrent && current != null)
                cache.mergeFrom(current);
            // Only the status listener is set here, because the delete listener was already passed
            // to the constructor.
            cache.statusListener = cacheStatusListener;
            // Registered before the load starts, so getCache finds this map by name while the load
            // runs.
            registerCache(fileName, cache);
            startLoading(fileName);
        }
        else {
            newCache.deleteListener = cacheListener;
            newCache.statusListener = cacheStatusListener;
            // The identity check stops a map from merging into itself when it is already the
            // active one.
            if (copyFromCurrent &&
                    cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFile = fileName;
    }

    /**
     * Saves the active map under fileName whatever file that map belongs to. startSaving also
     * registers the map under that name.
     */
    private void queueSave(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Starts the loader for fileName unless that name is already loading, and ignores null or
     * empty names. loadingFile is set before the service starts, so a repeat call in the meantime
     * is skipped.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.calvotro.edsheeran.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(intent);
                if (fileName.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Registers saveCache under fileName before starting the saver, so getCache returns it under
     * that name during the save. A second save of the same name is skipped until its result clears
     * savingFile. A different name overwrites savingFile, so only the later save's result is
     * matched by the receiver.
     */
    private void startSaving(String fileName, AudioCacheMap saveCache) {
        if (fileName != null && fileName.length() > 0 && saveCache != null) {
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, saveCache);
                intent.putExtra("com.calvotro.edsheeran.extra.FILENAME", fileName);
                savingFile = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Built once and reused. Progress updates change only the text and progress bar on it, and its
     * channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under currentFile only when it is dirty. If currentFile is empty,
     * startSaving does nothing.
     */
    private void saveIfChanged() {
        if (isCacheDirty()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Merges the active map into the map registered under fileName and makes that merged map
     * active under currentFile. It then deletes the merged file, marks it not found and drops its
     * registry entry. Returns false when fileName is empty, is the current file, or has no
     * registered map.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFile)) {
                AudioCacheMap backgroundCache = getCache(fileName);
                if (backgroundCache != null) {
                    backgroundCache.deleteListener = cacheListener;
                    backgroundCache.statusListener = cacheStatusListener;
                    if (backgroundCache != cache && cache != null) {
                        backgroundCache.mergeFrom(cache);
                    }
                    cache = backgroundCache;
                    // The merged map now stands for the current file, so it replaces that file's
                    // registry entry.
                    registerCache(currentFile, cache);
                    File f = getFileStreamPath(fileName);
                    final String path = f.getAbsolutePath();
                    if (f.exists()) {
                        // The merged file is deleted; the result is ignored
                        new DeleteFilesTask(new DeleteFilesTask.Callback() {
                                @Override
                                public final void onComplete(boolean success) {
                                }
                        }).execute(path);
                    }
                    // Marking the file as not found stops later mergeCache calls from requesting
                    // it again.
                    markNotFound(this, fileName);
                    if (caches != null) {
                        caches.remove(fileName);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any broadcast or receiver registration, since all of them use this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8 on, and the id must match the builder's
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Setup notification channel for OS >= Android 8
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map that is null or is the shared EMPTY map is swapped for a fresh one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        cache.statusListener = cacheStatusListener;

        // Registering the saver and loader receivers also resets savingFile and loadingFile to
        // empty, so no earlier request blocks a new one.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvotro.edsheeran.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.calvotro.edsheeran.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.calvotro.edsheeran.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.calvotro.edsheeran.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvotro.edsheeran.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvotro.edsheeran.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.calvotro.edsheeran.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.calvotro.edsheeran.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvotro.edsheeran.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.calvotro.edsheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.calvotro.edsheeran.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvotro.edsheeran.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvotro.edsheeran.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.calvotro.edsheeran.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.calvotro.edsheeran.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Dispatches on the action, and START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall
     * back to currentFile when no FILENAME is given. START_NOT_STICKY means the system will not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.calvotro.edsheeran.AudioCache.action.START")) {
        } else if (action.equals("com.calvotro.edsheeran.AudioCache.action.SAVE_CACHE")) {
            String path = intent.getStringExtra("com.calvotro.edsheeran.extra.FILENAME");
            if (path == null || path.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    path = currentFile;
                }
            }
            boolean save = true;
            // With ONLY_IF_CHANGED set, a clean cache is not saved. Without it, the cache is saved
            // even when nothing changed.
            if (intent.getBooleanExtra("com.calvotro.edsheeran.extra.ONLY_IF_CHANGED", false)) {
                save = isCacheDirty();
            }
            if (save) {
                // If the path is still empty, nothing is saved, because startSaving ignores empty
                // names.
                queueSave(path);
            }
        }  else if (action.equals("com.calvotro.edsheeran.AudioCache.action.LOAD_CACHE")) {
            String path = intent.getStringExtra("com.calvotro.edsheeran.extra.FILENAME");
            if (path == null || path.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    path = currentFile;
                }
            }
            startLoading(path);
        } else if (action.equals("com.calvotro.edsheeran.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.calvotro.edsheeran.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.calvotro.edsheeran.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calvotro.edsheeran.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calvotro.edsheeran.extra.AUTOPLAY", false);
            // The optional PendingIntent is passed on to the downloader and fired once the file is
            // stored.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvotro.edsheeran.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.calvotro.edsheeran.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.calvotro.edsheeran.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so that no result arrives while the cache is torn down. A
     * dirty cache is then saved under currentFile before the listeners are detached and the map is
     * dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners stops the map, which can stay in the static registry, from
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach this service through LocalBinder.
        return new LocalBinder<>(this);
    }

    /**
     * The item setters pass straight to the active map and do nothing once onDestroy has cleared
     * it.
     */
    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemCached(String key, boolean cached) {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    /**
     * Returns true when the key is already pending, when its cached file still exists, or when a
     * download was started. Returns false for an empty key, a missing map or unavailable storage.
     * A cached item whose file has vanished, or any overwrite request, is downloaded again to a
     * new path.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }
        if (cache != null) {
            if (key != null && key.length() > 0) {
                // Without overwrite, an existing local file is reused: the status goes back to
                // READY and callers get ALREADY_IN_CACHE instead of DOWNLOADED.
                if (!overwrite && cache.isCached(key)) {
                    String localPath = cache.getPath(key);
                    File localFile = new File(localPath);
                    if (localFile.exists()) {
                        cache.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, localPath);
                        return true;
                    }
                }
                if (Storage.isAvailable()) {
                    // The notification goes up before the downloader starts. Each start raises
                    // activeDownloads, and onDownloadFinished lowers it when the key's result
                    // arrives.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    cache.setStatus(key, CacheItem.Status.QUEUED);
                    File folder = new File(cache.getCachePath());
                    // Creates the cache folder and any missing parents.
                    folder.mkdirs();
                    // A fresh path is taken even when overwriting, and it is stored before the
                    // intent is built so that TO_PATH reads it back from the map.
                    String path = cache.newPath(key);
                    // Store the (new) path in the cache
                    cache.setPath(key, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.calvotro.edsheeran.extra.FROM_URI", key);
                    intent.putExtra("com.calvotro.edsheeran.extra.TO_PATH", cache.getPath(key));
                    intent.putExtra("com.calvotro.edsheeran.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.calvotro.edsheeran.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the request, so the receiver can later
                    // tell whether the result belongs to the active map or to another cache file.
                    intent.putExtra("com.calvotro.edsheeran.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.calvotro.edsheeran.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.calvotro.edsheeran.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // OVERWRITE is always sent to the downloader as false, whatever the caller
                    // passed.
                    intent.putExtra("com.calvotro.edsheeran.extra.OVERWRITE",false);
                    ArrayList<String> blocked = new ArrayList<>();
                    blocked.add("text/html" /* HTML */);
                    intent.putStringArrayListExtra("com.calvotro.edsheeran.extra.UNACCEPTABLE_MIME_TYPES", blocked);
                    startService(intent);
                    // Marked pending only after the start request, so a repeat call for this key
                    // returns true at the top.
                    addPendingDownload(key);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean queueDownload(String key) {
        // Downloads without overwrite or autoplay.
        return startDownload(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The item's status becomes CANCELLED
     * only when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.calvotro.edsheeran.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.calvotro.edsheeran.extra.FROM_URI", key);
                intent.putExtra("com.calvotro.edsheeran.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.calvotro.edsheeran.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever storage is available and the key is cached, before any deletion has
     * finished; otherwise returns false. An existing file is deleted in the background, and the
     * item is reset to not cached and READY only on success. A file that is already gone is reset
     * at once without a broadcast.
     */
    public final boolean deleteCache(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (Storage.isAvailable() && cache.isCached(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        new DeleteFilesTask(new DeleteFilesTask.Callback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    // A failed deletion leaves the item cached and reports the
                                    // path in an error broadcast.
                                    if (success) {
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                        }).execute(path);
                    }
                    else {
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no active map an empty item is returned rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean isFileCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * Like the two getters below, returns an empty string rather than null when no map is active.
     */
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getCacheFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }
        return "";
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set, and the loader
     * receiver then folds it in through mergeAndDelete. Files flagged as not found and the current
     * file are skipped, and fileName must not be null.
     */
    public final void mergeCache(final String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound) {
                if (!fileName.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.calvotro.edsheeran.extra.FILENAME", fileName);
                    intent.putExtra("com.calvotro.edsheeran.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switches the active map to fileName, which must not be null, and does nothing for the
     * current file. When no file is current yet, the new file takes over the current entries.
     * Otherwise the current map is registered and saved under its own name first, and the new file
     * starts without those entries. With no map at all, the file is activated without copying.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile))
                    return;
                if (currentFile == null || currentFile.length() <= 0) {
                    activateCache(fileName, true);
                    return;
                }
                registerCache(currentFile, cache);
                queueSave(currentFile);
            }
            activateCache(fileName, false);
        }
    }

    /**
     * Handles results from startCacheUpdate. On SAVED it fires the autoplay intent when asked to
     * and broadcasts DOWNLOADED, and it ends the download if this service still tracks the key.
     * CANCELLED and ERROR only end a tracked download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotro.edsheeran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.edsheeran.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.calvotro.edsheeran.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.calvotro.edsheeran.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.calvotro.edsheeran.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.calvotro.edsheeran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.edsheeran.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.calvotro.edsheeran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.edsheeran.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Matches results by file name. A normal LOADED counts only for currentFile, while CANCELLED,
     * FILE_NOT_FOUND and ERROR count only for the name in loadingFile. Results with
     * MERGE_AND_DELETE set answer mergeCache requests and are handled separately.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotro.edsheeran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.edsheeran.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.calvotro.edsheeran.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge changes the active map, so it is stamped as changed and will be
                        // saved when a save next runs.
                        if (mergeAndDelete(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // If the registry holds a different map for this file, the active entries
                        // are merged into it and it becomes active. If it holds the active map
                        // itself, only the listeners are set again.
                        activateCache(filename, true);
                        if (filename.equals(queuedFile))
                            queuedFile = "";
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.calvotro.edsheeran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.edsheeran.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.calvotro.edsheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.edsheeran.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.calvotro.edsheeran.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // A missing merge file is flagged so that later mergeCache calls skip it,
                    // while a missing normal file is reported as an error.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.calvotro.edsheeran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.edsheeran.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.calvotro.edsheeran.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped without any broadcast.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each result counts only for the name in savingFile, and all three free savingFile and start
     * a queued load. SAVED stamps lastSavedTime, so a change stamped at 1000 ms while the save
     * runs, followed by SAVED handled at 1200 ms, leaves the cache counted as clean.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotro.edsheeran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.edsheeran.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    markSaved();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.calvotro.edsheeran.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.calvotro.edsheeran.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.calvotro.edsheeran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.edsheeran.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.calvotro.edsheeran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calvotro.edsheeran.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Every download result carries the cache file name it was started for. forCurrent is true
     * when that name matches currentFile. A result for another file is still applied to the active
     * map when the map already holds the key, and these two tests decide the status, pending and
     * finish updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.calvotro.edsheeran.extra.AUDIO_CACHE_FILENAME");
            // A null name is never current. A download started while no file was selected carries
            // an empty name and counts as current as long as currentFile stays empty.
            boolean forCurrent = (filename != null) && filename.equals(currentFile);
            if ("com.calvotro.edsheeran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.edsheeran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // cache is read without a null check, which relies on onDestroy unregistering
                    // this receiver before it clears cache.
                    if (forCurrent || cache.contains(key)) {
                        String path = intent.getStringExtra("com.calvotro.edsheeran.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.calvotro.edsheeran.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.calvotro.edsheeran.extra.FROM_URI", key);
                        broadcast.putExtra("com.calvotro.edsheeran.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.calvotro.edsheeran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.edsheeran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A result for another file whose key the active map lacks skips this block
                    // but is still passed to the updater below.
                    if (forCurrent || cache.contains(key)) {
                        String path = intent.getStringExtra("com.calvotro.edsheeran.extra.TO_PATH");
                        cache.setCached(key, true /* cached */);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // For another cache file the updater's SAVED plays and broadcasts it, once.
                        boolean updating = !forCurrent && filename != null && filename.length() > 0;
                        boolean autoplay = intent.getBooleanExtra("com.calvotro.edsheeran.extra.AUTOPLAY", false);
                        if (autoplay && !updating) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.calvotro.edsheeran.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // For the current file every result finishes a download. For another file
                        // only a key this service still tracks does, so results for untracked
                        // downloads leave activeDownloads unchanged.
                        boolean finish = forCurrent;
                        if (!finish)
                            finish = isPendingDownload(key);
                        removePendingDownload(key);
                        if (!updating)
                            broadcastDownloaded(key, path);
                        if (finish)
                            onDownloadFinished();
                    }
                    // Downloads for another cache file are recorded by the updater
                    if (!forCurrent)
                        startCacheUpdate(filename, key, intent.getStringExtra("com.calvotro.edsheeran.extra.TO_PATH"), intent);
                }
            } else if ("com.calvotro.edsheeran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.edsheeran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrent || cache.contains(key)) {
                        // Byte counts are cast to int for setProgress, and the text shows the
                        // file's base name, for example "c.mp3" for "/data/cache/c.mp3".
                        long bytesRead = intent.getLongExtra("com.calvotro.edsheeran.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.calvotro.edsheeran.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.calvotro.edsheeran.extra.TO_PATH");
                        String localFile = "";
                        if (path != null) {
                            localFile = baseName(path);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(localFile)
                                .setProgress((int)bytesTotal, (int)bytesRead, false).build();
                        // Using the foreground id updates the notification shown by
                        // startForeground in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.calvotro.edsheeran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.edsheeran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrent || cache.contains(key)) {
                        // The item is marked CANCELLED, and the finish rule matches the DOWNLOADED
                        // branch.
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        boolean finish = forCurrent;
                        if (!finish)
                            finish = isPendingDownload(key);
                        if (finish) {
                            removePendingDownload(key);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.calvotro.edsheeran.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calvotro.edsheeran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrent || cache.contains(key)) {
                        // A message from the downloader goes out in the FILE extra of this
                        // service's ERROR broadcast. Without one, broadcastError sends an empty
                        // FILE.
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.calvotro.edsheeran.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.calvotro.edsheeran.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.calvotro.edsheeran.extra.FILE", message);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError();
                        }
                        // As for cancellation, only a current or tracked download lowers the
                        // active count.
                        boolean finish = forCurrent;
                        if (!finish)
                            finish = isPendingDownload(key);
                        if (finish) {
                            removePendingDownload(key);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }
}
