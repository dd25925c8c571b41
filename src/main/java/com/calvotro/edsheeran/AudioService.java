package com.calvotro.edsheeran;

/**
 * Holds the playlist that the PlaylistManagers last loaded, for playback.
 */
public class AudioService {

    private static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The expanded playlist replaces the one held, so playback has its new tracks.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
