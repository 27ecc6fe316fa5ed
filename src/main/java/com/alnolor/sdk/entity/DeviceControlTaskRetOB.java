/*
 * Plain result of a device control task: return code, device keyhash, description and raw detail.
 */
package com.alnolor.sdk.entity;

public class DeviceControlTaskRetOB {
    public int retcode;
    public String keyhash;
    public String description;
    public String jsonDetail;

    /**
     * jsonDetail is not printed.
     */
    @Override
    public String toString() {
        return "retcode=" + retcode
                + ", keyhash=" + keyhash
                + ", description=" + description;
    }

}
