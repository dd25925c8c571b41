/*
 * Downloads the file at a request's FROM_URI into its TO_PATH on the IntentService worker thread,
 * one request at a time, and reports each stage by local broadcast. onStartCommand records cancel
 * requests in a concurrent map right away on the main thread. onHandleIntent calls download, which
 * checks that map before connecting and before every read, so a cancel stops a download already
 * under way. Every broadcast is built by result, which copies the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME so receivers can tell which request it belongs to.
 */
package com.calvotro.edsheeran;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on the worker thread and reports through local broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.calvotro.edsheeran.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
     * CANCELLED.
     */
    private static final String BROADCAST_PREFIX = "com.calvotro.edsheeran.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.calvotro.edsheeran.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.calvotro.edsheeran.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.calvotro.edsheeran.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.calvotro.edsheeran.extra.TIMESTAMP";
    private static final String EXTRA_AUTOPLAY = "com.calvotro.edsheeran.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.calvotro.edsheeran.extra.AUTOPLAY_INTENT";

    /**
     * Cancel time by key: a download of that key requested no later than it is stopped.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here at once instead of waiting in the queue behind the download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A missing timestamp reads as 0, and a later cancel for the same URI replaces the
            // earlier time.
            cancelled.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String key, long timestamp) {
        Long time = cancelled.get(key);
        // A request is cancelled when its timestamp is at or before the recorded cancel time: with
        // a cancel at 150, requests stamped 100 or 150 stop and one stamped 200 runs.
        return time != null && timestamp <= time;
    }

    private Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // An intent filter matches only if it lists every category of the intent, so receivers
        // must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns an error message, or null when the file is complete or the download was cancelled.
     */
    private String download(Intent request, String key, long timestamp, File file) throws IOException {
        if (isCancelled(key, timestamp)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
        try {
            connection.setRequestProperty("Accept", request.getStringExtra("com.calvotro.edsheeran.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return code + " " + connection.getResponseMessage();
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra("com.calvotro.edsheeran.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // is checked as "text/html", while the message keeps the full header.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                return "Unacceptable MIME type " + type;
            }
            // DOWNLOADING is sent only once the status code and the media type have passed.
            send(result("DOWNLOADING", request));
            // getContentLength gives -1 when the server sends no length, and PROGRESS carries that
            // value as TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            byte[] buffer = new byte[65536];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                // The cancel check comes before each read, so a cancel stops the copy within one
                // buffer of up to 64 KiB; read returns -1 at the end of the body, which ends the
                // loop.
                while (!isCancelled(key, timestamp) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    send(result("PROGRESS", request)
                            .putExtra("com.calvotro.edsheeran.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.calvotro.edsheeran.extra.TOTAL_BYTES", total));
                }
            }
            // A cancelled copy also returns null here; onHandleIntent tells it apart from success
            // by checking the cancel map again.
            return null;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were already recorded in onStartCommand; their queued copies reach this
        // point and are dropped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        String error;
        try {
            error = download(intent, key, timestamp, file);
        } catch (IOException e) {
            // toString keeps the exception's class name, so a refused connection gives a message
            // containing ConnectException.
            error = e.toString();
        }
        // A cancel that arrives after the last read still counts, so a complete file can end up
        // deleted and reported as CANCELLED.
        if (error == null && !isCancelled(key, timestamp)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            send(result("DOWNLOADED", intent)
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    .putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent));
            return;
        }
        // A partial file is removed
        file.delete();
        // When there is both an error and a cancel, the error is reported.
        if (error != null) {
            send(result("ERROR", intent).putExtra("com.calvotro.edsheeran.extra.ERROR_MESSAGE", error));
        } else {
            send(result("CANCELLED", intent));
        }
    }
}
