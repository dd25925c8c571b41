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

/** An {@link IntentService} subclass for handling asynchronous loading, expanding & saving of playlists.
 */
public class Audioplayer_1592149107_3a57ada13d_PlaylistManager extends IntentService {

    // IntentService actions:
    private static final String ACTION_LOAD =
            "com.calvotro.edsheeran.Audioplayer_1592149107_3a57ada13d.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.calvotro.edsheeran.Audioplayer_1592149107_3a57ada13d.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.calvotro.edsheeran.Audioplayer_1592149107_3a57ada13d.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL =
            "com.calvotro.edsheeran.Audioplayer_1592149107_3a57ada13d.PlaylistManager.action.CANCEL";

    // IntentService action arguments:
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.calvotro.edsheeran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME =
            "com.calvotro.edsheeran.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.calvotro.edsheeran.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.calvotro.edsheeran.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.calvotro.edsheeran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.calvotro.edsheeran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.calvotro.edsheeran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // IntentService result action:
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.calvotro.edsheeran.Audioplayer_1592149107_3a57ada13d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.calvotro.edsheeran.Audioplayer_1592149107_3a57ada13d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.calvotro.edsheeran.Audioplayer_1592149107_3a57ada13d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.calvotro.edsheeran.Audioplayer_1592149107_3a57ada13d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR =
            "com.calvotro.edsheeran.Audioplayer_1592149107_3a57ada13d.PlaylistManager.broadcast.ERROR";

    // BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR broadcast result argument:
    static final String EXTRA_PLAYLIST_ID =
            "com.calvotro.edsheeran.PlaylistManager.extra.PLAYLIST_ID";

    // BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR broadcast result argument:
    static final String EXTRA_STATUS =
            "com.calvotro.edsheeran.PlaylistManager.extra.STATUS";

    // Shared preferences for storing status of playlist:
    private static final String PREFS_NAME = "com.calvotro.edsheeran.Audioplayer_1592149107_3a57ada13d.PlaylistManager";
    /**
     * Key in the preferences file named by PREFS_NAME. getStatus reads the same key, so the status
     * outlives a service instance and other contexts can see it.
     */
    private static final String STATUS = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread. broadcastError and
     * the NOT_LOADED broadcast report its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // LocalBroadcastManager instance to enable broadcasting messages, etc
    private LocalBroadcastManager broadcastManager;

    // Playlist file handler:
    private volatile Playlist.PlaylistFileHandler fileHandler;

    // Playlist expander:
    private volatile Playlist.PlaylistExpander expander;

    // Last playlist loaded or expanded
    private static Playlist currentPlaylist = null;

    // Indicates whether current operation is cancelled
    private volatile boolean cancelled;

    // Default maximum age of a loaded playlist (1000 * 60 * 60 * 24)
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * Creates the service with a named worker thread.
     */
    public Audioplayer_1592149107_3a57ada13d_PlaylistManager() {
        // Name of the worker thread. IntentService handles queued intents one at a time on it.
        super("Audioplayer_1592149107_3a57ada13d_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist from a specified filename.
     *
     * @param context Application context.
     * @param filename Playlist filename.
     * @return Load playlist intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1592149107_3a57ada13d_PlaylistManager.class
        );
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist accept a file of any age. MAX_AGE_MILLISECS applies only when
        // this extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Set the shared current playlist.
     * @param playlist Playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Plain static field with no synchronization. EXPAND copies it into a local before use.
        currentPlaylist = playlist;
    }

