package com.Velmevo.djhowyoulikethat;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app-private
 * file of that name; broadcasts SAVED, CANCELLED (no map registered) or ERROR with the request's
 * extras. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.example.djhowyoulikethat.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, with the audio cache's
     * notification on the "audio_cache" channel.
     */
    static void showForeground(Service service) {
        // This must happen soon after startForegroundService, or the system stops the app.
        // onCreate does it before any request is handled.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.example.djhowyoulikethat.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result stays CANCELLED when no map is registered under the name, since there is
        // nothing to write.
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(BROADCAST + result, request));
    }
}
