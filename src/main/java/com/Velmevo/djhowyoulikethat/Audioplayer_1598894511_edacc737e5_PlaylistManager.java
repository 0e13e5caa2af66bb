package com.Velmevo.djhowyoulikethat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audioplayer_1598894511_edacc737e5_PlaylistManager extends IntentService {

    /**
     * Every action carries the prefix returned by prefix(); onHandleIntent and onStartCommand
     * compare actions with equals, so a renamed constant breaks matching with senders.
     */
    public static final String ACTION_LOAD = "com.samplestudio.djhowyoulikethat.Audioplayer_1598894511_edacc737e5.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.samplestudio.djhowyoulikethat.Audioplayer_1598894511_edacc737e5.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.samplestudio.djhowyoulikethat.Audioplayer_1598894511_edacc737e5.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.samplestudio.djhowyoulikethat.Audioplayer_1598894511_edacc737e5.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts go only through LocalBroadcastManager, so receivers must be registered with the
     * local manager to see them.
     */
    public static final String BROADCAST_SAVED = "com.samplestudio.djhowyoulikethat.Audioplayer_1598894511_edacc737e5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.samplestudio.djhowyoulikethat.Audioplayer_1598894511_edacc737e5.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.samplestudio.djhowyoulikethat.Audioplayer_1598894511_edacc737e5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.samplestudio.djhowyoulikethat.Audioplayer_1598894511_edacc737e5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.samplestudio.djhowyoulikethat.Audioplayer_1598894511_edacc737e5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a shorter prefix than the actions, so prefix() cannot be used to build them.
     */
    public static final String EXTRA_FILENAME = "com.samplestudio.djhowyoulikethat.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.samplestudio.djhowyoulikethat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.samplestudio.djhowyoulikethat.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.samplestudio.djhowyoulikethat.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.samplestudio.djhowyoulikethat.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.samplestudio.djhowyoulikethat.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.samplestudio.djhowyoulikethat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.samplestudio.djhowyoulikethat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.samplestudio.djhowyoulikethat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is kept in this preferences file so that static callers such as isLoading can
     * read it without a service instance.
     */
    private static final String PREFERENCES_NAME = "com.samplestudio.djhowyoulikethat.Audioplayer_1598894511_edacc737e5.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * This is static, so the current playlist outlives the service instance that loaded it and is
     * shared by every caller of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader, builder and cancelled flag are volatile because onStartCommand writes them on
     * the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * This in-memory copy feeds EXTRA_STATUS in broadcasts; the persisted copy is what getStatus
     * returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * An empty constructor is required to instantiate an
     * {@code Audioplayer_1598894511_edacc737e5_PlaylistManager}.
     */
    public Audioplayer_1598894511_edacc737e5_PlaylistManager() {
        super(Audioplayer_1598894511_edacc737e5_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent with the action for loading a {@link Playlist}.
     *
     * @param context  the context to use to create the intent.
     * @param filename the name of the file containing the {@link Playlist} to be loaded.
     * @return the created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598894511_edacc737e5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in load, so a load intent built here accepts a
        // playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale; the status
     * set here tells these cases apart.
     */
    private Playlist load(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get the current time
                long now = System.currentTimeMillis();

                // Load the playlist.
                loader.load(this, filename);

                // If the loader was cancelled or failed, nothing is returned and the status stays
                // LOADING, so the caller's cancel check decides what is broadcast.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // How old is the playlist?
                    long ageMilliseconds = now - loader.lastModified;

                    // If the playlist is too old, don't load it
                    if (maxAgeMillisecs <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMillisecs)) {
                        // Otherwise, build it
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Set it as the current playlist in the service
                        AudioService.setPlaylist(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status of the {@code PlaylistManager}, getting it from the
     * shared preferences.
     *
     * @param contextWrapper the {@link ContextWrapper} to use to get the
     *                       shared preferences.
     * @return the status of the {@code PlaylistManager}, or UNKNOWN if it
     * cannot be found in the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is no longer a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix used to name the actions and broadcasts of this
     * {@code PlaylistManager}.
     *
     * @return the prefix used to name the actions and broadcasts of this
     * {@code PlaylistManager}.
     */
    public static String prefix() {
        return "com.samplestudio.djhowyoulikethat.Audioplayer_1598894511_edacc737e5.PlaylistManager.";
    }

    /**
     * Sets the playlist currently loaded.
     *
     * @param playlist the playlist currently loaded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598894511_edacc737e5_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the file specified by its file name.
     *
     * @param playlist    the playlist to be saved.
     * @param newFileName the name of the file where the playlist file must be saved.
     */
    private void save(Playlist playlist, String newFileName) {
        // An empty or null name is reported as ERROR_SAVING with no filename extra when the name
        // is null.
        if (playlist == null || newFileName == null || "".equals(newFileName)) {
            // Notify playlist manager
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(newFileName, null);
        } else {
            // SAVING is persisted before writing so that onDestroy leaves the loader running while
            // a save is in progress.
            setStatus(PlaylistStatus.SAVING);

            // Create a loader from the playlist to be saved.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                // Save the playlist.
                loader.save(this, newFileName);

                // Notify the playlist manager of the result.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(newFileName);
            } catch (IOException e) {
                e.printStackTrace();

                // Notify playlist manager
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(newFileName, null);
            }
        }
    }

    /**
     * Sets the status of the {@code PlaylistManager}, saving it to the
     * shared preferences.
     *
     * @param status the status to be set.
     */
    private void setStatus(PlaylistStatus status) {
        // Memory and preferences are updated together so that broadcasts and static queries agree.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Sends an intent to indicate that the current playlist has been saved.
     *
     * @param filename the name of the file where the playlist has been saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves one member of the status of the {@code PlaylistManager} to the
     * shared preferences.
     *
     * @param keyword the name of the status to be set.
     * @param status  the status to be set.
     */
    private void saveStatus(String keyword, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyword, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Sends an intent to indicate that an error happened.
     *
     * @param filename   the name of the file.
     * @param playlistId the ID of the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver tells the kind of error apart by this status, so setStatus must come before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist currently loaded.
     *
     * @return the playlist currently loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the playlist is currently being expanded.
     *
     * @param contextWrapper the {@link ContextWrapper} to use.
     * @return whether the playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist is currently being loaded.
     *
     * @param contextWrapper the {@link ContextWrapper} to use to get the
     *                       shared preferences.
     * @return whether the playlist is currently being loaded.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, because an expansion may end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist is currently being saved.
     *
     * @param contextWrapper the {@link ContextWrapper} to use to get the
     *                       shared preferences.
     * @return whether the playlist is currently being saved.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so the file is not left partly written;
        // the builder is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set the current status of the playlist manager.
                setStatus(PlaylistStatus.LOADING);

                // Get the file name of the playlist to be loaded.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the maximum age from the intent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Load the playlist.
                if (filename == null || "".equals(filename)) {
                    // Notify the error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist.
                    Playlist playlist = load(filename, maxAgeMillisecs);

                    // IF the playlist loading has not been cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        // IF the playlist was NOT loaded
                        if (playlist == null) {
                            // Notify the loading failure.
                            Intent failedIntent = new Intent();
                            failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            failedIntent.putExtra(EXTRA_STATUS, status.name());
                            failedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(failedIntent);
                        } else {
                            // IF the playlist was loaded
                            // Notify the result to the activity.
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success, so a failed load
                            // keeps the previous one.
                            setCurrentPlaylist(playlist);
                            successIntent.putExtra(EXTRA_FILENAME, filename);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                    } else {
                        // Notify the cancellation to the activity.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The Android resources
                Resources resources;

                // The ID of the playlist to be expanded.
                String playlistId = null;

                // Set the status of the playlist manager to "expanding".
                setStatus(PlaylistStatus.EXPANDING);

                // Set the playlist corresponding to the playlist ID.
                Playlist playlist = null;
                Playlist initPlaylist = getCurrentPlaylist();

                // IF there is no current playlist
                if (initPlaylist == null) {
                    // Set the status of the playlist manager to "error".
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Get the initial playlist ID
                    playlistId = initPlaylist.id;

                    // Get the IDs of the Android resources to use for loading the track descriptions.
                    int fileNamesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get the filename to use to save the playlist after expanding, if needed.
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; save then reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Use them to expand the playlist.
                    if (cancelled) {
                        // Set the status of the playlist manager to "expanding cancelled".
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initPlaylist.id);
                    } else if (initPlaylist == null || (resources = getResources()) == null) {
                        // No resources to expand the playlist with.
                        playlist = null;
                    } else {
                        builder = new Playlist.PlaylistBuilder(initPlaylist.id, initPlaylist.name);

                        if (builder == null) {
                            playlist = null;
                        } else {
                            // Get the arrays named by the resource IDs
                            String[] fileNames = resources.getStringArray(fileNamesArrayResId);
                            String[] titles = resources.getStringArray(titlesArrayResId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                            // Expand the playlist.
                            builder.titles = initPlaylist.titles;
                            builder.trackTypes = initPlaylist.trackTypes;
                            builder.descriptions = initPlaylist.descriptions;
                            builder.genres = initPlaylist.genres;
                            playlist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }

                    // IF the playlist building has been cancelled
                    if (builder != null && builder.isCancelled()) {
                        // Set the status of the playlist manager to "expanding cancelled".
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        // Set the status of the playlist manager to "expanding error".
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Set the status of the playlist manager to "expanded".
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the expansion to the audio service
                        AudioService.onPlaylistExpanded(initPlaylist);

                        // Set the expanded playlist as the current playlist
                        if (playlist != null) {
                            // Notify the result to the activity.
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }

                        // IF the expanded playlist must be saved
                        if (saveAfterExpanding) {
                            // Save the current (expanded) playlist.
                            save(playlist, fileName);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set the status of the playlist manager to "saving".
                setStatus(PlaylistStatus.SAVING);

                // Get the playlist to be saved.
                Playlist playlist = getCurrentPlaylist();

                // Get the file name of the file to be saved.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the playlist.
                save(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation must happen here on the main thread, because onHandleIntent handles intents
        // one at a time and would only see CANCEL after the running work ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // A save in progress is left running, as in onDestroy.
            if (loader != null && status != PlaylistStatus.SAVING) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // stopSelf triggers onDestroy, which also cancels a pending loader unless a save is
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
