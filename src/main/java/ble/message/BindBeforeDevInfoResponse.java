/*
 * Decodes a device reply whose payload is newline-separated text into a keyhash, a type number and
 * a tenant id. The base constructor calls this class's parsePdu, so these fields are filled during
 * construction; they have no initializers, so the values survive the rest of construction.
 */
package ble.message;

import app.ble.connect.BleTransport;

/**
 * 绑定之前获取的设备绑定信息
 */
public class BindBeforeDevInfoResponse extends BleFrame {

    private String keyhash;
    private int type;
    private int tenantId;

    public BindBeforeDevInfoResponse(byte[] pdu, BleTransport handlerCallback) {
        super(pdu, handlerCallback);
    }

    /**
     * Returns 0 for any text Integer.parseInt rejects, such as an empty line or "x", so a bad
     * number does not fail the parse.
     */
    private int parseIntOrZero(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return i;
    }

    @Override
    public boolean parsePdu() {
        boolean beSuccess = super.parsePdu();
        byte[] data = getPayload();
        if (beSuccess) {
            if (data != null && data.length > 0) {
                if (getDataLen() <= 0) {
                    return false;
                }
                String s = new String(data);
                // Example: a payload "abc\n3\n17" yields keyhash abc, type 3 and tenantId 17;
                // lines past the third are ignored.
                String[] split = s.split("\n");

                // Fewer than three lines reports failure and leaves keyhash null and both numbers 0.
                if (split.length < 3) {
                    return false;
                }
                this.keyhash = split[0];
                this.type = parseIntOrZero(split[1]);
                this.tenantId = parseIntOrZero(split[2]);

            } else {
                return false;
            }

        }
        return beSuccess;
    }

    public String getKeyhash() {
        return keyhash;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ZYGetBindBeforeDevInfo.keyhash=" + keyhash + ",type=" + type + ",tenantId=" + tenantId;
    }

    public int getTenantId() {
        return tenantId;
    }
}
