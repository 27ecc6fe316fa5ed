/*
 * Plain holder for one slave device's mac, name and keyhash, all public and mutable; toString
 * prints unset fields as "null".
 */
package com.norterix.ble.entity;

public class SlaveWithBle {
    public String mac;
    public String name;
    public String keyhash;

    @Override
    public String toString() {
        return "SlaveWithBle{" +
                "mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", keyhash='" + keyhash + '\'' +
                '}';
    }
}
