package com.calvotro.edsheeran;

/**
 * The end of a TrackLoader's load: status -1 (file unreadable), -3 (no file) or 0 (read), and the
 * track's info, null when it holds none.
 */
final class LoadResult {

    final int status;
    final TrackInfo trackInfo;

    LoadResult(int status, TrackInfo trackInfo) {
        this.status = status;
        this.trackInfo = trackInfo;
    }
}
