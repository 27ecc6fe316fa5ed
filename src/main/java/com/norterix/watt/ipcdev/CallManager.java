/*
 * Client for a call-room server. A lazily created singleton holds the server base URL, tenant id
 * and token. It forwards each room operation (register, remove, query, rename, add or delete slave
 * members) to CallRoomApi, together with that URL, a fresh parameter map and the caller's
 * listener. Before every request, getBaseParams lets an optional ZYSDKTokenParamsListener refresh
 * the tenant id and token, so credentials supplied later are picked up without extra calls. Call
 * setServerInfo before any request, because baseUrl starts empty. Results come back only through
 * the listener interfaces declared here.
 */
package com.norterix.watt.ipcdev;

import com.norterix.watt.ipcdev.call.CallRoomApi;
import com.norterix.watt.ipcdev.call.dao.CallRoomApiDao;
import com.norterix.watt.ipcdev.call.dao.ZYSDKTokenParamsListener;
import com.norterix.watt.ipcdev.call.entity.CallRoom;

import java.util.ArrayList;
import java.util.HashMap;

public class CallManager implements CallRoomApiDao {

    private String TAG = "ZYITCallManager";

    /**
     * Result callback for the two room-list queries, getRoomListWithDetailInfo and
     * getRoomListNoDetailInfo.
     */
    public interface OnGetRoomInfosListener{

        /**
         * 获取到房间信息
         * @param success
         * @param retcode
         * @param callRoomArrayList
         * @param msg
         * @param link
         */
        void onGetRoomInfoList(boolean success, int retcode, ArrayList<CallRoom> callRoomArrayList, String msg, String link);
    }

    /**
     * Result callback for operations that report only a status: register, unregister, rename, and
     * adding or deleting a slave member.
     */
    public interface OnGetRetcodeListener{

        /**
         * 获取操作结果
         * @param success
         * @param retcode
         * @param msg
         * @param link
         */
        void onGetRetcode(boolean success, int retcode, String msg, String link);
    }

    /**
     * Result callback for the two single-room lookups, by ID and by room name.
     */
    public interface OnGetRoomInfoListener{

        /**
         * 获取到房间信息
         * @param success
         * @param retcode
         * @param callRoom
         * @param msg
         * @param link
         */
        void onGetRoomInfo(boolean success, int retcode, CallRoom callRoom, String msg, String link);
    }


    private static CallManager instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so server
     * info and credentials set through it are shared by every caller.
     */
    public static CallManager getInstance(){
        if(instance == null)
            instance = new CallManager();
        return instance;
    }

    /**
     * Sent as the version entry in every request's parameter map.
     */
    private final String version = "3.0.0";
    /**
     * Stays empty until setServerInfo runs with a non-null callPath, and requests made before then
     * receive the empty string as their URL.
     */
    private String baseUrl = "";
    private CallRoomApi callRoomApi;
    private int tenantId;
    private String token;
    /**
     * Optional source of current credentials, consulted by getBaseParams before each request.
     */
    private ZYSDKTokenParamsListener listenerZYSDKTokenParams;

    private CallManager(){
        callRoomApi = new CallRoomApi();
    }

    /**
     * 设置CallServer相关信息
     * @param isSSL
     * @param host
     * @param port
     * @param callPath
     */
    public void setServerInfo(boolean isSSL, String host, int port, String callPath){
        if(callPath == null)
            return;
        this.baseUrl = (isSSL ? "https://":"http://") + host + ":" + port + "/" + callPath;
    }

    public void setTenantId(int tenantId){
        this.tenantId = tenantId;
    }

    public void setToken(String token){
        this.token = token;
    }

    public int getTenantId(){
        return this.tenantId;
    }

    public String getToken(){
        return this.token;
    }

    public void setListenerZYSDKTokenParams(ZYSDKTokenParamsListener listener){
        listenerZYSDKTokenParams = listener;
    }

    public ZYSDKTokenParamsListener getListenerZYSDKTokenParams() {
        return listenerZYSDKTokenParams;
    }

