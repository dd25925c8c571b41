/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through LocalBroadcastManager. Every step records a
 * status in the instance field and in private SharedPreferences, so the static queries can read it
 * from outside the service. A load reads a file through a file handler and checks its age. An
 * expand builds a new playlist from four string-array resources, keeping the current playlist's id
 * and name. Each successful result replaces the static currentPlaylist before its broadcast goes
 * out. Cancel requests arrive on the main thread in onStartCommand and set volatile flags that the
 * worker thread checks.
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

/** 
*
* PlaylistManager loads, saves, and expands playlists on the worker thread of this IntentService
* and reports the results through local broadcasts.
*
*/
public class Audioplayer_1587691171_717f1e7fe0_PlaylistManager extends IntentService {	
	
	private static final String ACTION_PREFIX = "com.calvotro.edsheeran.Audioplayer_1587691171_717f1e7fe0.PlaylistManager.";
	private static final String PREF_PREFIX = "com.calvotro.edsheeran.Audioplayer_1587691171_717f1e7fe0.PlaylistManager";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calvotro.edsheeran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.calvotro.edsheeran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calvotro.edsheeran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvotro.edsheeran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvotro.edsheeran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvotro.edsheeran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = "com.calvotro.edsheeran.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.calvotro.edsheeran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.calvotro.edsheeran.PlaylistManager.extra.PLAYLIST_ID";
	
	//Key of the persisted status in the shared preferences.
	private static final String STATUS = "STATUS";
	
	
	//Playlist shared with the rest of the app.
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	//Last status; it is also persisted in the shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//Kept so that a cancel request can stop the running load, save or expansion.
	private volatile Playlist.PlaylistFileHandler loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;	
	
	
	//Needed by IntentService to provide name of worker thread
	public Audioplayer_1587691171_717f1e7fe0_PlaylistManager() {
		super("Audioplayer_1587691171_717f1e7fe0_PlaylistManager");
	}//constructor
	
