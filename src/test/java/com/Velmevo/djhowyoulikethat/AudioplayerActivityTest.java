/*
 * Drives AudioplayerActivity under Robolectric against a local HTTP server that answers every path
 * with the same short body typed audio/mpeg. Each test opens activities through start(), which
 * records their controllers so tearDown can take them down. The tests then call Host.idleUntil,
 * which runs the started services and the main looper until the grid, a dialog or a toast reaches
 * the expected state, and gives up after 10 seconds. The progress dialog (id 3) and the track-info
 * dialog (id 2) are read through the activity's shadow.
 */
package com.Velmevo.djhowyoulikethat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's screen, from its start: the playlist, the grid's columns and the track-info dialogs.
 * Tracks are served on 127.0.0.1:8089 (the port of the app's track URLs); track2 answers 404.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * The first track's URL: it is the cache key and must also appear in the info dialog's text.
     */
    private static final String TRACK1 = "http://localhost:8089/track1.mp3";
    /**
     * The grid must show the titles in exactly this order, and a grid that has not been laid out
     * yet does not match.
     */
    private static final List<String> TITLES = Arrays.asList("Track One", "Track Two", "Track Three");

    private final Host host = new Host();
    /**
     * Every controller start() builds is kept here, so tearDown can pause, stop and destroy each
     * one.
     */
    private final List<ActivityController<AudioplayerActivity>> started = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The cache maps are static: forget what earlier tests cached.
        AudioCacheService.putCacheMap(AudioplayerActivity.CACHE_FILE, null);
        // Backlog 0 lets the system pick a default; if the port is already taken, create throws
        // and setUp fails.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            byte[] body = "not really audio".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The status must be sent before the body is written, and passing the body length
            // makes the response fixed-length.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/track2.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The cache service is created and bindable before any activity starts, so the activity's
        // bindService reaches it.
        host.bindCache();
    }

    @After
    public void tearDown() {
        for (ActivityController<AudioplayerActivity> controller : started) {
            // Goes back through the lifecycle in order, so each activity is destroyed before the
            // host's services are.
            controller.pause().stop().destroy();
        }
        host.close();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistSecondStartLoadsIt() {
        AudioplayerActivity first = start();
        // Both must hold at once: all three titles on screen and the status stored as SAVED;
        // getStatus takes the activity as its context.
        assertTrue(host.idleUntil(() -> TITLES.equals(titles(first))
                && Audioplayer_1598894511_edacc737e5_PlaylistManager.getStatus(first) == PlaylistStatus.SAVED, 10000));

        // Clearing the in-memory playlist keeps the second start from reusing the first one's
        // playlist, so that start must read the saved file, which the FRESH status confirms.
        Audioplayer_1598894511_edacc737e5_PlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity second = start();
        assertTrue(host.idleUntil(() -> TITLES.equals(titles(second)), 10000));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1598894511_edacc737e5_PlaylistManager.getStatus(second));
    }

    @Test
    public void spanCountFollowsTheWidth() {
        assertEquals(2, spanCount(start()));
        // "+land" adds landscape to the current qualifiers; only activities started after this see
        // it.
        RuntimeEnvironment.setQualifiers("+land");
        // 470 px wide, cells sized from the 320 px shorter side: 470 / 3 is nearest to 320 / 2.
        AudioplayerActivity activity = start();
        assertEquals(3, spanCount(activity));
        // Attached again, the grid keeps its count.
        ViewGroup parent = (ViewGroup) grid(activity).getParent();
        RecyclerView grid = grid(activity);
        // Removing and re-adding the view runs a detach and a reattach on the same grid.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, spanCount(activity));
    }

    @Test
    public void tapDownloadsTheTrackAndShowsItsTags() {
        AudioplayerActivity activity = startWithTracks();
        tap(activity, 0);
        String path = host.service(AudioCacheService.class).getFilePath(TRACK1);
        // The tags are registered after the tap, but before infoMessage starts running the host's
        // services and looper.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");

        String message = infoMessage(activity);
        // The message must hold the title, each of the three tags and the track's URL.
        for (String text : new String[] {"Track One", "The Album", "The Artist", "House", TRACK1}) {
            assertTrue(message, message.contains(text));
        }
        assertTrue(host.service(AudioCacheService.class).isCached(TRACK1));
    }

    @Test
    public void failedDownloadShowsTitlePathAndReason() {
        AudioplayerActivity activity = startWithTracks();
        // Track two's URL gets a 404 from the server.
        tap(activity, 1);

        String message = infoMessage(activity);
        String reason = activity.getString(R.string.download_failed);
        // The activity keeps the failure reason in errorMessage, and the dialog shows the same
        // text.
        assertEquals(reason, activity.errorMessage);
        assertTrue(message, message.contains("Track Two") && message.contains("http://localhost:8089/track2.mp3")
                && message.contains(reason));
    }

    @Test
    public void failedReadingClosesTheProgressWithAToast() {
        AudioplayerActivity activity = startWithTracks();
        tap(activity, 2);
        String path = host.service(AudioCacheService.class).getFilePath("http://localhost:8089/track3.mp3");
        // Any retriever given a data source for this path now throws, instead of returning tags.
        ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(path),
                new IllegalArgumentException("unreadable"));

        String text = activity.getString(R.string.unable_to_get_track_info);
        assertTrue(host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The progress dialog is gone, and no info dialog replaces it.
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.trackInfoReady);
    }

    private AudioplayerActivity start() {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    private AudioplayerActivity startWithTracks() {
        AudioplayerActivity activity = start();
        assertTrue(host.idleUntil(() -> TITLES.equals(titles(activity)), 10000));
        return activity;
    }

    private static RecyclerView grid(AudioplayerActivity activity) {
        return activity.findViewById(R.id.tracks);
    }

    private static List<String> titles(AudioplayerActivity activity) {
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so before layout this returns an empty list.
        for (int i = 0; i < grid(activity).getChildCount(); i++) {
            titles.add(((TextView) grid(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private int spanCount(AudioplayerActivity activity) {
        // A nonzero width means layout has run, so the span count is read only after it has been
        // chosen.
        assertTrue(host.idleUntil(() -> grid(activity).getWidth() > 0, 10000));
        return ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount();
    }

    /** Taps track n: dialog 3 shows at once. */
    private static void tap(AudioplayerActivity activity, int n) {
        grid(activity).getChildAt(n).performClick();
        // Read at once, with no idling, so the dialog must be shown during the click itself.
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    /**
     * Waits for dialog 2 and returns its message; dialog 3 is removed by then (Robolectric's
     * removeDialog forgets a dialog without dismissing it, so it is looked up by id).
     */
    private String infoMessage(AudioplayerActivity activity) {
        // Waits only for dialog 2 to appear, then checks that dialog 3 is gone by that time.
        assertTrue(host.idleUntil(() -> shadowOf(activity).getDialogById(2) != null, 10000));
        assertNull(shadowOf(activity).getDialogById(3));
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }
}
