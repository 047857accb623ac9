/*
 * Runs ShoutcastInfoTask against a local HTTP server that serves only /7.html and captures the
 * ShoutcastInfo its callback receives. fetch() sets the page body before each run, so one server
 * covers several cases. Short, non-numeric, empty or unreachable pages must all yield the one
 * shared ShoutcastInfo.empty() instance.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The stream's server serves its status page /7.html; the stream itself is on another path. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
    private final AppHost host = new AppHost();
    private HttpServer server;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String page;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ShoutcastInfo fetch(String body) {
        page = body;
        // A one-element array lets the lambda store the result, and it stays null if the callback
        // never runs.
        ShoutcastInfo[] result = new ShoutcastInfo[1];
        new ShoutcastInfoTask(info -> result[0] = info)
                .execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream;");
        host.settle();
        return result[0];
    }

    @Test
    public void readsEveryValueOfTheStatusLine() {
        ShoutcastInfo info = fetch("<html><head></head><body>12,1,40,100,9,128,Placeholder Song</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.onlineStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Placeholder Song", info.getSongTitle());

        // The title is everything after the sixth comma, so commas inside it survive: the six
        // numbers 3,0,5,50,2,64 come first, then Song, with, commas.
        info = fetch("<HTML><BODY>3,0,5,50,2,64,Song, with, commas</BODY></HTML>");
        assertEquals(0, info.onlineStatus);
        assertEquals(64, info.bitrate);
        assertEquals("Song, with, commas", info.getSongTitle());
    }

    @Test
    public void aShortOrGarbledPageOrNoServerGivesTheEmptyInfo() {
        assertSame(ShoutcastInfo.empty(), fetch("<html><body>12,1,40</body></html>"));
        assertSame(ShoutcastInfo.empty(), fetch("<html><body>twelve,1,40,100,9,128,Song</body></html>"));
        assertSame(ShoutcastInfo.empty(), fetch(""));
        // With the server stopped, the connection fails, and that failure must also end in the
        // empty info.
        server.stop(0);
        assertSame(ShoutcastInfo.empty(), fetch("12,1,40,100,9,128,Song"));
    }
}
