/*
 * Provides a second playlist screen that shows track info in dialog 2 with an OK button. It reuses
 * the first screen's TrackAdapter and expand intent, with its own playlist manager, file and
 * string arrays. The playlist flow matches the first screen: list the current playlist, request a
 * load, and on NOT_LOADED create an empty playlist and request an expand. A tap shows dialog 3 and
 * starts a TrackLoader whose result goes through handleLoadResult to nested runnables on the UI
 * thread. Its helpers are static and take the activity as a parameter.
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
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

// Lists the playlist of its PlaylistManager; dialog 2 shows a tapped track's info
public class Audioplayer_1592149834_509e405d0a extends Activity
{
  /**
   * Used both as the load source and as the save target of the expand request.
   */
  static final String PLAYLIST_FILE = "audioplayer_1592149834_509e405d0a.playlist";

  String loadErrorMessage;
  /**
   * These fields feed applyTrackInfo's text for dialog 2.
   */
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoYear;
  String infoComment;
  String infoDescription;
  boolean showingTrackInfo;

  private TrackLoader trackLoader;
  /**
   * Stays null until dialog 2 is first created.
   */
  private TextView infoView;
  private Audioplayer_1592149107_3a57ada13d.TrackAdapter adapter;
  private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tracks);
    RecyclerView tracks = findViewById(R.id.tracks);
    tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
    adapter = new Audioplayer_1592149107_3a57ada13d.TrackAdapter(view -> onTrackTapped((AudioItem) view.getTag()));
    tracks.setAdapter(adapter);
    IntentFilter filter = new IntentFilter(Audioplayer_1592149834_509e405d0a_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
    filter.addAction(Audioplayer_1592149834_509e405d0a_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
    filter.addAction(Audioplayer_1592149834_509e405d0a_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered before the load request is started, so its reply broadcast can reach the
    // receiver.
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    if (Audioplayer_1592149834_509e405d0a_PlaylistManager.getCurrentPlaylist() != null)
      refreshViews(this);
    else
      startService(Audioplayer_1592149834_509e405d0a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    // Releases any running loader; nothing else is held.
    clearTrackRequest(this);
    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Activity keeps created dialogs, so dialog 2's view is built once until the dialog is
    // removed.
    if (id == 3)
    {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.loading_track_info));
      return dialog;
    } else if (id == 2)
    {
      infoView = (TextView) getLayoutInflater().inflate(R.layout.track_details, null);
      applyTrackInfo(this);
      // OK has no listener, so it only closes the dialog.
      return new AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, null).create();
    }
    return super.onCreateDialog(id);
  }

  private void onTrackTapped(AudioItem item)
  {
    // Dialog 3 stays up until the result handling removes it.
    showDialog(3);
    // A new loader replaces the field; the callback keeps the tapped item so the result is tied to
    // it.
    trackLoader = new TrackLoader(item, new TrackLoadCallback(this, item));
    trackLoader.start();
  }

  // Called on the loader's thread; the result is handled on the UI thread
  static void handleLoadResult(Audioplayer_1592149834_509e405d0a activity, AudioItem item, LoadResult result)
  {
    // A negative status wins even when track info is present. A result without info goes to
    // ShowTrackInfoRunnable.
    if (result.status < 0)
      activity.runOnUiThread(new UnableToGetTrackInfoRunnable(activity));
    else if (result.trackInfo != null)
      activity.runOnUiThread(() -> new TrackInfoDialogCallback(activity, item).onTrackInfo(result.trackInfo));
    else
      activity.runOnUiThread(new ShowTrackInfoRunnable(activity, item));
  }

  static void clearTrackRequest(Audioplayer_1592149834_509e405d0a activity)
  {
    // Safe to call repeatedly: the loader is released once and the field cleared.
    if (activity.trackLoader != null)
    {
      activity.trackLoader.release();
      activity.trackLoader = null;
    }
  }

  // Puts the info fields into dialog 2, once it exists
  static void applyTrackInfo(Audioplayer_1592149834_509e405d0a activity)
  {
    // Before dialog 2 exists this does nothing; onCreateDialog calls it again once the view is
    // inflated.
    if (activity.infoView != null)
      activity.infoView.setText(activity.getString(R.string.track_info, activity.infoTitle, activity.infoArtist,
          activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoDescription));
  }

  // Lists the tracks of the current playlist
  static void refreshViews(Audioplayer_1592149834_509e405d0a activity)
  {
    // Called only when a current playlist is expected: from onCreate after a null check, and from
    // the receiver on LOADED or EXPANDED.
    activity.adapter.setTracks(Audioplayer_1592149834_509e405d0a_PlaylistManager.getCurrentPlaylist());
  }

  // A playlist not loaded is made from the string arrays; a loaded or expanded one is listed
  final class PlaylistReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // NOT_LOADED is handled first; every other registered action relists the current playlist.
      if (Audioplayer_1592149834_509e405d0a_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
      {
        // The empty playlist is set before the expand request, so the manager has one to expand.
        Audioplayer_1592149834_509e405d0a_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getTitle().toString()));
        startService(Audioplayer_1592149107_3a57ada13d.createExpandIntent(context,
            Audioplayer_1592149834_509e405d0a_PlaylistManager.class,
            Audioplayer_1592149834_509e405d0a_PlaylistManager.getActionPrefix(), PLAYLIST_FILE,
            R.array.audioplayer_1592149834_509e405d0a_files,
            R.array.audioplayer_1592149834_509e405d0a_titles,
            R.array.audioplayer_1592149834_509e405d0a_descriptions,
            R.array.audioplayer_1592149834_509e405d0a_track_types));
      } else
        refreshViews(Audioplayer_1592149834_509e405d0a.this);
    }
  }
}
