/*
 * Provides a playlist screen that plays tracks. On creation it lists the manager's current
 * playlist, or asks the manager to load it from PLAYLIST_FILE. If the load fails, PlaylistReceiver
 * creates an empty playlist and asks for it to be expanded from string arrays and saved. A tap
 * stores the track, shows progress dialog 3 and starts a TrackLoader. Its result comes back
 * through onTrackInfoLoaded, which hands each case to a runnable on the UI thread. Those runnables
 * fill the fields below, release the loader, start the MediaPlayer and show dialog 2.
 */
package com.calvotro.edsheeran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Lists the playlist of its PlaylistManager; a tapped track's info is loaded, the track streamed and
 * dialog 2 shows what plays.
 */
public class Audioplayer_1592149107_3a57ada13d extends Activity {
	/**
	 * Used both as the load source and as the file the expanded playlist is saved to.
	 */
	static final String PLAYLIST_FILE = "audioplayer_1592149107_3a57ada13d.playlist";

	/**
	 * Set by the load callback for error types -3 and -1.
	 */
	String lastErrorMessage;
	/**
	 * These fields are written by the UI-thread runnables and read by updatePlayView.
	 */
	String mCurrentItem;
	String artist;
	String genre;
	String runningTime;
	String year;
	String albumArt;
	boolean playing;

