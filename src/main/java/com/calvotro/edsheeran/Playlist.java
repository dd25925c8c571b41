/*
 * Holds a playlist's identity, settings and AudioItem tracks, and two helpers that produce
 * playlists. PlaylistFileHandler saves a playlist to a private properties file, with one key per
 * setting plus numbered keys per track. It reads such a file back into a new Playlist, which
 * createPlaylist then hands out. PlaylistExpander is itself a Playlist that collects settings and
 * builds tracks from parallel arrays; build copies its settings and tracks into a plain Playlist.
 * Both helpers keep a volatile state that another thread can set to CANCELLED, and they check it
 * between tracks.
 */
package com.calvotro.edsheeran;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A named list of tracks, with the settings that the PlaylistManagers carry over when they
 * expand it.
 */
public class Playlist {

    /**
     * id and name are fixed at construction; every other setting is copied by copySettings and
     * saved by PlaylistFileHandler under a key of the same name.
     */
    final String id;
    final String name;

    String description = "";
    String author = "";
    String category = "";
    String language = "";
    String options = "";
    int flags;
    int mode;
    String extras = "";
    String fileInfoRootPath = "";
    long minDurationMillis;
    String androidSrcRootPath = "";
    String floatStorageRootPath = "";

    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Takes every setting except id, name and tracks, which build sets on its own.
     */
    private void copySettings(Playlist from) {
        description = from.description;
        author = from.author;
        category = from.category;
        language = from.language;
        options = from.options;
        flags = from.flags;
        mode = from.mode;
        extras = from.extras;
        fileInfoRootPath = from.fileInfoRootPath;
        minDurationMillis = from.minDurationMillis;
        androidSrcRootPath = from.androidSrcRootPath;
        floatStorageRootPath = from.floatStorageRootPath;
    }

    /**
     * Reads and writes a playlist as an internal properties file, stamped with the time it was
     * written. Setting state to CANCELLED from another thread stops a read or write between tracks.
     */
    static class PlaylistFileHandler {

        /**
         * read and write set READING or WRITING when they start and DONE or FAILED when they end;
         * CANCELLED is only ever set from outside.
         */
        enum State { IDLE, READING, WRITING, DONE, CANCELLED, FAILED }

        /**
         * volatile so that a CANCELLED set on another thread is seen by the loop in read or write.
         */
        public volatile State state = State.IDLE;
        /**
         * The time stamped in the last file read; write does not update it.
         */
        long timestamp;
        /**
         * Set by the constructor for writing, and replaced by a read only when that read finishes
         * its loop.
         */
        private Playlist playlist;

        PlaylistFileHandler() {
        }

        PlaylistFileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isReading() {
            return state == State.READING;
        }

