package com.Velmevo.djhowyoulikethat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: the current playlist's tracks in a grid; tapping one shows its info.
 */
public class AudioplayerActivity extends Activity {

    /** The playlist's file in the app's private files. */
    static final String PLAYLIST_FILE = "playlist";
    /** The audio cache file that goes with the playlist. */
    static final String CACHE_FILE = "playlist_cache";
    private static final String PLAYLIST_ID = "djhowyoulikethat";
    /**
     * 30000 ms is 30 seconds.
     */
    private static final long TIME_OUT_MILLIS = 30000;

    /** What dialog 2 shows; filled in by TrackFileCallback, TrackInfoDisplay and NoFileDisplay. */
    String errorMessage;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoReady;

    private final List<AudioItem> items = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final DataSource dataSource = new DataSource(this);
    private final PlaylistReceiver receiver = new PlaylistReceiver();
    private final CacheConnection connection = new CacheConnection();
    /**
     * It uses the main looper, so timeOut runs on the UI thread, where the dialogs are handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Ends the request nobody answered in time, then closes dialog 3 with a toast. */
    private final Runnable timeOut = () -> {
        dataSource.end();
        new TrackInfoFailure(this).run();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracks.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(Audioplayer_1598894511_edacc737e5_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1598894511_edacc737e5_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1598894511_edacc737e5_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts below, so a reply that comes at once
        // is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The connection is made asynchronously, so a tap can come before DataSource has an api.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(Audioplayer_1598894511_edacc737e5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first means no broadcast can refill the list while the activity is torn
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // A pending time-out would otherwise run on a destroyed activity.
        cancelTimeOut(this);
        dataSource.end();
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        // Before the info is ready this returns null, so showDialog(2) then shows nothing.
        if (id == 2 && trackInfoReady) {
            String message = getString(R.string.track_info, infoTitle, infoAlbum, infoArtist, infoGenre, infoComment, infoPath);
            if (errorMessage != null) {
                // A warning kept by TrackFileCallback goes below the info, after a blank line.
                message += "\n\n" + errorMessage;
            }
            return new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
        }
        return null;
    }

    /**
     * Shows dialog 3, then gets the track's file; TrackFileCallback is told of it.
     */
    private void showTrackInfo(AudioItem item) {
        // Both are cleared before the request, so a warning or info from an earlier track is never
        // shown.
        errorMessage = null;
        trackInfoReady = false;
        showDialog(3);
        // Posted first: the request may answer at once and cancel it.
        handler.postDelayed(timeOut, TIME_OUT_MILLIS);
        dataSource.request(item.path, new TrackFileCallback(this, item));
    }

    /**
     * Shows the current playlist's tracks.
     */
    private void showPlaylist() {
        Playlist playlist = Audioplayer_1598894511_edacc737e5_PlaylistManager.getCurrentPlaylist();
        items.clear();
        if (playlist != null) {
            for (String file : playlist.files) {
                // The file URL serves both as the item's path and as the key its title is looked
                // up by.
                items.add(new AudioItem(playlist.titles.get(file), file));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * With no file, ends as NoFileDisplay; else reads the file's tags off the main thread and hands
     * them to TrackInfoDisplay, or runs TrackInfoFailure when reading fails.
     */
    static void readTrackInfo(AudioplayerActivity activity, AudioItem item, DataResult result) {
        // A null path ends the same way as the other endings: dialog 3 closed, time-out cancelled,
        // dialog 2 shown.
        if (result.path == null) {
            activity.runOnUiThread(new NoFileDisplay(activity, item));
            return;
        }
        // Reading tags can be slow, so it runs on its own thread, and only runOnUiThread touches
        // the activity's dialogs.
        new Thread(() -> {
            Runnable next;
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(result.path);
                TrackInfo info = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                next = () -> new TrackInfoDisplay(activity, item).onTrackInfo(info);
            } catch (Exception e) {
                next = new TrackInfoFailure(activity);
            }
            activity.runOnUiThread(next);
        }).start();
    }

    /** Drops dialog 2, so it is built again from the new fields. */
    static void dropInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    /** Cancels the pending time-out. */
    static void cancelTimeOut(AudioplayerActivity activity) {
        activity.handler.removeCallbacks(activity.timeOut);
    }

    /** Ends the DataSource request. */
    static void endRequest(AudioplayerActivity activity) {
        activity.dataSource.end();
    }

    /** Hands the track's file on to readTrackInfo and keeps the warnings that dialog 2 shows. */
    static final class TrackFileCallback implements DataSource.Callback {
        final AudioItem item;
        final AudioplayerActivity activity;

        TrackFileCallback(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDataReady(DataResult result) {
            // Hands the result to the activity together with the item this request was made for.
            readTrackInfo(activity, item, result);
        }

        @Override
        public final void onWarning(String message, int code) {
            // Only codes -3 and -1 are kept as the activity's error message; other warnings are ignored.
            if(code == -3 || code == -1) {
                activity.errorMessage = message;
            }
        }
    }

    /** Shows dialog 2 with the tags read from the track's file. */
    static final class TrackInfoDisplay implements TrackInfoListener {
        final AudioItem item;
        final AudioplayerActivity activity;

        TrackInfoDisplay(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
            activity.removeDialog(3);
            cancelTimeOut(activity);
            activity.infoTitle = item.title;
            // With no track info the album, artist and genre become empty strings rather than null.
            if(info != null) {
                activity.infoAlbum = info.album;
                activity.infoArtist = info.artist;
                activity.infoGenre = info.genre;
            } else {
                activity.infoAlbum = "";
                activity.infoArtist = "";
                activity.infoGenre = "";
            }

            // The comment is always empty, since no tag is read for it.
            activity.infoComment = "";
            activity.infoPath = item.path;
            dropInfoDialog(activity);
            // Set before showDialog(2), so the dialog is built from the info fields filled in above.
            activity.trackInfoReady = true;
            endRequest(activity);
            activity.showDialog(2);
        }
    }

    /** Shows dialog 2 with only the track's title and path, when its file could not be had. */
    static final class NoFileDisplay implements Runnable {
        final AudioItem item;
        final AudioplayerActivity activity;

        NoFileDisplay(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same ending as the track-info callback with no info: only title and path are known, every
            // other field is empty.
            activity.removeDialog(3);
            cancelTimeOut(activity);
            endRequest(activity);
            activity.infoTitle = item.title;
            activity.infoAlbum = "";
            activity.infoArtist = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoPath = item.path;
            dropInfoDialog(activity);
            // Set before the dialog is shown so it uses the fields just assigned.
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }
    }

    /** Closes dialog 3 with a toast, when the track's tags could not be read in time. */
    static final class TrackInfoFailure implements Runnable {
        final AudioplayerActivity activity;

        TrackInfoFailure(AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes dialog 3 and shows a long toast; no info dialog is opened.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the playlist when it is loaded or expanded; when none is loaded, starts an empty one
     * and expands it from the app's track arrays, saving it afterwards.
     */
    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than NOT_LOADED is LOADED or EXPANDED, since the filter admits only
            // those three.
            if (!Audioplayer_1598894511_edacc737e5_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                showPlaylist();
                return;
            }
            // The empty playlist is set as current before the expansion is started.
            Audioplayer_1598894511_edacc737e5_PlaylistManager.setCurrentPlaylist(
                    new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name)).build());
            Intent expand = new Intent(Audioplayer_1598894511_edacc737e5_PlaylistManager.ACTION_EXPAND, null,
                    AudioplayerActivity.this, Audioplayer_1598894511_edacc737e5_PlaylistManager.class);
            expand.putExtra(Audioplayer_1598894511_edacc737e5_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
            expand.putExtra(Audioplayer_1598894511_edacc737e5_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
            expand.putExtra(Audioplayer_1598894511_edacc737e5_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
            expand.putExtra(Audioplayer_1598894511_edacc737e5_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
            // It is saved under the same name the load in onCreate reads, so a later start finds
            // it.
            expand.putExtra(Audioplayer_1598894511_edacc737e5_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
            expand.putExtra(Audioplayer_1598894511_edacc737e5_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
            startService(expand);
        }
    }

    /**
     * Makes the playlist's cache file current in the bound cache and hands the cache to the
     * DataSource.
     */
    final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) binder).getService();
            // The current file is set before DataSource gets the api, so DataSource never uses it
            // without one.
            api.setCurrentFile(CACHE_FILE);
            dataSource.setApi(api);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This drops the api, so no calls go to a service that is no longer connected.
            dataSource.setApi(null);
        }
    }

    /** Shows the tracks' titles; tapping one shows its info. */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // A new listener is set on each bind because holders are reused for other positions,
            // and the item is captured at bind time.
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /** Holds a track's TextView. */
    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }
}
