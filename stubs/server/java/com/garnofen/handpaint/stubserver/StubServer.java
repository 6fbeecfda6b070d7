package com.garnofen.handpaint.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's server (the real one can't be had here): plain HTTP on 127.0.0.1 with the
 * endpoints the app calls. Messages and versions come from messages.json and versions.json in the
 * data folder; reading and deleting messages change the state while it runs. A version's "File"
 * is served as it is, or, when it names a folder, as a zip of that folder's files.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.garnofen.handpaint.stubserver.StubServer -Dexec.args=PORT
 */
public final class StubServer {
    private final HttpServer server;
    private final File dataDir;
    private final JSONArray messages;
    private final JSONObject versions;

    private StubServer(int port, File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        messages = new JSONArray(read(new File(dataDir, "messages.json")));
        versions = new JSONObject(read(new File(dataDir, "versions.json")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the port (0 takes a free one) with the data of the folder. */
    public static StubServer start(int port, File dataDir) throws IOException, JSONException {
        return new StubServer(port, dataDir);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 3001, new File("stubs/server/data"));
        System.out.println("Stand-in server at " + stub.url());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        try {
            // path[0] is the empty text before the first slash: /api/{area}/{action}/...
            String route = path.length > 3 ? path[2] + "/" + path[3] : "";
            if (route.equals("version/check")) {
                JSONObject version = versions.optJSONObject(query.getOrDefault("type", ""));
                if (version == null) {
                    answer(exchange, 200, code(1));
                } else {
                    answer(exchange, 200, code(0).put("VCode", version.getInt("VCode"))
                            .put("VName", version.getString("VName"))
                            .put("Description", version.getString("Description"))
                            .put("MustUpdate", version.getBoolean("MustUpdate")));
                }
            } else if (route.equals("version/getverfile")) {
                JSONObject version = versions.optJSONObject(query.getOrDefault("type", ""));
                if (version == null || !String.valueOf(version.getInt("VCode")).equals(query.get("version"))) {
                    answer(exchange, 404, code(1));
                } else {
                    byte[] body = file(new File(dataDir, version.getString("File")));
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            } else if (route.equals("msg/list") && path.length == 5) {
                int page = Integer.parseInt(query.getOrDefault("page", "1"));
                int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "20"));
                JSONArray rows = new JSONArray();
                for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, messages.length()); i++) {
                    rows.put(messages.getJSONObject(i));
                }
                answer(exchange, 200, code(0).put("Rows", rows).put("PageIndex", page + 1)
                        .put("Total", messages.length()));
            } else if (route.equals("msg/read") && path.length == 6) {
                int index = indexOf(path[4]);
                if (index >= 0) {
                    messages.getJSONObject(index).put("Read", true);
                }
                answer(exchange, 200, code(index >= 0 ? 0 : 1));
            } else if (route.equals("msg/del") && path.length == 6) {
                int index = indexOf(path[4]);
                if (index >= 0) {
                    messages.remove(index);
                }
                answer(exchange, 200, code(index >= 0 ? 0 : 1));
            } else {
                answer(exchange, 404, code(1));
            }
        } catch (JSONException | NumberFormatException e) {
            answer(exchange, 400, "{\"Code\":1}");
        }
    }

    private int indexOf(String id) throws JSONException {
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("Id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("Code", code);
    }

    private static byte[] file(File file) throws IOException {
        if (!file.isDirectory()) {
            return Files.readAllBytes(file.toPath());
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            File[] parts = file.listFiles();
            Arrays.sort(parts);
            for (File part : parts) {
                out.putNextEntry(new ZipEntry(part.getName()));
                out.write(Files.readAllBytes(part.toPath()));
                out.closeEntry();
            }
        }
        return zip.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
