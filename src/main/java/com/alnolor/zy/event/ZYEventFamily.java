/*
 * Sends zot events and raw byte transmissions over a ZYConnection, and routes what comes back to
 * registered listeners. Each sender builds a ZyEventData, encodes its options with
 * ProtocolMetaFlags and ProtocolEventFlags, and hands everything to sendToConnection. It returns
 * the event id as a decimal string, or an error message. Incoming results arrive through the
 * ZYEventCallback methods, which hand work to the ClientStore executor; there flags are decoded, a
 * CallbackEventFunType is chosen, and dispatchCallback calls whichever listener interfaces each
 * entry implements. The listeners set is the state shared between registration and every callback.
 */
package com.alnolor.zy.event;

import com.alnolor.client.send.EventSendContext;
import com.alnolor.client.connection.ZYConnection;
import com.alnolor.client.connection.ZYEventCallback;
import com.alnolor.client.store.ClientStore;
import com.alnolor.common.endpoint.gen.SyncResponseResultType;
import com.alnolor.common.endpoint.gen.TransmitDataInfo;
import com.alnolor.common.endpoint.gen.ZyEventData;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection reaches this object through the ZYEventCallback methods below. The public send
 * methods go out through the same connection.
 */
public class ZYEventFamily implements ZYEventCallback {
    private static final Logger logger = LoggerFactory.getLogger(ZYEventFamily.class);

    /**
     * Every callback method walks this set inside executor tasks, so listeners are notified on an
     * executor thread, not on the connection's calling thread. The field is public, so entries can
     * be added from outside.
     */
    public final Set<ZYEventResponseListenerBase> listeners = new HashSet<>();
    public final ZYConnection connection;
    public int maxDataLength;

    /**
     * Supplies the executor that runs every listener notification, and the auto-response sent from
     * onSyncResponseEvent.
     */
    private final ClientStore store;

    public ZYEventFamily(ZYConnection connection, ClientStore store) {
        this.connection = connection;
        this.store = store;
    }

    private void setMaxDataLength(int maxDataLength) {
        this.maxDataLength = maxDataLength;
    }

