package com.Velmevo.djhowyoulikethat;

/**
 * The tags read from a track's audio file; a missing tag is an empty string.
 */
class TrackInfo {
    final String album;
    final String artist;
    final String genre;

    TrackInfo(String album, String artist, String genre) {
        // Nulls become "" so readers can compare tags without null checks.
        this.album = album != null ? album : "";
        this.artist = artist != null ? artist : "";
        this.genre = genre != null ? genre : "";
    }
}