    /**
     * Builds a new map for each request with tenantId, token and version. If a credential listener
     * is set, its tenant id replaces the stored one only when greater than zero, and its token
     * only when non-null. A listener returning 0 or null therefore leaves the last values in
     * place. The refreshed values are stored in the fields, not just used for this map.
     */
    private HashMap<String,Object> getBaseParams(){
        if(listenerZYSDKTokenParams != null){
            int reTenantId = listenerZYSDKTokenParams.getTenantId();
            String reToken = listenerZYSDKTokenParams.getToken();
            if(reTenantId > 0)
                setTenantId(reTenantId);
            if(reToken != null)
                setToken(reToken);
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("tenantId", tenantId);
        params.put("token", token);
        params.put("version", version);
        return params;
    }

    /**
     * 注册房间
     * @param roomMasterDevKeyhash
     * @param roomName
     */
    @Override
    public void registRoom(String roomMasterDevKeyhash, String roomName, OnGetRetcodeListener onGetRetcodeListener) {
        // Every room operation follows this pattern: the caller's arguments, fresh base params and
        // the current baseUrl go to CallRoomApi, which reports through the given listener.
        callRoomApi.registRoom(roomMasterDevKeyhash, roomName, getBaseParams(), baseUrl, onGetRetcodeListener);
    }

    /**
     * 销毁房间
     * @param roomID
     * @param roomMasterDevKeyhash
     */
    @Override
    public void unRegistRoom(String roomID, String roomMasterDevKeyhash, OnGetRetcodeListener onGetRetcodeListener) {
        callRoomApi.unRegistRoom(roomID, roomMasterDevKeyhash, getBaseParams(), baseUrl, onGetRetcodeListener);
    }

    /**
     * 获取房间信息
     * @param roomID
     * @param roomMasterDevKeyhash
     */
    @Override
    public void getRoomInfoByID(String roomID, String roomMasterDevKeyhash, OnGetRoomInfoListener onGetRoomInfoListener) {
        callRoomApi.getRoomInfoByID(roomID, roomMasterDevKeyhash, getBaseParams(), baseUrl, onGetRoomInfoListener);
    }

    /**
     * 获取房间信息
     * @param roomMasterDevKeyhash
     * @param roomName
     * @param onGetRoomInfoListener
     */
    @Override
    public void getRoomInfoByRoomName(String roomMasterDevKeyhash, String roomName, OnGetRoomInfoListener onGetRoomInfoListener) {
        callRoomApi.getRoomInfoByRoomName(roomMasterDevKeyhash, roomName, getBaseParams(), baseUrl, onGetRoomInfoListener);
    }

    /**
     * 获取房间列表，返回详细信息
     * @param roomMasterDevKeyhash
     * @param onGetRoomInfosListener
     */
    @Override
    public void getRoomListWithDetailInfo(String roomMasterDevKeyhash, OnGetRoomInfosListener onGetRoomInfosListener) {
        callRoomApi.getRoomListWithDetailInfo(roomMasterDevKeyhash, getBaseParams(), baseUrl, onGetRoomInfosListener);
    }

    /**
     * 获取房间列表，返回简要信息
     * @param roomMasterDevKeyhash
     * @param onGetRoomInfosListener
     */
    @Override
    public void getRoomListNoDetailInfo(String roomMasterDevKeyhash, OnGetRoomInfosListener onGetRoomInfosListener) {
        callRoomApi.getRoomListNoDetailInfo(roomMasterDevKeyhash, getBaseParams(), baseUrl, onGetRoomInfosListener);
    }

    /**
     * 修改房间名称
     * @param roomID
     * @param roomMasterDevKeyhash
     * @param roomName
     * @param onGetRetcodeListener
     */
    @Override
    public void updateRoomName(String roomID, String roomMasterDevKeyhash, String roomName, OnGetRetcodeListener onGetRetcodeListener) {
        callRoomApi.updateRoomName(roomID, roomMasterDevKeyhash, roomName, getBaseParams(), baseUrl, onGetRetcodeListener);
    }

    /**
     * 添加房间从成员
     * @param slaveChildKeyhashOrUserId
     * @param roomID
     * @param roomMasterDevKeyhash
     */
    @Override
    public void addRoomSlave(String slaveChildKeyhashOrUserId, String roomID, String roomMasterDevKeyhash, OnGetRetcodeListener onGetRetcodeListener) {
        callRoomApi.addRoomSlave(slaveChildKeyhashOrUserId, roomID, roomMasterDevKeyhash, getBaseParams(), baseUrl, onGetRetcodeListener);
    }

    /**
     * 删除房间从成员
     * @param slaveChildKeyhashOrUserId
     * @param roomID
     * @param roomMasterDevKeyhash
     */
    @Override
    public void deleteRoomSlave(String slaveChildKeyhashOrUserId, String roomID, String roomMasterDevKeyhash, OnGetRetcodeListener onGetRetcodeListener) {
        callRoomApi.deleteRoomSlave(slaveChildKeyhashOrUserId, roomID, roomMasterDevKeyhash, getBaseParams(), baseUrl, onGetRetcodeListener);
    }

}
