/*
 * Downloads files on an IntentService's single worker thread and reports each stage by a local
 * broadcast carrying the request's cache file name, uri and target path. Cancels bypass the queue:
 * onStartCommand, on the main thread, records the cancel time and disconnects a running download
 * of that uri. The worker checks those times before starting and again when a download fails. A
 * target already on disk counts as downloaded unless OVERWRITE is set.
 */
package com.ralreria.Jannine;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. A CANCEL for a uri stops its running download and
 * any queued request for it made before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.ralreria.Jannine.extra.";
    private static final String BROADCAST = "com.ralreria.Jannine.FileDownloader.broadcast.";

    /** Time of the last cancel per uri. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
    /**
     * These are volatile because the worker writes them and the main thread reads them in
     * onStartCommand to abort a running download.
     */
    private volatile HttpURLConnection connection;
    private volatile String downloadingUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.ralreria.Jannine.FileDownloader.action.CANCEL"
                .equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Recorded before the cancel intent reaches the queue, where onHandleIntent then
                // ignores it because it has an action.
                cancelled.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP",
                        System.currentTimeMillis()));
                HttpURLConnection http = connection;
                // Disconnecting the live connection interrupts the worker's transfer. The failure
                // that follows is reported as CANCELLED because the cancel time was recorded
                // first.
                if (uri.equals(downloadingUri) && http != null) {
                    http.disconnect();
                }
            }
        }
        // Every intent, a cancel included, still goes through IntentService's normal start
        // handling.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelTime = cancelled.get(uri);
        // For example, a cancel at 1000 covers requests stamped 900 or 1000 but not 1100. A
        // request without TIMESTAMP takes the time it is handled, which is after any earlier
        // cancel.
        return cancelTime != null && cancelTime >= requested;
    }

    private Intent broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
                request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Download requests carry no action; anything with one, such as CANCEL, was already
        // handled in onStartCommand.
        if (request == null || request.getAction() != null) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        long requested = request.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        if (isCancelled(uri, requested)) {
            send(broadcast("CANCELLED", request));
            return;
        }
        File target = new File(path);
        // An existing target is reported DOWNLOADED without fetching unless OVERWRITE is true.
        if (!target.exists() || request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            try {
                download(request, uri, target);
            } catch (IOException e) {
                // A failure after a matching cancel, such as the disconnect above, is reported as
                // CANCELLED instead of ERROR.
                if (isCancelled(uri, requested)) {
                    send(broadcast("CANCELLED", request));
                } else {
                    send(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE",
                            getString(R.string.unable_to_download, uri, e.getMessage())));
                }
                return;
            }
        }
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        send(broadcast("DOWNLOADED", request)
                .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
    }

    /**
     * Fetches into a partial file that is renamed to the target once complete.
     */
    private void download(Intent request, String uri, File target) throws IOException {
        // Writing to target.part keeps a half-written file from ever sitting under the target
        // name, which the existence check treats as finished.
        File partial = new File(target.getPath() + ".part");
        downloadingUri = uri;
        HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
        connection = http;
        try {
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            String type = http.getContentType();
            // Parameters are dropped and the type is lower-cased to match the refused list, e.g.
            // "Text/HTML; charset=UTF-8" becomes "text/html".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> refused =
                    request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("refused type " + type);
            }
            // This is -1 when the server sends no length. It is still sent as TOTAL_BYTES, and the
            // completeness check below is then skipped.
            long total = http.getContentLengthLong();
            send(broadcast("DOWNLOADING", request));
            target.getParentFile().mkdirs();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = http.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is throttled to one broadcast per 500 ms; lastReport starts at 0,
                    // so the first chunk always reports.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        send(broadcast("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // A stream that ends early without an error, e.g. 700000 of 1000000 bytes, is rejected
            // instead of being renamed into place.
            if (total >= 0 && done != total) {
                throw new IOException("incomplete: " + done + " of " + total + " bytes");
            }
            if (!partial.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
        } finally {
            // After a successful rename the .part file no longer exists; on any failure this
            // removes it. Clearing the fields stops a later cancel from disconnecting a finished
            // download.
            partial.delete();
            http.disconnect();
            connection = null;
            downloadingUri = null;
        }
    }
}
