// Stand-in camera the IoT broker plays: keeps its records and answers the app's recorder frames (SDP offer -> answer with the record's duration, answer or ICE -> its own candidate, CLOSE -> CLOSE); no media flows.
package com.garvira.standin;

import com.norterix.watt.ipcdev.recorder.msg.MsgOfSDP;
import com.norterix.watt.ipcdev.recorder.msg.TransmitRecorderFrame;
import com.norterix.watt.ipcdev.recorder.msg.enums.ActionType;
import com.norterix.watt.ipcdev.recorder.msg.enums.SessionCloseStatus;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlayedCamera {
    /** Its records: file (the "av" of play@zot) -> duration in seconds. */
    public final Map<String, Integer> records = new ConcurrentHashMap<>();
    private final IotBroker.Device device;
    private int lastSid = 0x100;

    public PlayedCamera(IotBroker.Device device) {
        this.device = device;
    }

    /** Adds a camera with one local record (2/cc/rec1.mp4, 90 s) to the broker; returns its keyhash. */
    public static String addTo(IotBroker broker) {
        String keyhash = java.util.Base64.getEncoder().encodeToString("camera-stand-in-0001".getBytes(StandardCharsets.UTF_8));
        IotBroker.Device device = broker.addDevice(keyhash);
        device.camera = new PlayedCamera(device);
        device.camera.records.put("2/cc/rec1.mp4", 90);
        return keyhash;
    }

    /** The file of the last play@zot ("keyhash,av,client,clientType"), or null. */
    private String playedFile() {
        Object play = device.attrs.get("play@zot");
        String[] parts = play == null ? new String[0] : String.valueOf(play).split(",");
        return parts.length > 1 ? parts[1] : null;
    }

    /** The frame the camera sends back for one recorder frame of the app; null for anything else. */
    byte[] answer(byte[] appFrame) {
        TransmitRecorderFrame in = new TransmitRecorderFrame();
        if (!in.onReceived(appFrame)) return null;
        int sid = in.getSid() != 0 ? in.getSid() : ++lastSid;
        ActionType action = in.getActionType();
        if (action == ActionType.CLOSE) return frame(in.getType(), ActionType.CLOSE, sid, 0, new byte[] {(byte) SessionCloseStatus.CLOSE.ordinal()});
        if (action == ActionType.InitSDP) {
            Integer duration = records.get(String.valueOf(playedFile()));
            if (duration == null) return frame(in.getType(), ActionType.CLOSE, sid, 0, new byte[] {(byte) SessionCloseStatus.FileNoExist.ordinal()});
            StringBuilder sdp = new StringBuilder("v=0\r\no=camera " + sid + " 1 IN IP4 127.0.0.1\r\ns=" + playedFile() + "\r\nt=0 0\r\n");
            for (String line : ((MsgOfSDP) in.getMsg()).getInfo().split("\r?\n")) {
                if (line.startsWith("m=")) sdp.append(line).append("\r\na=sendonly\r\n");
            }
            byte[] text = sdp.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer body = ByteBuffer.allocate(2 + text.length).putShort((short) (int) duration).put(text);
            return frame(in.getType(), ActionType.AcceptSDP, sid, 2, body.array());
        }
        String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + sid % 1000) + " typ host";
        return frame(in.getType(), ActionType.ICE, sid, 0, candidate.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] frame(int type, ActionType action, int sid, int extendLen, byte[] body) {
        TransmitRecorderFrame out = new TransmitRecorderFrame();
        out.setType(type);
        out.setAction(action.ordinal());
        out.setSid(sid);
        out.setExtendLen((short) extendLen);
        out.setInterContent(body);
        return out.onCreateFrame();
    }
}
