/*
 * Tests AudioCacheService end to end under Robolectric. A loopback HttpServer serves fixed-size
 * bodies, recorder collects the cache's broadcasts into received, and Host runs the services the
 * cache starts. Most tests run everything with host.runServices. Where timing matters, starts are
 * handed over one at a time with startNext and only the main looper is idled, so a held download
 * can be watched part way through. tearDown releases any held answer before closing Host, and
 * clears the cache maps stored under the test file names so that no test starts from another's
 * map.
 */
package com.Velmevo.djhowyoulikethat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The audio cache's jobs, each reached through AudioCacheService as a caller reaches it, with the
 * services it starts run by Host and downloads served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes the tests append names to, for example A + "DOWNLOAD" or X + "FROM_URI".
     */
    private static final String A = "com.example.djhowyoulikethat.AudioCache.action.";
    private static final String B = "com.example.djhowyoulikethat.AudioCache.broadcast.";
    private static final String X = "com.example.djhowyoulikethat.extra.";
    /**
     * Every served body is 20000 bytes, sent as two halves of 10000. Downloaded file lengths are
     * checked against this value.
     */
    private static final int SIZE = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * LocalBroadcastManager delivers on the main looper in send order, and count and the
     * last-entry check in the capacity test rely on that order.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Counts every request that reaches the server, 404s included. It proves that a cached or
     * cancelled download made no request.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /** Holds the second half of a "/held/" answer. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool, so a held answer blocks only its own thread and other requests are still
     * served.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back from server.getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(pool);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED"}) {
            filter.addAction(B + action);
        }
        // Lists CATEGORY_DEFAULT so that broadcasts sent with that category still match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        host = new Host();
        cache = host.bindCache();
    }

    @After
    public void tearDown() {
        // Released first, so an answer still waiting on release does not block its server thread
        // for up to ten seconds while Host closes.
        release.countDown();
        host.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        pool.shutdownNow();
        for (String name : new String[] {"a.cache", "b.cache", "s.cache"}) {
            // Clears what is stored under each file name these tests use, so a later test does not
            // see this test's map.
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/missing")) {
            // A length of -1 means no body. The 404 makes the download end in ERROR.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Paths ending in .html answer text/html, which htmlAnswerAndServerErrorEndInError shows
        // ends in ERROR. All other paths answer audio/mpeg.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(200, SIZE);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[SIZE / 2]);
            // The first half is flushed before the wait, so the downloader can read it and show
            // progress while the second half is held.
            out.flush();
            if (path.startsWith("/held/")) {
                // Waits until release is counted down or ten seconds pass.
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(new byte[SIZE / 2]);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        return new Intent(app, AudioCacheService.class).setAction(A + name);
    }

    private int count(String broadcast) {
        int n = 0;
        for (Intent intent : received) {
            n += intent.getAction().equals(B + broadcast) ? 1 : 0;
        }
        return n;
    }

    /** Hands the next recorded start to its service, running nothing else. */
    private void startNext() {
        // Hands over the next intent that Robolectric recorded from a startService call.
        host.start(shadowOf(app).getNextStartedService());
    }

    /** Idles the main looper only (a held download keeps its worker busy) until the condition holds. */
    private void idleMainUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of about 10 ms, roughly five seconds, before the assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadsAutoplaysKeepsAndDeletesATrack() {
        List<CacheItem.CacheStatus> heard = new ArrayList<>();
        cache.setStatusListener((key, status) -> heard.add(status));
        String track = url("/music/track%201.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with this PendingIntent makes the cache fire it once the download ends. The
        // later check on the first broadcast intent confirms that it fired.
        host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", track).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", autoplay));
        host.runServices();

        String path = cache.getFilePath(track);
        // The served name "track%201.mp3" is stored as "track_1.mp3" in the app's external cache
        // folder.
        assertTrue(path, path.endsWith("/Android/data/com.Velmevo.djhowyoulikethat/cache/track_1.mp3"));
        assertEquals(SIZE, new File(path).length());
        assertTrue(cache.isCached(track));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(track).status);
        assertEquals(1, count("DOWNLOADING"));
        assertEquals(1, count("DOWNLOADED"));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Already cached: no second request.
        host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", track));
        host.runServices();
        assertEquals(1, count("ALREADY_IN_CACHE"));
        assertEquals(1, requests.get());
        // A DOWNLOAD of an item that is already cached moves it from DOWNLOADED to READY and makes
        // no new request.
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(track).status);
        assertTrue(shadowOf(cache).isForegroundStopped());

        host.start(action("DELETE").putExtra(X + "FROM_URI", track));
        // The delete finishes outside host.runServices, so the test idles until DELETED arrives.
        assertTrue(host.idleUntil(() -> count("DELETED") == 1, 5000));
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(track).flag);
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(track).status);
        // The listener heard every change in order: queued, downloading, downloaded, then READY
        // from the second DOWNLOAD. The delete changed no status.
        assertEquals(Arrays.asList(CacheItem.CacheStatus.QUEUED, CacheItem.CacheStatus.DOWNLOADING,
                CacheItem.CacheStatus.DOWNLOADED, CacheItem.CacheStatus.READY), heard);
    }

    @Test
    public void htmlAnswerAndServerErrorEndInError() {
        String page = url("/page.html");
        String missing = url("/missing.mp3");
        // download returns true once the request is queued, even though this answer will end in
        // ERROR.
        assertTrue(cache.download(page));
        assertTrue(cache.download(missing));
        host.runServices();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(page).status);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(missing).status);
        assertFalse(cache.isCached(page));
        // No file is left at the final path after a refused answer.
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertEquals(2, count("ERROR"));
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws InterruptedException {
        String running = url("/held/a.mp3");
        String queued = url("/b.mp3");
        cache.download(running);
        cache.download(queued);
        // The two startNext calls pass the two DOWNLOAD starts to their services. The held answer
        // then keeps the worker on running while queued waits behind it.
        startNext();
        startNext();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A progress value above zero means the first 10000 bytes of running have arrived.
        idleMainUntil(() -> {
            Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getItem(running).status);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(queued).status);

        // Both cancels are delivered before release, so the worker sees the cancel on its next
        // read of running. queued is stopped before it connects, which keeps requests at 1.
        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        startNext();
        startNext();
        release.countDown();
        host.runServices();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(running).status);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(queued).status);
        assertFalse(new File(cache.getFilePath(running)).exists());
        // The partial temporary file of running is deleted as well.
        assertFalse(new File(cache.getTempPath(running)).exists());
        assertEquals(1, requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savesAndLoadsTheCache() throws IOException {
        String track = url("/track.mp3");
        cache.download(track);
        host.runServices();
        host.start(action("SAVE_CACHE").putExtra(X + "FILENAME", "s.cache"));
        host.runServices();
        assertEquals(1, count("SAVED"));
        // With nothing changed since the previous save, ONLY_IF_CHANGED sends no new SAVED.
        host.start(action("SAVE_CACHE").putExtra(X + "FILENAME", "s.cache").putExtra(X + "ONLY_IF_CHANGED", true));
        host.runServices();
        assertEquals(1, count("SAVED"));

        // A change made while a save is running is saved by the next save of changes.
        host.start(action("SAVE_CACHE").putExtra(X + "FILENAME", "s.cache"));
        startNext();
        // Idling the saver's own service looper, read by reflection from its private field, runs
        // the save now. The 5 ms sleep places the following status change strictly after the save
        // started.
        shadowOf((Looper) ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
        SystemClock.sleep(5);
        String other = url("/other.mp3");
        cache.setStatus(other, CacheItem.CacheStatus.QUEUED);
        host.runServices();
        host.start(action("SAVE_CACHE").putExtra(X + "FILENAME", "s.cache").putExtra(X + "ONLY_IF_CHANGED", true));
        host.runServices();
        // Reads the saved file directly rather than through the service.
        assertTrue(AudioCacheMap.read(app, "s.cache", 10).isTracked(other));

        host.start(action("LOAD_CACHE").putExtra(X + "FILENAME", "gone.cache"));
        host.runServices();
        // The only ERROR so far, from asking to load a file that does not exist.
        assertEquals(1, count("ERROR"));

        // A new service instance with no map in memory reads the file back.
        String path = cache.getFilePath(track);
        host.close();
        AudioCacheService.putCacheMap("s.cache", null);
        host = new Host();
        cache = host.bindCache();
        cache.setCurrentFile("s.cache");
        host.runServices();
        host.start(action("LOAD_CACHE"));
        host.runServices();
        // received is kept across both Host instances, so this count covers loads from both.
        assertEquals(2, count("LOADED"));
        assertTrue(cache.isCached(track));
        assertEquals(path, cache.getFilePath(track));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(track).status);
    }

    @Test
    public void switchesAndMergesCacheFiles() {
        String track = url("/track.mp3");
        cache.download(track);
        host.runServices();
        // Naming a new file keeps the current entries under it. Switching to b.cache then starts
        // without the track.
        cache.setCurrentFile("a.cache");
        host.runServices();
        assertTrue(cache.isCached(track));
        cache.setCurrentFile("b.cache");
        host.runServices();
        assertFalse(cache.isCached(track));
        cache.setCurrentFile("a.cache");
        // Answered with no runServices step, so a.cache's map comes from what is kept in memory.
        assertTrue(cache.isCached(track));

        cache.setCurrentFile("b.cache");
        host.runServices();
        File saved = app.getFileStreamPath("a.cache");
        assertTrue(saved.exists());
        // Merges a.cache's entries into the current b.cache and then deletes the file.
        cache.mergeAndDelete("a.cache");
        assertTrue(host.idleUntil(() -> !saved.exists(), 5000));
        assertTrue(cache.isCached(track));
        cache.mergeAndDelete("a.cache");
        // A second merge of the now missing file starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsWrittenToItsOwnFile() throws IOException {
        cache.setCurrentFile("a.cache");
        host.runServices();
        String track = url("/track.mp3");
        cache.download(track);
        // The download was requested while a.cache was current but ends after the switch to
        // b.cache.
        cache.setCurrentFile("b.cache");
        host.runServices();

        assertEquals(1, count("DOWNLOADED"));
        assertFalse(cache.isTracked(track));
        // The end of the download was written to a.cache, not to the current b.cache.
        assertTrue(AudioCacheMap.read(app, "a.cache", 10).isCached(track));
        cache.setCurrentFile("a.cache");
        assertTrue(cache.isCached(track));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(track).status);
    }

    @Test
    public void leastRecentlyUsedItemIsDroppedPastCapacity() {
        String first = url("/first.mp3");
        String second = url("/second.mp3");
        cache.download(first);
        cache.download(second);
        host.runServices();
        String path = cache.getFilePath(second);
        // Reading first marks it as used, so second becomes the least recently used entry.
        cache.getItem(first);
        // Adds the keys 2 to max. With a capacity of 10, that is nine keys plus two tracks, one
        // entry past capacity, which evicts second.
        for (int i = 2; i < AudioCacheService.getMaxCacheSize() + 1; i++) {
            cache.setValue("key" + i, i);
        }
        host.runServices();
        assertFalse(cache.isTracked(second));
        assertFalse(new File(path).exists());
        assertEquals(1, count("DELETED"));
        // The last broadcast is the DELETED for second's file.
        assertEquals(second, received.get(received.size() - 1).getStringExtra(X + "FROM_URI"));
        assertTrue(cache.isCached(first));
    }
}