	/**
	 * Read by beginStreamingAudio, so it must be set before loading starts.
	 */
	private AudioItem selectedItem;
	private TrackLoader trackLoader;
	private MediaPlayer mediaPlayer;
	/**
	 * Stays null until dialog 2 is first created, so updatePlayView does nothing before then.
	 */
	private TextView playView;
	private TrackAdapter adapter;
	private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracks);
		RecyclerView tracks = findViewById(R.id.tracks);
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		adapter = new TrackAdapter(view -> onTrackTapped((AudioItem) view.getTag()));
		tracks.setAdapter(adapter);
		IntentFilter filter = new IntentFilter(Audioplayer_1592149107_3a57ada13d_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1592149107_3a57ada13d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1592149107_3a57ada13d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before any load request is started, so the manager's reply broadcast can
		// reach this screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		Playlist playlist = Audioplayer_1592149107_3a57ada13d_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			adapter.setTracks(playlist);
		} else {
			// The reply arrives as LOADED or NOT_LOADED through PlaylistReceiver.
			startService(Audioplayer_1592149107_3a57ada13d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering first keeps late playlist broadcasts from touching a destroyed screen. The
		// loader and player are then released.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		releaseClient();
		stopAudio();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity keeps each created dialog, so dialog 2 is built once until removed. Its text is
		// refreshed through playView.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			return dialog;
		} else if (id == 2) {
			playView = (TextView) getLayoutInflater().inflate(R.layout.track_details, null);
			updatePlayView();
			return new AlertDialog.Builder(this).setView(playView)
					.setPositiveButton(R.string.stop, (dialog, which) -> stopAudio()).create();
		}
		return super.onCreateDialog(id);
	}

	private void onTrackTapped(AudioItem item) {
		selectedItem = item;
		// Dialog 3 stays up until a runnable calls removeDialog(3).
		showDialog(3);
		trackLoader = new TrackLoader(item, new Audioplayer_1592149107_3a57ada13d_TrackLoadCallback(this, item));
		trackLoader.start();
	}

	/**
	 * Called on the loader's thread; the result is handled on the UI thread.
	 */
	void onTrackInfoLoaded(AudioItem item, LoadResult result) {
		// A negative status wins even when track info is present. Info, when present, is shown
		// before playback. Otherwise playback starts without info.
		if (result.status < 0) {
			runOnUiThread(new Audioplayer_1592149107_3a57ada13d_UnableToGetTrackInfoRunnable(this));
		} else if (result.trackInfo != null) {
			runOnUiThread(() -> new Audioplayer_1592149107_3a57ada13d_TrackInfoDialogCallback(this, item).onTrackInfo(result.trackInfo));
		} else {
			runOnUiThread(new Audioplayer_1592149107_3a57ada13d_PlayWithoutTrackInfoRunnable(this, item));
		}
	}

	/**
	 * Safe to call repeatedly: the loader is released once and the field cleared.
	 */
	void releaseClient() {
		if (trackLoader != null) {
			trackLoader.release();
			trackLoader = null;
		}
	}

	void updatePlayView() {
		if (playView != null) {
			playView.setText(getString(R.string.now_playing, mCurrentItem, artist, genre, runningTime));
		}
	}

	/**
	 * Streams the tapped track's file; a file the player refuses ends playback.
	 */
	void beginStreamingAudio() {
		// A previous player is released first, so only one stream plays at a time.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		// prepareAsync returns at once; playback begins when preparation finishes. When the track
		// ends, the player is released and playing is cleared.
		mediaPlayer.setOnPreparedListener(MediaPlayer::start);
		mediaPlayer.setOnCompletionListener(player -> stopAudio());
		try {
			mediaPlayer.setDataSource(selectedItem.file);
			mediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			stopAudio();
		}
	}

	/**
	 * Safe to call when nothing plays, as onDestroy does.
	 */
	private void stopAudio() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		playing = false;
	}

	/**
	 * The intent that has a PlaylistManager expand its current playlist from four string arrays
	 * and save it to fileName.
	 */
	static Intent createExpandIntent(Context context, Class<?> manager, String actionPrefix, String fileName,
			int files, int titles, int descriptions, int trackTypes) {
		// Example: an actionPrefix of "p." gives the action "p.action.EXPAND". Each resource id
		// goes under the shared PlaylistManager extra prefix.
		String extra = "com.calvotro.edsheeran.PlaylistManager.extra.";
		return new Intent(actionPrefix + "action.EXPAND", null, context, manager)
				.putExtra(extra + "FILES_RES_ID", files)
				.putExtra(extra + "TITLES_RES_ID", titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", trackTypes)
				.putExtra(extra + "FILENAME", fileName)
				.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * A playlist not loaded is made from the string arrays; a loaded or expanded one is listed.
	 */
	final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NOT_LOADED is handled first; every other registered action, LOADED or EXPANDED, just
			// relists the current playlist.
			if (Audioplayer_1592149107_3a57ada13d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// The empty playlist is set before the expand request, so the manager has a
				// current playlist to expand.
				Audioplayer_1592149107_3a57ada13d_PlaylistManager.setCurrentPlaylist(
						new Playlist(PLAYLIST_FILE, getTitle().toString()));
				startService(createExpandIntent(context, Audioplayer_1592149107_3a57ada13d_PlaylistManager.class,
						Audioplayer_1592149107_3a57ada13d_PlaylistManager.getActionPrefix(), PLAYLIST_FILE,
						R.array.audioplayer_1592149107_3a57ada13d_files,
						R.array.audioplayer_1592149107_3a57ada13d_titles,
						R.array.audioplayer_1592149107_3a57ada13d_descriptions,
						R.array.audioplayer_1592149107_3a57ada13d_track_types));
			} else {
				adapter.setTracks(Audioplayer_1592149107_3a57ada13d_PlaylistManager.getCurrentPlaylist());
			}
		}
	}

	/**
	 * Lists tracks by title; a tapped row carries its track as the view's tag. Both screens use it.
	 */
	static final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> {
		static final class Holder extends RecyclerView.ViewHolder {
			Holder(View view) {
				super(view);
			}
		}

		private final View.OnClickListener listener;
		/**
		 * Empty until setTracks, so the list shows no rows before a playlist arrives.
		 */
		private List<AudioItem> tracks = Collections.emptyList();

		TrackAdapter(View.OnClickListener listener) {
			this.listener = listener;
		}

		void setTracks(Playlist playlist) {
			// Keeps the playlist's own list reference. Later changes to that list appear after the
			// next notifyDataSetChanged.
			tracks = playlist.tracks;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}

		@Override
		public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
			// The listener is attached once per view, and the tag is reset on every bind, so a
			// recycled row reports the track it currently shows.
			view.setOnClickListener(listener);
			return new Holder(view);
		}

		@Override
		public void onBindViewHolder(Holder holder, int position) {
			AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			holder.itemView.setTag(item);
		}
	}
}
