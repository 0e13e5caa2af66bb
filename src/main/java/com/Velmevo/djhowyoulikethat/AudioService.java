package com.Velmevo.djhowyoulikethat;

/**
 * Keeps the playlist that playback takes its tracks from. The playlist managers hand it the
 * playlist they load and tell it when a playlist was expanded. There is no playback engine.
 */
public class AudioService {

    /**
     * The playlist playback takes its tracks from, or null when there is none.
     */
    static Playlist playlist;

    /**
     * Sets the playlist that playback takes its tracks from.
     *
     * @param playlist the playlist just loaded.
     */
    static synchronized void setPlaylist(Playlist playlist) {
        // The same object is later compared by identity in onPlaylistExpanded.
        AudioService.playlist = playlist;
    }

    /**
     * Forgets the playlist if it is the one that was expanded, since it is out of date.
     *
     * @param expanded the playlist before it was expanded.
     */
    static synchronized void onPlaylistExpanded(Playlist expanded) {
        // The comparison is by identity, so only the very object that was expanded is forgotten,
        // and a newer playlist set in the meantime stays.
        if (playlist == expanded) {
            playlist = null;
        }
    }
}
