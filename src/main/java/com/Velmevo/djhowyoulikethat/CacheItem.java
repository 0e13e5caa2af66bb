package com.Velmevo.djhowyoulikethat;

/**
 * One track of the audio cache: a value, its status, whether its file is downloaded (flag) and
 * where that file is.
 */
public class CacheItem {

    /**
     * Statuses are stored in the cache file by name(), so renaming one makes read() fail with an
     * IOException on files that hold the old name.
     */
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public int value;
    public CacheStatus status;
    public boolean flag;
    public String filePath;

    public CacheItem(int value, CacheStatus status, boolean flag, String filePath) {
        this.value = value;
        this.status = status;
        this.flag = flag;
        this.filePath = filePath;
    }

    /**
     * The item of a key the cache does not track.
     */
    public static CacheItem empty() {
        // The path is "", not null, the same as getFilePath gives for an untracked key.
        return new CacheItem(0, CacheStatus.READY, false, "");
    }
}