    /**
     * Return the current playlist. This is a shared static instance which is updated when a
     * playlist is loaded or expanded.
     *
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether playlist is being loaded or expanded.
     *
     * @param app Context whose shared preferences hold the status.
     * @return True if playlist is being loaded or expanded, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper app) {
        // Reads the persisted value, so it reflects the last setStatus even when no service
        // instance is running. A finished run leaves a value such as FRESH or SAVED.
        PlaylistStatus status = getStatus(app);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether playlist is being saved or expanded.
     *
     * @param app Context whose shared preferences hold the status.
     * @return True if playlist is being saved or expanded, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper app) {
        PlaylistStatus status = getStatus(app);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether playlist is being expanded.
     *
     * @param app Context whose shared preferences hold the status.
     * @return True if playlist is being expanded, otherwise false.
     */
    static boolean isExpanding(ContextWrapper app) {
        PlaylistStatus status = getStatus(app);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the prefix shared by this service's actions and broadcasts.
     *
     * @return Prefix of the PlaylistManager's action names.
     */
    public static String getActionPrefix() {
        return "com.calvotro.edsheeran.Audioplayer_1592149107_3a57ada13d.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, which
        // broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent processes intents in
            // sequence. A queued cancel would only be seen after the running load or expand
            // finished. The intent still goes to super and later reaches onHandleIntent, which has
            // no branch for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) fileHandler.state = Playlist.PlaylistFileHandler.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. Zero or a negative value turns the
                // age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename goes straight to ERROR_LOADING without creating a file
                // handler.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after the read returns, since a cancel can arrive while the worker
                    // is inside loadPlaylist. A cancelled load is reported as an error, not as
                    // NOT_LOADED.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // Fall over here:
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcastResult = new Intent();
                    // Send back the results - put playlist filename and ID in extras and broadcast:
                    broadcastResult.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before broadcasting so receivers calling getCurrentPlaylist see
                    // this playlist.
                    currentPlaylist = playlist;
                    broadcastResult.putExtra(EXTRA_FILENAME, filename);
                    broadcastResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastResult);
                } else {
                    final Intent broadcastResult = new Intent();
                    // Send back the results - put status and filename in extras and broadcast:
                    broadcastResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastResult.putExtra(EXTRA_STATUS, status.name());
                    broadcastResult.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastResult);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist, and if EXTRA_SAVE_AFTER_EXPANDING save the result:
                Playlist expandedPlaylist = null;
                boolean save = false;
                // Local snapshot, so a concurrent setCurrentPlaylist cannot change the source
                // during expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistID = sourcePlaylist.id;
                    // Each ID defaults to 0 when absent. getStringArray throws
                    // Resources.NotFoundException for an ID that names no string-array, so callers
                    // must supply all four.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        // Expand the playlist:
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            // The source playlist's settings are copied by reference onto the
                            // expander before expanding.
                            expander.options = sourcePlaylist.options;
                            expander.flags = sourcePlaylist.flags;
                            expander.mode = sourcePlaylist.mode;
                            expander.extras = sourcePlaylist.extras;
                            expandedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }

                    // Checked after expand returns, so a cancel from onStartCommand or onDestroy
                    // during expansion is reported as CANCELLED_EXPANDING instead of a result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Notify the audio service:
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Send back the result - put playlist ID in extras and broadcast...
                        final Intent broadcastResult = new Intent();
                        broadcastResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so listeners see the expanded playlist
                        // through getCurrentPlaylist.
                        currentPlaylist = expandedPlaylist;
                        broadcastResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastResult);
                        // Runs after the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or ERROR.
                        if (save) {
                            // Save the playlist:
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. A null playlist or a
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist:
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Load a playlist from a specified filename. Returns null if loading fails, or if
     * maxAgeMillis is positive and the playlist file is older than that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistFileHandler();
        try {
            // Time is taken before reading, so age counts from the start of the read, not its
            // end.
            final long currentTimeMillis = System.currentTimeMillis();
            fileHandler.read(this, filename);
            // Cancelled or failed? A failed read is ERROR_LOADING.
            if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // With maxAgeMillis 86400000, a file stamped 90000000 ms ago is STALE and yields
            // null. A negative age, where the timestamp is later than now, is also stale
            // unless the check is off.
            long age = currentTimeMillis - fileHandler.timestamp;
            // maxAgeMillis of zero or less accepts any timestamp.
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                playlist = fileHandler.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // A missing file is NOT_FOUND and any other IOException is ERROR_LOADING. Both
            // return null.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Save a playlist to a specified filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, falls through to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistFileHandler(playlist);
            try {
                fileHandler.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here means the error status and broadcast below are reached only on
                // invalid input or IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        // Notify listeners that playlist was saved:
        final Intent broadcastResult = new Intent();
        broadcastResult.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastResult.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastResult);
    }

    private void broadcastError(String filename, String playlistID) {
        // Send back status - put status and filename in extras and broadcast...
        final Intent broadcastResult = new Intent();
        broadcastResult.setAction(BROADCAST_ERROR);
        broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastResult.putExtra(EXTRA_STATUS, status.name());
        // Optional extras are left out when null, so receivers must allow them to be absent.
        if (filename != null) broadcastResult.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) broadcastResult.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcastResult);
    }

    /**
     * Always update through here. Broadcasts read the field and getStatus reads the preference,
     * and the two must agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
            SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (playlistPrefs != null) {
                SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit();
                if (playlistPrefsEditor != null) {
                    playlistPrefsEditor.putString(key, value.name());
                    // commit writes synchronously on the worker thread, so the new status is
                    // readable as soon as setStatus returns.
                    playlistPrefsEditor.commit();
                }
            }
        }

    /**
     * Get the status of operation which is (possibly) busy loading or expanding a playlist.
     *
     * @param app Context whose shared preferences hold the status.
     * @return Status of operation.
     */
    static PlaylistStatus getStatus(ContextWrapper app) {
        // Stays UNKNOWN when no status was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            if (playlistPrefs.contains(STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant, for example after a constant is renamed.
                status = PlaylistStatus.valueOf(playlistPrefs.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Cancel running work as this instance is being destroyed.
     */
    @Override
    public void onDestroy() {
        // A write in progress is left to finish so the file is not cut short. A read is still
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Don't cancel while saving:
            if (fileHandler != null && (fileHandler.isReading() || fileHandler.isWriting())) {
                // Force-cancel the file operation as the service is terminating:
                fileHandler.state = Playlist.PlaylistFileHandler.State.CANCELLED;
            }
        }
        // Expansion is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
