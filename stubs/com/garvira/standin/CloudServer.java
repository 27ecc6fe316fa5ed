// Stand-in for the HTTP cloud (ZOT /newton/ API, HTTP-DNS, FMS) on 127.0.0.1: in-memory state, routes by path.
package com.garvira.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudServer {
    /** One endpoint: gets the decoded request fields, returns the reply JSON. */
    public interface Handler { JSONObject handle(JSONObject req) throws Exception; }

    /** Endpoints by path: "login" for /newton/login, "app/dns/i/list", "fms/newton/feedback" ... */
    public final Map<String, Handler> routes = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();      // account -> user (userId, password, ...)
    public final Map<String, String> tokens = new ConcurrentHashMap<>();         // token -> userId
    public final Map<String, String> refreshTokens = new ConcurrentHashMap<>();  // refreshToken -> userId
    public final Map<String, String> verifyCodes = new ConcurrentHashMap<>();    // account -> last code sent
    /** Named tables of items by id: "devices" (by keyhash), "scenes", "timedTasks", ... */
    public final Map<String, Map<String, JSONObject>> tables = new ConcurrentHashMap<>();
    public final List<JSONObject> requests = new ArrayList<>();
    /** The server directory HTTP-DNS answers with; start() puts this server in it. */
    public final JSONArray dnsServers = new JSONArray();
    public final int tenantId;
    private final AtomicInteger seq = new AtomicInteger(1000);
    private final KeyPair keys;
    private HttpServer http;

    public CloudServer(int tenantId) throws Exception {
        this.tenantId = tenantId;
        java.security.Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
        g.initialize(new ECGenParameterSpec("secp192r1"));
        keys = g.generateKeyPair();
        CloudDevices.register(this);
        CallRooms.register(this);
        CloudAccounts.register(this);
    }

    /** The public key the app must encrypt to (com.alnolor.sdk.utils.crypto.SessionCipher.serverPublicKey). */
    public String publicKey() { return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()); }

    public int port() { return http.getAddress().getPort(); }

    public CloudServer start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        dnsServers.put(new JSONObject().put("id", 1).put("tenantId", tenantId).put("zotDomain", "127.0.0.1")
                .put("zotIp", "127.0.0.1:" + port()).put("xot", "").put("fotaAddr", "")
                .put("serverName", new JSONObject().put("en", "local stand-in")));
        return this;
    }

    public void stop() { if (http != null) http.stop(0); }

    public String newId() { return String.valueOf(seq.incrementAndGet()); }

    public Map<String, JSONObject> table(String name) { return tables.computeIfAbsent(name, k -> new ConcurrentHashMap<>()); }

    /** The user the request's token belongs to, or null (the endpoint then answers 203). */
    public String userOf(JSONObject req) { String t = req.optString("token", ""); return tokens.get(t); }

    public String issueToken(String userId) {
        String t = "tk" + newId() + Long.toHexString(System.nanoTime());
        tokens.put(t, userId);
        return t;
    }

    public static JSONObject ret(int code) throws Exception { return new JSONObject().put("retcode", code); }

    private void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/", "");
        if (path.startsWith("newton/")) path = path.substring(7);
        byte[] out;
        int status = 200;
        try {
            JSONObject req = new JSONObject();
            readForm(ex.getRequestURI().getRawQuery(), req);
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("multipart")) readMultipart(body, req); else readForm(body, req);
            if (req.has("content")) {
                JSONObject env = new JSONObject(req.getString("content"));
                if (env.has("ak")) req = new JSONObject(decrypt(env));
            }
            synchronized (requests) { requests.add(new JSONObject().put("path", path).put("req", req)); }
            req.put("_method", ex.getRequestMethod()).put("_path", path); // REST routes (call rooms): method, and "first/*" for sub-paths
            Handler h = routes.containsKey(path) ? routes.get(path) : routes.get(path.split("/")[0] + "/*");
            if (h == null) { status = 404; out = "{}".getBytes(); }
            else out = h.handle(req).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private String decrypt(JSONObject env) throws Exception {
        Cipher ecies = Cipher.getInstance("ECIES", "BC");
        ecies.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        String sessionKey = new String(ecies.doFinal(Base64.getMimeDecoder().decode(env.getString("ak"))), StandardCharsets.UTF_8);
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getMimeDecoder().decode(sessionKey.trim()), "AES"));
        return new String(aes.doFinal(Base64.getMimeDecoder().decode(env.getString("ct"))), StandardCharsets.UTF_8);
    }

    private static void readForm(String s, JSONObject into) throws Exception {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static void readMultipart(String body, JSONObject into) throws Exception {
        for (String part : body.split("\r\n--")) {
            int n = part.indexOf("name=\""), e = part.indexOf("\r\n\r\n");
            if (n < 0 || e < 0) continue;
            into.put(part.substring(n + 6, part.indexOf('"', n + 6)), part.substring(e + 4).replaceAll("\r\n$", ""));
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int r; (r = in.read(buf)) > 0; ) b.write(buf, 0, r);
        return b.toByteArray();
    }
}
