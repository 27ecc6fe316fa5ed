/*
 * Holds one device's configuration as plain mutable values: a keyhash, type and tenant ids, a
 * profile version, and three FOTA address strings that share a single FOTA port. The constructor
 * sets every field, each field has a getter and a setter, and nothing is checked, so nulls and any
 * int are stored as given.
 */
package app.ble.connect;

public class DeviceConfig {

    private  int deviceTypeId;

    private String  keyhash;

    private String fotaAddress0;

    private String fotaAddress1;

    private String fotaAddress2;

    private int fotaPort;

    private int tenantId;

    private String profileVersion;

    /**
     * Arguments run keyhash, type id, tenant id, port, the three addresses, then profile version.
     * Swapping two int or two String arguments still compiles, so follow this order rather than
     * the field order.
     */
    public DeviceConfig(String keyhash, int deviceTypeId, int tenantId, int fotaPort, String fotaAddress0, String fotaAddress1, String fotaAddress2, String profileVersion) {
        this.keyhash = keyhash;
        this.deviceTypeId = deviceTypeId;
        this.tenantId = tenantId;
        this.fotaPort = fotaPort;
        this.fotaAddress0 = fotaAddress0;
        this.fotaAddress1 = fotaAddress1;
        this.fotaAddress2 = fotaAddress2;
        this.profileVersion = profileVersion;
    }



    public String getKeyhash() {
        return keyhash;
    }

    public void setFotaPort(int fotaPort) {
        this.fotaPort = fotaPort;
    }

    public String getProfileVersion() {
        return profileVersion;
    }

    public int getFotaPort() {
        return fotaPort;
    }

    /**
     * Delegates to Object.toString, so logs show the class name and hash code but no field values.
     */
    @Override
    public String toString() {

        return super.toString();
    }

    public int getTenantId() {
        return tenantId;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setTenantId(int tenantId) {
        this.tenantId = tenantId;
    }

    public void setKeyhash(String keyhash) {
        this.keyhash = keyhash;
    }

    public String getFotaAddress0() {
        return fotaAddress0;
    }

    public void setProfileVersion(String profileVersion) {
        this.profileVersion = profileVersion;
    }

    public void setDeviceTypeId(int deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getFotaAddress1() {
        return fotaAddress1;
    }

    public String getFotaAddress2() {
        return fotaAddress2;
    }

    public void setFotaAddress1(String fotaAddress1) {
        this.fotaAddress1 = fotaAddress1;
    }

    public void setFotaAddress0(String fotaAddress0) {
        this.fotaAddress0 = fotaAddress0;
    }

    public void setFotaAddress2(String fotaAddress2) {
        this.fotaAddress2 = fotaAddress2;
    }
}
