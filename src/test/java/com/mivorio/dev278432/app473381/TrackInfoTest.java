/*
 * Tests parsing of a Shoutcast 7.html page, StreamInfoTask against a local ShoutcastServer and
 * against a closed port, and AssetInfoTask reading an asset's tags through Robolectric's metadata
 * retriever. Each task hands its TrackInfo2 to a listener that stores it in a one-element array,
 * since a lambda cannot assign a local. finish waits for the background work, then idles the main
 * looper so that listener runs before the asserts.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Waits for the task's background work, then lets it call its listener on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits at most 15 seconds, throws TimeoutException past that and rethrows a failure
        // from the background work.
        task.get(15, TimeUnit.SECONDS);
        // The result is posted to the paused main looper, so nothing reaches the listener until it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesThe7HtmlPageAndRejectsOthers() {
        // The body's fields are current listeners, status, peak, max, unique, bitrate, then the
        // song title, which keeps its own commas.
        TrackInfo2 info = StreamInfoTask.parse("<html><body>12,1,40,100,25,128,Artist - Song, Part 2, Live</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(25, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2, Live", info.getSongTitle());

        // A page with no body, fewer than seven fields, or a non-numeric count each parse to null.
        assertNull(StreamInfoTask.parse("<html><head><title>Shoutcast</title></head></html>"));
        assertNull(StreamInfoTask.parse("<html><body>12,1,40,100,25</body></html>"));
        assertNull(StreamInfoTask.parse("<html><body>12,1,forty,100,25,128,Song</body></html>"));
    }

    @Test
    public void streamInfoTaskGetsTheServersStatistics() throws Exception {
        // Port 0 has the system choose a free port, read back through getPort.
        ShoutcastServer server = new ShoutcastServer(0);
        server.start();
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/stream").openConnection();
        try {
            // Reading from the stream makes this one listener count on the server before the
            // statistics are fetched.
            listener.getInputStream().read(new byte[100]);
            final TrackInfo2[] result = new TrackInfo2[1];
            finish(new StreamInfoTask(info -> result[0] = info).execute("http://localhost:" + server.getPort() + "/stream"));

            TrackInfo2 info = result[0];
            assertEquals(1, server.getCurrentListeners());
            assertEquals(server.getCurrentListeners(), info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(server.getPeakListeners(), info.peakListeners);
            assertEquals(server.getMaxListeners(), info.maxListeners);
            assertEquals(server.getUniqueListeners(), info.uniqueListeners);
            assertEquals(server.getBitrate(), info.bitrate);
            assertEquals(server.getSongTitle(), info.getSongTitle());
        } finally {
            listener.disconnect();
            server.stop();
        }
    }

    @Test
    public void streamInfoTaskGivesNullWhenTheServerIsUnreachable() throws Exception {
        // Binding and closing a socket yields a port that nothing listens on.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        // Pre-filled with a non-null value, so the null assert proves the listener was called with
        // null rather than never called.
        final TrackInfo2[] result = { TrackInfo2.empty() };
        finish(new StreamInfoTask(info -> result[0] = info).execute("http://localhost:" + closedPort + "/stream"));
        assertNull(result[0]);
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Radio123602/radio_playlist_13/chime.mp3");
        // The source is built from the same descriptor, offset and length so the retriever's
        // metadata is found for this asset.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
        final TrackInfo2[] result = new TrackInfo2[1];
        finish(new AssetInfoTask(info -> result[0] = info).execute(file));

        TrackInfo2 info = result[0];
        assertEquals("Chime", info.title);
        assertEquals("Mivorio", info.artist);
        assertEquals("Sounds", info.album);
        // An unset year comes back as an empty string rather than null.
        assertTrue(info.year.isEmpty());
    }
}
