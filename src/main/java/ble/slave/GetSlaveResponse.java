/*
 * Decodes the accessory list reply into SlaveWithBle records holding MAC text, name and keyhash.
 * The payload starts with a two-byte big-endian count, then fixed 53-byte records: separator,
 * 6-byte MAC, separator, 16-byte name, separator, 28-byte keyhash. parsePdu runs in the base
 * constructor and again in this one.
 */
package ble.slave;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;
import app.ble.util.ByteDump;
import app.ble.util.BleLog;
import ble.message.BleFrame;

import com.norterix.ble.entity.SlaveWithBle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * 返回当前配件列表信息
 */
public class GetSlaveResponse extends BleFrame {

    private ArrayList<SlaveWithBle> slaves = new ArrayList<>();

    public GetSlaveResponse(byte[] pdu, BleTransport handler) {
        super(pdu, handler);

        // The parsePdu call below reads cmd from the frame again, so this value stays only when
        // pdu is null or shorter than 4 bytes.
        this.cmd = BlePduParser.CmdCode.CMD_Slave_Get_Resp.getCode();
        // The slaves initializer ran after the base constructor's parse and emptied the list, so
        // parsing again refills it.
        parsePdu();

    }

    @Override
    public boolean parsePdu() {
        boolean beSuccess = super.parsePdu();
        try {
            // Payloads under 36 bytes or a failed frame leave slaves as the initializer's empty
            // list.
            if (getDataLen() >= 36 && beSuccess && payload != null) {
                slaves = new ArrayList<SlaveWithBle>();
                ByteBuffer buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
                int count = (payload[0] & 0xff) * (1 << 8)
                        + (payload[1] & 0xff);
                byte[] infoBS = new byte[payload.length - 3];
                System.arraycopy(payload, 3, infoBS, 0, infoBS.length);
                String[] infoSs = new String(infoBS).split("\n");
                int infoCount = infoSs.length;
                byte[] skipBs = new byte[1];
                String skip = new String(skipBs);
                buf.position(2 + 0);
                int had = 0;

                // Example: count bytes 00 02 need 2 + 2 * 53 = 108 payload bytes. A shorter
                // payload throws BufferUnderflowException, which is caught below; the records
                // already added stay and the frame result is still returned.
                for (int i = 0; i < count; i++) {
                    buf.get();
                    byte[] mac = new byte[6];
                    buf.get(mac);
                    buf.get();
                    byte[] name = new byte[16];

                    buf.get(name);
                    buf.get();
                    byte[] struhash = new byte[28];
                    buf.get(struhash);

                    SlaveWithBle slave = new SlaveWithBle();
                    //解析mac
                    String mac2 = ByteDump.toHex(mac, false);
                    slave.mac = mac2.substring(0, 2) + ":" + mac2.substring(2, 4) +
                            ":" + mac2.substring(4, 6) +
                            ":" + mac2.substring(6, 8) +
                            ":" + mac2.substring(8, 10) +
                            ":" + mac2.substring(10, 12);

                    String keyhash = new String(struhash, "UTF-8");
                    slave.keyhash = keyhash;
                    // skip is a string built from a single zero byte, so the name's zero padding
                    // is removed; the keyhash keeps its padding.
                    slave.name = new String(name, "UTF-8").replace(skip, "");
                    slaves.add(slave);
                    had++;
                    String s = "had=" + had + ",i=" + i + ":" + slave;
                    //只对异常的配件信息打印日志
                    if (!keyhash.contains(skip)) {
                        if (slave.mac.indexOf("00") != 0 || slave.mac.lastIndexOf("00") != slave.mac.length() - 3) {
                            continue;
                        }
                    }

                    BleLog.error(count + ":GetSlave-" + had, "i=" + i + ": 错误的配件信息 ,\nbytes" +
                            ".mac=" + ByteDump.toHex(mac, false) + "=" + slave.mac +
                            ",name=" + ByteDump.toHex(name, false) +
                            ",keyhash=" + ByteDump.toHex(struhash, false) + "=" + slave.keyhash);
                }
                String msg = ",size=" + slaves.size() + ",count(parsePdu)=" + count + ",infoBS.len" +
                        "=" + infoBS.length + ", 解析配件信息：" + slaves;
            }

        } catch (Exception e) {
            BleLog.warn("GetSlave", "解析配件信息时错误：" + e);
            e.printStackTrace();
        }

        return beSuccess;
    }

    public ArrayList<SlaveWithBle> getSlaves() {
        return slaves;
    }

}
