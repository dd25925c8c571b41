package com.calvotro.edsheeran;

/**
 * One track of the audio cache: where its file is, how big it is, and how far it got.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String path = "";
    public int size;
    public Status status = Status.READY;
    public boolean cached;

    CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
