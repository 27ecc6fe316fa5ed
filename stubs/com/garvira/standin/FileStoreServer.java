// Stand-in for the private file store (images and media of devices) on 127.0.0.1, served over HTTP GET.
package com.garvira.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileStoreServer {
    /** Files by name: {"owner" (keyhash), "writetime", "kind" ("image"|"media"), media fields}; bytes kept apart. */
    public final Map<String, JSONObject> files = new java.util.concurrent.ConcurrentHashMap<>();
    public final Map<String, byte[]> data = new java.util.concurrent.ConcurrentHashMap<>();
    /** Tokens the store accepts. */
    public final List<String> tokens = new ArrayList<>();
    private HttpServer http;

    public FileStoreServer start() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/store/"; }

    public void stop() { http.stop(0); }

    public void addImage(String name, String owner, long writeTime, byte[] bytes) throws Exception {
        files.put(name, new JSONObject().put("kind", "image").put("owner", owner).put("writetime", writeTime));
        data.put(name, bytes);
    }

    public void addMedia(String id, String owner, long writeTime, int playtime, int type, int frames, int format, byte[] bytes) throws Exception {
        files.put(id, new JSONObject().put("kind", "media").put("owner", owner).put("writetime", writeTime)
                .put("playtime", playtime).put("type", type).put("frames", frames).put("format", format).put("size", bytes.length));
        data.put(id, bytes);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body;
            if (!tokens.contains(q.get("token"))) {
                body = new JSONObject().put("retcode", 401).toString().getBytes();
            } else if (path.startsWith("/store/images/")) {
                byte[] b = data.get(URLDecoder.decode(path.substring("/store/images/".length()), "UTF-8"));
                body = b != null ? b : new JSONObject().put("retcode", 404).toString().getBytes();
            } else if (path.equals("/store/images") || path.equals("/store/medias")) {
                body = list(path.endsWith("images") ? "image" : "media", q).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        } catch (Exception e) {
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    /** Files of the keyhash written within [start, end], newest first, after skip, at most limit. */
    private JSONObject list(String kind, Map<String, String> q) throws Exception {
        long start = Long.parseLong(q.getOrDefault("start", "0")), end = Long.parseLong(q.getOrDefault("end", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "0")), skip = Integer.parseInt(q.getOrDefault("skip", "0"));
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : files.entrySet()) {
            JSONObject f = e.getValue();
            long t = f.getLong("writetime");
            if (kind.equals(f.getString("kind")) && f.getString("owner").equals(q.get("keyhash")) && t >= start && (end <= 0 || t <= end)) names.add(e.getKey());
        }
        names.sort((a, b) -> Long.compare(files.get(b).optLong("writetime"), files.get(a).optLong("writetime")));
        JSONArray arr = new JSONArray();
        for (int i = skip; i < names.size() && (limit <= 0 || arr.length() < limit); i++) {
            String n = names.get(i);
            JSONObject f = files.get(n);
            if (kind.equals("image")) {
                arr.put(new JSONObject().put("picName", n).put("picContent", Base64.getEncoder().encodeToString(data.get(n))));
            } else {
                arr.put(new JSONObject(f.toString()).put("id", n).put("expiretime", f.getLong("writetime") + 30L * 86400));
            }
        }
        return new JSONObject().put("retcode", 200).put(kind.equals("image") ? "list" : "result", arr);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }
}
