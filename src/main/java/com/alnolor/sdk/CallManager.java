/*
 * Builds HTTP calls for a room service and runs each one on its own thread. setServerInfo must be
 * called first, because every room method appends a path suffix to baseUrl, which stays empty
 * until then. Each room method fills a parameter map through addCommonParams, adds its own keys
 * and hands the map to request. request encodes the map with buildQuery, either as a URL query or
 * as a request body, and passes the response text or an error JSON string to a NetListener.
 */
package com.alnolor.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CallManager {
    /**
     * Filled lazily by getInstance; the field is not static, so each CallManager holds its own
     * copy.
     */
    private CallManager instance;
    private String logTag = "ZYITCallManager";
    /**
     * Empty until setServerInfo runs, so room calls made before then build URLs without a scheme
     * or host; new URL throws on these, and request reports them as retcode -1.
     */
    private String baseUrl = "";

    public CallManager() {
    }

    public class Master {
        public String name, id, masterId;
    }

    public class Slave {
        public String id;
    }

    /**
     * Receives either the raw response body or an error JSON built by request, on the worker
     * thread that request starts rather than on the caller's thread.
     */
    public interface NetListener {
        public void call(String result);
    }

    public void setServerInfo(boolean useTLS, String server, int port, String path) {
        baseUrl = (useTLS? "https://" : "http://") + server + ":" + port + "/" + path;
    }

    /**
     * Joins entries as key=value& with a trailing ampersand, in HashMap iteration order. Only
     * values are URL-encoded as UTF-8; keys are used as given. Example: {sort="a b"} gives
     * "sort=a+b&". Values become text through string concatenation, so a null value is sent as
     * "null", and a null map yields "".
     */
    private static String buildQuery(HashMap<String, Object> paramMap) {
        if(paramMap != null && paramMap.size() >= 0){

            StringBuffer paramStr = new StringBuffer();
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                String value = entry.getValue() +"";
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                paramStr.append(entry.getKey() + "=" + value + "&");
            }
            return paramStr.toString();
        }else{
            return "";
        }
    }

    /**
     * Adds tenantId, a fixed version string and the token from the shared ZYBaseSDK instance. When
     * that instance is null it returns without adding anything, so the request carries only the
     * caller's own keys.
     */
    private static    void addCommonParams(HashMap<String, Object> paramMap) {
        ZYBaseSDK sdk = ZYBaseSDK.instance;
        if(sdk == null){
            return ;
        }
        paramMap.put("tenantId", sdk.tenantId + "");
        paramMap.put("version", "3.0.0");
        paramMap.put("token", sdk.getZotToken());
    }

    /**
     * Creates a CallManager on the first call and returns that same object on later calls made
     * through this instance.
     */
    private CallManager getInstance() {
        if(instance == null){
            instance = new CallManager();
        }
        return instance;
    }

    /**
     * Returns at once, since the work runs on a new thread for each call. For POST and PUT the
     * encoded parameters form the body; for any other method they follow "?" in the URL. Only HTTP
     * 200 yields the body. Other status codes produce a retcodeNet -2 JSON, and exceptions,
     * including one from a null type, produce a retcode -1 JSON.
     */
    public void request(final String url, final String type, final HashMap<String, Object> params, final NetListener listener) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuffer resultData = new StringBuffer();
                BufferedReader reader = null;
                OutputStream wr = null;
                InputStream is = null;
                HttpURLConnection connection = null;
                // Set just before the body is handed to the listener, so that if the listener
                // itself throws, the catch blocks do not call it a second time with an error.
                boolean delivered = false;

                try {
                    Log.w(logTag, "Call::request:" + type + "::" + url + " ..http");
                    String typeNow = type.toLowerCase();
                    boolean writeParam = typeNow.equals("post") || typeNow.equals("put") ;
                    String paramStr = buildQuery(params);
                    // GET and DELETE carry the parameters in the URL, e.g. base?master=7&, which
                    // keeps the trailing ampersand from buildQuery.
                    URL getUrl = new URL(url + (writeParam?"": ("?" + paramStr)));
                    connection = (HttpURLConnection) getUrl.openConnection();
                    // Both timeouts are 15 seconds; a timeout throws and ends in the retcode -1
                    // callback.
                    connection.setReadTimeout(15000);
                    connection.setConnectTimeout(15000);
                    connection.setUseCaches(false);
                    // The method name is the upper-case form of type, so "post" and "POST" both
                    // work; a name that HttpURLConnection rejects throws and is reported as
                    // retcode -1.
                    connection.setRequestMethod(typeNow.toUpperCase());
                    if(!writeParam) {
                        connection.setDoInput(true);
                        connection.setDoOutput(false);
                    }else{
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        // Opening the output stream sends the request, so this call must come
                        // after setDoOutput(true) and setRequestMethod above.
                        wr = connection.getOutputStream();
                        byte[] send_data = paramStr.getBytes("UTF-8");
                        wr.write(send_data);
                        wr.flush();
                    }
                    int responseCode = connection.getResponseCode();
                    Log.w(logTag, typeNow+"::" + url + " ..http 结果code=" + responseCode);
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        is = connection.getInputStream();
                        String line;
                        try {
                            resultData.delete(0, resultData.length());
                            reader = new BufferedReader(new InputStreamReader(is));
                            // readLine drops line terminators, so a multi-line body is delivered
                            // as one joined line; the reader decodes with the platform default
                            // charset.
                            while ((line = reader.readLine()) != null) {
                                resultData.append(line);
                            }
                            reader.close();
                            String dataStr = resultData.toString();
                            String logStrNow = typeNow +" http 结果是result=" + dataStr+",len=" + dataStr.length()
                                    +",param=" + params;
                            if(listener != null) {
                                delivered = true;
                                listener.call(dataStr);
                            }
                        } catch (Exception exp) {

                            Log.w(logTag, "exp:" + exp.toString());
                            // Double quotes in the exception text are turned into single quotes so
                            // the hand-built JSON string stays well formed.
                            if(listener != null && !delivered)
                                listener.call("{\"retcode\":-1,\"exp\":\""+exp.toString().replace("\"","'")+"\"}");
                        }
                    } else {
                        if(listener != null)
                            listener.call("{\"retcodeNet\":-2,\"exp\":\"HTTP network exp code:" + responseCode + "\"}");
                    }
                } catch (Exception exp) {
                    Log.w(logTag, "exp:" + exp.toString());
                    if(listener != null && !delivered)
                        listener.call("{\"retcode\":-1,\"exp\":\""+exp.toString().replace("\"","'")+"\"}");
                }finally {
                    try
                    {
                        // Streams are closed before disconnect; an IOException here is only
                        // logged, after the listener has already been called.
                        if (wr != null) {
                            wr.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                        if (connection != null) {
                            if (is != null) {
                                connection.getInputStream().close();
                            }
                            connection.disconnect();
                        }
                    } catch (IOException ex) {
                        Log.w(CallManager.this.getClass().getSimpleName(), "exp:" + ex.toString());
                        ex.printStackTrace();
                    }
                }
            }
        });
        t.start();
    }

    /**注册房间*/
    public void registRoom(String masterId, String roomName, NetListener listener) {
        // Sends master and sort, holding the room name, as the POST body to baseUrl itself.
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        addCommonParams(paramMap);
        paramMap.put("master", masterId);
        paramMap.put("sort", roomName);
        request(baseUrl, "POST", paramMap, listener);
    }

    /**
     * Targets baseUrl/roomId with PUT and sends the same master and sort keys as registRoom.
     */
    public void updateRoomName(String roomId, String masterId, String roomName, NetListener listener) {
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        addCommonParams(paramMap);
        paramMap.put("master", masterId);
        paramMap.put("sort", roomName);
        request(baseUrl + "/" + roomId, "PUT", paramMap, listener);
    }

    /**
     * Fetches baseUrl/roomId with master in the query string.
     */
    public void getRoomListByID(String roomId, String masterId, NetListener listener) {
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        addCommonParams(paramMap);
        paramMap.put("master", masterId);
        request(baseUrl + "/" + roomId, "GET", paramMap, listener);
    }
    /**
     * Queries baseUrl itself, with sort set to the roomId argument alongside master.
     */
    public void getRoomListByName(String masterId, String roomId, NetListener listener) {
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        addCommonParams(paramMap);
        paramMap.put("master", masterId);
        paramMap.put("sort", roomId);
        request(baseUrl , "GET", paramMap, listener);
    }

    /**
     * DELETE sends master in the query string of baseUrl/roomId.
     */
    public void unRegistRoom(String roomId, String masterId, NetListener listener) {
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        addCommonParams(paramMap);
        paramMap.put("master", masterId);
        request(baseUrl + "/" + roomId,"DELETE",paramMap, listener);
    }


    /**
     * The slaveId argument goes under the key master and masterId goes under id, posted to
     * baseUrl/slave/roomId.
     */
    public void addRoomUser(String roomId, String masterId, String slaveId, NetListener listener) {
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        addCommonParams(paramMap);
        paramMap.put("master", slaveId);
        paramMap.put("id", masterId);
        request(baseUrl + "/slave/" + roomId, "POST", paramMap, listener);
    }

    /**删除用户权限*/
    public void deleteRoomUser(String roomId, String masterId, String slaveId, NetListener listener) {
        // Uses the same key mapping and path as addRoomUser, but with DELETE, so the keys travel
        // in the query string.
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        addCommonParams(paramMap);
        paramMap.put("master", slaveId);
        paramMap.put("id", masterId);
        request(baseUrl + "/slave/" + roomId, "DELETE", paramMap, listener);
    }

    /**
     * Appends "s" directly to baseUrl, e.g. .../room becomes .../rooms.
     */
    public void getRoomListByRoomNames(String masterId, NetListener listener) {
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        addCommonParams(paramMap);
        paramMap.put("master", masterId);
        request(baseUrl + "s", "GET", paramMap, listener);
    }

    /**
     * Like getRoomListByRoomNames with "/min" added after the s, e.g. .../rooms/min.
     */
    public void getRoomListNoChild(String masterId, NetListener listener) {
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        addCommonParams(paramMap);
        paramMap.put("master", masterId);
        request(baseUrl + "s/min", "GET", paramMap, listener);
    }
}
