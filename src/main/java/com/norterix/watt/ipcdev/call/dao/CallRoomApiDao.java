package com.norterix.watt.ipcdev.call.dao;

import com.norterix.watt.ipcdev.CallManager;

/**
 * Room service calls. Every call takes the user token, and results come back through the listener
 * passed in rather than as a return value. registRoom and unRegistRoom create and remove a room by
 * id. addRoomSlave and deleteRoomSlave change one member of a room. A room can be looked up either
 * by id or by name.
 */
public interface CallRoomApiDao {
    /**
     * 获取（无详情）房间列表
     * @param token
     * @param onGetRoomInfosListener
     */
    void getRoomListNoDetailInfo(String token, CallManager.OnGetRoomInfosListener onGetRoomInfosListener);

    /**
     * 获取（有详情）房间信息
     * @param onGetRoomInfosListener
     */
    void getRoomListWithDetailInfo(String token, CallManager.OnGetRoomInfosListener onGetRoomInfosListener);

    /**
     * 获取房间信息
     * @param roomsId
     * @param openRoomListener
     */
    void getRoomInfoByID(String token, String roomsId, CallManager.OnGetRoomInfoListener openRoomListener);

    /**
     * 登记房间
     * @param token 用户令牌。
     * @param roomsId 房间号。
     * @param onGetRetcodeListener 创建/登记房间
     */
    void registRoom(String token, String roomsId, CallManager.OnGetRetcodeListener onGetRetcodeListener);

    /**
     * 注销房间
     * @param token 用户令牌。
     * @param roomsId 房间号。
     * @param onGetRetcodeListener 注销房间
     */
    void unRegistRoom(String token, String roomsId, CallManager.OnGetRetcodeListener onGetRetcodeListener);

    /**
     * 添加房间成员
     * @param token
     * @param roomId
     * @param slaveId
     * @param addRoomSlaveListener
     */
    void addRoomSlave(String token, String roomId, String slaveId, CallManager.OnGetRetcodeListener addRoomSlaveListener);

    /**
     * 删除房间成员
     * @param token
     * @param roomId
     * @param slaveId
     * @param deleteRoomSlaveListener
     */
    void deleteRoomSlave(String token, String roomId, String slaveId, CallManager.OnGetRetcodeListener deleteRoomSlaveListener);

    /**
     * 更新房间名称
     * @param token
     * @param roomId
     * @param roomName
     * @param updateRoomNameListener
     */
    void updateRoomName(String token, String roomId, String roomName, CallManager.OnGetRetcodeListener updateRoomNameListener);

    /**
     * 通过roomName获取房间信息。
     * @param token
     * @param roomName
     * @param openRoomListener
     */
    void getRoomInfoByRoomName(String token, String roomName, CallManager.OnGetRoomInfoListener openRoomListener);
}
