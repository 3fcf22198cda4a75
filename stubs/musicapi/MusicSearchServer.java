// Stand-in for the music search API (http://music-api.example/android/app/music-search/<query>),
// which can't be had here: searches the titles in catalogue.tsv (id, title, time, thumbnail a line)
// for the query, case-insensitively, and answers {"lahmacun": [{"id", "title", "time", "image"}]}.
// Start: java stubs/musicapi/MusicSearchServer.java <port>; the app's JVM reaches it with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package musicapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

public class MusicSearchServer {

    static final String SEARCH_PATH = "/android/app/music-search/";

    public static HttpServer start(int port) throws IOException {
        Path dir = Paths.get("stubs", "musicapi");
        List<String> songs = Files.readAllLines(dir.resolve("catalogue.tsv"), StandardCharsets.UTF_8);
        byte[] thumb = Files.readAllBytes(dir.resolve("thumb.png"));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Requests come in proxy form (the whole address), so only the path is read
        server.createContext(SEARCH_PATH, exchange -> {
            String query = exchange.getRequestURI().getPath().substring(SEARCH_PATH.length()).toLowerCase(Locale.ROOT);
            StringJoiner matches = new StringJoiner(",", "{\"lahmacun\":[", "]}");
            for (String song : songs) {
                String[] field = song.split("\t");
                if (field[1].toLowerCase(Locale.ROOT).contains(query)) {
                    matches.add("{\"id\":" + quote(field[0]) + ",\"title\":" + quote(field[1])
                            + ",\"time\":" + quote(field[2]) + ",\"image\":" + quote(field[3]) + "}");
                }
            }
            reply(exchange, "application/json", matches.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/thumb.png", exchange -> reply(exchange, "image/png", thumb));
        server.start();
        return server;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
