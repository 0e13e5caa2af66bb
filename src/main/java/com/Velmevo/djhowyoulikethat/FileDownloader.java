/*
 * Runs each download request on the IntentService worker thread, one at a time: it checks the
 * extras and any cancel, connects, rejects bad status codes and refused content types, streams the
 * body into the temporary file and then renames that file onto TO_PATH. onStartCommand runs on the
 * main thread and writes cancels into cancelTimes. The download loop reads that map between buffer
 * reads, so a cancel takes effect within one read. Each outcome is sent through reply, so
 * listeners receive the original request's extras next to the result.
 */
package com.Velmevo.djhowyoulikethat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, writing to the temporary path first.
 * Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with the request's
 * extras. The CANCEL action is handled at once on the main thread: it stops the download of
 * FROM_URI that is running or queued and was requested before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.example.djhowyoulikethat.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.djhowyoulikethat.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.djhowyoulikethat.extra.";
    /**
     * The smallest gap between PROGRESS broadcasts, so a fast link does not send one broadcast for
     * every 8192-byte read.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * FROM_URI -> the TIMESTAMP of its latest cancel; read by the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A broadcast of action that carries the request's extras back.
     */
    static Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        // An intent that carries a category only matches filters that list that category, so
        // receivers must add CATEGORY_DEFAULT to their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request (FROM_URI, TO_PATH, TIMESTAMP and any caller extras).
        // Result extras such as ERROR_MESSAGE are added afterwards by the caller.
        intent.putExtras(request);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Recorded here because the worker may be busy with the running download. Without
                // a TIMESTAMP the current time is used, which cancels every request for that uri
                // made up to now. A later cancel for the same uri replaces the earlier time.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel is queued too (and skipped there), so the service stops once its queue ends.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A cancel at 1000 stops requests stamped 900 or 1000, but not one stamped 1100, so a
        // download requested again after the cancel still runs. A request sent without TIMESTAMP
        // reads 0 and is stopped by any recorded cancel.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        send(reply(BROADCAST + "ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (uri == null || toPath == null) {
            sendError(request, "No FROM_URI or TO_PATH");
            return;
        }
        // Checked before connecting, so a request cancelled while it waited in the queue makes no
        // HTTP request.
        if (isCancelled(uri, timestamp)) {
            send(reply(BROADCAST + "CANCELLED", request));
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE, an existing target is reported as an error, not as a finished
        // download.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            sendError(request, "File exists: " + toPath);
            return;
        }
        // The body goes here first, so a partial file never sits at TO_PATH. Only the rename at
        // the end puts the file there.
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any code outside 200 to 299, for example 404, is
            // reported with its reason phrase.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    // The match is a prefix match that ignores case, so refusing "text/html" also
                    // refuses "text/html; charset=utf-8".
                    if (type.toLowerCase(Locale.ROOT).startsWith(mimeType.toLowerCase(Locale.ROOT))) {
                        sendError(request, "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // This is -1 when the server sends no length. In that case done never equals total,
            // and PROGRESS is sent only on the time interval.
            long total = connection.getContentLengthLong();
            send(reply(BROADCAST + "DOWNLOADING", request));
            File folder = temp.getParentFile();
            if (folder != null) {
                // The result of mkdirs is ignored. If the folder cannot be made, opening the
                // FileOutputStream throws and the catch reports ERROR.
                folder.mkdirs();
            }
            long done = 0;
            // Because this starts at 0, the first read always sends a PROGRESS broadcast.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    if (isCancelled(uri, timestamp)) {
                        // The stream is closed before delete so the file can be removed. The close
                        // done by try-with-resources then does nothing.
                        out.close();
                        temp.delete();
                        send(reply(BROADCAST + "CANCELLED", request));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // done == total sends a final PROGRESS at full length even inside the
                    // interval. For example, with a 20000-byte body the last read reports 20000 of
                    // 20000.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                        lastProgress = now;
                        send(reply(BROADCAST + "PROGRESS", request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // renameTo signals failure by returning false, not by throwing. Turning false into an
            // IOException sends it through the catch, which deletes the temp file and sends ERROR.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
            send(reply(BROADCAST + "DOWNLOADED", request));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well. For example, a url that is not http makes the
            // cast to HttpURLConnection throw ClassCastException.
            temp.delete();
            sendError(request, e.toString());
        } finally {
            // Runs on every return path, including the early returns for bad codes, refused types
            // and cancels.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
