package com.Velmevo.djhowyoulikethat;

import android.content.Context;

import java.io.File;

/**
 * Gets a track's audio file for one request at a time: the cached file when there is one, else a
 * download through the bound audio cache, whose status changes it listens to.
 */
class DataSource implements AudioCacheApi.StatusListener {

    /**
     * Told of warnings (code -3: no network, -1: the download failed), then once of the result.
     */
    interface Callback {
        void onDataReady(DataResult result);

        void onWarning(String message, int code);
    }

    private final Context context;
    private AudioCacheApi api;
    private String url;
    private Callback callback;

    DataSource(Context context) {
        this.context = context;
    }

    /**
     * Sets the bound cache, or null once it is gone.
     */
    void setApi(AudioCacheApi api) {
        this.api = api;
    }

    /**
     * Gets the file of the track at url and tells callback; this ends any earlier request.
     */
    void request(String url, Callback callback) {
        // Ending first clears url and callback, so a late status for the earlier url is dropped.
        end();
        this.url = url;
        this.callback = callback;
        // The file must still be on disk. A cached entry whose file was deleted falls through to a
        // fresh download.
        if (api != null && api.isCached(url) && new File(api.getFilePath(url)).exists()) {
            ready(api.getFilePath(url));
        } else if (!ConnectivityUtils.isAvailable()) {
            // No network is reported before a missing cache, so code -3 wins when both hold.
            fail(R.string.no_network, -3);
        } else if (api == null) {
            fail(R.string.download_failed, -1);
        } else {
            // The listener is set before download starts, so statuses raised from within download
            // reach this request.
            api.setStatusListener(this);
            if (!api.download(url)) {
                fail(R.string.download_failed, -1);
            }
        }
    }

    /**
     * Forgets the request, so nothing more is told of it.
     */
    void end() {
        url = null;
        callback = null;
        if (api != null) {
            api.setStatusListener(null);
        }
    }

    @Override
    public void onStatusChanged(String key, CacheItem.CacheStatus status) {
        // Statuses for other keys, or after end, are ignored. QUEUED and DOWNLOADING just wait.
        if (callback == null || !key.equals(url)) {
            return;
        }
        if (status == CacheItem.CacheStatus.DOWNLOADED) {
            ready(api.getFilePath(key));
        } else if (status == CacheItem.CacheStatus.ERROR || status == CacheItem.CacheStatus.CANCELLED) {
            fail(R.string.download_failed, -1);
        }
    }

    private void fail(int messageId, int code) {
        // The warning always comes before the null result.
        callback.onWarning(context.getString(messageId), code);
        ready(null);
    }

    /**
     * Ends the request, then hands its result on.
     */
    private void ready(String path) {
        // The callback is kept before end clears it. End runs first so that a new request made
        // from onDataReady is not wiped.
        Callback told = callback;
        end();
        told.onDataReady(new DataResult(path));
    }
}