        boolean isWriting() {
            return state == State.WRITING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Throws FileNotFoundException when the file is missing, IOException when it can't be read.
         */
        void read(Context context, String fileName) throws IOException {
            state = State.READING;
            Properties file = new Properties();
            // openFileInput reads from the app's private files directory, the same place where
            // write stores a file of that name.
            try (InputStream in = context.openFileInput(fileName)) {
                file.load(in);
                // Each number is parsed straight from its key, so a missing or malformed value
                // throws NumberFormatException, which the catch below turns into FAILED and an
                // IOException; a missing string key is read as null, not "".
                timestamp = Long.parseLong(file.getProperty("timestamp"));
                Playlist read = new Playlist(file.getProperty("id"), file.getProperty("name"));
                read.description = file.getProperty("description");
                read.author = file.getProperty("author");
                read.category = file.getProperty("category");
                read.language = file.getProperty("language");
                read.options = file.getProperty("options");
                read.flags = Integer.parseInt(file.getProperty("flags"));
                read.mode = Integer.parseInt(file.getProperty("mode"));
                read.extras = file.getProperty("extras");
                read.fileInfoRootPath = file.getProperty("fileInfoRootPath");
                read.minDurationMillis = Long.parseLong(file.getProperty("minDurationMillis"));
                read.androidSrcRootPath = file.getProperty("androidSrcRootPath");
                read.floatStorageRootPath = file.getProperty("floatStorageRootPath");
                int count = Integer.parseInt(file.getProperty("tracks"));
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        // A cancelled read returns before the playlist is replaced, so
                        // createPlaylist still gives the previous one and state stays CANCELLED.
                        return;
                    }
                    // Track keys are numbered from 0, so a playlist of two tracks uses
                    // track.0.file through track.1.albumArt.
                    String track = "track." + i + ".";
                    AudioItem item = new AudioItem(file.getProperty(track + "file"),
                            file.getProperty(track + "title"), file.getProperty(track + "description"),
                            file.getProperty(track + "type"));
                    item.albumArt = file.getProperty(track + "albumArt");
                    read.tracks.add(item);
                }
                playlist = read;
            } catch (IOException | RuntimeException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancel that comes after the last track keeps CANCELLED, even though the playlist
            // was already replaced.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /**
         * The playlist that the last read gave.
         */
        Playlist createPlaylist(Context context) {
            // Gives the playlist passed to the constructor until a read finishes; context is not
            // used.
            return playlist;
        }

        /**
         * Writes the playlist stamped with the current time. A cancelled write leaves the file as
         * it was and throws.
         */
        void write(Context context, String fileName) throws IOException {
            state = State.WRITING;
            Properties file = new Properties();
            // The stamp is the moment of writing, and a later read loads it into timestamp.
            file.setProperty("timestamp", Long.toString(System.currentTimeMillis()));
            file.setProperty("id", playlist.id);
            file.setProperty("name", playlist.name);
            // Properties rejects null values, so every string setting and every track field must
            // be non-null before writing.
            file.setProperty("description", playlist.description);
            file.setProperty("author", playlist.author);
            file.setProperty("category", playlist.category);
            file.setProperty("language", playlist.language);
            file.setProperty("options", playlist.options);
            file.setProperty("flags", Integer.toString(playlist.flags));
            file.setProperty("mode", Integer.toString(playlist.mode));
            file.setProperty("extras", playlist.extras);
            file.setProperty("fileInfoRootPath", playlist.fileInfoRootPath);
            file.setProperty("minDurationMillis", Long.toString(playlist.minDurationMillis));
            file.setProperty("androidSrcRootPath", playlist.androidSrcRootPath);
            file.setProperty("floatStorageRootPath", playlist.floatStorageRootPath);
            file.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                // Cancellation is checked before the output file is opened, so a cancelled write
                // throws without touching the existing file.
                if (isCancelled()) {
                    throw new IOException("Writing " + fileName + " was cancelled");
                }
                AudioItem item = playlist.tracks.get(i);
                String track = "track." + i + ".";
                file.setProperty(track + "file", item.file);
                file.setProperty(track + "title", item.title);
                file.setProperty(track + "description", item.description);
                file.setProperty(track + "type", item.type);
                file.setProperty(track + "albumArt", item.albumArt);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                file.store(out, null);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.DONE;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     * cancel() stops an expansion between tracks.
     */
    static class PlaylistExpander extends Playlist {

        /**
         * PENDING until expand runs, RUNNING during it, then DONE, or CANCELLED once cancel is
         * called at any point.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        /**
         * One track per file; a missing title, description or type is "".
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            // A cancel before expand adds no tracks and keeps CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // files must be non-null, and its length alone sets the number of tracks; a cancel
            // partway through keeps the tracks already added, and calling expand again appends to
            // them.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                        valueAt(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        private static String valueAt(String[] values, int i) {
            // For example, three files with two titles give the third track the title "", and a
            // null array gives "" for every track.
            return values != null && i < values.length && values[i] != null ? values[i] : "";
        }

        /**
         * The expanded playlist, with the settings given to the expander.
         */
        Playlist build() {
            // The result is a plain Playlist, not an expander; the AudioItem objects are shared
            // with the expander rather than copied.
            Playlist playlist = new Playlist(id, name);
            playlist.copySettings(this);
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
