/*
 * Stand-in for the RSong server, on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 port 80
 * (stubs/hosts points api-dev.example there). It keeps users and their listening tokens, serves a
 * catalogue folder (songs.json, a list of {"id","name","artists":[...]}, beside <id>_Stereo.izr,
 * <id>_3D.izr and <id>.png) and takes one token a play. With no folder it serves no songs.
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.ixlalor.rsong.stubs.RSongServer [-Dcatalog=DIR] [-Dtokens=10]
 */
package com.ixlalor.rsong.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSongServer {

    private static HttpServer server;
    private static File catalog;
    private static int newUserTokens;
    private static final Map<String, JSONObject> users = new HashMap<>();

    /** Starts the server, or gives the running one this catalogue and token count and no users. */
    public static synchronized void start(File catalogFolder, int tokens) throws IOException {
        catalog = catalogFolder;
        newUserTokens = tokens;
        users.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/v1/", RSongServer::handle);
            server.start();
        }
    }

    public static void stop() {
        HttpServer running;
        synchronized (RSongServer.class) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    /** Starts the server alone: catalogue folder from -Dcatalog, new users' tokens from -Dtokens. */
    public static void main(String[] args) throws IOException {
        String folder = System.getProperty("catalog", "");
        start(folder.isEmpty() ? null : new File(folder), Integer.getInteger("tokens", 10));
        System.out.println("RSong server on http://127.0.0.1:80/v1/");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/v1/".length()).split("/");
        String method = exchange.getRequestMethod();
        try {
            if (method.equals("POST") && path.length == 1 && path[0].equals("users")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, 200, user(new JSONObject(body).getString("id")).toString());
            } else if (method.equals("GET") && path.length == 3 && path[0].equals("users") && path[2].equals("songs")) {
                if (!users.containsKey(path[1])) {
                    send(exchange, 404, "{}");
                    return;
                }
                String query = exchange.getRequestURI().getQuery();
                int offset = query != null && query.startsWith("offset=") ? Integer.parseInt(query.substring(7)) : 0;
                send(exchange, 200, bundles(offset, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v1/").toString());
            } else if (method.equals("POST") && path.length == 5 && path[0].equals("users") && path[4].equals("play")) {
                JSONObject user = users.get(path[1]);
                if (user == null || findSong(path[3]) == null) {
                    send(exchange, 404, "{}");
                } else if (user.getInt("playCount") < 1) {
                    send(exchange, 403, "{}");
                } else {
                    user.put("playCount", user.getInt("playCount") - 1);
                    send(exchange, 200, new JSONObject().put("playCount",
                            new JSONObject().put("current", user.getInt("playCount"))).toString());
                }
            } else if (method.equals("GET") && path.length == 2 && path[0].equals("files")) {
                File file = catalog == null ? null : new File(catalog, path[1]);
                if (file == null || !file.isFile()) {
                    send(exchange, 404, "{}");
                } else {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
            } else {
                send(exchange, 404, "{}");
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "{}");
        }
    }

    /** The user with this id, made with the new user's tokens the first time. */
    private static JSONObject user(String id) throws JSONException {
        JSONObject user = users.get(id);
        if (user == null) {
            user = new JSONObject().put("id", id).put("name", "Listener").put("active", true)
                    .put("lastLogin", (int) (System.currentTimeMillis() / 1000))
                    .put("playCount", newUserTokens).put("metadata", "{}");
            users.put(id, user);
        }
        return user;
    }

    private static JSONArray songs() throws IOException, JSONException {
        if (catalog == null) {
            return new JSONArray();
        }
        return new JSONArray(new String(Files.readAllBytes(new File(catalog, "songs.json").toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject findSong(String id) throws IOException, JSONException {
        JSONArray songs = songs();
        for (int i = 0; i < songs.length(); i++) {
            if (songs.getJSONObject(i).getString("id").equals(id)) {
                return songs.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray bundles(int offset, String baseUrl) throws IOException, JSONException {
        JSONArray songs = songs();
        JSONArray bundles = new JSONArray();
        for (int i = offset; i < songs.length(); i++) {
            JSONObject song = songs.getJSONObject(i);
            String id = song.getString("id");
            JSONArray artists = new JSONArray();
            JSONArray names = song.getJSONArray("artists");
            for (int a = 0; a < names.length(); a++) {
                artists.put(new JSONObject().put("name", names.getString(a)));
            }
            JSONArray audio = new JSONArray()
                    .put(new JSONObject().put("effect", "3D").put("uri", baseUrl + "files/" + id + "_3D.izr"))
                    .put(new JSONObject().put("effect", "Stereo").put("uri", baseUrl + "files/" + id + "_Stereo.izr"));
            bundles.put(new JSONObject()
                    .put("song", new JSONObject().put("id", id).put("audio", audio))
                    .put("artists", artists)
                    .put("artwork", new JSONArray().put(new JSONObject().put("uri", baseUrl + "files/" + id + ".png")))
                    .put("album", new JSONObject().put("name", song.getString("name"))));
        }
        return bundles;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
