/*
 * Robolectric tests of the audio cache service and the FileDownloader it starts. They run against
 * a local HTTP server that serves a 200000-byte body, a 404, an HTML page and a body that pauses
 * after ten bytes. start, await and runAll stand in for Android: each started intent goes to the
 * single running controller of its service class, and IntentService worker loopers are idled so
 * their work finishes. The main looper is also idled so that local broadcasts arrive. The receiver
 * records every AudioCache broadcast in got, and names and last read that list back for assertions
 * about order and extras.
 */
package com.calvotro.edsheeran;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's actions and broadcasts; names strips it together with "broadcast.".
     */
    private static final String A = "com.calvotro.edsheeran.AudioCache.";
    private static final String X = "com.calvotro.edsheeran.extra.";
    /**
     * All zeros; only its length is checked against downloaded files.
     */
    private static final byte[] BODY = new byte[200000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so a second start of the same class reaches the instance
     * already created, as on a device.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private final List<Intent> got = new ArrayList<>();
    /**
     * sent tells the test that a /slow response has begun; release lets that response finish, and
     * tearDown opens it so no server thread is left waiting.
     */
    private final CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
    private HttpServer server;
    private String accept;
    /**
     * The download notification as it stood when FileDownloader's DOWNLOADED arrived.
     */
    private Notification shown;
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().startsWith(A)) {
                got.add(intent);
            } else {
                // FileDownloader's DOWNLOADED reaches this receiver before the service's
                shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        // Clearing the singleton gives each test a fresh LocalBroadcastManager, so receivers from
        // earlier tests do not get these broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTask background work runs inline on the thread that executes the task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 picks a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            // Records the Accept header of the latest request, for downloadsIntoCacheAndAutoplays.
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (p.startsWith("/missing")) {
                // A length of -1 sends the headers with no body.
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, BODY.length);
                OutputStream out = ex.getResponseBody();
                // The first ten bytes are flushed before the rest, so a /slow download is already
                // reading the body when sent counts down.
                out.write(BODY, 0, 10);
                out.flush();
                if (p.startsWith("/slow")) {
                    sent.countDown();
                    try {
                        release.await(5, SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                out.write(BODY, 10, BODY.length - 10);
            }
            ex.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter("com.calvotro.edsheeran.FileDownloader.broadcast.DOWNLOADED");
        // Only these actions and the downloader's DOWNLOADED reach the receiver; the downloader's
        // PROGRESS, ERROR and CANCELLED do not.
        for (String b : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED STATUS_CHANGE LOADED ERROR SAVED".split(" ")) {
            filter.addAction(A + "broadcast." + b);
        }
        // FileDownloader's broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it
        // lists every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opened first so that a /slow handler still waiting can finish before the server stops.
        release.countDown();
        server.stop(0);
        for (ServiceController<?> sc : running.values()) {
            sc.destroy();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cmd(String action) {
        return new Intent(A + "action." + action, null, app, AudioCacheService.class);
    }

    /** Starts a service as Android does: the running instance gets the command, or a new one. */
    private ServiceController<?> start(Intent intent) throws Exception {
        // The intent needs an explicit component, and its class picks the controller.
        Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<?> sc = running.computeIfAbsent(c, k -> Robolectric.buildService(c, intent).create());
        // startId rises with every start, as Android's does.
        sc.withIntent(intent).startCommand(0, ++startId);
        return sc;
    }

    private void await(ServiceController<?> sc) {
        if (sc.get() instanceof IntentService) {
            // IntentService keeps its worker looper in a private field; idling it runs every
            // queued onHandleIntent before returning.
            shadowOf((Looper) ReflectionHelpers.getField(sc.get(), "mServiceLooper")).idle();
        }
    }

    /** Runs every service the app asked for, and delivers broadcasts, until nothing more is asked. */
    private void runAll() throws Exception {
        do {
            // Started services are drained first and the main looper second, because delivered
            // broadcasts can start more services, which the outer loop then picks up.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                await(start(next));
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // Creates the service without a start command if none is running, then takes the instance
        // from its LocalBinder.
        ServiceController<?> sc = running.computeIfAbsent(AudioCacheService.class, k -> Robolectric.buildService(AudioCacheService.class).create());
        return ((LocalBinder<AudioCacheService>) sc.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private String download(String path) throws Exception {
        start(cmd("DOWNLOAD").putExtra(X + "FROM_URI", url(path)));
        runAll();
        return url(path);
    }

    /** Broadcast names, with the status of STATUS_CHANGE. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent i : got) {
            String s = i.getStringExtra(X + "STATUS");
            // substring skips the prefix A and the ten characters of "broadcast.", so a
            // STATUS_CHANGE with STATUS QUEUED becomes "STATUS_CHANGE:QUEUED".
            names.add(i.getAction().substring(A.length() + 10) + (s != null ? ":" + s : ""));
        }
        return names;
    }

    private Intent last(String name) {
        // Keeps the latest match, or null when none arrived.
        Intent found = null;
        for (Intent i : got) {
            if (i.getAction().equals(A + "broadcast." + name)) {
                found = i;
            }
        }
        return found;
    }

    private void writeIndex(String name, String text) throws IOException {
        // Writes into the directory that getFileStreamPath points to, where the service looks for
        // its index files.
        Files.write(app.getFileStreamPath(name).toPath(), text.getBytes());
    }

    private String readIndex(String name) throws IOException {
        return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()));
    }

    @Test
    public void downloadsIntoCacheAndAutoplays() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String key = url("/music/a.mp3");
        start(cmd("DOWNLOAD").putExtra(X + "FROM_URI", key).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        runAll();
        AudioCacheService svc = bind();
        CacheItem item = svc.getCacheItem(key);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertEquals(BODY.length, new File(item.path).length());
        assertEquals(new File(svc.getCachePath(), "a.mp3").getPath(), item.path);
        assertEquals("audio/*", accept);
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), names());
        assertEquals(item.path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // When the downloader's DOWNLOADED arrives, the notification already shows every byte as
        // progress.
        assertEquals(BODY.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // The autoplay PendingIntent is sent as an ordinary broadcast, so it is the first one the
        // application records.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedTrackIsNotDownloadedAgainUnlessOverwritten() throws Exception {
        String key = download("/b.mp3");
        AudioCacheService svc = bind();
        got.clear();
        start(cmd("DOWNLOAD").putExtra(X + "FROM_URI", key));
        // No service is started for a key that is already cached.
        assertNull(shadowOf(app).peekNextStartedService());
        runAll();
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), names());
        assertEquals(svc.getFilePath(key), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(svc).isForegroundStopped());
        start(cmd("DOWNLOAD").putExtra(X + "FROM_URI", key).putExtra(X + "OVERWRITE", true));
        runAll();
        // b.mp3 is still there, so the new copy gets an unused name
        assertEquals("b-1.mp3", svc.getCacheFileName(key));
        assertEquals(BODY.length, new File(svc.getFilePath(key)).length());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService svc = bind();
        String key = url("/slow.mp3");
        // queueDownload starts FileDownloader, whose worker runs on its own thread once start
        // delivers the command.
        svc.queueDownload(key);
        ServiceController<?> downloader = start(shadowOf(app).getNextStartedService());
        // sent counts down only after the server has the request and has flushed ten bytes, so the
        // worker is inside its read loop by then.
        assertTrue(sent.await(5, SECONDS));
        svc.cancelDownload(key);
        // The cancel command goes to the same downloader instance, whose onStartCommand records it
        // at once on this thread while the worker is still blocked on the body.
        start(shadowOf(app).getNextStartedService());
        // The rest of the body can now flow, and the next check in the read loop sees the cancel.
        release.countDown();
        await(downloader);
        runAll();
        assertEquals(CacheItem.Status.CANCELLED, svc.getCacheItem(key).status);
        assertFalse(svc.isFileCached(key));
        assertFalse(new File(svc.getFilePath(key)).exists());
        assertFalse(names().contains("DOWNLOADED"));
    }

    /** Downloads key, which fails, and returns the ERROR broadcast's message. */
    private String failedDownload(String key) throws Exception {
        start(cmd("DOWNLOAD").putExtra(X + "FROM_URI", key));
        runAll();
        AudioCacheService svc = bind();
        assertEquals(CacheItem.Status.ERROR, svc.getCacheItem(key).status);
        assertFalse(new File(svc.getFilePath(key)).exists());
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:ERROR", "ERROR"), names());
        return last("ERROR").getStringExtra(X + "FILE");
    }

    @Test
    public void unreachableHostEndsInError() throws Exception {
        HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port comes from a server that is started and stopped at once, so nothing listens
        // there and the connection is refused.
        String key = "http://127.0.0.1:" + closed.getAddress().getPort() + "/c.mp3";
        closed.start();
        closed.stop(0);
        assertTrue(failedDownload(key).contains("ConnectException"));
    }

    @Test
    public void httpErrorEndsInErrorWithStatus() throws Exception {
        // The downloader's message is the status code followed by the reason.
        assertEquals("404 Not Found", failedDownload(url("/missing.mp3")));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        // The refusal keeps the charset parameter in its message, although only text/html was
        // matched.
        assertEquals("Unacceptable MIME type text/html; charset=utf-8", failedDownload(url("/page.html")));
    }

    @Test
    public void deleteRemovesFileOrOnlyClearsFlag() throws Exception {
        String key = download("/d.mp3");
        AudioCacheService svc = bind();
        String path = svc.getFilePath(key);
        got.clear();
        start(cmd("DELETE").putExtra(X + "FROM_URI", key));
        runAll();
        assertFalse(new File(path).exists());
        assertFalse(svc.isFileCached(key));
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "DELETED"), names());
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
        // The flag is set again without a file; the second delete clears it and sends nothing.
        svc.setItemCached(key, true);
        got.clear();
        start(cmd("DELETE").putExtra(X + "FROM_URI", key));
        runAll();
        assertFalse(svc.isFileCached(key));
        assertTrue(got.isEmpty());
    }

    @Test
    public void saveWritesIndexOnlyIfChanged() throws Exception {
        Intent save = cmd("SAVE_CACHE").putExtra(X + "FILENAME", "c6").putExtra(X + "ONLY_IF_CHANGED", true);
        start(save);
        // Nothing has changed, so the saver is not started.
        assertNull(shadowOf(app).peekNextStartedService());
        bind().setItemSizeAndStatus("k", 7, CacheItem.Status.QUEUED);
        start(save);
        runAll();
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "SAVED"), names());
        assertEquals("c6", last("SAVED").getStringExtra(X + "FILENAME"));
        // An index line is key, path, size, status and cached flag, separated by tabs; the path is
        // empty here.
        assertEquals("k\t\t7\tQUEUED\tfalse\n", readIndex("c6"));
        // The saver runs in the foreground, with its notification on the audio_cache channel.
        assertEquals("audio_cache", shadowOf(running.get(AudioCacheSaver.class).get()).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void selectLoadsIndexAndActivatesIt() throws Exception {
        // Two index lines: k1 cached at /x/one.mp3 with size 5, and k2 in ERROR with no file.
        writeIndex("c7", "k1\t/x/one.mp3\t5\tDOWNLOADED\ttrue\nk2\t\t0\tERROR\tfalse\n");
        AudioCacheService svc = bind();
        svc.setItemStatus("early", CacheItem.Status.QUEUED);
        svc.selectCache("c7");
        runAll();
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "LOADED"), names());
        assertEquals("c7", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(svc.isFileCached("k1"));
        assertEquals("/x/one.mp3", svc.getFilePath("k1"));
        assertEquals(5, svc.getCacheItem("k1").size);
        assertEquals(CacheItem.Status.ERROR, svc.getCacheItem("k2").status);
        // An item set before selecting stays alongside the loaded ones.
        assertEquals(CacheItem.Status.QUEUED, svc.getCacheItem("early").status);
    }

    @Test
    public void missingIndexEndsInError() throws Exception {
        start(cmd("LOAD_CACHE").putExtra(X + "FILENAME", "none"));
        runAll();
        assertEquals(Arrays.asList("ERROR"), names());
    }

    @Test
    public void mergeJoinsItemsAndDeletesOtherFile() throws Exception {
        writeIndex("c8", "k8\t/x/eight.mp3\t0\tDOWNLOADED\ttrue\n");
        AudioCacheService svc = bind();
        svc.setItemStatus("mine", CacheItem.Status.QUEUED);
        svc.mergeCache("c8");
        runAll();
        assertTrue(svc.isFileCached("k8"));
        assertEquals(CacheItem.Status.QUEUED, svc.getCacheItem("mine").status);
        assertEquals("c8", last("LOADED").getStringExtra(X + "FILENAME"));
        // Merging consumes the other index file.
        assertFalse(app.getFileStreamPath("c8").exists());
        svc.mergeCache("c8");
        // A second merge of the deleted file starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForOtherIndexIsWrittenThere() throws Exception {
        AudioCacheService svc = bind();
        svc.selectCache("c9a");
        runAll();
        String key = url("/e.mp3");
        svc.queueDownload(key);
        String path = svc.getFilePath(key);
        // Runs the download to the end on the worker; its DOWNLOADED broadcast waits on the main
        // looper until runAll.
        await(start(shadowOf(app).getNextStartedService()));
        // Switching index before that broadcast is delivered checks that the result lands in c9a,
        // where the download was queued.
        svc.selectCache("c9b");
        got.clear();
        runAll();
        assertFalse(svc.containsItem(key));
        assertEquals(key + "\t" + path + "\t0\tDOWNLOADED\ttrue\n", readIndex("c9a"));
        assertEquals(path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(new File(path).exists());
    }

    @Test
    public void oldestCachedFileIsEvicted() throws Exception {
        String key = download("/f.mp3");
        AudioCacheService svc = bind();
        String path = svc.getFilePath(key);
        got.clear();
        // Together with f.mp3 this makes one more cached item than the default size, so the oldest
        // one, f.mp3, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            svc.setItemCached("k" + i, true);
        }
        runAll();
        assertFalse(new File(path).exists());
        assertFalse(svc.isFileCached(key));
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "DELETED"), names());
        assertEquals(key, last("DELETED").getStringExtra(X + "FROM_URI"));
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
        // k0 has no file to delete
        svc.setItemCached("one more", true);
        runAll();
        assertFalse(svc.isFileCached("k0"));
        // Evicting k0 fails to delete a file and reports ERROR with the key in FILE.
        assertEquals("k0", last("ERROR").getStringExtra(X + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, ""), last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void settersChangeItemAndBroadcastStatus() throws Exception {
        AudioCacheService svc = bind();
        svc.setItemSizeAndStatus("k", 10, CacheItem.Status.QUEUED);
        // Setting the same status again, or changing only the size or the cached flag, sends no
        // STATUS_CHANGE.
        svc.setItemStatus("k", CacheItem.Status.QUEUED);
        svc.setItemSize("k", 20);
        svc.setItemStatus("k", CacheItem.Status.DOWNLOADING);
        svc.setItemCached("k", true);
        runAll();
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING"), names());
        assertEquals("k", got.get(1).getStringExtra(X + "FILE"));
        assertEquals(20, svc.getCacheItem("k").size);
        assertTrue(svc.containsItem("k"));
        assertTrue(svc.isFileCached("k"));
        assertFalse(svc.containsItem("other"));
    }
}
