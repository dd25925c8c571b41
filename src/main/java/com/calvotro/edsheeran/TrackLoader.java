/*
 * Loads a track's metadata on its own thread and hands the outcome to a LoadCallback. run sets
 * status -3 for an item with no file. Otherwise it reads artist, album, year, genre and duration
 * through MediaMetadataRetriever, treating missing values as "", and sets -1 with the exception
 * message when reading fails. The retriever is released whenever one was created, and release()
 * lets the owner silence a loader whose result it no longer wants.
 */
package com.calvotro.edsheeran;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads a track's info from its file with MediaMetadataRetriever on its own thread. A file it
 * can't read is reported as status -1 with the message, an item without a file as -3; then the
 * LoadResult is passed on.
 */
final class TrackLoader extends Thread {

    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onStatus(String message, int status);
    }

    private final AudioItem item;
    private volatile LoadCallback callback;

    TrackLoader(AudioItem item, LoadCallback callback) {
        this.item = item;
        this.callback = callback;
    }

    /**
     * Drops the callback, so a load still running reports nothing.
     */
    void release() {
        callback = null;
    }

    @Override
    public void run() {
        int status = 0;
        String message = null;
        TrackInfo info = null;
        if (item.file == null || item.file.isEmpty()) {
            status = -3;
            message = "No file for " + item.title;
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.file, new HashMap<String, String>());
                String artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                String genre = extract(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                String duration = extract(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
                // TrackInfo is made only when at least one of the five values is non-empty;
                // otherwise info stays null with status 0.
                if (!(artist + album + year + genre + duration).isEmpty()) {
                    // A duration that is not a number throws NumberFormatException, which the
                    // catch turns into status -1 with that message.
                    info = new TrackInfo(artist, album, year, genre,
                            duration.isEmpty() ? "" : runningTime(Long.parseLong(duration)));
                }
            } catch (RuntimeException e) {
                status = -1;
                message = e.getMessage();
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }
        // The callback is read once, so a release() after the null check can't make the calls
        // below fail; onStatus comes before onLoaded only for a negative status.
        LoadCallback callback = this.callback;
        if (callback != null) {
            if (status < 0) {
                callback.onStatus(message, status);
            }
            callback.onLoaded(new LoadResult(status, info));
        }
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }

    /**
     * m:ss of a duration in milliseconds.
     */
    private static String runningTime(long millis) {
        // Minutes are not capped at 59: 215500 ms gives 215 s and "3:35", 3725000 ms gives
        // "62:05", and leftover milliseconds are dropped.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
