/*
 * Declares the callback that cache maps call when an item's status changes.
 */
package com.calvotro.edsheeran;

public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
