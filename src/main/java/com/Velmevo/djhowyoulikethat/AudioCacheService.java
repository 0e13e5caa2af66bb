/*
 * Tracks downloaded audio files in an AudioCacheMap and runs as an Android service that passes the
 * slow work to other started services. FileDownloader is given a source URI and a target path,
 * AudioCacheSaver and AudioCacheLoader are given a cache file name, and AudioCacheUpdater handles
 * downloads that finish for a file that is no longer current. Callers use the AudioCacheApi
 * methods through ServiceBinder, or send start intents that onStartCommand handles. Results return
 * as local broadcasts to four inner receivers registered in onCreate. Those receivers update the
 * active map, the pendingUrls set and foregroundCount, which keeps the service in the foreground
 * while downloads run and saves changed entries once the last one ends.
 */
package com.Velmevo.djhowyoulikethat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so maps survive a switch of file and are found by cache file name rather than
     * through this instance. It stays null until the first non-empty put; after that, entries are
     * added or removed through putCacheMap, and also removed once a merge-and-delete load
     * finishes.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    /**
     * Counts downloads that showForeground was called for and that have not yet reported an end.
     * Each end decrements it and clamps it at zero; at zero, changes are saved and the service
     * leaves the foreground.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys with a download in flight, created on first add. It is reset to null whenever the last
     * key is removed, so every reader checks for null before use.
     */
    private Set<String> pendingUrls;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set whenever a status change comes in through statusListener, or after a load or merge
     * replaces the active map; hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moves only when a SAVED broadcast arrives, and then takes the start time of that save, not
     * the arrival time.
     */
    private long lastSaveTime;
    /**
     * When the save in progress started; a completed save counts from then.
     */
    private long saveStartTime;
    /**
     * An empty string means no file has been chosen yet; the first setCurrentFile call then keeps
     * the current map instead of saving it under a name.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty. startSaver will not start a second save for the same
     * name, and the saver receiver acts only on broadcasts that carry this name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty; it guards loadFile against starting the same load
     * twice and filters the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
     */
    private String loadingFileName;
    /**
     * A file name that is loaded once the current save ends in any way; loadFile clears it when it
     * starts a load of that same name.
     */
    private String pendingFileName = "";

    /**
     * One outside listener, replaced on each setStatusListener call, that receives each status
     * change after it has been broadcast.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, so all
     * maps made here share the same value.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Every call raises the count, but the notification id stays the same, so the system shows one
     * notification that later PROGRESS updates replace in place.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Attached to the active map, and to each map that switchCache or a merge adopts. It turns the
     * map's delete result into a DELETED broadcast, or an ERROR broadcast carrying a formatted
     * message that names the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Runs when the instance is built, before onCreate; onCreate still replaces it if it is null
     * or the shared EMPTY map, and attaches the status listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * A null or empty name does nothing; a null map removes the name's entry. This lets callers
     * publish a map under its file name before a saver or loader is started for that name.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when no map is stored under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Stamps lastChangeTime first, so hasChanged sees the change even if no broadcast receiver is
     * registered, then broadcasts STATUS_CHANGE with the status's enum name and key, then forwards
     * to the outside listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            {
                // Broadcast change
                Intent intent = new Intent();
                intent.setAction("com.example.djhowyoulikethat.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.djhowyoulikethat.extra.STATUS", status.name());
                intent.putExtra("com.example.djhowyoulikethat.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
            }
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already in flight.
     * Otherwise it publishes the map under the name before the saver starts, and records the name
     * and start time that the SAVED handler later relies on.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            saverIntent.putExtra("com.example.djhowyoulikethat.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            // A foreground-service start lets the saver run while the app is in the background; on
            // Android O and later the started service must then promote itself to the foreground
            // soon after.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes the map for filename the active one. If none is stored, a map is published under the
     * name and a load is started, so the loaded entries arrive later through the loader receiver.
     * If one is stored, it gets this service's listeners and becomes active.
     */
    private void switchCache(String filename, boolean save) {
        final AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // With save set, the outgoing map stands in until the file is loaded, so its entries
            // are merged into the loaded map rather than lost.
            if (!save || cache == null) {
                cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            }
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The identity check stops a map from being merged into itself when the stored map is
            // already the active one.
            if (save && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        // Set only after the active map is in place, so the receivers' current-file checks and the
        // active map agree from here on.
        currentFileName = filename;
    }

    /**
     * Example: a save starts at 1000 and a status change arrives at 1500. SAVED then sets
     * lastSaveTime to 1000, so the next call sees 1500 > 1000 and saves again; with no later
     * change it does nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Sent instead of starting a download when the file is already cached and still on disk, with
     * the same FROM_URI and TO_PATH extras as a finished download.
     */
    private void broadcastAlreadyCached(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.djhowyoulikethat.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djhowyoulikethat.extra.FROM_URI", key);
        intent.putExtra("com.example.djhowyoulikethat.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Compares wall-clock milliseconds, so a status change in the millisecond that a save started
     * counts as unchanged.
     */
    private boolean hasChanged() {
        // A save that was cancelled or failed leaves lastSaveTime where it was, so changes are
        // still seen and the next saveIfChanged retries.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. The builder is mutable, so text and progress set for one notification
     * carry into the next build unless set again; startDownload resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel that onCreate creates on Android O and later,
            // or the notification is not shown there.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the active map, whatever file filename names; setCurrentFile calls it before
     * the switch, while cache still belongs to the outgoing file.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Skips an empty name or a name already being loaded. The result arrives as a loader
     * broadcast, and only a LOADED for the current file makes the loaded map active.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.djhowyoulikethat.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * ArraySet keeps one entry per key, so a key added both at start and again on DOWNLOADING is
     * still removed in one step.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * These setters, like the getters below, go to whichever map is active right now; after
     * onDestroy sets cache to null they do nothing.
     */
    public final void setValue(String key, int value) {
        if (cache != null) {
            cache.setValue(key, value);
        }
    }

    public final void setValueAndStatus(String key, int value, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setValueAndStatus(key, value, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * The download result goes out as a local broadcast with the source key and the stored path,
     * used both for downloads of the current file and for those that AudioCacheUpdater finished.
     */
    final void broadcastDownloaded(String key, String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.djhowyoulikethat.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djhowyoulikethat.extra.FROM_URI", key);
        intent.putExtra("com.example.djhowyoulikethat.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setFlag(String key, boolean value) {
        if (cache != null) {
            cache.setFlag(key, value);
        }
    }

    /**
     * Returns true if the key is already pending, if a cached copy is still on disk, or if a
     * download was started. It returns false only when there is no usable cache or key, or when
     * connectivity is unavailable.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;
        // A repeat request for a key already in flight returns early, so foregroundCount rises
        // once per pending key.
        if (isPending(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // With overwrite set, the cached copy is skipped and a fresh download starts even if
            // the file exists; a cached entry whose file is gone also falls through to a new
            // download.
            if (!overwrite && cache.isCached(key)) {
                String filePath = cache.getFilePath(key);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyCached(key, filePath);
                    return true;
                }
            }
            if (ConnectivityUtils.isAvailable()) {
                // The status is set before the path is made, so listeners see QUEUED even if the
                // download service never starts; the directory is created first so the downloader
                // has somewhere to write.
                cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                String filePath = cache.newFilePath(key);
                cache.setFilePath(key, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.djhowyoulikethat.extra.FROM_URI", key);
                intent.putExtra("com.example.djhowyoulikethat.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.example.djhowyoulikethat.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.djhowyoulikethat.extra.AUTOPLAY", autoplay);
                // The cache file name and timestamp tag the request, so the downloader's
                // broadcasts can later be matched against currentFileName to tell whether the
                // result belongs to the active map.
                intent.putExtra("com.example.djhowyoulikethat.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.djhowyoulikethat.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.djhowyoulikethat.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told OVERWRITE false here; the overwrite argument only
                // decides whether an existing cached file ends the request early.
                intent.putExtra("com.example.djhowyoulikethat.extra.OVERWRITE", false);
                // The single entry, text/html, is sent as the list of content types the downloader
                // should treat as unacceptable for this audio request.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.djhowyoulikethat.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a started download raises the foreground count; the download, updater,
                // cancel and error receivers below lower it.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingUrl(key);
                success = true;
            }
        }
        return success;
    }

    /**
     * Returns an empty string when no map is active, so callers must not treat the result as a
     * usable directory without checking.
     */
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.djhowyoulikethat.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djhowyoulikethat.extra.FROM_URI", key);
        intent.putExtra("com.example.djhowyoulikethat.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, so receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.djhowyoulikethat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djhowyoulikethat.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a load in merge mode for another cache file; the loader receiver then merges the
     * active map into the loaded one, checks the file on disk and records the name as not found.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            SharedPreferences prefs;
            if (filename.length() > 0) {
                prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // Only merge non-current files that exist
            if (!notfound && !filename.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.djhowyoulikethat.extra.FILENAME", filename);
                loaderIntent.putExtra("com.example.djhowyoulikethat.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }


    /**
     * Unlike broadcastError, names the file or key in FILE and carries a human-readable message.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.djhowyoulikethat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djhowyoulikethat.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.djhowyoulikethat.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Publishing the outgoing map under its old name keeps it reachable for the saver
                // and for a later switch back without a reload.
                putCacheMap(currentFileName, cache);
                saveCache(currentFileName);
            }
            switchCache(filename, false);
        }
    }

    /**
     * False for a null key or when no downloads are pending, since pendingUrls is then null.
     */
    final boolean isPending(String key) {
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    @Override
    public void setStatusListener(AudioCacheApi.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Shorthand for a plain request: keep any cached copy, no autoplay, no autoplay intent.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and only by asking FileDownloader; the
     * status, pending set and foreground count change later, when its CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.example.djhowyoulikethat.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.djhowyoulikethat.extra.FROM_URI", key);
                intent.putExtra("com.example.djhowyoulikethat.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.djhowyoulikethat.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a cached entry is found with connectivity available, even before the file
     * check ends. The outcome arrives later as a DELETED or ERROR broadcast; an entry with an
     * empty path also returns true but changes nothing.
     */
    public final boolean deleteItem(final String key) {
        boolean success = false;
        if (cache != null && key != null && key.length() > 0) {
            if (ConnectivityUtils.isAvailable()) {
                if (cache.isCached(key)) {
                    success = true;
                    final String filePath = cache.getFilePath(key);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        boolean exists = file.exists();
                        if (exists) {
                            // The callback runs after execute returns; only a true deleted result
                            // clears the flag and resets the status to READY before the DELETED
                            // broadcast.
                            new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cache.setFlag(key, false);
                                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            // When the file is already gone, the entry is reset at once with no
                            // broadcast, so listeners learn of it only through the status change.
                            cache.setFlag(key, false);
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Each getter gives a neutral answer while no map is active: an empty CacheItem, false, or an
     * empty path.
     */
    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean isTracked(String key) {
        boolean tracked;
        if (cache != null) {
            tracked = cache.isTracked(key);
        } else {
            tracked = false;
        }
        return tracked;
    }

    public final boolean isCached(String key) {
        boolean cached;
        if (cache != null) {
            cached = cache.isCached(key);
        } else {
            cached = false;
        }
        return cached;
    }

    public final String getFilePath(String key) {
        String filePath;
        if (cache != null) {
            filePath = cache.getFilePath(key);
        } else {
            filePath = "";
        }
        return filePath;
    }

    public final String getTempPath(String key) {
        String tempPath;
        if (cache != null) {
            tempPath = cache.getTempPath(key);
        } else {
            tempPath = "";
        }
        return tempPath;
    }

    /**
     * Sent after a normal load for the current file, and after a merge-and-delete load that
     * merged.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.djhowyoulikethat.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djhowyoulikethat.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled save and a cancelled load, so receivers see only the file name,
     * not which operation stopped.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.djhowyoulikethat.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djhowyoulikethat.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every bind gets a new binder around this instance, so all clients reach the same cache and
     * state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when a client binds again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow rebind
        return true;
    }

    /**
     * The receivers must be registered here, before any download, save or load is started, or
     * their result broadcasts would be lost.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward; low importance with no lights,
        // vibration or badge keeps the download notification quiet, and secret visibility hides it
        // on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY map so that this service never sets listeners on it or writes
        // into it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is an inner class, so it reads and changes this service's fields directly;
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djhowyoulikethat.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.djhowyoulikethat.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.djhowyoulikethat.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.djhowyoulikethat.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.djhowyoulikethat.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djhowyoulikethat.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.djhowyoulikethat.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.djhowyoulikethat.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared as the receiver is registered, so a save or load recorded by an earlier
                // instance cannot block a new start of the same name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djhowyoulikethat.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.djhowyoulikethat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.djhowyoulikethat.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.djhowyoulikethat.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djhowyoulikethat.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.djhowyoulikethat.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.djhowyoulikethat.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered first, so none runs after cache is nulled. Changes are then
     * saved while the map is still set, and the map is detached from this service because it may
     * still be held in the static cacheMaps.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Handles the start intents; every path returns START_NOT_STICKY, so the system does not
     * recreate the service after killing it until something starts or binds it again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only bring the service up, which runs onCreate and registers the
        // receivers.
        if (action.equals("com.example.djhowyoulikethat.AudioCache.action.START")) {
        } else if (action.equals("com.example.djhowyoulikethat.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.djhowyoulikethat.extra.FILENAME");
            // An empty or missing name falls back to the current file; if there is no current file
            // either, startSaver or loadFile ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED unset the save always runs; with it set, the save runs only
            // when hasChanged reports a change since the last completed save.
            if (!intent.getBooleanExtra("com.example.djhowyoulikethat.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.djhowyoulikethat.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.djhowyoulikethat.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.example.djhowyoulikethat.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.djhowyoulikethat.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.djhowyoulikethat.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.djhowyoulikethat.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.djhowyoulikethat.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djhowyoulikethat.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.djhowyoulikethat.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.djhowyoulikethat.extra.FROM_URI");
            deleteItem(key);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Writes notfound_ plus the name into the same preferences file that mergeAndDelete reads;
     * apply writes in the background, so the flag is visible at once in memory even before it
     * reaches disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into cache changes, outgoing broadcasts, pending-set updates
     * and foreground-count updates. Results are applied to the active map only when they belong to
     * the current file or to a key it tracks.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.djhowyoulikethat.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the cache file name it was given, so a download started before
            // a switch of file is seen as not current.
            boolean current = filename != null && filename.equals(currentFileName);
            if ("com.example.djhowyoulikethat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.djhowyoulikethat.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.isTracked(key)) {
                        String filePath = intent.getStringExtra("com.example.djhowyoulikethat.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // Adds the key again in case the download began outside startDownload, for
                        // instance after a switch of file, so the end of the download is still
                        // treated as pending.
                        addPendingUrl(key);
                        {
                            // Broadcast change
                            final Intent downloadingIntent = new Intent();
                            downloadingIntent.setAction("com.example.djhowyoulikethat.AudioCache.broadcast.DOWNLOADING");
                            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            downloadingIntent.putExtra("com.example.djhowyoulikethat.extra.FROM_URI", key);
                            downloadingIntent.putExtra("com.example.djhowyoulikethat.extra.TO_PATH", filePath);
                            broadcastManager.sendBroadcast(downloadingIntent);
                        }
                    }
                }
            }
            if ("com.example.djhowyoulikethat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.djhowyoulikethat.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.isTracked(key)) {
                        String filePath = intent.getStringExtra("com.example.djhowyoulikethat.extra.TO_PATH");
                        cache.setFlag(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.djhowyoulikethat.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djhowyoulikethat.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the key is removed, so a pending download still lowers
                        // foregroundCount once its key has gone from the set.
                        boolean pending = current || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        if (pending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged for another file is passed to AudioCacheUpdater with all
                    // the original extras, and the file, key and path under the updater's own
                    // names, so that file's stored entries can record the result.
                    if (!current) {
                        String filePath = intent.getStringExtra("com.example.djhowyoulikethat.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.djhowyoulikethat.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.djhowyoulikethat.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.djhowyoulikethat.extra.KEY", key);
                            updaterIntent.putExtra("com.example.djhowyoulikethat.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.djhowyoulikethat.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.djhowyoulikethat.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.isTracked(key)) {
                        long progressBytes = intent.getLongExtra("com.example.djhowyoulikethat.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.djhowyoulikethat.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.example.djhowyoulikethat.extra.TO_PATH");
                        String displayName = "";
                        if (filePath != null) {
                            // Takes the text after the last slash, or after a backslash if there
                            // is none: "/music/a/song.mp3" gives "song.mp3", and a path with no
                            // separator is shown whole.
                            int i = filePath.lastIndexOf('/');
                            if (i < 0) {
                                i = filePath.lastIndexOf('\\');
                            }
                            displayName = filePath;
                            if (i >= 0) {
                                displayName = filePath.substring(i + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.djhowyoulikethat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.djhowyoulikethat.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.isTracked(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        // Only a current or pending download gives back its foreground count,
                        // which matches the rule that startDownload raises it once per pending
                        // key.
                        if (current || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.djhowyoulikethat.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.djhowyoulikethat.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.isTracked(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.djhowyoulikethat.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.djhowyoulikethat.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // A non-empty error message is sent under the ERROR_MESSAGE extra;
                            // without one, broadcastError sends an empty FILE.
                            errorIntent.putExtra("com.example.djhowyoulikethat.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // As with cancellation, only a current or pending download lowers
                        // foregroundCount; at zero, changes are saved before the service leaves
                        // the foreground.
                        if (current || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    } // FileDownloaderReceiver

    /**
     * Accepts only broadcasts whose file name matches the save in flight, so a report from a save
     * that was superseded by a save of another name is ignored. Any outcome clears savingFileName
     * and starts the deferred load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djhowyoulikethat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djhowyoulikethat.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Recording when the save started makes hasChanged false until a status change
                    // made after that start, even one made while the save ran, bumps lastChangeTime
                    // past it.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.djhowyoulikethat.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.djhowyoulikethat.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name lets startSaver accept another save of this file; until
                    // then, repeat requests for it are dropped.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.djhowyoulikethat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djhowyoulikethat.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.djhowyoulikethat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.djhowyoulikethat.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    } // AudioCacheSaverReceiver

    /**
     * Handles loader results in two modes. A normal load makes the loaded map active only when it
     * is still the current file. Merge mode folds the active map into the map of another file,
     * adopts it, and marks that file as done.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djhowyoulikethat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djhowyoulikethat.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.djhowyoulikethat.extra.MERGE_AND_DELETE", false);
                    // Merge mode skips the current file, and does nothing when no map is stored
                    // under the name; merged stays false then and no LOADED broadcast is sent.
                    if (mergeAndDelete) {
                        boolean merged = false;

                        // Do not merge the current file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                merged = true;
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;
                                    // The identity check avoids merging a map into itself; the
                                    // adopted map is then published under the current file name,
                                    // so the next save writes the merged entries there.
                                    if (cacheMap != cache && cache != null) {
                                        cacheMap.merge(cache);
                                    }
                                    cache = cacheMap;
                                    putCacheMap(currentFileName, cache);
                                }
                                // The merged file lives in the app's private files directory; its
                                // check runs with a callback that ignores the result.
                                final File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    }).execute(filePath);
                                }
                                // Recording not-found before the entry is removed makes any later
                                // mergeAndDelete of this name a no-op, so a file is merged at most
                                // once.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes hasChanged true, so the merged map is
                            // saved by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            // The load is over all the same, so a later load of the file may start.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.djhowyoulikethat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djhowyoulikethat.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.djhowyoulikethat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.djhowyoulikethat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.djhowyoulikethat.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is recorded so mergeAndDelete skips it next time;
                // in normal mode the error is reported only if it matches the load in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.djhowyoulikethat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.djhowyoulikethat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.djhowyoulikethat.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped without a broadcast and leave loadingFileName
                // alone, since merge loads never set it.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    } // AudioCacheLoaderReceiver

    /**
     * Handles the end of updates for downloads that finished under another file. A pending key is
     * removed and gives back its foreground count; the success case also broadcasts DOWNLOADED and
     * fires autoplay.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djhowyoulikethat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.djhowyoulikethat.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.example.djhowyoulikethat.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.djhowyoulikethat.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djhowyoulikethat.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key that the downloader receiver already removed is no longer pending
                    // here, so the count is lowered only once for each download.
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Without a pending key, listeners are still told the file was downloaded,
                        // but foregroundCount stays as it is.
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.example.djhowyoulikethat.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.djhowyoulikethat.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancellation and error send no broadcast of their own here; they only
                    // release the pending key and its foreground count.
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.djhowyoulikethat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.djhowyoulikethat.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    } // AudioCacheUpdaterReceiver
}
