/*
 * Runs the same job tests against each of three playlist manager services, which are reached only
 * through static methods called by reflection. Each test sends intents named with the manager's
 * action prefix, runs the service's worker and main loopers, and compares the local broadcasts
 * caught by receiver, in order, through expect. setUp registers for the five broadcast kinds and
 * clears both the manager's current playlist and the one AudioService holds; tearDown unregisters.
 * Two tests use a named pipe made with mkfifo, so a save or load blocks partway while its status
 * or a cancel is checked from the test thread.
 */
package com.calvotro.edsheeran;

import static com.calvotro.edsheeran.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.*;

/** The jobs of the three PlaylistManagers, each run as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys start with this fixed string for all three managers, unlike actions and
     * broadcasts, which use each manager's own prefix.
     */
    private static final String EXTRA = "com.calvotro.edsheeran.PlaylistManager.extra.";
    /**
     * RES_EXTRAS and ARRAYS are parallel: entry i names the …_RES_ID extra that carries array
     * ARRAYS[i], in the file, title, description, type order of AudioItem's constructor.
     */
    private static final String[] RES_EXTRAS = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
    private static final int[] ARRAYS = {R.array.audioplayer_1592149834_509e405d0a_files,
            R.array.audioplayer_1592149834_509e405d0a_titles,
            R.array.audioplayer_1592149834_509e405d0a_descriptions,
            R.array.audioplayer_1592149834_509e405d0a_track_types};

    /** Each manager with the settings it copies onto its expander. */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The second column, split on spaces, names the Playlist settings a manager carries over
        // to the expanded playlist; every other setting is expected to keep the value a new
        // Playlist has.
        return Arrays.asList(new Object[][] {
                {Audioplayer_1587691171_717f1e7fe0_PlaylistManager.class, "description author category language"},
                {Audioplayer_1592149107_3a57ada13d_PlaylistManager.class, "options flags mode extras"},
                {Audioplayer_1592149834_509e405d0a_PlaylistManager.class,
                        "fileInfoRootPath minDurationMillis androidSrcRootPath floatStorageRootPath"}});
    }

    private final Class<? extends Service> cls;
    private final List<String> copied;
    /**
     * Filled as broadcasts arrive on the main looper; expect empties it after each check.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private String prefix;

    public PlaylistManagerTest(Class<? extends Service> cls, String copied) {
        this.cls = cls;
        this.copied = Arrays.asList(copied.split(" "));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Actions are named prefix + "action." and broadcasts prefix + "broadcast.", using the
        // manager's own getActionPrefix.
        prefix = callStaticMethod(cls, "getActionPrefix");
        IntentFilter filter = new IntentFilter();
        // Broadcasts that carry the default category still match; those with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        setCurrent(null);
        // AudioService keeps its own static playlist, which is reset here so held() shows only
        // what this test sets.
        AudioService.onPlaylistLoaded(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        setCurrent(null);
    }

    @Test
    public void expandBuildsTheCurrentPlaylistFromArraysAndSavesIt() throws Exception {
        Playlist source = expand("p");
        // With SAVE_AFTER_EXPANDING the manager must broadcast EXPANDED and then SAVED, and
        // nothing else.
        List<Intent> b = expect("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("pl-1", b.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("p", b.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(SAVED, status());
        // AudioService must hold the same instance as the manager's current playlist.
        assertSame(current(), held());

        // The expected playlist is built separately from the source's id and name, only the copied
        // settings, and one track per resource entry.
        Playlist expected = new Playlist(source.id, source.name);
        for (Field f : settings()) {
            if (copied.contains(f.getName())) {
                f.set(expected, f.get(source));
            }
        }
        String[][] a = new String[4][];
        for (int i = 0; i < 4; i++) {
            a[i] = app.getResources().getStringArray(ARRAYS[i]);
        }
        // The four arrays must have as many entries as the files array; a shorter one throws here.
        for (int i = 0; i < a[0].length; i++) {
            expected.tracks.add(new AudioItem(a[0][i], a[1][i], a[2][i], a[3][i]));
        }
        // Expansion must produce a new Playlist rather than fill in the source.
        assertNotSame(source, current());
        assertWhole(expected, current());
    }

    @Test
    public void loadGivesBackTheWholeSavedPlaylist() throws Exception {
        expand("p");
        Playlist saved = current();
        setCurrent(null);
        received.clear();
        start(loadIntent("p"));
        Intent loaded = expect("PLAYLIST_LOADED").get(0);
        assertEquals("p", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("pl-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FRESH, status());
        // assertWhole compares every non-final setting and every AudioItem field, so saving and
        // loading must keep them all, including the newline in a description and albumArt.
        assertWhole(saved, current());
        assertSame(current(), held());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist source = source();
        setCurrent(source);
        start(intent("SAVE", "s"));
        assertEquals("s", expect("PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(SAVED, status());
        setCurrent(null);
        start(loadIntent("s"));
        expect("PLAYLIST_LOADED");
        assertWhole(source, current());
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        expand("p");
        Playlist expanded = current();
        // The saved bytes are kept so they can be fed into the pipe later.
        byte[] saved = Files.readAllBytes(app.getFileStreamPath("p").toPath());
        setCurrent(null);
        received.clear();
        File fifo = fifo();
        ServiceController<? extends Service> c = Robolectric.buildService(cls, loadIntent("fifo"))
                .create().startCommand(0, 1);
        // Opening the pipe for writing blocks until the worker opens it for reading, so by the
        // next line the load is under way.
        try (OutputStream out = new FileOutputStream(fifo)) {
            // The worker now waits in the read: cancel it there.
            c.get().onStartCommand(intent("CANCEL", null), 0, 2);
            out.write(saved);
        }
        idle(c);
        assertEquals("fifo", expect("ERROR CANCELLED_LOADING").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CANCELLED_LOADING, status());
        // A cancelled load leaves no current playlist, while AudioService keeps the one it held
        // from the expansion.
        assertNull(current());
        assertSame(expanded, held());
    }

    @Test
    public void statusIsSeenFromAnyContextWhileSavingAndLoading() throws Exception {
        assertStatus(UNKNOWN, false, false);
        File fifo = fifo();
        setCurrent(source());
        ServiceController<? extends Service> c = Robolectric.buildService(cls, intent("SAVE", "fifo"))
                .create().startCommand(0, 1);
        // The worker waits to open the pipe until it is read.
        for (int i = 0; i < 500 && status() != SAVING; i++) {
            Thread.sleep(10);
        }
        // While saving, only isSavingOrExpanding is true; isExpanding must be false in every phase
        // checked.
        assertStatus(SAVING, false, true);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(fifo)) {
            // Reading to the end of the stream lets the worker finish writing and close its end.
            in.transferTo(saved);
        }
        idle(c);
        expect("PLAYLIST_SAVED");
        assertStatus(SAVED, false, false);

        c = Robolectric.buildService(cls, loadIntent("fifo")).create().startCommand(0, 1);
        try (OutputStream out = new FileOutputStream(fifo)) {
            // Opening for writing returns only after the worker has opened the pipe, and the
            // worker then waits for data, so LOADING is seen here.
            assertStatus(LOADING, true, false);
            saved.writeTo(out);
        }
        idle(c);
        expect("PLAYLIST_LOADED");
        assertStatus(FRESH, false, false);
    }

    @Test
    public void loadOfStaleMissingUnreadableOrUnnamedFileLoadsNothing() throws Exception {
        expand("p");
        setCurrent(null);
        received.clear();
        start(intent("LOAD", "p"));
        expect("PLAYLIST_LOADED");
        Playlist loaded = current();
        Thread.sleep(5);
        // A 1 ms MAX_AGE_MILLISECS after a 5 ms sleep makes the file older than allowed, so it is
        // reported as STALE.
        start(intent("LOAD", "p").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        expect("PLAYLIST_NOT_LOADED STALE");
        start(intent("LOAD", "none"));
        expect("PLAYLIST_NOT_LOADED NOT_FOUND");
        Files.write(app.getFileStreamPath("bad").toPath(), "not a playlist".getBytes());
        start(intent("LOAD", "bad"));
        expect("PLAYLIST_NOT_LOADED ERROR_LOADING");
        // An empty file name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and sets
        // the ERROR_LOADING status.
        start(intent("LOAD", ""));
        expect("ERROR ERROR_LOADING");
        assertEquals(ERROR_LOADING, status());
        // None of the failed loads replaces the playlist that the first load set.
        assertSame(loaded, current());
    }

    @Test
    public void nothingToExpandOrSaveWithoutCurrentPlaylist() {
        start(expandIntent("p"));
        // With no current playlist the error carries no playlist id.
        assertFalse(expect("ERROR ERROR_EXPANDING").get(0).hasExtra(EXTRA + "PLAYLIST_ID"));
        start(intent("SAVE", "p"));
        expect("ERROR ERROR_SAVING");
        assertNull(current());
        // A failed save must not create the file.
        assertFalse(app.getFileStreamPath("p").exists());
    }

    @Test
    public void cancelReachesAQueuedLoadAndExpansion() throws Exception {
        expand("p");
        Playlist expanded = current();
        received.clear();
        ServiceController<? extends Service> c = Robolectric.buildService(cls, loadIntent("p")).create();
        ShadowLooper worker = shadowOf((Looper) getField(c.get(), "mServiceLooper"));
        // Pausing the worker lets the load and the expansion queue up before CANCEL arrives;
        // unPause then runs both, and each reports its own cancelled status.
        worker.pause();
        c.startCommand(0, 1);
        c.get().onStartCommand(expandIntent("p"), 0, 2);
        c.get().onStartCommand(intent("CANCEL", null), 0, 3);
        worker.unPause();
        idle(c);
        expect("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING");
        // The status is the last cancelled job's, and the playlist current before the jobs is
        // kept.
        assertEquals(CANCELLED_EXPANDING, status());
        assertSame(expanded, current());
    }

    /** Expands a playlist with every setting set and saves it as name; returns the source. */
    private Playlist expand(String name) throws Exception {
        Playlist source = source();
        setCurrent(source);
        AudioService.onPlaylistLoaded(source);
        start(expandIntent(name));
        return source;
    }

    private static Playlist source() throws Exception {
        Playlist p = new Playlist("pl-1", "Evening list");
        for (Field f : settings()) {
            if (f.getType() == String.class) {
                // String settings get a value containing a space, "=" and ":" to check that the
                // file format keeps such text intact; all other settings must accept an int, and
                // get 7.
                f.set(p, f.getName() + " = value: 1");
            } else {
                f.setInt(p, 7);
            }
        }
        AudioItem item = new AudioItem("http://audio.example.invalid/a.mp3", "Side A", "two\nlines", "audio/ogg");
        item.albumArt = "art.png";
        p.tracks.add(item);
        // Empty description and type check that empty values survive a save and a load.
        p.tracks.add(new AudioItem("http://audio.example.invalid/b.mp3", "Side B", "", ""));
        return p;
    }

    private static List<Field> settings() {
        List<Field> fields = new ArrayList<>();
        for (Field f : Playlist.class.getDeclaredFields()) {
            // Every non-final field counts, so a field added to Playlist is covered by the
            // expansion and round-trip checks without changing this test.
            if (!Modifier.isFinal(f.getModifiers()) && !f.isSynthetic()) {
                fields.add(f);
            }
        }
        return fields;
    }

    private static void assertWhole(Playlist expected, Playlist actual) throws Exception {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        for (Field f : settings()) {
            assertEquals(f.getName(), f.get(expected), f.get(actual));
        }
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            // Every declared AudioItem field must match after a round trip.
            for (Field f : AudioItem.class.getDeclaredFields()) {
                assertEquals(f.getName(), f.get(expected.tracks.get(i)), f.get(actual.tracks.get(i)));
            }
        }
    }

    private File fifo() throws Exception {
        File fifo = new File(app.getFilesDir(), "fifo");
        // mkfifo must be available on the host and exit with 0; the pipe blocks each side's open
        // until the other end is opened.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        return fifo;
    }

    private Intent intent(String action, String fileName) {
        // A plain explicit intent; FILENAME may be null, as it is for CANCEL.
        return new Intent(prefix + "action." + action, null, app, cls).putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent loadIntent(String fileName) {
        // The load intent comes from the manager's own factory method, to check that it targets
        // the manager correctly.
        return callStaticMethod(cls, "createLoadIntent",
                from(Context.class, app), from(String.class, fileName));
    }

    private Intent expandIntent(String fileName) {
        Intent intent = intent("EXPAND", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (int i = 0; i < 4; i++) {
            intent.putExtra(EXTRA + RES_EXTRAS[i] + "_RES_ID", ARRAYS[i]);
        }
        return intent;
    }

    private void start(Intent intent) {
        // Runs one intent to completion on a new service instance.
        idle(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
    }

    private void idle(ServiceController<? extends Service> c) {
        shadowOf((Looper) getField(c.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Broadcasts since the last check: action, and status when there is one. */
    private List<Intent> expect(String... expected) {
        List<String> got = new ArrayList<>();
        for (Intent i : received) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // Each broadcast becomes its action name after the prefix and "broadcast.", plus a
            // space and the STATUS extra when there is one, for example "ERROR CANCELLED_LOADING".
            got.add(i.getAction().substring(prefix.length() + "broadcast.".length())
                    + (status == null ? "" : " " + status));
        }
        // Order and count must match exactly; the checked broadcasts are then removed, so the next
        // expect sees only new ones.
        assertEquals(Arrays.asList(expected), got);
        List<Intent> checked = new ArrayList<>(received);
        received.clear();
        return checked;
    }

    private void assertStatus(PlaylistStatus expected, boolean loadingOrExpanding, boolean savingOrExpanding) {
        assertEquals(expected, status());
        assertEquals(loadingOrExpanding, is("isLoadingOrExpanding"));
        assertEquals(savingOrExpanding, is("isSavingOrExpanding"));
        assertFalse(is("isExpanding"));
    }

    private boolean is(String method) {
        // The status queries are looked up with a ContextWrapper parameter, which must match the
        // declared type exactly, so the Application is passed as one.
        return callStaticMethod(cls, method, from(ContextWrapper.class, app));
    }

    private PlaylistStatus status() {
        return callStaticMethod(cls, "getStatus", from(ContextWrapper.class, app));
    }

    private static Object held() {
        return getStaticField(AudioService.class, "playlist");
    }

    private Playlist current() {
        return callStaticMethod(cls, "getCurrentPlaylist");
    }

    private void setCurrent(Playlist p) {
        callStaticMethod(cls, "setCurrentPlaylist", from(Playlist.class, p));
    }
}
