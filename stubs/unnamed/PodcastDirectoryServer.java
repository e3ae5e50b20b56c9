package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the podcast directory (https://podcasts.example/directory/) and for the servers of
 * the feeds and their episodes, which cannot be reached here: an HTTP server on 127.0.0.1 (JDK
 * HttpServer) over a folder of RSS feeds (*.xml) and the files they link to.
 * - GET /directory/search?term=..&start=..&count=..: the feeds whose title, author or description
 *   hold every word, as {"results":[{"title","author","description","feedUrl","artworkUrl"},..]}.
 * - GET /directory/category/ID?start=..&count=..: the feeds of that category; the categories are
 *   the feeds' itunes:category names, numbered from 1 in sorted order (getCategoryId(name)).
 * - GET /files/NAME: a file of the folder, with its length. A file given to
 *   protect(name, user, password) answers 401 unless the request has those Basic credentials.
 * A run points the app at it with the system property podcast.directory.url=getDirectoryUrl() and
 * subscribes to getFeedUrl(name). Alone: java -cp target/classes unnamed.PodcastDirectoryServer FOLDER
 */
public class PodcastDirectoryServer implements HttpHandler {
    private final HttpServer server;
    private final File folder;
    private final Map<String, String> protectedFiles = new HashMap<>();

    public PodcastDirectoryServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PodcastDirectoryServer server = new PodcastDirectoryServer(new File(args[0]), 0);
        System.out.println("podcast.directory.url=" + server.getDirectoryUrl());
    }

    public String getDirectoryUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/directory/";
    }

    public String getFeedUrl(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    public synchronized void protect(String name, String user, String password) {
        protectedFiles.put(name, user + ":" + password);
    }

    public void close() {
        server.stop(0);
    }

    /**
     * The feeds of the folder, each as title, author, description, category, artwork URL, file.
     */
    private List<String[]> catalogue() {
        List<String[]> feeds = new ArrayList<>();
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().endsWith(".xml"))
                continue;
            try {
                Document feed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
                Element channel = (Element) feed.getElementsByTagName("channel").item(0);
                Element category = (Element) channel.getElementsByTagName("itunes:category").item(0);
                Element image = (Element) channel.getElementsByTagName("itunes:image").item(0);
                String artwork = image != null ? URI.create(getFeedUrl(file.getName())).resolve(image.getAttribute("href")).toString() : null;
                feeds.add(new String[] { text(channel, "title"), text(channel, "itunes:author"), text(channel, "description"),
                        category != null ? category.getAttribute("text") : "", artwork, file.getName() });
            } catch (Exception e) {
                System.err.println("PodcastDirectoryServer: cannot read " + file + ": " + e);
            }
        }
        return feeds;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    /**
     * The number of the category, 0 for none of the feeds'.
     */
    public int getCategoryId(String name) {
        TreeSet<String> categories = new TreeSet<>();
        for (String[] feed : catalogue())
            categories.add(feed[3]);
        return new ArrayList<>(categories).indexOf(name) + 1;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (path.startsWith("/files/")) {
            sendFile(exchange, path.substring("/files/".length()));
        } else if (path.equals("/directory/search") || path.startsWith("/directory/category/")) {
            String[] words = query.containsKey("term") ? query.get("term").toLowerCase(Locale.ROOT).split("\\s+") : new String[0];
            int category = path.startsWith("/directory/category/") ? Integer.parseInt(path.substring("/directory/category/".length())) : 0;
            List<String[]> found = new ArrayList<>();
            for (String[] feed : catalogue()) {
                String text = (feed[0] + " " + feed[1] + " " + feed[2]).toLowerCase(Locale.ROOT);
                boolean matches = category == 0 || getCategoryId(feed[3]) == category;
                for (String word : words)
                    matches &= text.contains(word);
                if (matches)
                    found.add(feed);
            }
            int start = Math.min(found.size(), Integer.parseInt(query.getOrDefault("start", "0")));
            int end = Math.min(found.size(), start + Integer.parseInt(query.getOrDefault("count", "20")));
            StringBuilder json = new StringBuilder("{\"results\":[");
            for (int i = start; i < end; i++) {
                String[] feed = found.get(i);
                json.append(i > start ? "," : "").append("{\"title\":").append(quote(feed[0])).append(",\"author\":").append(quote(feed[1]))
                        .append(",\"description\":").append(quote(feed[2])).append(",\"feedUrl\":").append(quote(getFeedUrl(feed[5])))
                        .append(feed[4] != null ? ",\"artworkUrl\":" + quote(feed[4]) : "").append("}");
            }
            send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray())
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return quoted.append('"').toString();
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        String credentials;
        synchronized (this) {
            credentials = protectedFiles.get(name);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + name + "\"");
            send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, name);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        // A Range header is ignored and the whole file always comes back with 200, whereas common
        // HTTP file servers answer a range with 206 and only that part.
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
