package unnamed;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's web service (https://api.example/api/v1/), which cannot be reached here:
 * an HTTP server on 127.0.0.1 answering the calls the app makes.
 * - GET users/products?id_token=: the products bought with the Google account the ID token names
 *   ("email" in its payload), as [{"sku":..,"extra":{"valid":..}}] ([] for an account with none),
 *   401 for a token it cannot read.
 * - POST purchases/inapp: a purchase report {"data":..,"signature":..}, kept (getReports).
 * An error answers {"response":{"status":{"code":..,"message":..}}}. A run points the app at it
 * with the system property webservice.url=getBaseUrl().
 */
public class WebApiServer implements HttpHandler {
    private final HttpServer server;
    private final Map<String, JSONArray> products = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private int failStatus = 0;

    public WebApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/", this);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/";
    }

    public synchronized void addProduct(String account, String sku, boolean valid) throws JSONException {
        if (!products.containsKey(account))
            products.put(account, new JSONArray());
        products.get(account).put(new JSONObject().put("sku", sku).put("extra", new JSONObject().put("valid", valid)));
    }

    public synchronized List<JSONObject> getReports() {
        return new ArrayList<>(reports);
    }

    /**
     * From now on every call fails with this HTTP status (0: calls are answered again).
     */
    public synchronized void setFailure(int httpStatus) {
        failStatus = httpStatus;
    }

    public void close() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/api/v1/".length());
        String query = exchange.getRequestURI().getQuery();
        byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
        int status = 200;
        String answer;
        synchronized (this) {
            try {
                if (failStatus != 0) {
                    status = failStatus;
                    answer = error(status, "service unavailable");
                } else if (call.equals("GET users/products")) {
                    String account = accountOf(query);
                    JSONArray list = products.containsKey(account) ? products.get(account) : new JSONArray();
                    status = (account == null) ? 401 : 200;
                    answer = (account == null) ? error(status, "invalid id_token") : list.toString();
                } else if (call.equals("POST purchases/inapp")) {
                    JSONObject report = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    report.getString("data");
                    reports.add(report);
                    answer = new JSONObject().put("response", new JSONObject().put("status", new JSONObject().put("code", 0))).toString();
                } else {
                    status = 404;
                    answer = error(status, "no such call: " + call);
                }
            } catch (JSONException e) {
                status = 400;
                answer = error(status, e.getMessage());
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, (bytes.length == 0) ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The "email" of the ID token in the query, or null.
     */
    private static String accountOf(String query) {
        for (String param : (query != null) ? query.split("&") : new String[0]) {
            String[] parts = param.startsWith("id_token=") ? param.substring(9).split("\\.") : new String[0];
            try {
                if (parts.length >= 2)
                    return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getString("email");
            } catch (JSONException | IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("response", new JSONObject().put("status", new JSONObject().put("code", code).put("message", message))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
