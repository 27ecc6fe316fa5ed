/*
 * Plain result holder with three public fields. Its toString lists them as comma-separated
 * key=value pairs.
 */
package com.garvira.zyit.entity;

public class DeviceControlTaskRetOBRN {
    public int retcode;
    public String keyhash;
    public String description;


    @Override
    public String toString() {
        return "retcode=" + retcode + ", keyhash=" + keyhash + ", description=" + description;
    }
}
