package com.Velmevo.djhowyoulikethat;

/**
 * What a client bound to AudioCacheService through a ServiceBinder may call.
 */
public interface AudioCacheApi {

    /**
     * Told each time the status of a cached track changes.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this outside its lock, and only when the new status differs from the
         * old one.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setStatusListener(StatusListener listener);

    void setCurrentFile(String filename);

    void mergeAndDelete(String filename);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
