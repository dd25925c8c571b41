package com.calvotro.edsheeran;

/**
 * Shows a loaded track's info; the info is null when the track holds none.
 */
interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
