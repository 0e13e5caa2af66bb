package com.Velmevo.djhowyoulikethat;

/**
 * What a {@link DataSource} request got: the local path of the track's audio file, or null when
 * the file could not be had.
 */
class DataResult {
    /**
     * Null whenever the request ended in a warning; check before opening.
     */
    final String path;

    DataResult(String path) {
        this.path = path;
    }
}
