/*
 * Parses a profile response whose payload is newline-separated text into key hash, device type,
 * tenant ID, port, three host strings and pfver. Integer lines pass through parseIntSafe, so a bad
 * number becomes 0 and does not fail the parse. Setters let callers overwrite any field after
 * parsing, and toString joins the three hosts with colons.
 */
package ble.message;

import app.ble.connect.BleTransport;

public class GetProfileResponse extends BleFrame {

    private String keyhash;

    private int fotaPort;

    /**
     * 租户ID
     */
    private int tenantId;


    /**
     * 服务器地址
     */
    private String fotaHost;

    private String fotaSecondary;
    private String fotaTertiary;

    private String pfver;

    private int devType;


    public GetProfileResponse(byte[] mainFramePdu,BleTransport bleMsgHandlerCallback) {

        super(mainFramePdu,bleMsgHandlerCallback);

    }

    /**
     * Returns 0 for any text Integer.parseInt rejects, including null, blank lines or a trailing
     * "\r". For example, "42" gives 42 but "42\r" gives 0.
     */
    private int parseIntSafe(String intStr){
        int intValue;
        try {

            intValue =  Integer.parseInt(intStr);
        }
        catch (Exception e){
            intValue=0;
        }
        return intValue;
    }

    @Override
    public boolean parsePdu() {
        boolean isValid = super.parsePdu();
        byte[] pdu = getPayload();

        // The do/while(false) lets each failed check break straight to the single return.
        do {
            // A failed base parse or an empty payload returns false and changes no field.
            if (!isValid || pdu == null || pdu.length <= 0 || getDataLen() <= 0) {
                isValid = false;
                break;
            }


            // payload 为以换行分隔的属性字符串，至少8项时才解析
            String payloadStr = new String(pdu);
            String[] propertyArray = payloadStr.split("\n");
            this.getClass().getSimpleName();
            // With fewer than 8 lines, all fields keep their previous values and the method
            // returns false.
            if (propertyArray.length < 8) {
                isValid = false;
                break;
            }

            keyhash = propertyArray[0];

            devType = parseIntSafe(propertyArray[1]);


            tenantId = parseIntSafe(propertyArray[2]);


                fotaPort =parseIntSafe(propertyArray[3]);


            fotaHost = propertyArray[4];
            fotaSecondary = propertyArray[5];
            fotaTertiary = propertyArray[6];

            pfver = propertyArray[7];

            this.getClass().getSimpleName();
        } while (false);

        return isValid;

    }

    public String getFotaHost() {
        return fotaHost;
    }


    public int getDevType() {
        return devType;
    }

    public String getKeyhash() {
        return keyhash;
    }

    public int getFotaPort() {
        return fotaPort;
    }

    public int getTenantId() {
        return tenantId;
    }


    public String getPfver() {
        return pfver;
    }



    @Override
    public String toString() {
        return "ZYGetProfile.keyhash=" + keyhash + ",type=" + devType +",tenantId=" + tenantId +",fotaPort=" + fotaPort + ",fotaAddr=" + fotaHost+":"+fotaSecondary+":"+fotaTertiary + ",pfver=" + pfver;
    }


    public void setFotaPort(int fotaPort) {
        this.fotaPort = fotaPort;
    }

    public void setFotaHost(String fotaHost) {
        this.fotaHost = fotaHost;
    }

    public void setFotaSecondary(String fotaSecondary) {
        this.fotaSecondary = fotaSecondary;
    }

    public void setFotaTertiary(String fotaTertiary) {
        this.fotaTertiary = fotaTertiary;
    }

    public String getFotaTertiary() {
        return fotaTertiary;
    }

    public String getFotaSecondary() {
        return fotaSecondary;
    }

    public void setTenantId(int tenantId) {
        this.tenantId = tenantId;
    }

    public void setKeyhash(String keyhash) {
        this.keyhash = keyhash;
    }

    public void setPfver(String pfver) {
        this.pfver = pfver;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }
}
