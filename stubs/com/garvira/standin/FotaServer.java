// Stand-in for the FOTA server on 127.0.0.1: TCP frames [type][u32 length][body], answers from the apps, firmware and profiles it holds.
package com.garvira.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import org.json.JSONObject;

public class FotaServer {
    /** App and RN-bundle releases by "appid/packType": the reply fields (version, pack_name, update_title, ...) plus the file. */
    public final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    public final Map<String, byte[]> appFiles = new ConcurrentHashMap<>();
    /** Firmware and profiles by "tenant/mcuType/devType": {"version","force_update"} plus the Bin bytes or profile text. */
    public final Map<String, JSONObject> bins = new ConcurrentHashMap<>();
    public final Map<String, byte[]> binFiles = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    /** Devices by keyhash: tenant, devType, mcuType, binVersion, profileVersion, percentage. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private ServerSocket server;
    private com.sun.net.httpserver.HttpServer http;
    private final java.util.List<Socket> connections = new java.util.concurrent.CopyOnWriteArrayList<>();

    public FotaServer start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    connections.add(s);
                    new Thread(() -> serve(s), "fota-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "fota-server");
        t.setDaemon(true);
        t.start();
        // the same release files over HTTP, for the "url" of a check reply: /apps/<appid>/<packType>/<version>
        http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/apps/", ex -> {
            byte[] file = appFiles.get(ex.getRequestURI().getPath().substring("/apps/".length()));
            ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            if (file != null) ex.getResponseBody().write(file);
            ex.close();
        });
        http.start();
        return this;
    }

    public int port() { return server.getLocalPort(); }

    public String fileUrl(String appid, String packType, String version) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/apps/" + appid + "/" + packType + "/" + version;
    }

    public void stop() throws IOException {
        server.close();
        http.stop(0);
        for (Socket s : connections) s.close();
    }

    public void addApp(String appid, String packType, JSONObject info, byte[] file) {
        apps.put(appid + "/" + packType, info);
        appFiles.put(appid + "/" + packType + "/" + info.optString("version"), file);
    }

    public void addBin(int tenant, int mcuType, int devType, String version, boolean force, byte[] data) throws Exception {
        bins.put(tenant + "/" + mcuType + "/" + devType, new JSONObject().put("version", version).put("force_update", force ? 1 : 0));
        binFiles.put(tenant + "/" + mcuType + "/" + devType, data);
    }

    public void addProfile(int tenant, int mcuType, int devType, String version, String text) throws Exception {
        profiles.put(tenant + "/" + mcuType + "/" + devType, new JSONObject().put("version", version).put("text", text));
    }

    public void addDevice(String keyhash, int tenant, int devType, int mcuType, String binVersion) throws Exception {
        devices.put(keyhash, new JSONObject().put("tenant", tenant).put("devType", devType).put("mcuType", mcuType)
                .put("binVersion", binVersion).put("percentage", 0));
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                int cmd = in.readUnsignedByte();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                ByteBuffer b = ByteBuffer.wrap(body, 3, body.length - 3);
                byte[] reply;
                synchronized (this) {
                    reply = answer(cmd, b);
                }
                out.write(reply);
                out.flush();
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    private byte[] answer(int cmd, ByteBuffer b) throws Exception {
        switch (cmd) {
            case 0x10: return checkApp(json(b));
            case 0x11: return downloadApp(json(b));
            case 0x12: return checkDevice(json(b));
            case 0x13: return devicePercent(json(b));
            case 0x02: case 0x07: return downloadBin(cmd, b);
            case 0x04: return profile(b);
            case 8: case 9: return uploadVersion(cmd, b);
            case 0x03: case 0x00: return deviceReport(cmd, b);
            default: return frame(cmd, 0, "unknown command".getBytes());
        }
    }

    private JSONObject json(ByteBuffer b) throws Exception {
        return new JSONObject(new String(b.array(), b.position(), b.remaining(), StandardCharsets.UTF_8));
    }

    private byte[] checkApp(JSONObject req) throws Exception {
        JSONObject app = apps.get(req.optString("appid") + "/" + req.optString("packType"));
        if (app == null) return frame(0x10, 2, "no such app".getBytes());
        String current = req.optString("currentVersion");
        JSONObject r = new JSONObject(app.toString()).put("currentVer", current)
                .put("newest", compare(current, app.getString("version")) >= 0);
        return frame(0x10, 1, r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private byte[] downloadApp(JSONObject req) throws Exception {
        byte[] file = appFiles.get(req.optString("appid") + "/" + req.optString("packType") + "/" + req.optString("versionNewest"));
        if (file == null) return frame(0x11, 2, "not found".getBytes());
        int pos = (int) Math.min(Math.max(req.optLong("position"), 0), file.length);
        ByteBuffer r = ByteBuffer.allocate(8 + file.length - pos).putInt(file.length).putInt((int) crc(file));
        r.put(file, pos, file.length - pos);
        return frame(0x11, 1, r.array());
    }

    private byte[] checkDevice(JSONObject req) throws Exception {
        JSONObject dev = devices.get(req.optString("keyhash"));
        if (dev == null) return frame(0x12, 0, "keyhash unknown".getBytes());
        JSONObject bin = bins.get(dev.getInt("tenant") + "/" + dev.getInt("mcuType") + "/" + dev.getInt("devType"));
        if (bin == null) return frame(0x12, 2, "no bin".getBytes());
        String cur = dev.getString("binVersion"), newest = bin.getString("version");
        JSONObject r = new JSONObject().put("currentVer", cur).put("newestVer", newest)
                .put("newest", compare(cur, newest) >= 0).put("force_update", bin.optInt("force_update"));
        return frame(0x12, 1, r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private byte[] devicePercent(JSONObject req) throws Exception {
        JSONObject dev = devices.get(req.optString("keyhash"));
        if (dev == null) return frame(0x13, 0, "keyhash unknown".getBytes());
        return frame(0x13, 1, new JSONObject().put("percentage", dev.optInt("percentage")).toString().getBytes());
    }

    private byte[] downloadBin(int cmd, ByteBuffer b) throws Exception {
        int tenant = b.getShort() & 0xffff, mcu = b.getShort() & 0xffff, devType = b.getShort() & 0xffff;
        b.get();
        String keyhash = new String(b.array(), b.position(), b.remaining(), StandardCharsets.UTF_8);
        if (!keyhash.isEmpty() && !devices.containsKey(keyhash)) return frame(cmd, 3, "keyhash unknown".getBytes());
        JSONObject bin = bins.get(tenant + "/" + mcu + "/" + devType);
        if (bin == null) return frame(cmd, 2, "no bin".getBytes());
        byte[] data = binFiles.get(tenant + "/" + mcu + "/" + devType);
        ByteBuffer r = ByteBuffer.allocate((cmd == 0x07 ? 15 : 11) + data.length).put(ver(bin.getString("version")));
        if (cmd == 0x07) r.putInt(data.length).putInt((int) crc(data)).putInt(data.length);
        else r.putInt(data.length).putInt((int) crc(data));
        r.put(data);
        return frame(cmd, 1, r.array());
    }

    private byte[] profile(ByteBuffer b) throws Exception {
        int tenant = b.getShort() & 0xffff, mcu = b.getShort() & 0xffff, devType = b.getShort() & 0xffff;
        JSONObject p = profiles.get(tenant + "/" + mcu + "/" + devType);
        if (p == null) return frame(0x04, 3, "no profile".getBytes());
        byte[] text = p.getString("text").getBytes(StandardCharsets.UTF_8);
        // the client wants at least 18 bytes from the type byte on
        ByteBuffer r = ByteBuffer.allocate(2 + text.length + Math.max(0, 11 - text.length)).putShort((short) text.length).put(text);
        return frame(0x04, 1, r.array());
    }

    private byte[] uploadVersion(int cmd, ByteBuffer b) throws Exception {
        int tenant = b.getShort() & 0xffff, mcu = b.getShort() & 0xffff, devType = b.getShort() & 0xffff;
        String version = (b.get() & 0xff) + "." + (b.get() & 0xff) + "." + (b.get() & 0xff);
        String keyhash = new String(b.array(), b.position(), b.remaining(), StandardCharsets.UTF_8);
        JSONObject dev = devices.get(keyhash);
        if (dev == null) {
            addDevice(keyhash, tenant, devType, mcu, "0.0.0");
            dev = devices.get(keyhash);
        }
        dev.put(cmd == 8 ? "binVersion" : "profileVersion", version);
        JSONObject held = (cmd == 8 ? bins : profiles).get(tenant + "/" + mcu + "/" + devType);
        if (held == null) return frame(cmd, cmd == 8 ? 2 : 3, "not found".getBytes());
        JSONObject r = new JSONObject().put("newest", compare(version, held.getString("version")) >= 0)
                .put("force_update", held.optInt("force_update"));
        return frame(cmd, 1, r.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** From a device: its download percentage (0x03: percentage, keyhash) or the version it runs after a reset (0x00: version, keyhash). */
    private byte[] deviceReport(int cmd, ByteBuffer b) throws Exception {
        byte[] v = new byte[cmd == 0x03 ? 1 : 3];
        b.get(v);
        JSONObject dev = devices.get(new String(b.array(), b.position(), b.remaining(), StandardCharsets.UTF_8));
        if (dev == null) return frame(cmd, 0, "keyhash unknown".getBytes());
        if (cmd == 0x03) dev.put("percentage", v[0] & 0xff);
        else dev.put("binVersion", (v[0] & 0xff) + "." + (v[1] & 0xff) + "." + (v[2] & 0xff));
        return frame(cmd, 1, new byte[0]);
    }

    /** Reply frame: type, length, then origin, protocol version, discard, state and the body. */
    static byte[] frame(int type, int state, byte[] body) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bos);
        out.writeByte(type);
        out.writeInt(4 + body.length);
        out.write(new byte[]{0, 1, 0, (byte) state});
        out.write(body);
        return bos.toByteArray();
    }

    static long crc(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        return c.getValue();
    }

    static byte[] ver(String v) {
        String[] p = v.split("\\.");
        return new byte[]{(byte) Integer.parseInt(p[0]), (byte) Integer.parseInt(p[1]), (byte) Integer.parseInt(p[2])};
    }

    /** Numeric compare of dotted versions, missing parts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? parse(x[i]) : 0, i < y.length ? parse(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int parse(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
}
