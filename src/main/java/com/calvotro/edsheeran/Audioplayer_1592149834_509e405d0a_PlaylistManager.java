/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, handling queued
 * intents one at a time and reporting each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can query progress
 * through the static status helpers without holding the service. The loaded or expanded playlist
 * lives in a static field that expand and save read, so a playlist must be loaded or set with
 * setCurrentPlaylist before those actions have anything to work on. Cancel intents are acted on in
 * onStartCommand on the main thread, setting flags that the worker checks after file IO or
 * expansion returns.
 */
package com.calvotro.edsheeran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592149834_509e405d0a_PlaylistManager extends IntentService {

    /**
     * Serves both as the shared preferences file name and as the prefix of every action and
     * broadcast name below.
     */
    public static final String PREFS_NAME = "com.calvotro.edsheeran.Audioplayer_1592149834_509e405d0a.PlaylistManager";
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ACTION_PREFIX = PREFS_NAME + ".broadcast.";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extras use a prefix of their own, not built from PREFS_NAME, so receivers must use these
     * constants rather than derive the names.
     */
    private static final String EXTRA_PREFIX = "com.calvotro.edsheeran.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * 86,400,000 ms; the maximum playlist age a load intent gets when it carries no age extra.
     */
    public static final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;

    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and save, so cancellation and onDestroy reach whichever file
     * operation ran last.
     */
    private volatile Playlist.PlaylistFileHandler playlistIo;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives each service instance, which IntentService destroys once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1592149834_509e405d0a_PlaylistManager() {
        super("Audioplayer_1592149834_509e405d0a_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file loaded through this intent
     * is never reported STALE.
     */
    static Intent createLoadIntent(Context callingContext, String fileName) {
        Intent result = new Intent(
                ACTION_LOAD, null, callingContext,
                Audioplayer_1592149834_509e405d0a_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * The field feeds the extras of later broadcasts, while the preference feeds getStatus in
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences appPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor prefsEditor = appPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefName, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Works from any context even when the service is not running; gives UNKNOWN when no status
     * has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences appPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((appPreferences != null) && (appPreferences.contains(PREF_STATUS))) {
            result = PlaylistStatus.valueOf(appPreferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An IO operation in progress is marked cancelled unless a save is under way, so a file
        // write is left to finish.
        if ((status != PlaylistStatus.SAVING)
                && (playlistIo != null)
                && (playlistIo.isReading() || playlistIo.isWriting())) {
            playlistIo.state = Playlist.PlaylistFileHandler.State.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent passes 0, so its loads accept a
                // file of any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_PER_DAY);
                if ((fileName == null) || "".equals(fileName)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel wins even when the
                    // read finished and overrides the status loadPlaylist recorded.
                    if (cancelled
                            || ((playlistIo != null) && playlistIo.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(fileName, playlist);
                    } else {
                        // A null playlist without cancel means missing, stale or unreadable;
                        // loadPlaylist already stored which, and EXTRA_STATUS carries it to
                        // receivers.
                        Intent currIntent = new Intent();
                        currIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        currIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currIntent.putExtra(EXTRA_STATUS, status.name());
                        currIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(currIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist; without one the outer else reports
                // ERROR_EXPANDING with neither file name nor id.
                Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                boolean savePlaylist = false;
                String fileName = null;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    // Absent resource ids default to 0 and are passed as they are to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the name is not empty; a null
                    // name still sets savePlaylist, and savePlaylist then reports ERROR_SAVING.
                    savePlaylist = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander per request, given the loaded playlist's paths and
                            // minimum duration before expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id, loadedPlaylist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.fileInfoRootPath = loadedPlaylist.fileInfoRootPath;
                            playlistExpander.minDurationMillis = loadedPlaylist.minDurationMillis;
                            playlistExpander.androidSrcRootPath = loadedPlaylist.androidSrcRootPath;
                            playlistExpander.floatStorageRootPath = loadedPlaylist.floatStorageRootPath;
                            expandedPlaylist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // A cancel can arrive while expand runs, so this check follows the build
                    // rather than relying on the earlier one.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService hears of the expanded playlist before the broadcast, and
                        // the broadcast also makes it the current playlist before any save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(fileName, expandedPlaylist);
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared playlist holds; a null playlist or an empty or null
                // name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as the intent arrives, so a cancel takes effect
        // during a long load or expand instead of waiting in the queue behind it.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistFileHandler.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The cancel intent is still passed to super below, so it is queued too and does
            // nothing in onHandleIntent.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the open was cancelled
     * or failed. The status records which, except that a cancelled open leaves it at LOADING for
     * the caller to report.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        playlistIo = new Playlist.PlaylistFileHandler();
        try {
            // Taken before the read so the time spent reading does not count towards the age.
            final long now = System.currentTimeMillis();
            playlistIo.read(this, fileName);
            // Records the failure here; the cancel check in onHandleIntent can still replace it.
            if (playlistIo.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                final long age = now - playlistIo.timestamp;
                // With one day allowed and a timestamp two days old, age 172,800,000 exceeds
                // 86,400,000 and the result is STALE; a timestamp in the future gives a negative
                // age and is also STALE unless maxAgeMillisecs is 0 or less.
                if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                    result = playlistIo.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before it is returned and broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException exc) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Input is checked before a handler is made, so an invalid request leaves playlistIo as it
        // was.
        if ((playlist == null)
                || (fileName == null)
                || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a cancel intent can reach the write; onDestroy does not touch
            // it while the status is SAVING.
            playlistIo = new Playlist.PlaylistFileHandler(playlist);
            try {
                playlistIo.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent currIntent = new Intent();
            currIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            currIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Storing the playlist here makes later expand and save intents act on it.
            currentPlaylist = playlist;
            currIntent.putExtra(EXTRA_FILENAME, fileName);
            currIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(currIntent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent currIntent = new Intent();
        currIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        currIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(currIntent);
    }

    private void broadcastPlaylistExpanded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent currIntent = new Intent();
            currIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            currIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            currIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(currIntent);
        }
    }

    /**
     * Receivers learn the outcome from EXTRA_STATUS, the status at the time of the call; file name
     * and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent currIntent = new Intent();
        currIntent.setAction(BROADCAST_ACTION_ERROR);
        currIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            currIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            currIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(currIntent);
    }
}
