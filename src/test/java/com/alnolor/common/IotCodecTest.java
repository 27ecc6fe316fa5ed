package com.alnolor.common;

import android.app.Application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnolor.client.transmit.TransmitDataChannelUtil;
import com.alnolor.common.ZhuYunIT.payload.BaseFrame;
import com.alnolor.common.ZhuYunIT.payload.PingReqFrame;
import com.alnolor.common.ZhuYunIT.payload.SyncPayloadFrame;
import com.alnolor.common.ZhuYunIT.payload.SyncSignedFrame;
import com.alnolor.common.ZhuYunIT.payload.TransmitFrame;
import com.alnolor.common.endpoint.crypto.KeyHashFormatter;
import com.alnolor.common.endpoint.gen.Event;
import com.alnolor.common.endpoint.gen.EventSyncRequest;
import com.alnolor.common.endpoint.gen.TransmitDataInfo;
import com.alnolor.common.endpoint.gen.ZyEventData;
import com.alnolor.common.mqtt.FrameDecoder;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitACKType;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitAuthType;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitEncryptType;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitEndpointToEndpointType;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitQOSLevelType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IotCodecTest {
    private static final String APP = keyhash(1), DEV = keyhash(2), CHILD_A = keyhash(3), CHILD_B = keyhash(4);

    private static String keyhash(int seed) {
        byte[] b = new byte[20];
        Arrays.fill(b, (byte) (seed * 37));
        return Base64.getEncoder().encodeToString(b);
    }

    private static List<BaseFrame> decodeInChunks(byte[] wire, int split) throws Exception {
        List<BaseFrame> frames = new ArrayList<>();
        FrameDecoder decoder = new FrameDecoder();
        decoder.addListener(frames::add);
        decoder.decode(Arrays.copyOfRange(wire, 0, split));
        decoder.decode(Arrays.copyOfRange(wire, split, wire.length));
        return frames;
    }

    @Test
    public void framesWithLongLengthsSurviveSplitReads() throws Exception {
        byte[] body = new byte[300];
        Arrays.fill(body, (byte) 7);
        byte[] transmit = new TransmitFrame(body).toBuffer().array();
        assertEquals(0x31, transmit[0] & 0xFF);
        Event event = new Event("zot", new ZyEventData(5, "power", 0, 1, "on", 0, 1, 1, null), null, DEV, null, 3);
        byte[] sync = new SyncSignedFrame(new EventSyncRequest(5, null, Collections.singletonList(event)).toBytes()).toBuffer().array();
        byte[] ping = new PingReqFrame().toBuffer().array();
        ByteBuffer wire = ByteBuffer.allocate(transmit.length + sync.length + ping.length).put(transmit).put(sync).put(ping);

        List<BaseFrame> frames = decodeInChunks(wire.array(), transmit.length + 3);

        assertEquals(3, frames.size());
        assertArrayEquals(body, ((TransmitFrame) frames.get(0)).data);
        EventSyncRequest decoded = EventSyncRequest.fromBytes(((SyncPayloadFrame) frames.get(1)).data);
        assertEquals("on", decoded.events.get(0).eventData.getAttrValue1());
        assertEquals(DEV, decoded.events.get(0).target);
        assertNull(decoded.status);
        assertTrue(frames.get(2) instanceof PingReqFrame);
    }

    @Test
    public void highSequenceNumbersAndAllExtensionsRoundTrip() {
        TransmitDataInfo.ZYTransmitDataItem item = new TransmitDataInfo.ZYTransmitDataItem(40000, "hi".getBytes(StandardCharsets.UTF_8), APP, DEV,
                TransmitEndpointToEndpointType.AppToDev.getV(), TransmitAuthType.AuthPeriodExipre.getV(), TransmitEncryptType.NO.getV(), 1, 0);
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 9);
        item.addExendInfo(new TransmitDataInfo.ZYTransmitExtendDataAesSessionKey(key));
        item.addExendInfo(new TransmitDataInfo.ZYTransmitExtendTimeout(300));
        item.addExendInfo(new TransmitDataInfo.ZYTransmitExtendDataChildDevInfo(CHILD_A, CHILD_B));

        TransmitDataInfo parsed = new TransmitDataInfo(new TransmitDataInfo(item, 40000).createNewBuffer());

        assertEquals(40000, parsed.getRequestId());
        TransmitDataInfo.ZYTransmitPayloadInfo payload = parsed.getTransmitData().getPayloadInfo();
        assertArrayEquals(key, payload.findExtendDataAesSessionKeyInfo().getSessionKey16Byte());
        assertEquals(300, payload.findExtendDataOfTimeout().getTimeout());
        assertEquals(CHILD_A, payload.findExtendDataOfChildDev().getSourceChildDev());
        assertEquals(CHILD_B, payload.findExtendDataOfChildDev().getTargetChildDev());
        assertEquals("hi", new String(payload.getSubContent(), StandardCharsets.UTF_8));
        assertEquals(APP, parsed.getTransmitData().getSourceKeyhash());
    }

    /** App and device each keep their own session keys; the content must come back decrypted on both ends. */
    private static String roundTrip(TransmitEncryptType encrypt, byte[] appKey, byte[] devKey, AtomicReference<TransmitACKType> ack) {
        TransmitDataChannelUtil app = new TransmitDataChannelUtil(), dev = new TransmitDataChannelUtil();
        app.endpointCipher = new KeyHashFormatter(appKey);
        dev.endpointCipher = new KeyHashFormatter(devKey);
        AtomicReference<String> answer = new AtomicReference<>();
        TransmitDataInfo.ZYTransmitDataItem request = new TransmitDataInfo.ZYTransmitDataItem(7, "ping".getBytes(StandardCharsets.UTF_8), APP, DEV,
                TransmitEndpointToEndpointType.AppToDev.getV(), TransmitAuthType.AuthPeriodExipre.getV(), encrypt.getV(), TransmitQOSLevelType.NeedAck_Auto.getV(), 0);
        request.callbackResult = (data, ok, type, msg) -> {
            ack.set(type);
            answer.set(data == null ? null : new String(data, StandardCharsets.UTF_8));
        };
        byte[] wire = app.sendTransmitData(request, 7, null).createNewBuffer();
        assertTrue(!new String(wire, StandardCharsets.ISO_8859_1).contains("ping") || encrypt == TransmitEncryptType.NO);

        List<TransmitDataInfo> devSent = new ArrayList<>();
        dev.retryHandler = devSent::add;
        TransmitDataInfo got = dev.processReceivedData(new TransmitDataInfo(wire));
        byte[] content = got.getTransmitData().getPayloadSubContent();
        String echoed = new String(content == null ? new byte[0] : content, StandardCharsets.UTF_8) + "-pong";
        TransmitDataInfo.ZYTransmitDataItem response = new TransmitDataInfo.ZYTransmitDataItem(7, echoed.getBytes(StandardCharsets.UTF_8), DEV, APP,
                TransmitEndpointToEndpointType.DevToApp.getV(), TransmitAuthType.NOAUTH.getV(), encrypt.getV(), 0, TransmitACKType.ResponseSuccess.getV());
        response.setRequest(false);
        byte[] back = devSent.isEmpty() || devSent.get(0).getTransmitData().getAckType() == TransmitACKType.ResponseSuccess.getV()
                ? dev.sendTransmitData(response, 7, null).createNewBuffer() : devSent.get(0).createNewBuffer();
        app.processReceivedData(new TransmitDataInfo(back));
        return answer.get();
    }

    @Test
    public void transmitContentComesBackThroughTheSessionCrypto() {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 5);
        AtomicReference<TransmitACKType> ack = new AtomicReference<>();
        assertEquals("ping-pong", roundTrip(TransmitEncryptType.AES, key, key, ack));
        assertEquals(TransmitACKType.ResponseSuccess, ack.get());
        assertEquals("ping-pong", roundTrip(TransmitEncryptType.Normal, key, key, ack));
        assertEquals("ping-pong", roundTrip(TransmitEncryptType.NO, key, key, ack));
    }

    @Test
    public void sessionKeyUnderAnotherEndpointKeyIsAnsweredWithDecryptError() {
        byte[] appKey = new byte[16], devKey = new byte[16];
        Arrays.fill(devKey, (byte) 1);
        AtomicReference<TransmitACKType> ack = new AtomicReference<>();
        roundTrip(TransmitEncryptType.AES, appKey, devKey, ack);
        assertEquals(TransmitACKType.DecryptError, ack.get());
    }

    @Test
    public void replyUnderASessionKeyTheAppLacksFailsTheRequest() {
        byte[] appKey = new byte[16], otherKey = new byte[16];
        Arrays.fill(otherKey, (byte) 1);
        TransmitDataChannelUtil app = new TransmitDataChannelUtil(), other = new TransmitDataChannelUtil();
        app.endpointCipher = new KeyHashFormatter(appKey);
        other.endpointCipher = new KeyHashFormatter(otherKey);
        AtomicReference<String> result = new AtomicReference<>();
        TransmitDataInfo.ZYTransmitDataItem request = new TransmitDataInfo.ZYTransmitDataItem(8, "ping".getBytes(StandardCharsets.UTF_8), APP, DEV,
                TransmitEndpointToEndpointType.AppToDev.getV(), TransmitAuthType.AuthPeriodExipre.getV(), TransmitEncryptType.AES.getV(), TransmitQOSLevelType.NeedAck_Auto.getV(), 0);
        request.callbackResult = (data, ok, type, msg) -> result.set(ok + " " + type);
        app.sendTransmitData(request, 8, null);
        TransmitDataInfo.ZYTransmitDataItem reply = new TransmitDataInfo.ZYTransmitDataItem(8, "pong".getBytes(StandardCharsets.UTF_8), DEV, APP,
                TransmitEndpointToEndpointType.DevToApp.getV(), TransmitAuthType.NOAUTH.getV(), TransmitEncryptType.AES.getV(), 0, TransmitACKType.ResponseSuccess.getV());
        reply.setRequest(false);
        app.processReceivedData(new TransmitDataInfo(other.sendTransmitData(reply, 8, null).createNewBuffer()));
        assertEquals("false DecryptError", result.get());
    }
}
