package com.norterix.watt.ipcdev.call.entity;

/**
 * One member of a room: a device keyhash or a user id.
 */
public class CallRoomSlave {
    private String id;

    public CallRoomSlave(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
