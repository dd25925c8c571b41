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
     * The playlist that was expanded is outdated, so it is dropped when it is the one held.
     */
    static void onPlaylistExpanded(Playlist old) {
        if (playlist == old) {
            playlist = null;
        }
    }
}
