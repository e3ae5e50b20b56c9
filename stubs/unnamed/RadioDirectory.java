package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the radio directory's web API (OPML outlines rendered as JSON), which cannot be
 * reached here: an HTTP server on 127.0.0.1 holding the folders and stations a run adds.
 * - GET Browse.ashx: the top level, the folders and stations added without a folder.
 * - GET Browse.ashx?id=folder: the folder's stations and subfolders, in sections "Stations" and
 *   "Folders" ({"text":..,"children":[..]}).
 * - GET Search.ashx?query=words: the stations whose name or subtext holds every word, else one
 *   outline of type "text" saying there is none.
 * - GET Describe.ashx?id=station: that station.
 * - GET Tune.ashx?id=station: the station's stream, five seconds of a WAV tone.
 * - GET logo?id=station: its logo, a PNG square of one colour.
 * A folder is {"type":"link","text":..,"URL":..,"guide_id":..}, a station {"type":"audio","text":..,
 * "URL":(its Tune.ashx),"guide_id":..,"subtext":..,"image":..,"formats":..}. Answers are
 * {"head":{"status":"200"},"body":[..]}; an unknown id or an empty query answers head status
 * "400" with a "fault". A run points the app at it with the system property radio.url=getBaseUrl().
 */
public class RadioDirectory implements HttpHandler {
    private final HttpServer server;
    /** Folders and stations by id, each with "parent" (null at the top level). */
    private final Map<String, JSONObject> outlines = new LinkedHashMap<>();

    public RadioDirectory() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String tuneUrl(String stationId) {
        return getBaseUrl() + "Tune.ashx?id=" + stationId;
    }

    /** A folder in the folder parentId, or at the top level when that is null. */
    public synchronized void addFolder(String parentId, String id, String title) throws JSONException {
        outlines.put(id, new JSONObject().put("element", "outline").put("type", "link").put("text", title)
                .put("URL", getBaseUrl() + "Browse.ashx?id=" + id).put("guide_id", id).put("parent", parentId));
    }

    /** A station in the folder, or at the top level when that is null; format is for example "mp3". */
    public synchronized void addStation(String folderId, String id, String name, String subtext, String format) throws JSONException {
        outlines.put(id, new JSONObject().put("element", "outline").put("type", "audio").put("item", "station").put("text", name)
                .put("URL", tuneUrl(id)).put("guide_id", id).put("subtext", subtext).put("formats", format)
                .put("image", getBaseUrl() + "logo?id=" + id).put("parent", folderId));
    }

    public void close() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        String id = query.get("id");
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            synchronized (this) {
                JSONObject outline = id != null ? outlines.get(id) : null;
                boolean station = outline != null && outline.getString("type").equals("audio");
                if (path.equals("Browse.ashx") && (id == null || (outline != null && !station))) {
                    body = answer(id == null ? children(null, null) : sections(id));
                } else if (path.equals("Search.ashx") && query.get("query") != null && !query.get("query").trim().isEmpty()) {
                    body = answer(search(query.get("query")));
                } else if (path.equals("Describe.ashx") && station) {
                    body = answer(new JSONArray().put(publicOutline(outline)));
                } else if (path.equals("Tune.ashx") && station) {
                    type = "audio/x-wav";
                    body = tone(400 + Math.abs(id.hashCode() % 400));
                } else if (path.equals("logo") && station) {
                    type = "image/png";
                    body = logo(new Color(id.hashCode() | 0x808080));
                } else if (path.matches("Browse.ashx|Search.ashx|Describe.ashx")) {
                    body = new JSONObject().put("head", new JSONObject().put("status", "400")
                            .put("fault", id != null ? "Invalid id " + id : "Empty query")).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    body = new byte[0];
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] answer(JSONArray body) throws JSONException {
        return new JSONObject().put("head", new JSONObject().put("status", "200")).put("body", body).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The outlines in the folder of this id (null: the top level) of the type given (null: all). */
    private JSONArray children(String parentId, String type) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject outline : outlines.values()) {
            if (String.valueOf(parentId).equals(String.valueOf(outline.opt("parent"))) && (type == null || type.equals(outline.getString("type"))))
                list.put(publicOutline(outline));
        }
        return list;
    }

    private JSONArray sections(String folderId) throws JSONException {
        JSONArray sections = new JSONArray();
        String[][] kinds = { { "audio", "Stations" }, { "link", "Folders" } };
        for (String[] kind : kinds) {
            JSONArray children = children(folderId, kind[0]);
            if (children.length() > 0)
                sections.put(new JSONObject().put("element", "outline").put("text", kind[1]).put("children", children));
        }
        return sections;
    }

    private JSONArray search(String words) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject outline : outlines.values()) {
            String text = (outline.getString("text") + " " + outline.optString("subtext")).toLowerCase(Locale.ROOT);
            boolean all = outline.getString("type").equals("audio");
            for (String word : words.toLowerCase(Locale.ROOT).trim().split("\\s+"))
                all &= text.contains(word);
            if (all)
                found.put(publicOutline(outline));
        }
        if (found.length() == 0)
            found.put(new JSONObject().put("element", "outline").put("type", "text").put("text", "No stations found for \"" + words + "\""));
        return found;
    }

    private static JSONObject publicOutline(JSONObject outline) throws JSONException {
        JSONObject copy = new JSONObject(outline.toString());
        copy.remove("parent");
        return copy;
    }

    /** Five seconds of a sine tone, 8 kHz 16-bit mono WAV. */
    private static byte[] tone(int frequency) {
        int samples = 8000 * 5;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(b.capacity() - 8).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / 8000)));
        return b.array();
    }

    private static byte[] logo(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++)
                image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
