/*
 * Runs the same jobs against two playlist managers, chosen by a class-name parameter. The
 * constructor works out the manager's action and extra prefixes, and every intent is built from
 * them. run() hands the intents to Host in order and lets it run the services. It then turns each
 * broadcast the recorder caught into its name after the broadcast prefix, plus ":" and the STATUS
 * extra when there is one. The managers' current playlists and AudioService.playlist are static,
 * so setUp clears all three before each test, since otherwise they would carry over between tests.
 */
package com.Velmevo.djhowyoulikethat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of both playlist managers, each sent as an intent and run by Host as Android runs a
 * started IntentService, with the broadcasts seen through LocalBroadcastManager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * "{0}" names each run after the manager's class, so a failure shows which manager it came
     * from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[]{"Audioplayer_1598894511_edacc737e5_PlaylistManager"},
                new Object[]{"AudioplayerPlaylistManager"});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every matching broadcast is appended in arrival order, and run() clears the list before each
     * batch.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /** Whether this run is of the fullest manager, the one the app uses. */
    private final boolean full;
    /** The prefix of the manager's actions and broadcasts, and that of its extras. */
    private final String prefix, extra;

    public PlaylistManagersTest(String manager) {
        // "Audioplayer_1598894511_edacc737e5_PlaylistManager" starts with "Audioplayer_", while
        // "AudioplayerPlaylistManager" has "P" at that point, so only the first run counts as
        // full.
        full = manager.startsWith("Audioplayer_");
        prefix = full ? Audioplayer_1598894511_edacc737e5_PlaylistManager.prefix()
                : AudioplayerPlaylistManager.getActionPrefix();
        // Removing "FILENAME" from the filename extra's key leaves the prefix that every other
        // extra key shares.
        extra = full ? Audioplayer_1598894511_edacc737e5_PlaylistManager.EXTRA_FILENAME.replace("FILENAME", "")
                : "com.exampledev.djhowyoulikethat.PlaylistManager.extra.";
    }

    @Before
    public void setUp() {
        Audioplayer_1598894511_edacc737e5_PlaylistManager.setCurrentPlaylist(null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // AudioService.playlist is compared by identity in the load test and checked for null
        // after an expand, so it must start out empty.
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // One action for each broadcast these tests expect, each under the manager's broadcast
            // prefix.
            filter.addAction(prefix + "broadcast." + name);
        }
        // With this category in the filter, broadcasts that carry CATEGORY_DEFAULT still match; an
        // intent with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this run's recorder from catching broadcasts sent in later runs.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.close();
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrentOrSaysWhyNot() throws Exception {
        Playlist saved = playlist("p1");
        new Playlist.PlaylistLoader(saved).save(app, "list");

        assertEquals(List.of("PLAYLIST_LOADED"), run(full
                ? Audioplayer_1598894511_edacc737e5_PlaylistManager.createLoadIntent(app, "list")
                : AudioplayerPlaylistManager.createLoadIntent(app, "list")));
        // The load broadcast carries the file name and the id of the playlist it read.
        assertEquals("list", received.get(0).getStringExtra(extra + "FILENAME"));
        assertEquals("p1", received.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(saved.files, current().files);
        assertEquals(saved.titles, current().titles);
        // The loaded playlist is also handed to AudioService as the very same object.
        assertSame(current(), AudioService.playlist);

        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(load("missing")));
        // Sleeping 5 ms makes the file older than the 1 ms maximum age in the next load, so that
        // load reports STALE.
        Thread.sleep(5);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), run(load("list").putExtra(extra + "MAX_AGE_MILLISECS", 1L)));
        // An empty file name counts as a load error, not as a missing file.
        assertEquals(List.of("ERROR:ERROR_LOADING"), run(load("")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // Failed loads leave the playlist loaded earlier as the current one.
        assertEquals("p1", current().id);
    }

    @Test
    public void expandAddsTheResourceTracksAndSavesTheResult() {
        // With no current playlist there is nothing to expand, so only an error is broadcast.
        assertEquals(List.of("ERROR:ERROR_EXPANDING"), run(expand()));

        // One track with a title and no descriptions or types, so the expanded result can be
        // checked for keeping it or not.
        Playlist one = new Playlist.PlaylistBuilder("p2", "Mix").addTracks(
                new String[]{"http://localhost/zero.mp3"}, new String[]{"Zero"}, null, null).build();
        setCurrent(one);
        AudioService.setPlaylist(one);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        assertEquals("p2", received.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTracksFromResources(current());
        // The playlist that was current keeps only its own track, so the manager builds the
        // expanded tracks apart from it.
        assertEquals(List.of("http://localhost/zero.mp3"), new ArrayList<>(one.titles.keySet()));
        // After expanding, AudioService no longer holds the playlist set before the expand.
        assertNull(AudioService.playlist);

        setCurrent(null);
        // The file written by SAVE_AFTER_EXPANDING loads back with the same id and the same
        // tracks.
        assertEquals(List.of("PLAYLIST_LOADED"), run(load("expanded")));
        assertEquals("p2", current().id);
        assertTracksFromResources(current());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() {
        assertEquals(List.of("ERROR:ERROR_SAVING"), run(save("saved")));
        setCurrent(playlist("p3"));
        // With a playlist current, an empty file name still fails the save.
        assertEquals(List.of("ERROR:ERROR_SAVING"), run(save("")));

        assertEquals(List.of("PLAYLIST_SAVED"), run(save("saved")));
        assertEquals("saved", received.get(0).getStringExtra(extra + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("saved").isFile());
    }

    @Test
    public void cancelStopsAQueuedLoad() throws IOException {
        new Playlist.PlaylistLoader(playlist("p4")).save(app, "list");

        // Both intents reach onStartCommand before runServices idles the service's looper, so
        // CANCEL arrives while LOAD is still queued; only the error is broadcast and no playlist
        // becomes current.
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), run(load("list"), intent("CANCEL")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(current());
    }

    @Test
    public void cancelStopsAQueuedExpand() {
        Playlist playlist = playlist("p5");
        setCurrent(playlist);

        List<String> got = run(expand(), intent("CANCEL"));
        assertEquals("ERROR:CANCELLED_EXPANDING", got.get(0));
        // The queued expand is dropped, so its broadcast never comes, and the current playlist
        // stays the same object.
        assertFalse(got.contains("PLAYLIST_EXPANDED"));
        assertSame(playlist, current());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        run(save(""));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        // After a failed save, none of the three queries report a job in progress.
        assertEquals("false false false", queries());

        // A job that was still running when its process died left its status stored.
        String[] expected = {"LOADING true false false", "SAVING false true false", "EXPANDING true true true"};
        for (String line : expected) {
            String name = line.substring(0, line.indexOf(' '));
            // The preferences file is named after the prefix minus its last character, and writing
            // STATUS there stands in for a job that never finished.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", name).commit();
            // For example "EXPANDING" gives "true true true": an expand counts as loading and as
            // saving as well.
            assertEquals(line, status() + " " + queries());
        }
    }

    /** Starts the intents in order, runs the manager, and names the broadcasts it sent. */
    private List<String> run(Intent... intents) {
        received.clear();
        for (Intent intent : intents) {
            host.start(intent);
        }
        host.runServices();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(extra + "STATUS");
            // Drops the broadcast prefix, so the action ending in broadcast.ERROR with status
            // ERROR_SAVING becomes "ERROR:ERROR_SAVING".
            names.add(intent.getAction().substring((prefix + "broadcast.").length())
                    + (status == null ? "" : ":" + status));
        }
        return names;
    }

    private Intent intent(String action) {
        // The explicit component is what Host.start uses to find the service class.
        return new Intent(prefix + "action." + action, null, app,
                full ? Audioplayer_1598894511_edacc737e5_PlaylistManager.class : AudioplayerPlaylistManager.class);
    }

    private Intent load(String filename) {
        return intent("LOAD").putExtra(extra + "FILENAME", filename);
    }

    private Intent save(String filename) {
        return intent("SAVE").putExtra(extra + "FILENAME", filename);
    }

    /** The app's EXPAND: its four track arrays, then a save to "expanded". */
    private Intent expand() {
        return intent("EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extra + "FILENAME", "expanded")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    /** The arrays' tracks, after "Zero" where the manager keeps the tracks it hands over (the fullest). */
    private void assertTracksFromResources(Playlist playlist) {
        Resources resources = app.getResources();
        String[] files = resources.getStringArray(R.array.track_files);
        // Only the fullest manager keeps the already-current track "Zero" ahead of the resource
        // tracks.
        List<String> all = new ArrayList<>(full ? List.of("http://localhost/zero.mp3") : List.of());
        all.addAll(Arrays.asList(files));
        assertEquals(all, playlist.files);
        assertEquals(full ? "Zero" : null, playlist.titles.get("http://localhost/zero.mp3"));
        for (int i = 0; i < files.length; i++) {
            // Titles, descriptions and types are matched to each file by index in the resource
            // arrays.
            assertEquals(resources.getStringArray(R.array.track_titles)[i], playlist.titles.get(files[i]));
            assertEquals(resources.getStringArray(R.array.track_descriptions)[i], playlist.descriptions.get(files[i]));
            assertEquals(resources.getStringArray(R.array.track_types)[i], playlist.trackTypes.get(files[i]));
        }
    }

    private static Playlist playlist(String id) {
        // The arrays differ in length (two files and titles, one description, no types), so the
        // builder must accept uneven arrays.
        return new Playlist.PlaylistBuilder(id, "List " + id)
                .addTracks(new String[]{"http://localhost/a.mp3", "http://localhost/b.mp3"},
                        new String[]{"A", "B"}, new String[]{"First"}, new String[0])
                .build();
    }

    private PlaylistStatus status() {
        return full ? Audioplayer_1598894511_edacc737e5_PlaylistManager.getStatus(app)
                : AudioplayerPlaylistManager.readStatus(app);
    }

    private void setCurrent(Playlist playlist) {
        if (full) {
            Audioplayer_1598894511_edacc737e5_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist current() {
        return full ? Audioplayer_1598894511_edacc737e5_PlaylistManager.getCurrentPlaylist()
                : AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    /** isLoading, isSaving and isExpanding, or their twins in the second manager. */
    private String queries() {
        // The second manager's first two queries also answer true while an expand is running.
        return full ? Audioplayer_1598894511_edacc737e5_PlaylistManager.isLoading(app) + " "
                + Audioplayer_1598894511_edacc737e5_PlaylistManager.isSaving(app) + " "
                + Audioplayer_1598894511_edacc737e5_PlaylistManager.isExpanding(app)
                : AudioplayerPlaylistManager.isLoadingOrExpanding(app) + " "
                + AudioplayerPlaylistManager.isSavingOrExpanding(app) + " "
                + AudioplayerPlaylistManager.isExpanding(app);
    }
}
