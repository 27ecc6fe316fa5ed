/*
 * Builds the request that adds an accessory. The colon-separated MAC text is turned into bytes,
 * then fillPayload writes MAC, type byte, name, accessory key, keyhash and aeskey, separated by
 * newline bytes. The payload is fully built in the constructor, so send or getPdu only needs to
 * encode it.
 */
package ble.slave;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;
import app.ble.util.ByteDump;
import ble.message.BleFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AddSlaveRequest extends BleFrame{

    public AddSlaveRequest(int reqId,
                           String mac_addr,
                           String keyhash,
                           String aeskey,
                           byte accessory_type,
                           String accessory_name,
                           String accessory_key,
                           BleTransport handler) {
        super(reqId, BlePduParser.CmdCode.CMD_Slave_Add_Req, handler);

        if (accessory_name == null) {
            accessory_name = "";
        }
        // Colons are stripped first, so "AA:BB:CC:DD:EE:FF" becomes the hex text AABBCCDDEEFF; a
        // null mac_addr throws NullPointerException.
        byte[] macBS = ByteDump.hexToBytes(mac_addr.replace(":", ""));
        fillPayload(macBS, accessory_type, accessory_name,
                accessory_key, keyhash, aeskey);

        ByteDump.toHex(macBS, true);
    }

    /**
     * Sizes are fixed: 6-byte MAC and key, 28-byte keyhash, 32-byte aeskey, 5 separators, plus the
     * name's encoded length. Longer encodings overflow; shorter ones leave trailing zeros.
     */
    private void fillPayload(byte[] macBS, byte t, String name,
                             String accessory_key, String keyhash, String aeskey) {
        //各字段之间以换行符分隔
        ByteBuffer data = ByteBuffer.allocate(6 + 6 + (1 + name.getBytes().length) + 28 + 32 + 5)
                .order(ByteOrder.BIG_ENDIAN);
        data.put(macBS);
        data.put((byte) 10);
        data.put(t);
        data.put((byte) 10);
        data.put(name.getBytes());
        data.put((byte) 10);
        // accessory_key, keyhash and aeskey must be non-null; only the name gets a default for
        // null.
        data.put(accessory_key.getBytes());

        data.put((byte) 10);
        data.put(keyhash.getBytes());
        data.put((byte) 10);

        data.put(aeskey.getBytes());

        setPayload(data.array());
    }

    @Override
    public boolean parsePdu(){
        return super.parsePdu();
    }
}
