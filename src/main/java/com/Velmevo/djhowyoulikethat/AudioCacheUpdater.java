package com.Velmevo.djhowyoulikethat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file's content) and writes that file; broadcasts SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.example.djhowyoulikethat.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.example.djhowyoulikethat.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.example.djhowyoulikethat.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action ends without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        // The result stays ERROR unless the write completes.
        String result = "ERROR";
        try {
            // A registered map is changed in place, so the running cache and its listener see the
            // change. Only when there is none is the file read.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename, AudioCacheService.getMaxCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, which then holds only this key.
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // Path and flag are set before the status, so a listener told DOWNLOADED already finds
            // isCached true. Setting them on an untracked key may drop the eldest item.
            map.setFilePath(key, request.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            // Reported as ERROR.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(BROADCAST + result, request));
    }
}
