package com.alnolor.client.connection;

import com.alnolor.client.IotClientBase;
import com.alnolor.client.send.EventSendContext;
import com.alnolor.client.transmit.TransmitDataChannelUtil;
import com.alnolor.common.ZhuYunIT.payload.BaseFrame;
import com.alnolor.common.ZhuYunIT.payload.ConnackPacket;
import com.alnolor.common.ZhuYunIT.payload.ConnectPacket;
import com.alnolor.common.ZhuYunIT.payload.DisconnectPacket;
import com.alnolor.common.ZhuYunIT.payload.PingReqFrame;
import com.alnolor.common.ZhuYunIT.payload.PingRespFrame;
import com.alnolor.common.ZhuYunIT.payload.SyncPayloadFrame;
import com.alnolor.common.ZhuYunIT.payload.SyncSignedFrame;
import com.alnolor.common.ZhuYunIT.payload.TransmitFrame;
import com.alnolor.common.endpoint.crypto.KeyHashFormatter;
import com.alnolor.common.endpoint.gen.Event;
import com.alnolor.common.endpoint.gen.EventSyncRequest;
import com.alnolor.common.endpoint.gen.TransmitDataInfo;
import com.alnolor.common.endpoint.gen.ZyEventData;
import com.alnolor.common.mqtt.FrameDecoder;
import com.alnolor.common.mqtt.FrameListener;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TCP link of one client: events go out in SYNC frames, bytes in TRANSMIT frames, and what
 * comes in is handed to the registered event family.
 */
public class ZYConnection implements FrameListener, TransmitDataChannelUtil.RetryHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ZYConnection.class);

    private final IotClientBase client;
    private final TransmitDataChannelUtil transmitUtil = new TransmitDataChannelUtil();
    private ZYEventCallback eventCallback;
    private Socket socket;
    private OutputStream out;

    public ZYConnection(IotClientBase client) {
        this.client = client;
        transmitUtil.retryHandler = this;
    }

    public void registerEventFamily(ZYEventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    public synchronized void open(String host, int port, int keepAlive, byte[] keyhash) throws IOException {
        close();
        final Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), 5000);
        socket = s;
        out = s.getOutputStream();
        send(new ConnectPacket(keepAlive, keyhash));
        Thread reader = new Thread(() -> read(s), "iot-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void close() {
        if (socket == null) {
            return;
        }
        send(new DisconnectPacket());
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
    }

    public synchronized boolean send(BaseFrame frame) {
        if (out == null) {
            LOG.warn("not connected, {} dropped", frame.messageType);
            return false;
        }
        try {
            out.write(frame.toBuffer().array());
            out.flush();
            return true;
        } catch (IOException e) {
            LOG.warn("send failed", e);
            return false;
        }
    }

    private void read(Socket s) {
        FrameDecoder decoder = new FrameDecoder();
        decoder.addListener(this);
        byte[] buf = new byte[4096];
        try {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                decoder.decode(Arrays.copyOf(buf, n));
            }
        } catch (Exception e) {
            LOG.info("link closed: {}", e.toString());
        }
        boolean lost;
        synchronized (this) {
            lost = socket == s;
            if (lost) {
                socket = null;
                out = null;
            }
        }
        client.onLinkClosed(lost);
    }

    @Override
    public void onFrame(BaseFrame frame) {
        try {
            if (frame instanceof ConnackPacket) {
                ConnackPacket connack = (ConnackPacket) frame;
                transmitUtil.endpointCipher = new KeyHashFormatter(connack.endpointKey);
                client.onConnack(connack.returnCode == ConnackPacket.ACCEPTED);
            } else if (frame instanceof SyncPayloadFrame) {
                EventSyncRequest response = EventSyncRequest.fromBytes(((SyncPayloadFrame) frame).data);
                if (eventCallback == null) {
                    return;
                }
                for (Event event : response.events) {
                    eventCallback.onSyncResponseEvent(response.status, event.eventClassFQN, event.eventData, event.source, event.subKeyhash, event.metaFlag);
                }
                if (response.events.isEmpty()) {
                    eventCallback.onSyncResponse(response.status, response.requestId);
                }
            } else if (frame instanceof TransmitFrame) {
                TransmitDataInfo info = transmitUtil.processReceivedData(new TransmitDataInfo(((TransmitFrame) frame).data));
                if (eventCallback != null) {
                    eventCallback.onTransmitData(info);
                }
            } else if (frame instanceof PingReqFrame) {
                send(new PingRespFrame());
            } else if (frame instanceof DisconnectPacket) {
                close();
            }
        } catch (Exception e) {
            LOG.warn("bad frame {}", frame, e);
        }
    }

    public void sendToConnection(String eventFamily, ZyEventData eventData, String targetKeyhash, int metaFlag, String srcSubKeyhash) {
        if (eventData.getAttrValue1() == null) {
            eventData.setAttrValue1("");
        }
        Event event = new Event(eventFamily, eventData, null, targetKeyhash, srcSubKeyhash, metaFlag);
        try {
            send(new SyncSignedFrame(new EventSyncRequest(eventData.getEventId(), null, Collections.singletonList(event)).toBytes()));
        } catch (IOException e) {
            LOG.warn("event not encoded", e);
        }
    }

    public void sendToConnection(String eventFamily, ZyEventData eventData, String targetKeyhash, EventSendContext sendContext, int metaFlag, String srcSubKeyhash) {
        sendToConnection(eventFamily, eventData, targetKeyhash, metaFlag, srcSubKeyhash);
    }

    public void sendToConnection(boolean internal, int mode, byte[] data, String srcKeyhash, String dstKeyhash, boolean isRequest,
                                 ZYTransmitDataEnumTypes.TransmitAuthType authType, ZYTransmitDataEnumTypes.TransmitEncryptType encryptType,
                                 ZYTransmitDataEnumTypes.TransmitQOSLevelType qosLevelType, int reserve,
                                 ZYTransmitDataEnumTypes.CallbackTransmit callbackTransmit, boolean isZyContent) {
        TransmitDataInfo.ZYTransmitDataItem item = new TransmitDataInfo.ZYTransmitDataItem(mode & 0xFFFF, data, srcKeyhash, dstKeyhash,
                ZYTransmitDataEnumTypes.TransmitEndpointToEndpointType.AppToDev.getV(), authType.getV(), encryptType.getV(), qosLevelType.getV(),
                isRequest ? ZYTransmitDataEnumTypes.TransmitACKType.Request.getV() : ZYTransmitDataEnumTypes.TransmitACKType.ResponseSuccess.getV());
        item.setRequest(isRequest);
        item.setIsZyContent(internal || isZyContent);
        item.callbackResult = callbackTransmit;
        onTransmit(transmitUtil.sendTransmitData(item, mode & 0xFFFF, this));
    }

    @Override
    public void onTransmit(TransmitDataInfo info) {
        send(new TransmitFrame(info.createNewBuffer()));
    }
}
