/*
 * Stand-in for the radio stations' SHOUTCAST servers (test code; the app's station data points at
 * http://localhost:8000/). It serves each station's playlists, its live stream with ICY metadata, the
 * SHOUTCAST v1 statistics page /7.html computed from its own state, and a news file for download.
 *
 * A stream is answered as a SHOUTCAST v1 server does, with lower-case icy-* header names, which the app
 * looks up case-sensitively. com.sun.net.httpserver changes header case, so a socket front takes every
 * connection, writes the streams itself and passes all other requests on to an HttpServer.
 */
package com.mivorio.dev315366.app311103.station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class StationServer {

    /** The titles the streams cycle through; the second one fills its 16-byte metadata blocks exactly. */
    private static final String[] TITLES = {"Morning Show", "The Afternoon Mix", "Evening Jazz"};
    private static final int META_INTERVAL = 8192;
    private static final int BITRATE = 128;
    private static final int MAX_LISTENERS = 100;
    /** Audio is sent in chunks of silence, one every 125 ms: 16 KB/s. */
    private static final byte[] SILENCE = new byte[2048];
    private static final long CHUNK_MILLIS = 125;
    private static final Pattern STREAM = Pattern.compile("/radio(487(?:6[3-9]|70))/stream");
    private static final Pattern STATION_FILE =
            Pattern.compile("/radio(487(?:6[3-9]|70))/(listen\\.pls|listen\\.m3u|news\\.wav)");
    private static final byte[] NEWS_WAV = newsWav();

    private static StationServer running;
    private static boolean waiting;

    private final int port;
    private final ServerSocket front;
    private final HttpServer files;
    // guarded by this
    private final Set<Socket> streams = new HashSet<>();
    private final Set<String> clients = new HashSet<>();
    private int peak;
    private int nextTitle;
    private String title = TITLES[0];

    /**
     * Starts one server per JVM on the port of the station.port property, 8000 by default. When another process
     * serves that port already, it is left alone and the server returned only names the port; a server is started
     * on it as soon as that process lets it go.
     */
    public static synchronized StationServer ensureRunning() {
        int port = Integer.getInteger("station.port", 8000);
        if (running == null || running.front == null) {
            try {
                running = start(port);
            } catch (UncheckedIOException e) {
                if (!(e.getCause() instanceof BindException)) {
                    throw e;
                }
                running = new StationServer(port); // another process serves the port
                if (!waiting) {
                    waiting = true;
                    daemon(() -> takeOver(port));
                }
            }
        }
        return running;
    }

    /** Binds the port as soon as the other process lets it go, so that the stations stay served when it ends. */
    private static void takeOver(int port) {
        while (true) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (StationServer.class) {
                try {
                    if (running.front == null) {
                        running = start(port);
                    }
                    waiting = false;
                    return;
                } catch (UncheckedIOException e) {
                    // still served by the other process
                }
            }
        }
    }

    public static StationServer start(int port) {
        try {
            return new StationServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("station.port", 8000);
        StationServer server = start(port);
        System.out.println("Station stand-in serving on http://localhost:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    private StationServer(int port) {
        this.port = port;
        this.front = null;
        this.files = null;
    }

    private StationServer(ServerSocket front) throws IOException {
        this.port = front.getLocalPort();
        this.front = front;
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", this::handle);
        daemon(this::accept);
    }

    public int getPort() {
        return port;
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "station-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        files.start(); // here, so that its dispatcher thread is a daemon thread too
        while (!front.isClosed()) {
            try {
                Socket socket = front.accept();
                daemon(() -> serve(socket));
            } catch (IOException e) {
                // a failed accept: wait for the next client
            }
        }
    }

    /** Reads the request head; streams are answered here, everything else by the HttpServer. */
    private void serve(Socket socket) {
        try (Socket client = socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            List<String> headers = new ArrayList<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                headers.add(line);
            }
            String[] parts = requestLine.split(" ");
            Matcher stream = STREAM.matcher(parts.length > 1 ? parts[1].split("\\?")[0] : "");
            if (stream.matches()) {
                stream(client, stream.group(1), headers.stream().anyMatch(
                        h -> h.replace(" ", "").equalsIgnoreCase("Icy-MetaData:1")));
            } else {
                forward(requestLine, headers, client.getOutputStream());
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the server stopped
        }
    }

    private void forward(String requestLine, List<String> headers, OutputStream out) throws IOException {
        try (Socket inner = new Socket(InetAddress.getLoopbackAddress(), files.getAddress().getPort())) {
            StringBuilder head = new StringBuilder(requestLine).append("\r\n");
            for (String header : headers) {
                if (!header.toLowerCase().startsWith("connection:")) {
                    head.append(header).append("\r\n");
                }
            }
            head.append("Connection: close\r\n\r\n");
            inner.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            InputStream response = inner.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n = response.read(buffer); n != -1; n = response.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void stream(Socket socket, String station, boolean metadata) throws IOException, InterruptedException {
        synchronized (this) {
            streams.add(socket);
            peak = Math.max(peak, streams.size());
            clients.add(socket.getInetAddress().getHostAddress());
        }
        try {
            OutputStream out = socket.getOutputStream();
            // A SHOUTCAST v1 server opens its answer with the status line ICY 200 OK; this one
            // sends HTTP/1.0 200 OK, followed by the same lower-case icy-* headers.
            out.write(("HTTP/1.0 200 OK\r\n"
                    + "content-type: audio/mpeg\r\n"
                    + "icy-name: Radio " + station + "\r\n"
                    + (metadata ? "icy-metaint: " + META_INTERVAL + "\r\n" : "")
                    + "icy-br: " + BITRATE + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // A real server relays the encoded audio from its source; this one sends 2048 zero
            // bytes every 125 ms. With metadata on, sent reaches a multiple of 8192 after every
            // fourth chunk, so a block follows every 500 ms.
            for (long sent = SILENCE.length; ; sent += SILENCE.length) {
                out.write(SILENCE);
                if (metadata && sent % META_INTERVAL == 0) {
                    // The title is not taken from a source: each block moves to the next of the
                    // three fixed titles, so every block carries a title.
                    out.write(metadataBlock(advanceTitle()));
                }
                out.flush();
                Thread.sleep(CHUNK_MILLIS);
            }
        } finally {
            synchronized (this) {
                streams.remove(socket);
            }
        }
    }

    /** Puts the next title on the streams and returns it. */
    private synchronized String advanceTitle() {
        title = TITLES[nextTitle];
        nextTitle = (nextTitle + 1) % TITLES.length;
        return title;
    }

    /** One length byte L, then L * 16 bytes: StreamTitle='...'; padded with zeros. */
    private static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int length = (text.length + 15) / 16;
        byte[] block = new byte[1 + length * 16];
        block[0] = (byte) length;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher file = STATION_FILE.matcher(path);
        exchange.getResponseHeaders().set("Connection", "close"); // the front closes each connection
        if (path.equals("/7.html")) {
            respond(exchange, "text/html", statistics());
        } else if (path.equals("/index.html")) {
            respond(exchange, "text/html", "<html><body><h1>Radio stations</h1></body></html>");
        } else if (!file.matches()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else if (file.group(2).equals("listen.pls")) {
            respond(exchange, "audio/x-scpls", "[playlist]\nFile1=" + streamUrl(file.group(1))
                    + "\nTitle1=Radio " + file.group(1) + "\nLength1=-1\nNumberOfEntries=1\nVersion=2\n");
        } else if (file.group(2).equals("listen.m3u")) {
            respond(exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio " + file.group(1) + "\n"
                    + streamUrl(file.group(1)) + "\n");
        } else {
            respond(exchange, "audio/wav", NEWS_WAV);
        }
    }

    private String streamUrl(String station) {
        return "http://localhost:" + port + "/radio" + station + "/stream";
    }

    /** SHOUTCAST v1: current listeners, status, peak, max, unique listeners, bitrate, song title. */
    private synchronized String statistics() {
        // The fields follow SHOUTCAST v1's order, but the status is always 1, where a real server
        // reports 0 with no source connected, and the maximum is always 100.
        return "<html><body>" + streams.size() + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size()
                + "," + BITRATE + "," + title + "</body></html>";
    }

    private static void respond(HttpExchange exchange, String type, String body) throws IOException {
        respond(exchange, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One second of silence, 8 kHz mono 16-bit PCM, as a WAV file. */
    private static byte[] newsWav() {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        byte[] samples = new byte[8000 * 2];
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try {
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, 8000),
                    AudioFileFormat.Type.WAVE, wav);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return wav.toByteArray();
    }
}
