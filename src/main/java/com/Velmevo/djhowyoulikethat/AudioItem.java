package com.Velmevo.djhowyoulikethat;

/**
 * One track of the grid: its title and its path (the track's file URL in the playlist).
 */
class AudioItem {
    final String title;
    /**
     * This is also the key the track's file is requested by from DataSource.
     */
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