	/**
	 * Reads the persisted copy rather than the instance field, so any component can call it
	 * without a service instance. It returns UNKNOWN when nothing is stored. Stored values come
	 * from writeStatus as enum names, so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		
		if(prefs != null) {
			if(prefs.contains(STATUS)) {
				s = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())); 
			}//if
		}//if
		
		return s;
	}//getStatus
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}//getActionPrefix
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file at any age. An ACTION_LOAD intent without
	 * this extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587691171_717f1e7fe0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}//createLoadIntent
	
	/**
	 * Returns a playlist only when the read was neither cancelled nor failed and the file is young
	 * enough; otherwise it returns null. A failed read sets ERROR_LOADING; a cancelled one sets no
	 * status, and the caller reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long timeNow;
		loader = new Playlist.PlaylistFileHandler();
		try {
			// The time is taken before the read, so a slow read does not add to the computed age.
			timeNow = System.currentTimeMillis();
			loader.read(this, filename);
			if(loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}//if
			if(!(loader.isCancelled() || loader.hasFailed())) {
				// For example, a timestamp one hour old gives an age of 3,600,000 ms, which passes
				// the default limit of 86,400,000 ms. A timestamp in the future gives a negative
				// age, which is STALE whenever the limit is positive.
				long age = timeNow - loader.timestamp;
				//A max age of 0 or less accepts a file of any age.
				if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					// AudioService is told about the playlist here, before onHandleIntent stores
					// it in currentPlaylist and broadcasts it.
					playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}//if/else
			}//if
		} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);	
		} catch(IOException e) {	
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);	
		}//try/catch IOException

		return playlist;
	}//loadPlaylist
	
	/**
	 * Updates both copies. Broadcasts read the field, and the static queries read the preferences.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		writeStatus(STATUS, s);
	}//setStatus
	
	private void writeStatus(String settingName, PlaylistStatus status) {
		SharedPreferences prefs =  getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if(prefs != null) {
			editor = prefs.edit();
			if(editor != null) {
				editor.putString(settingName, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// setStatus returns already sees the new value.
				editor.commit();
			}//if
		}//if
	}//writeStatus
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}//broadcastPlaylistSaved
	
	/**
	 * The STATUS extra carries the current status field, so callers set the error status before
	 * calling this. A null filename or playlistId is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}//broadcastError
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}//getCurrentPlaylist
	
	/**
	 * These checks use the persisted status, so they report the last step written even when no
	 * service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}//isExpanding
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);	
	}//isLoadingOrExpanding
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);	
	}//isSavingOrExpanding
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}//setCurrentPlaylist
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all reach the ERROR_SAVING path
	 * with an error broadcast. Success returns early to skip that path. The handler is stored in
	 * loader so that a cancel request or onDestroy can reach the write.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if(p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFileHandler(p);
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}//try/catch
		}//if
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}//savePlaylist
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set here before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}//onCreate
	
	@Override
	public void onDestroy() {
		//Stop a load or save still in progress, unless the status says saving.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isReading() || loader.isWriting()))
				loader.state = Playlist.PlaylistFileHandler.State.CANCELLED;
		}//if
		if(expander != null) {
			if(expander.isRunning() || expander.isPending())
				expander.cancel();
		}//if
		super.onDestroy();		
	}//onDestroy
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//A cancel request is handled here at once instead of waiting in the queue of the worker thread.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {	
				// Nothing in this class resets the flag to false. Later load and expand requests
				// handled by this instance therefore take their cancelled branches. The cancel
				// intent is still passed to super, which queues it, and onHandleIntent ignores it
				// there.
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistFileHandler.State.CANCELLED;
				}//if
				if(expander != null)
					expander.cancel();
				stopSelf();
			}//if				
		}//if
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) { 
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {	
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24L*60*60*1000 is 86,400,000 ms, or one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000);

				// An empty or missing filename fails before any file handler is created. The error
				// broadcast then has no filename extra when the name was null.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}//if
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	
				// Any one of the three cancel markers sends the request down the CANCELLED_LOADING
				// path, even when a playlist was returned. That includes a cancelled expander left
				// over from an earlier expand.
				if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if(playlist != null) {
							Intent publishedIntent = new Intent();
							publishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							publishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							
							publishedIntent.putExtra(EXTRA_FILENAME, filename);
							publishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(publishedIntent);	
					} else {
						Intent publishedIntent = new Intent();
						publishedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						publishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						publishedIntent.putExtra(EXTRA_STATUS, status.name());
						publishedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(publishedIntent);
					}//if
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}//if/else
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The expansion starts from the playlist current at this moment. When none has
				// been loaded, the result is ERROR_EXPANDING with neither a filename nor an id.
				Playlist oldPlaylist = currentPlaylist;
				
				if(oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					Resources res;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename keeps the extra's value,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// The cancel flag is checked before the expander is created, so a request
					// cancelled earlier does no resource work.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if((res = getResources()) != null) {
						
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						
						// The four arrays go to expand in the order urls, titles, descriptions,
						// types.
						String[] trackUrls = res.getStringArray(filesResId);
						String[] trackTitles = res.getStringArray(titlesResId);
						String[] trackDescriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						//Carry over attributes we'll want to carry over to the expanded playlist.
						expander.description = oldPlaylist.description;
						expander.author = oldPlaylist.author;
						expander.category = oldPlaylist.category;
						expander.language = oldPlaylist.language;
						
						playlist = expander.expand(trackUrls, trackTitles, trackDescriptions, trackTypes)
							.build();
						
					}//if/else
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as cancelled even if it produced a playlist.
					if(expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, oldPlaylistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
					    AudioService.onPlaylistExpanded(playlist);
						
						Intent publishedIntent = new Intent();
						publishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						publishedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// As with loading, AudioService is notified first, then currentPlaylist is
						// replaced before the broadcast.
						currentPlaylist = playlist;

						publishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(publishedIntent);	
						// The save runs after the EXPANDED broadcast and overwrites the status
						// with SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}//if
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}//if/else
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}//if/else
			} else if(ACTION_SAVE.equals(action)) {	
				// SAVING is recorded before savePlaylist starts writing. onDestroy checks this
				// status when deciding whether to stop the file handler.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {	
				//Cancelling is handled in onStartCommand.
			}//if/else
		}//if
	}//onHandleIntent
}
