package com.Velmevo.djhowyoulikethat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a map and registers it under that name
 * (AudioCacheService.putCacheMap); broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (so FILENAME and MERGE_AND_DELETE come back).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The result name is appended, as in BROADCAST + "LOADED".
     */
    private static final String BROADCAST = "com.example.djhowyoulikethat.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.example.djhowyoulikethat.extra.FILENAME");
        String result;
        try {
            // A map with more items than the capacity keeps only the most recent ones, and the
            // files of the dropped items are deleted.
            AudioCacheService.putCacheMap(filename,
                    AudioCacheMap.read(this, filename, AudioCacheService.getMaxCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // An unknown status name in the file arrives as an IOException and ends here too.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(BROADCAST + result, request));
    }
}
