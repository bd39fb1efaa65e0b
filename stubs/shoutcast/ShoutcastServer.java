/*
 * Stand-in for a Shoutcast v1 radio server (DNAS 1.x), for running the app's stations and tests on
 * this machine without an outside host. Plain Java (com.sun.net.httpserver), not part of the app.
 * It keeps its own state (listeners now, peak, unique listeners, the maximum, bitrate, the song
 * title, online or not) and serves:
 *   GET /7.html        the v1 statistics page computed from that state:
 *                      <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                      UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *                      (only to a browser User-Agent containing "Mozilla", as v1 servers do; a real
 *                      server gives other clients the stream there, this one answers 403)
 *   GET /stream        an endless MP3 stream of silent frames at the bitrate; each connected client
 *                      counts as a listener until it disconnects (503 when full, 404 when offline)
 *   GET /playlist.pls, /playlist.m3u   playlists holding this server's /stream
 *   GET /track.mp3     a finite MP3 file (ten seconds of silent frames), for downloads
 * Start: java -cp target/classes shoutcast.ShoutcastServer [port]   (default 8000; 0 = a free port)
 */
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShoutcastServer {

    /** Bitrate of the generated stream: MPEG-1 Layer III, 44.1 kHz, mono. */
    private static final int BITRATE = 128;
    /** One silent frame: header FF FB 90 C0 (128 kbps, 44.1 kHz, mono), zero side info and data. */
    private static final byte[] SILENT_FRAME = new byte[144 * BITRATE * 1000 / 44100];
    /** 1152 samples at 44.1 kHz. */
    private static final double FRAME_MILLIS = 1152 * 1000.0 / 44100;

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    private int currentListeners;
    private int peakListeners;
    /**
     * Fixed here, while a real server reads its maximum from its configuration.
     */
    private final int maxListeners = 32;
    private final Set<String> uniqueAddresses = new HashSet<>();
    /**
     * Fixed true here, so /stream never answers 404, while a real server goes offline, with
     * STREAMSTATUS 0, when no source is connected.
     */
    private final boolean online = true;
    /**
     * Fixed here, while a real server shows the title its source last sent.
     */
    private final String songTitle = "Mivorio Radio - Chime, Bells and Silence";

    /** A server for the given port; 0 picks a free one when started. */
    public ShoutcastServer(int port) {
        this.requestedPort = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/7.html", this::statistics);
        server.createContext("/stream", this::stream);
        server.createContext("/playlist.pls", exchange -> playlist(exchange, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=%s\nTitle1=Mivorio Radio\nLength1=-1\nVersion=2\n"));
        server.createContext("/playlist.m3u", exchange -> playlist(exchange, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Mivorio Radio\n%s\n"));
        server.createContext("/track.mp3", this::track);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized int getCurrentListeners() {
        return currentListeners;
    }

    public synchronized int getPeakListeners() {
        return peakListeners;
    }

    public synchronized int getMaxListeners() {
        return maxListeners;
    }


    public synchronized int getUniqueListeners() {
        return uniqueAddresses.size();
    }

    public int getBitrate() {
        return BITRATE;
    }

    public synchronized boolean isOnline() {
        return online;
    }


    public synchronized String getSongTitle() {
        return songTitle;
    }


    /** The body of /7.html for the state now. */
    public synchronized String statisticsPage() {
        return "<html><body>" + currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + ","
                + maxListeners + "," + uniqueAddresses.size() + "," + BITRATE + "," + songTitle
                + "</body></html>";
    }

    private void statistics(HttpExchange exchange) throws IOException {
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (agent == null || !agent.contains("Mozilla")) {
            send(exchange, 403, "text/plain", "Forbidden");
            return;
        }
        send(exchange, 200, "text/html", statisticsPage());
    }

    private void playlist(HttpExchange exchange, String contentType, String format) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + getPort();
        }
        send(exchange, 200, contentType, String.format(format, "http://" + host + "/stream"));
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (!online) {
                send(exchange, 404, "text/plain", "Stream offline");
                return;
            }
            if (currentListeners >= maxListeners) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(address);
        }
        try {
            // No icy-metaint header and no inline titles, even when a client asks with
            // Icy-MetaData: 1, unlike a real v1 server.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Mivorio Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long start = System.currentTimeMillis();
            for (long frames = 0; ; frames++) {
                out.write(SILENT_FRAME);
                long due = start + (long) (frames * FRAME_MILLIS);
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    out.flush();
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void track(HttpExchange exchange) throws IOException {
        int frames = (int) (10000 / FRAME_MILLIS);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, (long) frames * SILENT_FRAME.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < frames; i++) {
                out.write(SILENT_FRAME);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ShoutcastServer server = new ShoutcastServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        server.start();
        System.out.println("Shoutcast v1 stand-in on http://localhost:" + server.getPort()
                + "/  (/7.html, /stream, /playlist.pls, /playlist.m3u, /track.mp3); Ctrl-C stops it");
    }
}
