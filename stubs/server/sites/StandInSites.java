/*
 * Reads the catalogue file relative to the working directory, skipping lines that start with # or
 * have fewer than four tab-separated cells. It then answers every request on a loopback HttpServer
 * whose daemon threads never keep the JVM alive. handle picks the answer from the path, and for
 * search and page endpoints also from the Host header with any port cut off; file and artwork
 * paths are answered whatever the host. Both sites' searches use the same case-insensitive
 * substring match on the trimmed query, in catalogue order.
 */
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the three sites the app names, which can't be reached here: top50.example,
 * api.soundcloud.com and mp3xd.eu, on one local port. The app reaches it as its HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=port), and it tells the sites apart by the Host
 * header. Every answer is computed from catalogue.tsv and the request; the MP3 files are silent
 * MPEG-1 Layer III frames behind an ID3v2.3 tag, the artwork a small PNG.
 *
 * Run on its own from the project's root: java stubs/server/sites/StandInSites.java [port]
 */
public class StandInSites {
    public static final String CATALOGUE = "stubs/server/sites/catalogue.tsv";
    private static final int DEFAULT_SECONDS = 3;

    private static class Track {
        int id;
        String title;
        Integer seconds;
        boolean artwork;
    }

    private final List<Track> catalogue = new ArrayList<>();

    private StandInSites(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(CATALOGUE))) {
            String[] cells = line.split("\t");
            if (line.startsWith("#") || cells.length < 4) continue;
            Track track = new Track();
            track.id = Integer.parseInt(cells[0]);
            track.title = cells[1];
            track.seconds = cells[2].isEmpty() ? null : Integer.valueOf(cells[2]);
            track.artwork = cells[3].equals("yes");
            catalogue.add(track);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInSites start(int port) throws IOException {
        return new StandInSites(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        start(port);
        System.out.println("Stand-in sites on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
        String path = uri.getPath();
        Track track = path.matches("/(files|artwork|guardar|tracks)/\\d+.*")
                ? find(Integer.parseInt(path.replaceAll("^/\\w+/(\\d+).*", "$1"))) : null;
        if (track != null && path.equals("/files/" + track.id + ".mp3")) {
            send(exchange, 200, "audio/mpeg", mp3(track));
        } else if (track != null && track.artwork && path.equals("/artwork/" + track.id + ".png")) {
            send(exchange, 200, "image/png", png(track));
        } else if (host.equals("top50.example") && path.equals("/top50.php")) {
            boolean asked = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).equals("q1=top50");
            send(exchange, asked ? 200 : 400, "application/json", asked ? top50() : "[]");
        } else if (host.equals("api.soundcloud.com") && path.equals("/search")) {
            send(exchange, 200, "application/json", soundCloudSearch(parameter(uri, "q")));
        } else if (host.equals("api.soundcloud.com") && track != null && path.equals("/tracks/" + track.id + "/stream")) {
            exchange.getResponseHeaders().set("Location", "http://api.soundcloud.com/files/" + track.id + ".mp3");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if (host.equals("mp3xd.eu") && path.equals("/") && parameter(uri, "search_keyword") != null) {
            send(exchange, 200, "text/html", mp3xdSearch(parameter(uri, "search_keyword")));
        } else if (host.equals("mp3xd.eu") && track != null && path.equals("/guardar/" + track.id)) {
            send(exchange, 200, "text/html", "<html><body><div class=\"download\">\n<a class=\"dlink\" download=\""
                    + track.title + ".mp3\" href=\"http://mp3xd.eu/files/" + track.id
                    + ".mp3\"><span class=\"red\">Descargar</span></a>\n</div></body></html>");
        } else {
            send(exchange, 404, "text/plain", "Not found: " + uri);
        }
    }

    private Track find(int id) {
        for (Track track : catalogue) {
            if (track.id == id) return track;
        }
        return null;
    }

    private static String parameter(URI uri, String name) {
        String query = uri.getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private List<Track> matching(String query) {
        List<Track> hits = new ArrayList<>();
        for (Track track : catalogue) {
            if (track.title.toLowerCase().contains(query.trim().toLowerCase())) hits.add(track);
        }
        return hits;
    }

    private static String json(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String artworkUrl(String host, Track track) {
        return track.artwork ? "http://" + host + "/artwork/" + track.id + ".png" : null;
    }

    private String top50() {
        StringBuilder out = new StringBuilder("[");
        for (Track track : catalogue.subList(0, Math.min(50, catalogue.size()))) {
            String file = "http://top50.example/files/" + track.id + ".mp3";
            out.append(out.length() > 1 ? "," : "").append("{\"title\":").append(json(track.title))
                    .append(",\"stream_url\":").append(json(file))
                    .append(",\"download_url\":").append(json(file))
                    .append(",\"artwork_url\":").append(json(artworkUrl("top50.example", track)))
                    .append(",\"permalink_url\":").append(json("http://top50.example/songs/" + track.id)).append("}");
        }
        return out.append("]").toString();
    }

    private String soundCloudSearch(String query) {
        StringBuilder out = new StringBuilder();
        for (Track track : matching(String.valueOf(query))) {
            out.append(out.length() > 0 ? "," : "").append("{\"id\":").append(track.id)
                    .append(",\"title\":").append(json(track.title))
                    .append(",\"stream_url\":").append(json("http://api.soundcloud.com/tracks/" + track.id + "/stream"))
                    .append(",\"artwork_url\":").append(json(artworkUrl("api.soundcloud.com", track)))
                    .append(",\"permalink\":").append(json(track.title.toLowerCase().replaceAll("\\W+", "-")))
                    .append(",\"duration\":").append(track.seconds == null ? "null" : track.seconds * 1000).append("}");
        }
        return "{\"collection\":[" + out + "]}";
    }

    private String mp3xdSearch(String query) {
        StringBuilder out = new StringBuilder("<html><body>\n<div class=\"results\">\n");
        for (Track track : matching(query)) {
            String duration = track.seconds == null ? "-:--" : String.format("%d:%02d", track.seconds / 60, track.seconds % 60);
            out.append("<div class=\"mp3-card\">\n\t<div class=\"mp3-info\">Duracion: ").append(duration)
                    .append(" | 128 kbps</div>\n\t<span class=\"mp3-title\">").append(track.title)
                    .append("</span> <span class=\"mp3-url\">mp3xd.eu</span>\n\t<ul>\n\t\t<li> <button flow=\"guardar/")
                    .append(track.id).append("\"><i class=\"gente download\"></i> Descargar</button></li>\n\t</ul>\n</div>\n");
        }
        return out.append("</div>\n</body></html>").toString();
    }

    /** An ID3v2.3 tag with the title, then silent 128 kbps 44.1 kHz mono frames. */
    private static byte[] mp3(Track track) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", track.title);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = frames.size();
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
        frames.writeTo(out);
        byte[] frame = new byte[144 * 128000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        int seconds = track.seconds == null ? DEFAULT_SECONDS : track.seconds;
        for (int i = 0; i < seconds * 44100 / 1152; i++) {
            out.write(frame);
        }
        return out.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = bytes.length + 1;
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        out.write(bytes);
    }

    /** A 32 by 32 square of one colour, its hue from the track's id. */
    private static byte[] png(Track track) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(track.id / 7f, 0.8f, 0.9f);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(bytes);
            }
        }
        exchange.close();
    }
}
