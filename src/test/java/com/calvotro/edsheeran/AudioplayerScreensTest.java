/*
 * Drives the two audio-player screens end to end under Robolectric. Each test seeds the shadow
 * metadata retriever and media player with per-URL data, starts a screen through launch, taps rows
 * in its track list and checks the dialog, toast and fields that result. launch stands in for the
 * system by running every service the screen started, each on its own worker looper, before idling
 * the main looper, so the list shows the finished playlist work. tap joins the screen's
 * trackLoader thread and then idles the main looper, so each check sees the callback's result.
 * Both managers' current playlists are static and shared across tests, so they are cleared before
 * each one.
 */
package com.calvotro.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest {
    /**
     * The shadows are keyed by URL, so these must equal the file entries of the screens'
     * playlists, or the seeded metadata is never found.
     */
    private static final String MORNING = "http://audio.example.invalid/player1/morning.mp3";
    private static final String EVENING = "http://audio.example.invalid/player1/evening.mp3";
    private static final String INTRO = "http://audio.example.invalid/player2/intro.mp3";
    private static final String THEME = "http://audio.example.invalid/player2/theme.mp3";

    @Before
    public void noCurrentPlaylists() {
        // Static state outlives a Robolectric test: receivers of earlier screens would still answer.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Each launch then starts without a current playlist left by an earlier test.
        Audioplayer_1592149107_3a57ada13d_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1592149834_509e405d0a_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the screen as the launcher does, then plays Android's part for the services it starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Class<T> screen) throws Exception {
        // The launcher intent matches how the system starts the screen, so code that checks
        // ACTION_MAIN or the launcher category takes the same path as on a device.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), screen);
        // setup() runs create, start, postCreate, resume and visible, so services requested in
        // those steps are already queued when the loop below runs.
        T activity = Robolectric.buildActivity(screen, launcher).setup().get();
        Intent intent;
        // Robolectric only records startService calls, so each one is built and run here; the loop
        // repeats until the queue is empty, which also covers a service started while an earlier
        // one's results were delivered.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The class comes from the intent's explicit component, and each started service must
            // be an IntentService, whose onStartCommand hands the intent to its own worker looper.
            ServiceController<? extends IntentService> service = Robolectric.buildService(
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName()), intent)
                    .create().startCommand(0, 1);
            // IntentService queues its work on the private mServiceLooper, read by reflection;
            // idling it runs the work, and the main looper is idled next to deliver the broadcasts
            // and callbacks that work posted.
            shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // Destroying the service quits its worker looper before the next intent is taken.
            service.destroy();
        }
        // This final idle also runs when no service was started, and the loop body never ran.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.tracks);
    }

    /**
     * Children are read by position, which matches adapter position only while every row is laid
     * out, as with the short lists here; each row must be a TextView.
     */
    private static String row(Activity activity, int position) {
        return ((TextView) list(activity).getChildAt(position)).getText().toString();
    }

    /** Taps a track and waits for its TrackLoader and the UI thread. */
    private static void tap(Activity activity, int position) throws InterruptedException {
        list(activity).getChildAt(position).performClick();
        ((Thread) ReflectionHelpers.getField(activity, "trackLoader")).join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog returns null when no dialog was ever shown, so in that case this fails
        // with a NullPointerException instead of an assertion message.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.details)).getText().toString();
    }

    private static void assertToast(Activity activity) {
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // getDialogById only sees dialogs made through showDialog(int), so this checks that the
        // managed dialog with id 3 was never created.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    private static void unreadable(String file) {
        // Any retriever read of this URL then throws, and its message "unreadable" is what the
        // screens are expected to keep as their last error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException("unreadable"));
    }

    @Test
    public void player1592149107ListsExpandedPlaylistShowsInfoAndPlaysTrack() throws Exception {
        DataSource morning = DataSource.toDataSource(MORNING);
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ed");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        // 185000 ms is 185 s, which is 3 minutes and 5 seconds and is shown in the dialog as 3:05.
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        // MediaInfo gives the shadow player a 185000 ms duration and a 0 ms preparation delay, so
        // preparing completes on the next main-looper idle.
        ShadowMediaPlayer.addMediaInfo(morning, new ShadowMediaPlayer.MediaInfo(185000, 0));
        unreadable(EVENING);
        Audioplayer_1592149107_3a57ada13d activity = launch(Audioplayer_1592149107_3a57ada13d.class);
        assertEquals(2, list(activity).getChildCount());
        assertEquals("Morning", row(activity, 0));
        assertEquals("Evening", row(activity, 1));

        tap(activity, 0);
        shadowOf(Looper.getMainLooper()).idle(); // prepared
        // now_playing takes the title, artist, genre and formatted duration, in that order.
        assertEquals(activity.getString(R.string.now_playing, "Morning", "Ed", "Pop", "3:05"), dialogText());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "mediaPlayer")).isPlaying());
        assertTrue(activity.playing);

        // The second row reaches the injected exception, which must end in the toast and no
        // dialog.
        tap(activity, 1);
        assertToast(activity);
        assertEquals("unreadable", activity.lastErrorMessage);
    }

    @Test
    public void player1592149834ListsPlaylistAndShowsTrackInfo() throws Exception {
        DataSource intro = DataSource.toDataSource(INTRO);
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ed");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Plus");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
        unreadable(THEME);
        // Finishing the first screen lets the second launch start without the first screen still
        // in place.
        launch(Audioplayer_1592149834_509e405d0a.class).finish();
        // The second start loads the playlist the first one saved.
        Audioplayer_1592149834_509e405d0a_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1592149834_509e405d0a activity = launch(Audioplayer_1592149834_509e405d0a.class);
        // FRESH is the status a completed load reports, as PlaylistManagerTest also checks, so
        // this confirms the rows came from the saved file.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1592149834_509e405d0a_PlaylistManager.getStatus(activity));
        // There are three rows even though only INTRO and THEME are seeded; the third row, Outro,
        // is checked by its text only and is not tapped.
        assertEquals(3, list(activity).getChildCount());
        assertEquals("Outro", row(activity, 2));

        tap(activity, 0);
        // track_info takes the title, artist, album and year, an empty fifth value for which
        // nothing is seeded, and the track's own description from the playlist.
        assertEquals(activity.getString(R.string.track_info, "Intro", "Ed", "Plus", "2011", "",
                "Opening placeholder track"), dialogText());
        assertTrue(activity.showingTrackInfo);

        tap(activity, 1);
        assertToast(activity);
        assertEquals("unreadable", activity.loadErrorMessage);
    }

    /**
     * Gives both managers the same one-track playlist, whose description is "About " plus the
     * title, so row 0 of either screen is this track.
     */
    private static AudioItem current(String file, String title) {
        Playlist playlist = new Playlist("test", "Test");
        AudioItem item = new AudioItem(file, title, "About " + title, "audio/mpeg");
        playlist.tracks.add(item);
        Audioplayer_1592149107_3a57ada13d_PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_1592149834_509e405d0a_PlaylistManager.setCurrentPlaylist(playlist);
        return item;
    }

    @Test
    public void trackWithoutInfoShowsItsOwnTextOnly() throws Exception {
        current(MORNING, "Morning");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MORNING), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audioplayer_1592149107_3a57ada13d player = launch(Audioplayer_1592149107_3a57ada13d.class);
        // A leftover value set before the tap checks that a track without metadata clears it; the
        // expected dialog has an empty artist, genre and duration.
        player.artist = "earlier";
        tap(player, 0);
        assertEquals(player.getString(R.string.now_playing, "Morning", "", "", ""), dialogText());
        assertTrue(player.playing);
        // mCurrentItem holds the title of the track that was tapped.
        assertEquals("Morning", player.mCurrentItem);

        Audioplayer_1592149834_509e405d0a info = launch(Audioplayer_1592149834_509e405d0a.class);
        info.infoArtist = "earlier";
        tap(info, 0);
        assertEquals(info.getString(R.string.track_info, "Morning", "", "", "", "", "About Morning"), dialogText());
    }

    @Test
    public void trackWithoutFileGivesStatusMinus3AndOtherStatusesKeepTheMessage() throws Exception {
        // An empty file path must fail the load with the message "No file for " plus the title.
        AudioItem item = current("", "Silent");
        Audioplayer_1592149107_3a57ada13d player = launch(Audioplayer_1592149107_3a57ada13d.class);
        tap(player, 0);
        assertToast(player);
        // No MediaPlayer is created for a track that could not be loaded.
        assertNull(ReflectionHelpers.getField(player, "mediaPlayer"));
        assertEquals("No file for Silent", player.lastErrorMessage);
        Audioplayer_1592149107_3a57ada13d_TrackLoadCallback callback =
                new Audioplayer_1592149107_3a57ada13d_TrackLoadCallback(player, item);
        // Statuses 0 and -2 sent to a new callback must leave the message from the -3 failure
        // unchanged.
        callback.onStatus("other", 0);
        callback.onStatus("other", -2);
        assertEquals("No file for Silent", player.lastErrorMessage);

        Audioplayer_1592149834_509e405d0a info = launch(Audioplayer_1592149834_509e405d0a.class);
        tap(info, 0);
        assertToast(info);
        // The second screen uses the shared TrackLoadCallback; statuses 1 and -4 must likewise
        // keep the message.
        TrackLoadCallback loadCallback = new TrackLoadCallback(info, item);
        loadCallback.onStatus("other", 1);
        loadCallback.onStatus("other", -4);
        assertEquals("No file for Silent", info.loadErrorMessage);
    }
}
