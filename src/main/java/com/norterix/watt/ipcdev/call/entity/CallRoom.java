/*
 * Holds one room's id, master id and name (the service's sort value), plus its device and user
 * member lists, as filled in by ParseUtil.
 */
package com.norterix.watt.ipcdev.call.entity;

import java.util.ArrayList;

public class CallRoom {
    /**
     * 代表列表中的房间名称：对应房间sort
     */
    private String roomName;
    private String masterId;
    private String roomId;

    /**
     * Both lists stay null until set, so getDevs and getUsers can return null; the setters store
     * the given list itself, not a copy.
     */
    private ArrayList<CallRoomSlave> devs;
    private ArrayList<CallRoomSlave> users;

    public CallRoom(String id, String master, String sort) {
        this.roomName = sort;
        this.masterId = master;
        this.roomId = id;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setDevs(ArrayList<CallRoomSlave> devs) {
        this.devs = devs;
    }

    public void setUsers(ArrayList<CallRoomSlave> users) {
        this.users = users;
    }

    public ArrayList<CallRoomSlave> getDevs() {
        return devs;
    }

    public ArrayList<CallRoomSlave> getUsers() {
        return users;
    }

    @Override
    public String toString() {
        // The lists print through ArrayList.toString, which shows each member's own toString, or
        // null when a list was never set.
        return "CallRoom{" +
                "roomName='" + roomName + '\'' +
                ", masterId='" + masterId + '\'' +
                ", roomId='" + roomId + '\'' +
                ", devs=" + devs +
                ", users=" + users +
                '}';
    }
}
