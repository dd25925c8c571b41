package com.calvotro.edsheeran;

/**
 * One track of a playlist: the address it plays from and what the screens show of it.
 */
public class AudioItem {

    final String file;
    final String title;
    final String description;
    final String type;
    String albumArt = "";

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
