package com.calvotro.edsheeran;

/**
 * What a track's file tells of it; a field the file lacks is "".
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;
    final String genre;
    final String runningTime;

    TrackInfo(String artist, String album, String year, String genre, String runningTime) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
        this.runningTime = runningTime;
    }
}
