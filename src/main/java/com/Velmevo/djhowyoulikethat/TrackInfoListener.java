package com.Velmevo.djhowyoulikethat;

/**
 * Told the tags of a track once they are read.
 */
interface TrackInfoListener {
    /**
     * Missing tags arrive as empty strings, as TrackInfo ensures.
     */
    void onTrackInfo(TrackInfo info);
}
