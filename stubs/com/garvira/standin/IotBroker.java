// Stand-in IoT server on 127.0.0.1: answers the link protocol (CONNECT/CONNACK, PING, SYNC events, TRANSMIT), relays between sessions and plays devices.
package com.garvira.standin;

import com.alnolor.client.transmit.TransmitDataChannelUtil;
import com.alnolor.common.ZhuYunIT.payload.BaseFrame;
import com.alnolor.common.ZhuYunIT.payload.ConnackPacket;
import com.alnolor.common.ZhuYunIT.payload.ConnectPacket;
import com.alnolor.common.ZhuYunIT.payload.DisconnectPacket;
import com.alnolor.common.ZhuYunIT.payload.PacketType;
import com.alnolor.common.ZhuYunIT.payload.PingReqFrame;
import com.alnolor.common.ZhuYunIT.payload.PingRespFrame;
import com.alnolor.common.ZhuYunIT.payload.SyncPayloadFrame;
import com.alnolor.common.ZhuYunIT.payload.TransmitFrame;
import com.alnolor.common.endpoint.crypto.KeyHashFormatter;
import com.alnolor.common.endpoint.gen.Event;
import com.alnolor.common.endpoint.gen.EventSyncRequest;
import com.alnolor.common.endpoint.gen.SyncResponseResultType;
import com.alnolor.common.endpoint.gen.TransmitDataInfo;
import com.alnolor.common.endpoint.gen.ZyEventData;
import com.alnolor.common.mqtt.FrameDecoder;
import com.alnolor.sdk.fota.FotaConnector;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class IotBroker {
    private static final int META_SOURCE_APP = 2, META_CHILD = 4, META_TARGET_APP = 0;
    private static final int FLAG_READ = 1, FLAG_READ_ERROR = 2, FLAG_RESPONSE = 16;

    /** A device this server plays: its attributes, its logged-in children and its transmit session keys. */
    public static class Device {
        public final String keyhash;
        public final Map<String, Object> attrs = new ConcurrentHashMap<>();
        public final Set<String> children = ConcurrentHashMap.newKeySet();
        final Map<String, ByteArrayOutputStream> frames = new ConcurrentHashMap<>();
        final TransmitDataChannelUtil transmit = new TransmitDataChannelUtil();
        /** Set for a camera: it answers recorder frames instead of echoing them. */
        public PlayedCamera camera;

        Device(String keyhash, KeyHashFormatter cipher) {
            this.keyhash = keyhash;
            transmit.endpointCipher = cipher;
        }
    }

    final class Session {
        final Socket socket;
        String keyhash;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(BaseFrame frame) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame.toBuffer().array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (keyhash != null) sessions.remove(keyhash, this);
        }
    }

    private final ServerSocket server;
    private final byte[] endpointKey = new byte[16];
    private final KeyHashFormatter cipher;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Set<String> updating = ConcurrentHashMap.newKeySet();
    /** The FOTA server the played devices update from (0: none). */
    public int fotaPort;

    public IotBroker() throws IOException {
        new SecureRandom().nextBytes(endpointKey);
        cipher = new KeyHashFormatter(endpointKey);
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "iot-broker");
        accept.setDaemon(true);
        accept.start();
    }

    /** The server string the app is given: "127.0.0.1:port". */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public Device addDevice(String keyhash) {
        return devices.computeIfAbsent(keyhash, k -> new Device(k, cipher));
    }

    public boolean isConnected(String keyhash) {
        return sessions.containsKey(keyhash);
    }

    /** Online as this server tells the apps: connected, or a device it plays. */
    public boolean isOnline(String keyhash) {
        return sessions.containsKey(keyhash) || devices.containsKey(keyhash);
    }

    public void close() throws IOException {
        server.close();
        for (Session s : sessions.values()) s.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(new Session(socket)), "iot-broker-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Session session) {
        try {
            DataInputStream in = new DataInputStream(session.socket.getInputStream());
            while (true) {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                int first = in.read();
                if (first < 0) break;
                raw.write(first);
                int length = 0, shift = 0, b;
                do {
                    b = in.readUnsignedByte();
                    raw.write(b);
                    length += (b & 0x7F) << shift;
                    shift += 7;
                } while ((b & 0x80) != 0);
                byte[] body = new byte[length];
                in.readFully(body);
                raw.write(body);
                byte type = (byte) (first >> 4);
                BaseFrame frame = type == PacketType.CONNECT.code ? new ConnectPacket() : FrameDecoder.createFrame(type);
                frame.consume(raw.toByteArray(), 1);
                if (!handle(session, frame.resolve(), raw.toByteArray())) break;
            }
        } catch (Exception e) {
            // link closed or broken frame: the session ends
        }
        session.close();
    }

    private boolean handle(Session session, BaseFrame frame, byte[] raw) throws Exception {
        if (frame instanceof ConnectPacket) {
            session.keyhash = Base64.getEncoder().encodeToString(((ConnectPacket) frame).keyhash);
            Session old = sessions.put(session.keyhash, session);
            if (old != null) {
                old.send(eventFrame(0, new Event("zot", data(0, "APPRemoteLogin@zot", 0, 1, "", 0), null, session.keyhash, null, META_TARGET_APP << 4)));
            }
            session.send(new ConnackPacket(ConnackPacket.ACCEPTED, endpointKey));
            for (Device d : devices.values()) {
                session.send(eventFrame(0, new Event("zot", data(0, "online@zot", 0, 2, "", 1), d.keyhash, session.keyhash, null, 0)));
            }
        } else if (frame instanceof PingReqFrame) {
            session.send(new PingRespFrame());
        } else if (frame instanceof DisconnectPacket) {
            return false;
        } else if (frame instanceof SyncPayloadFrame) {
            EventSyncRequest request = EventSyncRequest.fromBytes(((SyncPayloadFrame) frame).data);
            for (Event event : request.events) {
                event.source = session.keyhash;
                route(session, event);
            }
            session.send(eventFrame(request.requestId, SyncResponseResultType.SUCCESS, new ArrayList<>()));
        } else if (frame instanceof TransmitFrame) {
            TransmitDataInfo info = new TransmitDataInfo(((TransmitFrame) frame).data);
            String target = info.getTransmitData().getTargetKeyhash();
            Session to = sessions.get(target);
            if (to != null) {
                to.send(new TransmitFrame(((TransmitFrame) frame).data));
            } else {
                echo(session, addDevice(target), info);
            }
        }
        return true;
    }

    /** Hands an event to the session it is meant for, or else plays the device it names (events for the server itself need no answer). */
    private void route(Session from, Event event) {
        String target = event.target != null ? event.target : event.subKeyhash;
        Session to = target == null ? null : sessions.get(target);
        if (to != null) {
            to.send(eventFrame(0, event));
        } else if (target != null) {
            play(from, addDevice(target), event);
        }
    }

    private void play(Session app, Device device, Event event) {
        ZyEventData in = event.eventData;
        String name = in.getAttrName();
        boolean child = event.subKeyhash != null && !event.subKeyhash.equals(device.keyhash);
        if ("childEndpointLoginReq@zot".equals(name) || "childEndpointLogoutReq@zot".equals(name)) {
            boolean login = name.startsWith("childEndpointLoginReq");
            String childKeyhash = in.getAttrValue1();
            boolean ok = login ? device.children.add(childKeyhash) | true : device.children.remove(childKeyhash);
            ZyEventData out = data(in.getEventId(), login ? "childEndpointLoginResp@zot" : "childEndpointLogoutResp@zot", FLAG_RESPONSE, 1, childKeyhash, ok ? 0 : 1);
            app.send(eventFrame(0, new Event("zot", out, childKeyhash, app.keyhash, device.keyhash, META_CHILD)));
            return;
        }
        int meta = (child ? META_CHILD : 0) | (META_TARGET_APP << 4);
        ZyEventData out;
        if ((in.getEventFlag() & FLAG_READ) != 0) {
            Object value = device.attrs.get(name);
            out = value == null ? data(in.getEventId(), name, FLAG_READ | FLAG_READ_ERROR, 1, "", 0) : valueData(in.getEventId(), name, FLAG_READ, value);
        } else {
            Object value = in.getAttrType() == 2 ? (Object) in.getAttrValue2() : in.getAttrValue1();
            if (in.getAttrType() == 4) {
                ByteArrayOutputStream parts = device.frames.computeIfAbsent(name, k -> new ByteArrayOutputStream());
                if (in.getCurrentFrame() <= 1) parts.reset();
                if (in.getAttrValue3() != null) parts.write(bytes(in.getAttrValue3()), 0, in.getAttrValue3().remaining());
                if (in.getCurrentFrame() < in.getTotalFrames()) return;
                value = parts.toByteArray();
            }
            device.attrs.put(name, value);
            out = valueData(in.getEventId(), name, FLAG_RESPONSE, value);
            if (FotaConnector.account.equals(name) && "bin".equals(value)) update(device);
        }
        app.send(eventFrame(0, new Event("zot", out, device.keyhash, app.keyhash, event.subKeyhash, meta)));
    }

    /** Told to update its firmware: asks the FOTA server for the newest, reports its download progress, then the version it runs. */
    private void update(Device device) {
        if (fotaPort == 0 || !updating.add(device.keyhash)) return; // one update at a time
        Thread t = new Thread(() -> {
            try (Socket fota = new Socket(InetAddress.getLoopbackAddress(), fotaPort)) {
                byte[] kh = device.keyhash.getBytes(StandardCharsets.UTF_8);
                JSONObject check = new JSONObject(new String(fota(fota, 0x12, new JSONObject().put("keyhash", device.keyhash).toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
                if (check.optBoolean("newest", true)) return;
                for (int p = 20; p <= 100; p += 20) {
                    Thread.sleep(500);
                    fota(fota, 0x03, ByteBuffer.allocate(1 + kh.length).put((byte) p).put(kh).array());
                }
                fota(fota, 0x00, ByteBuffer.allocate(3 + kh.length).put(FotaServer.ver(check.getString("newestVer"))).put(kh).array());
            } catch (Exception e) {
                // no FOTA server or no newer firmware: the device stays as it is
            } finally {
                updating.remove(device.keyhash);
            }
        }, "played-device-fota");
        t.setDaemon(true);
        t.start();
    }

    /** One FOTA frame (type, length, three header bytes, body); returns the reply's body. */
    private static byte[] fota(Socket s, int type, byte[] body) throws IOException {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeByte(type);
        out.writeInt(3 + body.length);
        out.write(new byte[]{1, 0, 0});
        out.write(body);
        out.flush();
        DataInputStream in = new DataInputStream(s.getInputStream());
        in.readUnsignedByte();
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        return Arrays.copyOfRange(reply, 4, reply.length);
    }

    /** Decrypts a transmit through the device's session keys and sends the content back the same way. */
    private void echo(Session app, Device device, TransmitDataInfo request) {
        TransmitDataInfo received = device.transmit.processReceivedData(request);
        if (received == null) return;
        TransmitDataInfo.ZYTransmitDataItem in = received.getTransmitData();
        if (!in.isRequest()) return;
        byte[] content = device.camera == null ? null : device.camera.answer(in.getPayloadSubContent());
        TransmitDataInfo.ZYTransmitDataItem out = new TransmitDataInfo.ZYTransmitDataItem(in.getSeqNum(), content != null ? content : in.getPayloadSubContent(),
                device.keyhash, in.getSourceKeyhash(), ZYTransmitDataEnumTypes.TransmitEndpointToEndpointType.DevToApp.getV(),
                ZYTransmitDataEnumTypes.TransmitAuthType.NOAUTH.getV(), in.getEncryptType(), 0,
                ZYTransmitDataEnumTypes.TransmitACKType.ResponseSuccess.getV());
        out.setRequest(false);
        out.setIsZyContent(in.isZyContent());
        app.send(new TransmitFrame(device.transmit.sendTransmitData(out, in.getSeqNum(), null).createNewBuffer()));
    }

    private static ZyEventData valueData(int id, String name, int flag, Object value) {
        if (value instanceof Integer) return data(id, name, flag, 2, "", (Integer) value);
        if (value instanceof byte[]) {
            ZyEventData d = data(id, name, flag, 4, "", 0);
            d.setAttrValue3(ByteBuffer.wrap((byte[]) value));
            return d;
        }
        return data(id, name, flag, 1, String.valueOf(value), 0);
    }

    private static ZyEventData data(int id, String name, int flag, int type, String value1, int value2) {
        return new ZyEventData(id, name, flag, type, value1, value2, 1, 1, null);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] b = new byte[buffer.remaining()];
        buffer.duplicate().get(b);
        return b;
    }

    private static SyncPayloadFrame eventFrame(int requestId, Event event) {
        return eventFrame(requestId, SyncResponseResultType.SUCCESS, new ArrayList<>(Collections.singletonList(event)));
    }

    private static SyncPayloadFrame eventFrame(int requestId, SyncResponseResultType status, List<Event> events) {
        try {
            return new SyncPayloadFrame(false, new EventSyncRequest(requestId, status, events).toBytes(), false, 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
