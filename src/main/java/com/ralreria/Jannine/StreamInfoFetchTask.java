/*
 * Runs as an InfoTask that takes one URL and yields ListenerStats. The background step asks the
 * same host and port for /7.html, reads roughly the first 64 KiB, and hands the text to
 * ListenerStats.parse. Failures are recorded in the code field rather than thrown. The result step
 * then calls onStatsLoaded with the figures, or onMessage with the stream URL and that code. The
 * url and code fields are written in the background step and read in the result step.
 */
package com.ralreria.Jannine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's figures from the status page (/7.html) of the server at its url.
 */
public class StreamInfoFetchTask extends InfoTask<String, ListenerStats> {
    /**
     * Gets the figures, or the url of the stream whose page failed with code -1 (no page) or -3
     * (not a status page).
     */
    public interface DownloadListener {
        void onStatsLoaded(ListenerStats stats);

        void onMessage(String html, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int code;

    public StreamInfoFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        // Only the first argument is used.
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            // Keeps the stream URL's protocol, host and port, where -1 means the protocol's
            // default, and swaps the path for /7.html.
            HttpURLConnection http = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                http.setConnectTimeout(10000);
                http.setReadTimeout(10000);
                // SHOUTcast servers give the page to browsers only.
                http.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any answer other than 200 counts as no page (-1).
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = -1;
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = http.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // The size is checked before each write, so the body can exceed 65536 bytes by
                    // up to one 4096-byte buffer before reading stops.
                    for (int n; (n = in.read(buffer)) != -1 && body.size() < 65536; ) {
                        body.write(buffer, 0, n);
                    }
                }
                page = body.toString("UTF-8");
            } finally {
                // Disconnects whether the read succeeded, failed or returned early.
                http.disconnect();
            }
        } catch (IOException e) {
            code = -1;
            return null;
        }
        ListenerStats stats = ListenerStats.parse(page);
        // A page that parse cannot read gets code -3.
        if (stats == null) {
            code = -3;
        }
        return stats;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats != null) {
            listener.onStatsLoaded(stats);
        } else {
            listener.onMessage(url, code);
        }
    }
}