    /**
     * Server-bound send with no response requested. Unlike the device senders, the target argument
     * of sendToConnection is null and targetKeyhash goes in the last position.
     */
    public final String sendEventWithoutFlag(final ZyEventData eventData, final String targetKeyhash) {
        eventData.setEventFlag(0);
        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, false, false, ZYEventWithTargetType.SERVER);
        ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, ZYEventQOSType.NONEResponse, false);
        int metaFlagValue = metaFlags.value;
        eventData.setEventFlag(eventFlags.rawValue);

        connection.sendToConnection("zot", eventData, null, metaFlagValue, targetKeyhash);
        return eventData.getEventId() + "";
    }

    /**
     * qos is narrowed to a byte for ProtocolEventFlags, so values above 127 wrap. adjustEventFlag
     * maps qos 1, 2 and 3 to 4, 8 and 12, and any other value to 0.
     */
    public final String sendEventWithQos(final ZyEventData eventData, final String targetKeyhash, int qos) {
        int adjustFlag = adjustEventFlag(qos, 0);
        eventData.setEventFlag(adjustFlag);

        // Device-targeted meta flags with the third option off, matching the null passed last to
        // sendToConnection.
        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, true, false, ZYEventWithTargetType.DEVICE);
        ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, (byte) qos, false);
        int metaFlagInt = metaFlags.value;
        eventData.setEventFlag(eventFlags.rawValue);

        connection.sendToConnection("zot", eventData, targetKeyhash, metaFlagInt, null);

        return eventData.getEventId() + "";
    }

    public final String sendEventWithResponse(final ZyEventData eventData, final String targetKeyhash, final String srcSubKeyhash) {


        // Index 27 of the bit array is the 16s bit. A flag of 4 has bits[27] == 0, so it becomes
        // 20 here, while a flag of 20 is left as it is.
        byte[] eventFlagBits = intToBits(eventData.getEventFlag());
        //当前不需要吃回包时，自己构造需要吃回包
        if (eventFlagBits[27] == 0) {
            eventData.setEventFlag(eventData.getEventFlag() + 16);
        }

        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, true, true, ZYEventWithTargetType.DEVICE);
        // ResponseAttrAfterHandleRequest is the qos value that onSyncResponseEvent compares
        // against when it picks the Qos2 callback types on the receiving side.
        ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, ZYEventQOSType.ResponseAttrAfterHandleRequest, true);
        int metaFlagInt = metaFlags.value;
        eventData.setEventFlag(eventFlags.rawValue);

        // srcSubKeyhash goes in the last position, and the third meta option is set to match it.
        connection.sendToConnection("zot", eventData, targetKeyhash, metaFlagInt, srcSubKeyhash);


        return eventData.getEventId() + "";
    }

    /**
     * Combines the caller-chosen qos of sendEventWithQos with the source keyhash and third meta
     * option of sendEventWithResponse.
     */
    public final String sendEventWithResponseQos(final ZyEventData eventData, final String targetKeyhash, final String srcSubKeyhash, int qos) {
        int adjustFlag = adjustEventFlag(qos, 0);
        eventData.setEventFlag(adjustFlag);

        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, true, true, ZYEventWithTargetType.DEVICE);
        ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, (byte) qos, false);
        int metaFlagInt = metaFlags.value;
        eventData.setEventFlag(eventFlags.rawValue);

        connection.sendToConnection("zot", eventData, targetKeyhash, metaFlagInt, srcSubKeyhash);


        return eventData.getEventId() + "";
    }

    // 发送带数据缓冲的设备事件，maxDataLength 为 0 时不限制长度
    private String sendBufferEvent(int eventId, String name, ByteBuffer buffer, int value3, int value4, String devSubkeyhash, int qos) {
        if (buffer != null && buffer.hasArray()) {
            if (maxDataLength != 0 && buffer.array().length > maxDataLength) {
                return "hex data length is too long";
            }
            ZyEventData eventData = new ZyEventData(eventId, name, 0, 4, null, 0, value3, value4, buffer);
            eventData.setEventFlag(adjustEventFlag(qos, 0));
            ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, true, false, ZYEventWithTargetType.DEVICE);
            ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, (byte) qos, false);
            int metaFlagInt = metaFlags.value;
            eventData.setEventFlag(eventFlags.rawValue);

            connection.sendToConnection("zot", eventData, devSubkeyhash, metaFlagInt, null);
            return eventData.getEventId() + "";
        }
        return "data length is invalid";
    }

    // 同上，附带源子设备 keyhash
    private String sendBufferEventWithSrc(int eventId, String name, ByteBuffer buffer, int value3, int value4, String devSubkeyhash, String srcSubkeyhash, int qos) {
        if (buffer != null && buffer.hasArray()) {
            if (maxDataLength != 0 && buffer.array().length > maxDataLength) {
                return "hex data length is too long";
            }
            ZyEventData eventData = new ZyEventData(eventId, name, 0, 4, null, 0, value3, value4, buffer);
            eventData.setEventFlag(adjustEventFlag(qos, 0));
            ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, true, true, ZYEventWithTargetType.DEVICE);
            ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, (byte) qos, false);
            int metaFlagInt = metaFlags.value;
            eventData.setEventFlag(eventFlags.rawValue);

            connection.sendToConnection("zot", eventData, devSubkeyhash, metaFlagInt, srcSubkeyhash);
            return eventData.getEventId() + "";
        }
        return "data length is invalid";
    }

    /**
     * Splits n big-endian, so 0x12345678 gives [0x12, 0x34, 0x56, 0x78]. The byte cast keeps only
     * the low 8 bits, so the sign-extending >> 24 on a negative n still yields the right top byte;
     * -1 gives four 0xFF bytes.
     */
    private static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        b[3] = (byte) (n & 0xff);



        b[2] = (byte) ((n & 0xff00) >> 8);
        b[1] = (byte) ((n & 0xff0000) >> 16);
        b[0] = (byte) ((n & 0xff000000) >> 24);

        return b;
    }

    /**
     * Writes the lowest bit into index 7 first, then shifts right, so index 0 ends up holding the
     * most significant bit; 5 gives [0,0,0,0,0,1,0,1]. The shift fills a negative byte with ones,
     * but only eight bits are read, so -128 gives [1,0,0,0,0,0,0,0].
     */
    private static byte[] byteToBits(byte b) {
        byte[] array = new byte[8];

        for (int i = 7; i >=0; i--) {
            array[i] = (byte) (b & 1);
            b = (byte) (b >> 1);
        }

        return array;
    }

    /**
     * Concatenates the bit arrays of the four bytes, so index i holds bit 31 - i of n. Index 31 is
     * the 1s bit, 30 the 2s, 29 the 4s, 28 the 8s and 27 the 16s; an input of 16 yields a single 1
     * at index 27. Every call writes the full array to the info log.
     */
    public static byte[] intToBits(int n) {
        byte[] array = new byte[32];

        byte[] nbytes = intToBytes(n);
        int index = 0;
        for (byte nitem : nbytes) {
            byte[] barray = byteToBits(nitem);
            for (byte bitem : barray) {
                array[index ++] = bitem;
            }
        }

        logger.info(n + " bits result=>" + Arrays.toString(array));
        return array;
    }

    /**
     * 更新事件数据flag值
     * @param eventFlag 当前已存在的值
     */
    static private int adjustEventFlag(int eventQos, int eventFlag) {
        byte[] freezeEventBits = intToBits(0);
        if (freezeEventBits[27] == 1) {
            eventFlag = 0xFFFFFFF0;
        }
        switch (eventQos) {
            case 0:
                break;
            case 1:
                eventFlag += 4;
                break;
            case 3:
                eventFlag += 4;
                // 继续累加 case 2 的值
            case 2:
                eventFlag += 8;
                break;
            default:
                break;
        }
        return eventFlag;
    }

    private static int bytesToInt(byte[] values) {
        int b0 = (values[0] << 24) & 0xFF000000;
        int b1 = (values[1] << 16) & 0x00FF0000;
        int b2 = (values[2] << 8) & 0x0000FF00;
        int b3 = values[3] & 0x000000FF;

        return b0 | b1 | b2 | b3;
    }

    private static void noop() {}

    // 向设备发送事件
    public final String sendDevEvent(int eventId, String name, int value2, String devSubkeyhash, int qos) {

        // Builds the event with 2 in the fourth constructor position, value2 in the sixth and no
        // buffer. The returned string is the caller's eventId, read back through getEventId.
        ZyEventData eventData = new ZyEventData(eventId,
                name,
                0,
                2,
                null,
                value2,
                0,
                0,
                null);

        int adjustFlag = adjustEventFlag(qos, 0);
        eventData.setEventFlag(adjustFlag);

        // Meta flags mark a device target with the third option off, matching the null passed last
        // to sendToConnection.
        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, true, false, ZYEventWithTargetType.DEVICE);
        ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, (byte) qos, false);
        int metaFlagInt = metaFlags.value;
        eventData.setEventFlag(eventFlags.rawValue);

        connection.sendToConnection("zot", eventData, devSubkeyhash, metaFlagInt, null);
        return eventData.getEventId() + "";
    }

    // 向设备发送事件，附带源子设备 keyhash
    public final String sendDevEventWithSrc(int eventId, String name, int value2, String devSubkeyhash, String srcSubkeyhash, int qos) {

        // Same event layout and qos handling as sendDevEvent. It differs only in the third meta
        // option and in passing srcSubkeyhash last.
        ZyEventData eventData = new ZyEventData(eventId,
                name,
                0,
                2,
                null,
                value2,
                0,
                0,
                null);

        int adjustFlag = adjustEventFlag(qos, 0);
        eventData.setEventFlag(adjustFlag);

        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, true, true, ZYEventWithTargetType.DEVICE);
        ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, (byte) qos, false);
        int metaFlagInt = metaFlags.value;
        eventData.setEventFlag(eventFlags.rawValue);

        connection.sendToConnection("zot", eventData, devSubkeyhash, metaFlagInt, srcSubkeyhash);
        return eventData.getEventId() + "";
    }

    // 向服务器发送事件
    public final String sendServerEvent(final int eventId, final String appSubkeyhash, final String name, final int value1, final String devSubkeyhash) {
        // The value 1 goes both to the constructor's third position and to setEventFlag before the
        // ProtocolEventFlags value is set. ProtocolEventFlags starts with true here, unlike the
        // device senders.
        final int eventFlag = 1;

        ZyEventData eventData = new ZyEventData(eventId, name, eventFlag, value1, null, 0, 0, 0, null);

        eventData.setEventFlag(eventFlag);
        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, true, false, ZYEventWithTargetType.SERVER);
        ProtocolEventFlags eventFlags = new ProtocolEventFlags(true, ZYEventQOSType.NONEResponse, false);
        int metaFlagInt = metaFlags.value;
        eventData.setEventFlag(eventFlags.rawValue);

        // appSubkeyhash is the target argument and devSubkeyhash the last one, even though the
        // meta target type is SERVER.
        connection.sendToConnection("zot", eventData, appSubkeyhash, metaFlagInt, devSubkeyhash);

        return eventData.getEventId() + "";
    }

    // 按指定目标类型发送事件
    public final String sendDevEventWithType(final int eventId, String devSubkeyhash, String name, int value1, ZYEventWithTargetType targetType) {
        // Built like sendServerEvent, but the caller supplies the meta target type and nothing is
        // passed in the last position.
        final int eventFlag = 1;

        ZyEventData eventData = new ZyEventData(eventId, name, eventFlag, value1, null, 0, 0, 0, null);

        eventData.setEventFlag(eventFlag);
        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, true, false, targetType);
        ProtocolEventFlags eventFlags = new ProtocolEventFlags(true, ZYEventQOSType.NONEResponse, false);
        int metaFlagInt = metaFlags.value;
        eventData.setEventFlag(eventFlags.rawValue);

        connection.sendToConnection("zot", eventData, devSubkeyhash, metaFlagInt, null);

        return eventData.getEventId() + "";
    }

    // 向子设备发送事件，并打印标记位封装前后的对比
    public final String sendDevEventWithTarget(final int eventId, final String name, String parentSubkeyhash, final String devSubkeyhash, final String appSubkeyhash, int qos) {
        final int eventFlag = 0, type = 1, value2 = 0, value4 = 0, value5 = 0;

        // parentSubkeyhash fills the fifth constructor position; the other device senders leave it
        // null.
        ZyEventData eventData = new ZyEventData(eventId, name, eventFlag, type, parentSubkeyhash, value2, value4, value5, null);

        int adjustFlag = adjustEventFlag(qos, 0);
        eventData.setEventFlag(adjustFlag);
        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, true, true, ZYEventWithTargetType.DEVICE);
        ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, (byte) qos, false);
        int metaFlagInt = metaFlags.value;
        eventData.setEventFlag(eventFlags.rawValue);



        // Rebuilds the meta and event flags from their int values and compares them with a fixed
        // meta value and with a flag built by adjustEventFlag. The results go only to standard
        // error and do not change what is sent.
        ProtocolMetaFlags mf = new ProtocolMetaFlags(metaFlags.value);
        ProtocolMetaFlags mMetaFlagInt = new ProtocolMetaFlags(0xF);
        ProtocolEventFlags ef = new ProtocolEventFlags(eventFlags.rawValue);
        ProtocolEventFlags eeff = new ProtocolEventFlags(adjustFlag);
        System.err.println("20220812 test metaFlag封装前后解析对比." +
                "子设备" + metaFlags.equals(mf) + "==" + metaFlags.equals(mMetaFlagInt) + "==" + mf.equals(mMetaFlagInt)
                + ",new=" + metaFlags + ",old=" + mMetaFlagInt);

        System.err.println("20220812 test eventFlag封装前后解析对比." +
                "子设备" + eventFlags.equals(ef) + "==" + eventFlags.equals(ef) + "==" + ef.equals(eeff)
                + ",new=" + eventFlags + ",old=" + eeff);


        // appSubkeyhash travels in the source position, and the third meta option is set to match
        // it.
        connection.sendToConnection("zot", eventData, devSubkeyhash, metaFlagInt, appSubkeyhash);

        return eventData.getEventId() + "";
    }

    // 按 qos 生成事件标记位并向设备发送事件
    public final String sendEventWithFlags(final int eventId, final String subKeyhash, final String parentSubkeyhash, final String destSubkeyhash, int qos) {
        final int eventFlag = 0, type = 1, destKey = 0, value3 = 0, value4 = 0;
        final ZYEventWithTargetType targetType = ZYEventWithTargetType.DEVICE;
        // subKeyhash is placed in the name position of ZyEventData, and parentSubkeyhash in the
        // fifth position.
        ZyEventData eventData = new ZyEventData(eventId, subKeyhash, eventFlag, type, parentSubkeyhash, destKey, value3, value4, null);

        ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, (byte) qos, false);
        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, true, false, targetType);
        int metaFlagInt = metaFlags.value;

        ProtocolMetaFlags mf = new ProtocolMetaFlags(metaFlagInt);
        ProtocolMetaFlags mMetaFlagInt = new ProtocolMetaFlags(0xB);
        ProtocolEventFlags ef = new ProtocolEventFlags(eventFlags.rawValue);

        int qosFlag = adjustEventFlag(qos, 0);
        ProtocolEventFlags eeff = new ProtocolEventFlags(qosFlag);

        int metaFlagInt2 = metaFlags.value;
        eventData.setEventFlag(eventFlags.rawValue);

        // Sends to destSubkeyhash with no source keyhash, matching the third meta option being
        // off.
        connection.sendToConnection("zot", eventData, destSubkeyhash, metaFlagInt2, null);
        return eventData.getEventId() + "";
    }


    /**
     * 发送子设备登入请求。
     */
    public final String sendChildLoginRequest(final String parentSubkeyhash, final String destSubkeyhash) {

        final int value3 = 0, value5 = 0, eventName = 0, eventType = 1;
        final String eventSecondName = "childEndpointLoginReq@zot";

        // Event id is an integer from 0 to 100 inclusive, since Math.random() stays below 1 and
        // the cast truncates.
        int eventId = (int) (Math.random() * 101);

        ZyEventData eventData = new ZyEventData(eventId, eventSecondName, value5, eventType, parentSubkeyhash, value3, eventName, value5, null);
        eventData.setEventFlag(value5);
        // The login and logout requests are the only senders whose meta flags start with false.
        // destSubkeyhash goes in the last position with a null target.
        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(false, true, true, ZYEventWithTargetType.DEVICE);
        ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, (byte) value3, false);
        int metaFlagInt = metaFlags.value;
        eventData.setEventFlag(eventFlags.rawValue);

        // The reply comes back as a childEndpointLoginResp@zot event, which dispatchCallback turns
        // into the child-device login callbacks.
        connection.sendToConnection("zot", eventData, null, metaFlagInt, destSubkeyhash);
        return eventData.getEventId() + "";
    }

    /**
     * 发送子设备登出请求。
     */
    public final String sendChildLogoutRequest(final String parentSubkeyhash, final String destSubkeyhash) {

        final int value3 = 0, value5 = 0, eventName = 0, eventType = 1;
        final String eventSecondName = "childEndpointLogoutReq@zot";

        // Event id is an integer from 0 to 101 inclusive.
        int eventId = (int) (Math.random() * 102);

        ZyEventData eventData = new ZyEventData(eventId, eventSecondName, value5, eventType, parentSubkeyhash, value3, eventName, value5, null);
        eventData.setEventFlag(value5);
        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(false, true, true, ZYEventWithTargetType.DEVICE);
        ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, (byte) value3, false);
        int metaFlagInt = metaFlags.value;
        eventData.setEventFlag(eventFlags.rawValue);
        // The reply is matched in dispatchCallback by the childEndpointLogoutResp@zot name.
        connection.sendToConnection("zot", eventData, null, metaFlagInt, destSubkeyhash);
        return eventData.getEventId() + "";
    }

    private void sendChildEvent(final EventSendContext sendContext, final ZyEventData eventData, final int eventFlag, String deviceKeyHash) {
        connection.sendToConnection("zot", eventData, null, sendContext, eventFlag, deviceKeyHash);
    }

    private void sendEventWithContext(final EventSendContext sendContext, final ZyEventData eventData, final int eventFlag, String deviceKeyHash) {
        connection.sendToConnection("zot", eventData, null, sendContext, eventFlag, deviceKeyHash);
    }

    private String sendInternalBytes(final int mode, final byte[] array, final String keyhash, final String subkeyhash,
                      final boolean isRequest, final ZYTransmitDataEnumTypes.TransmitAuthType transmitAuthType,
                      final ZYTransmitDataEnumTypes.TransmitEncryptType transmitEncryptType,
                      final ZYTransmitDataEnumTypes.TransmitQOSLevelType transmitQOSLevelType,
                      int reserve,
                      final ZYTransmitDataEnumTypes.CallbackTransmit callbackTransmit,
                      boolean isZyContent) {

        if (array == null) {
            return "data is invalid: null";
        }
        connection.sendToConnection(true, mode, array, keyhash, subkeyhash, isRequest, transmitAuthType, transmitEncryptType, transmitQOSLevelType, reserve, callbackTransmit, isZyContent);

        return mode+"";
    }

    /**
     * Raw byte send that bypasses ZyEventData. A null array returns an error string instead of
     * throwing. Success returns mode as a string, not an id, so callers must tell the two outcomes
     * apart by content.
     */
    public final String sendBytes(final int mode, final byte[] array, final String keyhash, final String subkeyhash,
                      final boolean isRequest, final ZYTransmitDataEnumTypes.TransmitAuthType transmitAuthType,
                      final ZYTransmitDataEnumTypes.TransmitEncryptType transmitEncryptType,
                      final ZYTransmitDataEnumTypes.TransmitQOSLevelType transmitQOSLevelType,
                      int reserve,
                      final ZYTransmitDataEnumTypes.CallbackTransmit callbackTransmit,
                      boolean isZyContent) {

        if (array == null) {
            return "data is invalid: null";
        }
        connection.sendToConnection(false, mode, array, keyhash, subkeyhash, isRequest, transmitAuthType, transmitEncryptType, transmitQOSLevelType, reserve, callbackTransmit, isZyContent);

        return mode+"";
    }

    /**
     *
     * @param srcEventData 原来的事件数据
     * @param srcSubKeyhash 目标子设备
     */
    public final String sendResponse(final ZyEventData srcEventData, final String srcSubKeyhash) {

        // Changes the caller's srcEventData in place. A flag of 8 has bits[27] == 0, so it becomes
        // 24.
        byte[] eventFlagBits = intToBits(srcEventData.getEventFlag());

        //当前不需要吃回包时，自己构造需要吃回包
        if (eventFlagBits[27] == 0) {
            srcEventData.setEventFlag(srcEventData.getEventFlag() + 16);
        }

        // Replies to srcSubKeyhash as the target with no source keyhash. onSyncResponseEvent calls
        // this for auto-response writes.
        ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(true, true, false, ZYEventWithTargetType.DEVICE);
        ProtocolEventFlags eventFlags = new ProtocolEventFlags(false, ZYEventQOSType.ResponseAttrAfterHandleRequest, true);
        int metaFlagInt = metaFlags.value;
        srcEventData.setEventFlag(eventFlags.rawValue);

        connection.sendToConnection("zot", srcEventData, srcSubKeyhash, metaFlagInt, null);

        return srcEventData.getEventId() + "";
    }

    private boolean addListener(ZYEventResponseListenerBase listener) {
        if (!listeners.contains(listener)) {
            return listeners.add(listener);
        }
        return false;
    }

    private boolean removeListener(ZYEventResponseListenerBase listener) {
        if (listener != null && listeners.contains(listener)) {
            return listeners.remove(listener);
        }
        return false;
    }

    /**
     * Returns a new set holding only zot, the same name that onSyncResponseEvent filters on.
     * Changing the returned set does not affect this object.
     */
    @Override
    public final Set<String> getEventNames() {
        Set<String> eventNames = new HashSet<>();
        eventNames.add("zot");
        return eventNames;
    }

    /**
     * Any result other than SUCCESS counts as failure. Each listener gets its own executor task
     * with the same success flag and code.
     */
    @Override
    public final void onSyncResponse(final SyncResponseResultType resultType, final int code) {
        final boolean isSuccess = SyncResponseResultType.SUCCESS.equals(resultType);
        for (ZYEventResponseListenerBase listener : listeners) {
            store.getExecutor().submit(new Runnable() {
                @Override
                public final void run() {
                    listener.onEventSyncResponseWithStatus(isSuccess, code);
                }
            });
        }
    }

    @Override
    public final void onSyncResponseEvent(final SyncResponseResultType resultType, String eventName, final ZyEventData eventData, final String srcSubKeyhash, final String destSubkeyhash, final int metaFlag) {
        // Any event name other than zot is ignored. Decoding, the optional auto-response and
        // dispatch all run in one task, so the auto-response goes out before listeners are told. A
        // null eventData decodes as flag 0, and dispatchCallback then returns without notifying
        // anyone.
        if ("zot".equals(eventName)) {
            final ProtocolMetaFlags metaFlags = new ProtocolMetaFlags(metaFlag);

            store.getExecutor().submit(new Runnable() {
                @Override
                public final void run() {

                    final byte[] metaFlagBits = intToBits(metaFlag);

                    final int eventFlagValue = eventData == null ? 0 : eventData.getEventFlag();
                    ProtocolEventFlags eventFlags = new ProtocolEventFlags(eventFlagValue);

                    final boolean isReadValue = eventFlags.read;
                    boolean readError = eventFlags.readError;
                    final boolean isReadAndSuccess = isReadValue && !readError;
                    final byte qosType = eventFlags.qos;
                    // Holds true when the decoded response flag is clear. This value gates both
                    // the auto-response and the Qos2 choice below.
                    final boolean response = !eventFlags.response;//当前包是否需要响应
                    final boolean needSyncResponse = metaFlags.needSyncResponse;
                    final boolean sernderIsAPP = metaFlags.sourceIsApp;
                    final boolean isChildDev = metaFlags.isChildDev;
                    final boolean ignoreBit = !metaFlags.ignoreBit;
                    final boolean qosIsReponse = qosType == ZYEventQOSType.ResponseAttrAfterHandleRequest.ordinal();

                    // Only writes (not reads) with qos AutoResponseAttr trigger sendResponse back
                    // to srcSubKeyhash. For other qos values, any reply is left to the listener.
                    if (!isReadValue && response) {//仅考虑写操作情况
                        if (qosType == ZYEventQOSType.AutoResponseAttr.ordinal()) {
                            sendResponse(eventData, srcSubKeyhash);
                        }
                    }

                    CallbackEventFunType callbackEventFunType;
                    // A non-SUCCESS result always gives Failure. Otherwise the meta child-device
                    // flag picks the ChildDev or Dev family, Qos2 needs both response and
                    // ResponseAttrAfterHandleRequest qos, and a read overrides either. A
                    // successful read addressed to a child device gives Event_Read_ChildDev.
                    if (!SyncResponseResultType.SUCCESS.equals(resultType)) {
                        callbackEventFunType = CallbackEventFunType.Failure;
                    }
                    else if (isChildDev) {
                        callbackEventFunType = response && qosIsReponse ?
                                CallbackEventFunType.Event_Qos2_ChildDev :
                                CallbackEventFunType.Event_Normal_ChildDev;
                        if (isReadValue) {
                            callbackEventFunType = CallbackEventFunType.Event_Read_ChildDev;
                        }
                    }
                    else {
                        callbackEventFunType = response && qosIsReponse ?
                                CallbackEventFunType.Event_Qos2_Dev :
                                CallbackEventFunType.Event_Normal_Dev;
                        if (isReadValue) {
                            callbackEventFunType = CallbackEventFunType.Event_Read_Dev;
                        }
                    }

                    // Reads the flag by bit position for the log line only. bit31 is the 1s bit,
                    // and bit28_29 is the qos field: a flag of 12 has bits[28] = 1 and bits[29] =
                    // 1, giving 1 + 1 * 2 = 3, and a flag of 8 gives 2.
                    final byte[] bits = intToBits(eventFlagValue);
                    final boolean bit31 = bits[31] == 1;
                    final boolean bit30 = isReadValue && bits[30] == 0;
                    final int bit28_29 = bits[29] + bits[28] * 2;
                    final boolean bit27 = bits[27] == 0;

                    // Reads the meta flag the same way, from index 31 (its 1s bit) to index 28
                    // (its 8s bit). These values feed only the log line.
                    final boolean metaFlagsIsChildDev = metaFlagBits[31] == 1;
                    final boolean needSrcKeyhash = metaFlagBits[30] == 1;
                    final boolean needTargetKeyhash = metaFlagBits[29] == 1;
                    final boolean eventWithTargetType = metaFlagBits[28] == 0;

                    logger.info("eventFlag[{}], metaFlag[{}], isRead[{}], bit31[{}], readSuccess[{}], bit30[{}], qos[{}], qosBit[{}], needResponse[{}], bit27[{}], "
                                    + "senderIsApp[{}], needSrcKeyhash[{}], isChildDev[{}], needTargetKeyhash[{}], needSyncResponse[{}], metaBit31[{}], ignoreBit[{}], eventWithTargetType[{}]",
                            eventFlagValue, metaFlag, isReadValue, bit31, isReadAndSuccess, bit30, qosType, bit28_29, response, bit27,
                            sernderIsAPP, needSrcKeyhash, isChildDev, needTargetKeyhash, needSyncResponse, metaFlagsIsChildDev, ignoreBit, eventWithTargetType);

                    // Runs in the same task, after the auto-response and the log line.
                    dispatchCallback(callbackEventFunType, isReadValue, isReadAndSuccess, eventData, srcSubKeyhash, destSubkeyhash);
                }
            });
        }
    }

    /**
     * Declaration order matters: dispatchCallback treats every constant from Event_Normal_ChildDev
     * onward as child-device. New device types must go before it and new child-device types after
     * it.
     */
    public enum CallbackEventFunType {
        Failure,
        Event_Normal_Dev,
        Event_Read_Dev,
        Event_Qos2_Dev,
        Event_Normal_ChildDev,
        Event_Read_ChildDev,
        Event_Qos2_ChildDev,
    }

    private void dispatchCallback(final CallbackEventFunType eventFunType, final boolean isRead, final boolean isReadSuccess, final ZyEventData eventData, final String srcSubkeyhash, final String destSubkeyhash) {
        // A null event reaches no listener, not even on Failure, because the failure callbacks
        // read its id.
        if (eventData == null) {
            return;
        }
        // Failure has ordinal 0, so a failure never takes the child login or logout path.
        final boolean isChildDev = eventFunType.ordinal() >= CallbackEventFunType.Event_Normal_ChildDev.ordinal();
        boolean submitChildDevLoginIn = false, submitChildDevLoginOut = false, isChildDevNeddRspList = false;String submitChildLoginSubKeyhash = null;
        if (isChildDev) {
            // For these two reply names, getAttrValue2 carries an error code where 0 means
            // success, and getAttrValue1 carries the child's subkeyhash. Any other name on a
            // child-device event falls through to the switch below.
            if ("childEndpointLoginResp@zot".equals(eventData.getAttrName())) {//子设备登入响应事件
                submitChildDevLoginIn = true;
                final int errCode = eventData.getAttrValue2();
                isChildDevNeddRspList = errCode == 0;
                submitChildLoginSubKeyhash = eventData.getAttrValue1();
            }
            else if ("childEndpointLogoutResp@zot".equals(eventData.getAttrName())) {//子设备登出响应事件
                submitChildDevLoginOut = true;
                final int errCode = eventData.getAttrValue2();
                isChildDevNeddRspList = errCode == 0;
                submitChildLoginSubKeyhash = eventData.getAttrValue1();
            }
        }
        // Each listener is tested against every interface. When it implements several, each
        // if-else chain below calls only the first match, so the order of the checks sets
        // precedence.
        for (ZYEventResponseListenerBase listener : listeners) {
            if (listener != null) {
                ZYEventResponseWithDevListener withDevListener = listener instanceof ZYEventResponseWithDevListener ?
                        (ZYEventResponseWithDevListener) listener : null;
                ZYEventResponseAndChildDevListener andChildDevListener = listener instanceof
                        ZYEventResponseAndChildDevListener ? (ZYEventResponseAndChildDevListener)listener: null;
                ZYEventResponseListener responseListener = listener instanceof ZYEventResponseListener ?
                        (ZYEventResponseListener)listener: null;
                ZYEventResponseListenerWithResponse withResponseListener = listener instanceof ZYEventResponseListenerWithResponse
                        ? (ZYEventResponseListenerWithResponse)listener: null;

                // Login and logout replies go to one child-device method per listener and then
                // skip the switch. Those listeners do not also get the generic child-device
                // callbacks for the same event.
                if (isChildDev && (submitChildDevLoginIn || submitChildDevLoginOut)) {
                    if (andChildDevListener != null) {
                        if (submitChildDevLoginIn) {
                            andChildDevListener.onIOTSubmitChildDevLoginResult(isChildDevNeddRspList, submitChildLoginSubKeyhash, srcSubkeyhash);
                        }
                        else if (submitChildDevLoginOut) {
                            andChildDevListener.onIOTSubmitChildDevLoginOutResult(isChildDevNeddRspList, submitChildLoginSubKeyhash, srcSubkeyhash);
                        }
                    }
                    else if (responseListener != null) {
                        responseListener.onEventForChildDevLoginOrOut(isChildDevNeddRspList,
                                submitChildDevLoginIn, submitChildLoginSubKeyhash, srcSubkeyhash);
                    }
                    else if (withResponseListener != null) {
                        withResponseListener.onEventForChildDevLoginOrOut(isChildDevNeddRspList,
                                submitChildDevLoginIn, submitChildLoginSubKeyhash, srcSubkeyhash);
                    }
                    continue;
                }

                // Dev cases prefer ZYEventResponseWithDevListener and ChildDev cases prefer
                // ZYEventResponseAndChildDevListener, with ZYEventResponseListener as the
                // fallback. The Qos2 cases try ZYEventResponseListenerWithResponse before that
                // fallback.
                switch (eventFunType) {
                    case Event_Normal_Dev:
                        if (withDevListener != null) {
                            withDevListener.onReceivedIOTEvent(eventData, srcSubkeyhash);
                        }
                        else if (responseListener != null) {
                            responseListener.onEventForAPP(eventData, srcSubkeyhash, isRead, isReadSuccess);
                        }
                        break;
                    case Event_Read_Dev:
                        if (withDevListener != null) {
                            withDevListener.onReadDevIOTEventResult(eventData, srcSubkeyhash, isReadSuccess);
                        }
                        else if (responseListener != null) {
                            responseListener.onEventForAPP(eventData, srcSubkeyhash, isRead, isReadSuccess);
                        }
                        break;
                    case Event_Qos2_Dev:
                        if (withDevListener != null) {
                            withDevListener.onReceivedIOTEventWithNeedResponse(eventData, srcSubkeyhash);
                        }
                        else if (withResponseListener != null ){
                            withResponseListener.onEventForAPPNeedResponse(eventData, srcSubkeyhash);
                        }
                        else if (withResponseListener == null && responseListener != null) {
                            responseListener.onEventForAPP(eventData, srcSubkeyhash, isRead, isReadSuccess);
                        }
                        break;
                    case Event_Normal_ChildDev:
                        if (andChildDevListener != null) {
                            andChildDevListener.onReceivedIOTEventToChildDev(eventData, srcSubkeyhash, destSubkeyhash);
                        }
                        else if (responseListener != null) {
                            responseListener.onEventForChildDev(eventData, srcSubkeyhash, destSubkeyhash, isRead, isReadSuccess);
                        }
                        break;
                    case Event_Read_ChildDev:
                        if (andChildDevListener != null) {
                            andChildDevListener.onReadChildDevIOTEventResult(eventData, srcSubkeyhash, isReadSuccess);
                        }
                        else if (responseListener != null) {
                            responseListener.onEventForChildDev(eventData, srcSubkeyhash, destSubkeyhash, isRead, isReadSuccess);
                        }
                        break;
                    case Event_Qos2_ChildDev:
                        if (andChildDevListener != null) {
                            andChildDevListener.onReceivedIOTEventToChildDevWithNeedResponse(eventData, srcSubkeyhash, destSubkeyhash);
                        }
                        else if (withResponseListener != null) {
                            withResponseListener.onEventForChildDevNeedResponse(eventData, srcSubkeyhash, destSubkeyhash);
                        }
                        else if (withResponseListener == null && responseListener != null) {
                            responseListener.onEventForChildDev(eventData, srcSubkeyhash, destSubkeyhash, isRead, isReadSuccess);
                        }
                        break;
                    // Failure reports only the event id to the older listener types.
                    // ZYEventResponseListenerBaseNew, checked last, receives the whole event and
                    // both keyhashes.
                    case Failure:
                        if (responseListener != null) {
                            responseListener.onEventFailureWithEventId(eventData.getEventId());
                        }
                        else if (withResponseListener != null) {
                            withResponseListener.onEventFailureWithEventId(eventData.getEventId());
                        }
                        else if (listener instanceof ZYEventResponseListenerBaseNew) {
                            ZYEventResponseListenerBaseNew responseListenerBase = (ZYEventResponseListenerBaseNew) listener;
                            responseListenerBase.onFailureIOTEvent(eventData, srcSubkeyhash, destSubkeyhash);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public final void onTransmitData(final TransmitDataInfo transmitDataInfo) {
        // Drops the call when either the info or its transmit data is missing. Everything except
        // the two keyhashes is read on the calling thread; those are read inside the task.
        if (transmitDataInfo == null || transmitDataInfo.getTransmitData() == null) {
            return;
        }

        final boolean zyContent = transmitDataInfo.getTransmitData().isZyContent();
        // Any ack type value up to that of ResponseSuccess counts as success. On failure, the
        // status string is the whole transmitDataInfo.toString().
        final boolean successed = transmitDataInfo.getTransmitData().getAckType() <= ZYTransmitDataEnumTypes.TransmitACKType.ResponseSuccess.getV();
        final boolean isRequest = transmitDataInfo.getTransmitData().isRequest();
        final String status = successed ? "SUCCESS" : transmitDataInfo.toString();
        final int id = transmitDataInfo.getRequestId();
        // A null payload becomes an empty array, so the length checks and callbacks never see
        // null.
        final byte[] payload = transmitDataInfo.getTransmitData().getPayloadSubContent() == null ? new byte[0] : transmitDataInfo.getTransmitData().getPayloadSubContent();
        final boolean hasPayload = payload.length > 0;

        store.getExecutor().submit(new Runnable() {
            @Override
            public final void run() {
                // from is the source keyhash and sender is the target keyhash; they are passed in
                // that order.
                final String from = transmitDataInfo.getTransmitData().getSourceKeyhash();
                final String sender = transmitDataInfo.getTransmitData().getTargetKeyhash();
                for (ZYEventResponseListenerBase listener : listeners) {
                    // Successful requests, and successful replies that carry data, go to the data
                    // callbacks. Failures and empty successful replies go to the status callbacks.
                    // zyContent payloads prefer the two ZY-content listener types.
                    if (successed && (isRequest || (!isRequest && hasPayload))) {//请求或者需要返回数据
                        if (zyContent && listener instanceof ZYOnlyZyContentTransmitListenerInternal) {
                            ZYOnlyZyContentTransmitListenerInternal onlyZyContentTransmitListenerInternal = (ZYOnlyZyContentTransmitListenerInternal) listener;
                            onlyZyContentTransmitListenerInternal.onIOTTransmitDataZYContent(payload, payload.length);
                        }
                        else if (zyContent && listener instanceof ZYOnlyInternalTransmitListener) {
                            ZYOnlyInternalTransmitListener onlyInternalTransmitListener = (ZYOnlyInternalTransmitListener) listener;
                            onlyInternalTransmitListener.onIOTTransmitDataZYContent(payload, payload.length, from, sender);
                        }
                        else if (listener instanceof ALNOLORTransmitStatusListener ) {
                            ALNOLORTransmitStatusListener iotTransmitStatusListener = (ALNOLORTransmitStatusListener) listener;
                            iotTransmitStatusListener.onIOTTransmitData(payload, payload.length, from, sender);
                        }
                        else if (listener instanceof ZYEventResponseListenerBaseNew) {
                            ZYEventResponseListenerBaseNew responseListenerBase = (ZYEventResponseListenerBaseNew) listener;
                            responseListenerBase.onIOTTransmitData(payload, payload.length);
                        }
                    }
                    else {
                        // Only these two listener types receive status.
                        // ZYEventResponseListenerBaseNew and
                        // ZYOnlyZyContentTransmitListenerInternal listeners hear nothing on this
                        // path unless they also implement one of them.
                        if (zyContent && listener instanceof ZYOnlyInternalTransmitListener) {
                            ZYOnlyInternalTransmitListener onlyInternalTransmitListener = (ZYOnlyInternalTransmitListener) listener;

                            onlyInternalTransmitListener.onSyncResponseIOTTransmitWithStatusZYContent(successed, from, id, sender, status);
                        }
                        else if (listener instanceof ALNOLORTransmitStatusListener ) {
                            ALNOLORTransmitStatusListener iotTransmitStatusListener = (ALNOLORTransmitStatusListener) listener;

                            iotTransmitStatusListener.onSyncResponseIOTTransmitWithStatus(successed, from, id, sender, status);
                        }
                    }
                }
            }
        });
    }
}
