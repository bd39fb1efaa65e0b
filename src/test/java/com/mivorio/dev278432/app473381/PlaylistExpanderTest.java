/*
 * Tests Playlist.PlaylistExpander against a loopback HTTP server that serves a PLS file, an M3U
 * file and a handler that cancels the expander while its request is in progress. The expand helper
 * builds parallel arrays from the given URIs, typing asset: URIs as assets and all others as
 * playlists to fetch, and then chains build(), which the tests expect to return null when
 * expansion fails or is cancelled. The tests check that each playlist entry is replaced in place
 * by its streams in entry order, and that a 404, a refused connection or a cancel all yield null.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

    private HttpServer server;
    private String base;
    /**
     * The /cancel.pls handler reads this field when a request arrives, so it cancels whichever
     * expander the test is currently running.
     */
    private Playlist.PlaylistExpander expander;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The PLS file lists File2 before File1, yet the expected result puts One first, so the
        // entries are ordered by their number; the Length and Version lines add no items.
        serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile2=http://s/two\nTitle2=Two\n"
                + "File1=http://s/one?x=1\nTitle1=One\nLength1=-1\nVersion=2\n");
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Three\nhttp://s/three\n\nhttp://s/four\n");
        server.createContext("/cancel.pls", exchange -> {
            expander.cancel();
            // The reply is still sent after cancelling, so the fetch itself succeeds and only the
            // cancel can stop the expansion.
            reply(exchange, "File1=http://s/one\n");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        expander = new Playlist.PlaylistExpander("id", "Station");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> reply(exchange, body));
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Playlist expand(String... files) {
        int n = files.length;
        String[] types = new String[n];
        String[] titles = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = files[i].startsWith("asset:") ? "asset" : "playlist";
            // The T0, T1 and so on titles are the fallbacks that entries without a title of their
            // own keep; descriptions are passed as an array of nulls.
            titles[i] = "T" + i;
        }
        return expander.expand(files, titles, new String[n], types).build();
    }

    @Test
    public void playlistTracksBecomeTheirStreamsInOrder() {
        Playlist list = expand(base + "/radio.pls", "asset:a.mp3", base + "/radio.m3u");
        // Input 0 expands to One and Two, input 1 is the asset kept as T1, and input 2 expands to
        // Three plus four, which inherits T2, giving 5 items in total.
        String[] uris = {"http://s/one?x=1", "http://s/two", "asset:a.mp3", "http://s/three", "http://s/four"};
        String[] titles = {"One", "Two", "T1", "Three", "T2"};
        assertEquals(uris.length, list.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], list.getUri(i));
            assertEquals(titles[i], list.getItem(i).title);
        }
        // Entries taken from a playlist are typed as live streams, while the asset stays an asset.
        assertTrue(list.getItem(0).type.isLiveStream());
        assertTrue(list.getItem(2).isAsset());
    }

    @Test
    public void missingOrUnreachablePlaylistFailsTheExpansion() throws Exception {
        // The first playlist is valid but the second returns 404, and the whole result is still
        // null, so one failing playlist fails every entry.
        assertNull(expand(base + "/radio.pls", base + "/missing.pls"));
        int closedPort;
        // The socket is opened only to obtain a free port and is closed at once, so the later
        // request finds nothing listening on that port and is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // A new expander is used so that the earlier failure cannot carry over into this
        // expansion.
        expander = new Playlist.PlaylistExpander("id", "Station");
        assertNull(expand("http://127.0.0.1:" + closedPort + "/radio.pls"));
    }

    @Test
    public void cancelDuringExpansionStopsItAndBuildsNothing() {
        // Cancelling during the first fetch also stops the second playlist from contributing
        // anything.
        assertNull(expand(base + "/cancel.pls", base + "/radio.m3u"));
        assertTrue(expander.isCancelled());
    }
}
