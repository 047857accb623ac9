/*
 * Runs in two steps on AsyncTask's threads. doInBackground builds the page URL from the stream
 * URL, reads the whole body and parses it. onPostExecute passes the result, real or empty, to the
 * single Listener given at construction. Any IOException, from connecting, an error status or
 * reading, becomes the empty status, so the listener always gets a value.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page /7.html from a live stream's server (the stream uri's host and port)
 * and hands the parsed status to the listener on the main thread, or {@link ShoutcastInfo#empty()}
 * when the page can't be had or read.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface Listener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);
    }

    private final Listener listener;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            // Only the first argument is used; execute must get at least one uri.
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // A Shoutcast server sends the stream itself, not the page, to a client that is no
            // browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                in.close();
                // The body is read in full before parsing, since the status sits on a single line.
                return parse(body.toString("UTF-8"));
            } finally {
                // Runs whether reading succeeded or threw, releasing the connection before any
                // IOException reaches the outer catch.
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        this.listener.onShoutcastInfoLoaded(info);
    }

    /**
     * Reads the page's comma-separated line, the part inside the body tag when there is one:
     * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate
     * and the song title, which keeps any commas of its own.
     */
    private static ShoutcastInfo parse(String page) {
        String line = page;
        // Tags are searched in a lower-cased copy, so "<BODY>" and "<body>" both match.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            // Skips to just past the tag's closing '>', so attributes on the body tag are left
            // out.
            start = lower.indexOf('>', start) + 1;
            int end = lower.indexOf("</body", start);
            line = page.substring(start, end >= 0 ? end : page.length());
        }
        // The limit 7 leaves later commas in the title: "12,1,40,100,30,128,Hello, World" gives
        // title "Hello, World"; six or fewer fields give the empty status.
        String[] parts = line.trim().split(",", 7);
        if (parts.length < 7) {
            return ShoutcastInfo.empty();
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Each of the first six must be a whole integer once trimmed; "128.0" or a blank
                // field gives the empty status.
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], parts[6]);
    }
}
