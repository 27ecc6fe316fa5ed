/*
 * Sends room-management requests for call rooms over HTTP and hands each result to a CallManager
 * listener. Each public method writes its own fields into the caller's params map, usually the
 * master phone plus a sort or slave value. It then picks a path suffix and HTTP verb and calls
 * NetworkUtil's request. The reply comes back through a NetListener from createNetListener. That
 * listener first parses the return-code envelope with the shared ParseUtil, then runs a per-method
 * ParseCallback, which may turn the payload into a CallRoom or a list before notifying the
 * listener.
 */
package com.norterix.watt.ipcdev.call;

import com.norterix.watt.ipcdev.CallManager;
import com.norterix.watt.ipcdev.call.entity.CallRoom;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallRoomApi {
    /**
     * Second stage of reply handling: receives the already parsed envelope together with the raw
     * body, so callbacks can read fields and still pass the original text on.
     */
    private interface ParseCallback{
        void parse(ParseUtil.NetResponseInfo netInfo, String responseStr);
    }
    private ParseUtil parseUtil = new ParseUtil();
    private ParseUtil getParseUtil(){
        return parseUtil;
    }

    /**
     * Every request goes through this wrapper, so envelope parsing happens once per reply before
     * any method-specific code runs; it runs on whatever thread NetworkUtil calls it on, which is
     * the main thread.
     */
    private NetworkUtil.NetListener createNetListener(final ParseCallback parseCb){
        return new NetworkUtil.NetListener() {
            @Override
            public void call(String json) {
                ParseUtil.NetResponseInfo netInfo = getParseUtil().parseRetcodeInfo(json);
                parseCb.parse(netInfo,json);
            }
        };
    }

    /**
     * existParams is changed in place and must not be null: master and sort are added to the
     * caller's own map, overwriting any earlier values for those keys. As a POST, NetworkUtil
     * sends them form-encoded in the body.
     */
    public void registRoom(String masterPhone, String roomId, HashMap<String,Object> existParams, String httpUrl, final CallManager.OnGetRetcodeListener listener){
        existParams.put("master",masterPhone);
        existParams.put("sort",roomId);
        NetworkUtil.getInstance().request(httpUrl,"POST",existParams,createNetListener(new ParseCallback() {
            @Override
            public void parse(ParseUtil.NetResponseInfo netInfo, String responseStr) {
                if (listener != null){
                    listener.onGetRetcode(netInfo.isSuccess,netInfo.retcode,netInfo.desc,responseStr);
                }
            }
        }));
    }

    /**
     * The room key or number is appended as a path segment, e.g. httpUrl "h" and "5" give "h/5".
     * DELETE is not POST or PUT, so master travels in the query string.
     */
    public void unRegistRoom(String key_or_roomNo, String masterPhone, HashMap<String, Object> existParams, String httpUrl, final CallManager.OnGetRetcodeListener listener){
        existParams.put("master", masterPhone);
        NetworkUtil.getInstance().request(httpUrl+"/"+key_or_roomNo,"DELETE",existParams,createNetListener(new ParseCallback() {
            @Override
            public void parse(ParseUtil.NetResponseInfo netInfo, String responseStr) {
                if (listener != null){
                    listener.onGetRetcode(netInfo.isSuccess,netInfo.retcode,netInfo.desc,responseStr);
                }
            }
        }));
    }

    public void getRoomInfoByID(String key_or_roomNo, String masterPhone, HashMap<String, Object> existParams, String httpUrl, final CallManager.OnGetRoomInfoListener listener){
        existParams.put("master",masterPhone);
        NetworkUtil.getInstance().request(httpUrl+"/"+key_or_roomNo,"GET",existParams,createNetListener(new ParseCallback() {
            @Override
            public void parse(ParseUtil.NetResponseInfo netInfo, String responseStr) {
                // room stays null unless the call succeeded and the payload is a JSONObject; the
                // listener is still notified with the null room and the raw body.
                CallRoom room = null;
                if (netInfo.isSuccess && (netInfo.otherInfo instanceof JSONObject)){
                    JSONObject jsonObject = (JSONObject) netInfo.otherInfo;
                    room = getParseUtil().parseGetRoomInfo(jsonObject);
                }
                if (listener != null){
                    listener.onGetRoomInfo(netInfo.isSuccess,netInfo.retcode,room,netInfo.desc,responseStr);
                }
            }
        }));
    }

    /**
     * Looks the room up by name by sending it under the same sort key that registRoom uses for the
     * room id, on the base URL with no path segment.
     */
    public void getRoomInfoByRoomName(String masterPhone, String roomname, HashMap<String, Object> existParams, String httpUrl, final CallManager.OnGetRoomInfoListener listener){
        existParams.put("master", masterPhone);
        existParams.put("sort",roomname);
        NetworkUtil.getInstance().request(httpUrl,"GET",existParams,createNetListener(new ParseCallback() {
            @Override
            public void parse(ParseUtil.NetResponseInfo netInfo, String responseStr) {
                CallRoom room = null;
                if (netInfo.isSuccess && (netInfo.otherInfo instanceof JSONObject)){
                    JSONObject jsonObject = (JSONObject) netInfo.otherInfo;
                    room = getParseUtil().parseGetRoomInfo(jsonObject);
                }
                if (listener != null){
                    listener.onGetRoomInfo(netInfo.isSuccess,netInfo.retcode,room,netInfo.desc,responseStr);
                }
            }
        }));
    }

    /**
     * Requests httpUrl plus "/list"; the payload must be a JSONArray, or the listener gets a null
     * list together with the success flag and retcode as parsed.
     */
    public void getRoomListWithDetailInfo(String masterPhone, HashMap<String, Object> existParams, String httpUrl, final CallManager.OnGetRoomInfosListener listener){
        existParams.put("master",masterPhone);
        NetworkUtil.getInstance().request(httpUrl+"/list","GET",existParams,createNetListener(new ParseCallback() {
            @Override
            public void parse(ParseUtil.NetResponseInfo netInfo, String responseStr) {
                ArrayList<CallRoom> list = null;
                if (netInfo.isSuccess && (netInfo.otherInfo instanceof JSONArray)){
                    JSONArray jsonArray = (JSONArray) netInfo.otherInfo;
                    list = getParseUtil().parseGetRoomList(jsonArray);
                }
                if (listener != null){
                    listener.onGetRoomInfoList(netInfo.isSuccess,netInfo.retcode,list,netInfo.desc,responseStr);
                }
            }
        }));
    }

    /**
     * Same as the detailed list, but the path ends in "/list/min"; both replies go through the
     * same parseGetRoomList.
     */
    public void getRoomListNoDetailInfo(String masterPhone, HashMap<String, Object> existParams, String httpUrl, final CallManager.OnGetRoomInfosListener listener){
        existParams.put("master",masterPhone);
        NetworkUtil.getInstance().request(httpUrl+"/list/min","GET",existParams,createNetListener(new ParseCallback() {
            @Override
            public void parse(ParseUtil.NetResponseInfo netInfo, String responseStr) {
                ArrayList<CallRoom> list = null;
                if (netInfo.isSuccess && (netInfo.otherInfo instanceof JSONArray)){
                    JSONArray jsonArray = (JSONArray) netInfo.otherInfo;
                    list = getParseUtil().parseGetRoomList(jsonArray);
                }
                if (listener != null){
                    listener.onGetRoomInfoList(netInfo.isSuccess,netInfo.retcode,list,netInfo.desc,responseStr);
                }
            }
        }));
    }

    /**
     * The new name replaces any earlier sort value in existParams. As a PUT, it is sent in the
     * body, while the room key goes in the path.
     */
    public void updateRoomName(String key_or_roomNo, String masterPhone, String newName, HashMap<String, Object> existParams, String httpUrl, final CallManager.OnGetRetcodeListener listener){
        existParams.put("master",masterPhone);
        existParams.put("sort",newName);
        NetworkUtil.getInstance().request(httpUrl+"/"+key_or_roomNo, "PUT", existParams, createNetListener(new ParseCallback() {
            @Override
            public void parse(ParseUtil.NetResponseInfo netInfo, String responseStr) {
                if (listener != null){
                    listener.onGetRetcode(netInfo.isSuccess,netInfo.retcode,netInfo.desc,responseStr);
                }
            }
        }));
    }

    /**
     * The slave path is httpUrl + "/slave/" + key, e.g. "h/slave/5". Adding uses POST (body
     * parameters), while deleteRoomSlave uses DELETE on the same path (query parameters).
     */
    public void addRoomSlave(String newUserId, String key_or_roomNo, String masterPhone, HashMap<String, Object> existParams, String httpUrl, final CallManager.OnGetRetcodeListener listener){
        existParams.put("master", masterPhone);
        existParams.put("slave",newUserId);
        NetworkUtil.getInstance().request(httpUrl+"/slave/"+key_or_roomNo, "POST", existParams, createNetListener(new ParseCallback() {
            @Override
            public void parse(ParseUtil.NetResponseInfo netInfo, String responseStr) {
                if (listener != null){
                    listener.onGetRetcode(netInfo.isSuccess,netInfo.retcode,netInfo.desc,responseStr);
                }
            }
        }));
    }

    public void deleteRoomSlave(String deleteUserId, String key_or_roomNo, String masterPhone, HashMap<String, Object> existParams, String httpUrl, final CallManager.OnGetRetcodeListener listener){
        existParams.put("master", masterPhone);
        existParams.put("slave",deleteUserId);
        NetworkUtil.getInstance().request(httpUrl+"/slave/"+key_or_roomNo, "DELETE", existParams, createNetListener(new ParseCallback() {
            @Override
            public void parse(ParseUtil.NetResponseInfo netInfo, String responseStr) {
                if (listener != null){
                    listener.onGetRetcode(netInfo.isSuccess,netInfo.retcode,netInfo.desc,responseStr);
                }
            }
        }));
    }

}
