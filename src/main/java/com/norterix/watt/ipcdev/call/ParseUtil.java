/*
 * Turns JSON reply strings from the room service into NetResponseInfo results and CallRoom
 * objects. parseRetcodeInfo parses the string and takes the code from retcode, or from retcodeNet
 * when retcode is missing. Only code 200 counts as success, and only then is the raw result value
 * kept in otherInfo. parseGetRooms builds on that and swaps an array result for a room list made
 * by parseGetRoomList and parseGetRoomInfo. Malformed JSON is never thrown to the caller; it shows
 * up as code 0 and a failed result.
 */
package com.norterix.watt.ipcdev.call;

import android.util.Log;

import com.norterix.watt.ipcdev.call.entity.CallRoom;
import com.norterix.watt.ipcdev.call.entity.CallRoomSlave;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ParseUtil {

    /**
     * Result of one parsed reply: otherInfo stays null on failure, otherwise holds the raw result
     * value, or a room list after parseGetRooms.
     */
    class NetResponseInfo {
        int retcode;
        String desc;
        Object otherInfo;
        boolean isSuccess;
    }

    private final String TAG = "ParseJson";
    /**
     * Returns null instead of throwing when the text is not a JSON object, so every caller must
     * allow for null.
     */
    private JSONObject parseGetJson(String value){
        try {
            return new JSONObject(value);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 返回的消息是json格式，内容包含retcode | retcodeNet
     */
    private int parseRetcode(JSONObject jsonObject){
        if(jsonObject == null){
            return 0;
        }
        // A missing or non-numeric retcode falls back to retcodeNet, and to 0 if that is absent
        // too; e.g. {"retcodeNet":200} gives 200.
        return jsonObject.optInt("retcode", jsonObject.optInt("retcodeNet"));
    }

    private String getRetcodeDescription(int retcode, String exp){
        if(isSuccess(retcode)){
            return "成功";
        }
        // For example code 500 with exp "busy" gives "500 busy".
        return retcode + " " + exp;
    }
    private boolean isSuccess(int retcode){
        return 200 == retcode;
    }
    public NetResponseInfo parseRetcodeInfo(String jsonString){
        JSONObject jsonObject = parseGetJson(jsonString);
        int retcode = parseRetcode(jsonObject);
        NetResponseInfo netResponseInfo = new NetResponseInfo();
        netResponseInfo.retcode = retcode;
        netResponseInfo.isSuccess = isSuccess(retcode);
        netResponseInfo.desc = getRetcodeDescription(retcode, jsonObject == null ? "" : jsonObject.optString("exp"));
        // Success implies a non-null jsonObject, because a null object yields code 0, so has()
        // here never runs on null.
        if(netResponseInfo.isSuccess && jsonObject.has("result")){
            try {
                netResponseInfo.otherInfo = jsonObject.opt("result");
            }catch (Exception e){
                Log.w(TAG, "exp:" + e);
            }
        }
        return netResponseInfo;
    }

    /**
     * 主要解析返回的【ArrayList<CallRoom>】
     */
    public NetResponseInfo parseGetRooms(String jsonStringList){
        NetResponseInfo netResponseInfo = parseRetcodeInfo(jsonStringList);
        if(netResponseInfo.otherInfo != null && netResponseInfo.otherInfo instanceof JSONArray){
            // Only an array result is replaced; an object or any other result stays raw in
            // otherInfo.
            netResponseInfo.otherInfo = parseGetRoomList((JSONArray)netResponseInfo.otherInfo);
        }
        return netResponseInfo;
    }

    public ArrayList<CallRoom> parseGetRoomList(JSONArray jsonArray){
        ArrayList<CallRoom> callRooms = new ArrayList<>();
        // A null array gives an empty list, and entries that are not JSON objects are skipped, so
        // the list can be shorter than the array.
        if(jsonArray != null){
            int length = jsonArray.length();
            for(int i = 0; i< length; i++){
                JSONObject jsonRoom = jsonArray.optJSONObject(i);
                if(jsonRoom != null){
                    callRooms.add(parseGetRoomInfo(jsonRoom));
                }
            }
        }
        return callRooms;
    }


    /**
     * 获取单个房间的逻辑。
     */
    public CallRoom parseGetRoomInfo(JSONObject jsonRoomInfo){
        /**
         * {
         *      retcode: xxx,
         *      result: {
         *          id: xxx,
         *          master: xxx,
         *          sort: xxx,
         *          devs: [],
         *          users: []
         *      }
         * }
         */
        if(jsonRoomInfo.has("retcode") && jsonRoomInfo.has("result")){
            try {
                // Unwraps a full reply envelope so the room fields come from result; if result is
                // not an object the top level is read instead.
                JSONObject result = jsonRoomInfo.optJSONObject("result");
                if(result != null){
                    jsonRoomInfo = result;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // optString returns an empty string for a missing key, so absent fields do not become
        // null.
        String id = jsonRoomInfo.optString("id");
        String master = jsonRoomInfo.optString("master");
        String sort = jsonRoomInfo.optString("sort");
        // The service's sort value becomes the room name.
        CallRoom callRoom = new CallRoom(id, master, sort);

        /**
         * 1.devs:表示返回的所有设备数据。
         */
        if(jsonRoomInfo.has("devs")){
            // Each entry is read as a string id, so numeric ids become their text form; without a
            // devs key the room's device list stays null.
            ArrayList<CallRoomSlave> devs = new ArrayList<>();
            JSONArray jsonArray = jsonRoomInfo.optJSONArray("devs");
            int length = jsonArray.length();
            for(int i = 0; i< length; i++){
                String slaveId = jsonArray.optString(i);
                devs.add(new CallRoomSlave(slaveId));
            }
            callRoom.setDevs(devs);
        }
        if(jsonRoomInfo.has("users")){
            // Same conversion as devs; without a users key the user list stays null.
            ArrayList<CallRoomSlave> users = new ArrayList<>();
            JSONArray jsonArray = jsonRoomInfo.optJSONArray("users");
            int length = jsonArray.length();
            for(int i = 0; i< length; i++){
                String slaveId = jsonArray.optString(i);
                users.add(new CallRoomSlave(slaveId));
            }
            callRoom.setUsers(users);
        }

        return callRoom;
    }
}
