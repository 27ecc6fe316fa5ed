/*
 * Sends HTTP requests on background threads and hands the response text to a callback on the
 * Android main thread. requestAsync starts a thread that runs doRequest. doRequest signs the
 * request with an MD5 of the app id, the resolved secret and the current time. It then puts the
 * query map into the URL or a URL-encoded body, or writes a multipart form when a form map is
 * given, and reads the reply. A 200 body, any other status and any caught exception each become a
 * string passed to callOnMain. The shared instance holds the base URL, credentials and one random
 * multipart boundary that every request reads, and sendRequest repeats doRequest's steps as an
 * instance method.
 */
package com.alnolor.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alnolor.sdk.fota.FotaCodec;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * 程序主要是通过异步线程的方式，进行网络请求。 该类设计为单实例模式。
 */
public final class NetUtil {

    private final String logTag = "FileNetUtil";
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static NetUtil instance = null;

    //设置http请求中超时时间
    private final int timeout = 36000;

    //参数字符编码
    private final String charset = "UTF-8";

    private final String twoHyphens = "--";

    /**
     * Generated once per instance, so every multipart body sent through the singleton uses the
     * same boundary, which must not occur inside any part's data.
     */
    private final String boundary = UUID.randomUUID().toString();
    private final String multipartContentType = "multipart/form-data";
    private final String lineEnd = "\r\n";

    public String baseUrl = "http://demo.service-host.example:8848/fms/newton/";

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Signing happens only when both are non-null; the secret may be held in encoded form, see
     * resolveAppSecret.
     */
    public String appId,appSecret;

    final class NetConfig{
        private String userName;
        private String password;
        private String key;
        private String token;
        private String host;
        private String url;
        private long timestamp;
        private int port;
        private int code;

        private NetConfig() {

        }
    }

    /**
     * Receives either the raw response body or a small JSON error string built by the request
     * code, always on the main thread.
     */
    public interface  ResponseCallback{
        public void onResponse(String response);
    }

    private NetUtil() {

    }

    /**
     * Creates the instance lazily on first use and afterwards returns the same object.
     */
    public static NetUtil getInstance(){
        if(instance == null)
            instance = new NetUtil();

        return instance;
    }

    private void setBaseUrl(String url){
        if((url == null) || (!url.contains(":")))
            return;

        baseUrl = url;
    }

    private void setCredentials(String appId, String appSecret){
        this.appId = appId;
        this.appSecret = appSecret;
    }

    private String getAppId(){
        return this.appId;
    }

    /**
     * Adds the same four signature entries that doRequest adds. For example, app id "A", resolved
     * secret "S" and time 1000 give the upper-case MD5 hex of "AS1000". The app id is stored under
     * both key spellings, and the map passed in is changed in place and returned.
     */
    private HashMap<String,Object> signParams(HashMap<String, Object> params){
        if(this.appId != null && this.appSecret != null) {
            long timestamp = System.currentTimeMillis();
            String secret = resolveAppSecret();
            String keyId = String.valueOf(timestamp);
            String secretBody = appId + secret + keyId;
            String secretMd5 = md5Hex(secretBody).toUpperCase();;
            params.put("appId", appId);
            params.put("appid", appId);
            params.put("secret", secretMd5);
            params.put("time", keyId);
        }
        return params;
    }

    private String getAppSecret(){
        return this.appSecret;
    }

    private void login(){
        HashMap<String, Object> params = new HashMap<>();
         params.put("account", "10000000000");
         params.put("password", "PASSWORD_PLACEHOLDER");
         params.put("tenantId", "1");

        requestAsync("http://192.168.10.12:9390/newton/login", "POST", params, null, new ResponseCallback() {
            @Override
            public void onResponse(String content) {

            }
        });

    }

    /**
     * Passes the fields as the form map with no query map. doRequest therefore signs into this
     * form map and, because the method is POST, sends everything as multipart with the image
     * stream as a file part.
     */
    private void submitFeedback(String content, String contact, boolean isPrivate, String keyHash, InputStream attachImage, String userId, ResponseCallback callback){

        HashMap<String,Object> ps =new HashMap<>();
        ps.put("userId", userId);
        ps.put("content", content);
        ps.put("contact", contact);
        // Private feedback is sent as type 2, public as type 1.
        ps.put("type", isPrivate ? 2 : 1);
        ps.put("image",attachImage);
        ps.put("keyhash",keyHash);

        HashMap<String,Object>       reqParams =new HashMap<>();
        reqParams.put("get", "0");

        requestAsync(baseUrl+"feedback", "POST", null, ps,callback);
    }

    /**
     * DELETE is not an update method, so userId and the signature travel in the query string
     * appended to the URL.
     */
    private void deleteFeedback(String feedbackId, String userId){
        HashMap<String,Object>       reqParams =new HashMap<>();
        reqParams.put("userId", userId);
        requestAsync(baseUrl+"feedback/"+feedbackId, "DELETE", reqParams, null,new ResponseCallback(){
            @Override
            public void onResponse(String content){
            }
        });
    }


    /**
     * As a GET, userId and the signature are appended to the URL as a query string.
     */
    private void queryFeedback(String userId){

        HashMap<String,Object>       reqParams =new HashMap<>();
        reqParams.put("userId", userId);
        requestAsync(baseUrl+"feedback", "GET", reqParams, null,new ResponseCallback(){
            @Override
            public void onResponse(String content){
            }
        });
    }


    /**
     * Follows the same steps as doRequest but reads the timeout and credentials from this instance
     * directly.
     */
    private void sendRequest(String reqUrl, String method, HashMap<String, Object> paramMap, final HashMap<String, Object> fileMap, ResponseCallback apiCallback){
        HttpURLConnection conn = null;
        DataOutputStream dis = null;
        InputStream in = null;
        BufferedReader reader = null;
        final String paramSplit = "?";
        boolean isUpdate = false;
        String paramStr = null, text = null;
        StringBuffer sb = new StringBuffer();

        // the signature goes into the query map, or into the form map when there is none
        HashMap<String, Object> signMap = fileMap;
        if(paramMap != null)
            signMap = paramMap;
        // When both maps are null a new map is created and also assigned to paramMap, so
        // buildQuery still sees the signature entries.
        if(signMap == null)
            signMap = paramMap = new HashMap<>();
        try {

            if(this.appId != null && this.appSecret != null) {
                long timestamp = System.currentTimeMillis();
                String secret = resolveAppSecret();
                String keyId = String.valueOf(timestamp);
                String secretBody = appId +secret + keyId;
                String secretMd5 = md5Hex(secretBody).toUpperCase();
                signMap.put("appId", appId);
                signMap.put("appid", appId);
                signMap.put("secret", secretMd5);
                signMap.put("time", keyId);
            }

            // Lower-casing makes "POST" and "post" equivalent; only post and put are treated as
            // requests that carry a body.
            method = method.toLowerCase();
            if (method.equals("post") || method.equals("put"))
                isUpdate = true;

            paramStr = buildQuery(paramMap);
            URL url = new URL(reqUrl + (isUpdate ? "" : ((reqUrl.contains(paramSplit) ? "&" : paramSplit) + paramStr)));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setUseCaches(false);               //不允许使用缓存
            conn.setRequestMethod(method.toUpperCase());
            if (!isUpdate) {                        //get|delete请求方式
                conn.setDoInput(true);              //允许输入流
                conn.setDoOutput(false);            //不允许输出流
            } else {//post|put请求方式
                conn.setDoInput(true);
                conn.setDoOutput(true);            //允许输出流

                // For POST and PUT the query map is sent only as the URL-encoded body, and only
                // when there is no form map.
                if(fileMap != null){
                    writeMultipart(fileMap, conn);
                }else{
                    dis = new DataOutputStream(conn.getOutputStream());
                    dis.write(paramStr.getBytes("UTF-8"));
                    dis.flush();//清空缓存
                }
            }

            // Only status 200 counts as success; any other code, for example 204, yields the
            // retcodeNet -2 string.
            int retCode = conn.getResponseCode();
            if(retCode == 200) {
                in = conn.getInputStream();
                sb.delete(0, sb.length());

                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                reader.close();
                text = sb.toString();

                callOnMain(apiCallback, text);
            }else{
                callOnMain(apiCallback, "{\"retcodeNet\":-2,\"exp\":\"HTTP network exp code:"+retCode+"\"}");
            }
        } catch (Exception e) {
            Log.w("NetUtil", "exp:" + e.toString());
            // Double quotes in the exception text are swapped for single quotes so the message
            // stays inside the JSON string value.
            callOnMain(apiCallback,"{\"retcode\":-1,\"exp\":\""+e.toString().replace("\"", "'")+"\"}");
        } finally {
            try {
                if (dis != null)
                    dis.close();
                if (in != null)
                    in.close();
                if (reader != null)
                    reader.close();
                if (conn != null) {
                    if (in != null)
                        conn.getInputStream().close();
                    conn.disconnect();
                }
            } catch (IOException ex) {
                Log.w(NetUtil.this.getClass().getSimpleName(), "exp:" + ex.toString());
                ex.printStackTrace();
            }


        }
    }

    /**
     * Hashes the UTF-8 bytes of src and returns 32 lower-case hex digits; callers upper-case the
     * result for the signature.
     */
    static String md5Hex(String src) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(src.getBytes("UTF-8"));
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch(Exception e) {
            e.printStackTrace();
        }
        byte[] bs = md5.digest();

        StringBuffer hexString = new StringBuffer();
        for (int i=0;i<bs.length;i++){
            String hex=Integer.toHexString(0xFF & bs[i]);
            // Pads single-digit bytes, so 0x0a becomes "0a" rather than "a", which keeps the
            // output exactly two characters per byte.
            if (hex.length()==1)
                hexString.append("0");
            hexString.append(Integer.toHexString(0xFF & bs[i]));
        }
        return hexString.toString();
    }

    /**
     * Null gives "". Otherwise each non-File entry becomes key=value followed by '&', so {a:"x y"}
     * gives "a=x+y&". A null value becomes an empty value, and pair order follows HashMap
     * iteration, which is unspecified.
     */
    static String buildQuery(HashMap<String, Object> paramMap) {
        if(paramMap == null || paramMap.size() < 0){
            return "";
        }else{
            StringBuffer sb = new StringBuffer();
            Iterator localIterator=paramMap.entrySet().iterator();
            while(localIterator.hasNext())
            {
                Map.Entry entry=(Map.Entry)localIterator.next();
                // File values are left out here because they can only be carried by a multipart
                // body.
                if((entry.getValue() instanceof File)){
                    continue;
                }
                String tmpValue = entry.getValue()==null?"":(entry.getValue()+"");
                try {
                    tmpValue = URLEncoder.encode(tmpValue, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb.append((String) entry.getKey()).append("=").append(tmpValue).append("&");
            }
            return sb.toString();
        }

    }
    /**
     * Returns null when there is no app id, and returns a 30-character secret unchanged. Any other
     * length is passed through FotaCodec.decode and each decoded byte is XORed with the app id's
     * characters in turn. With a 4-character app id, byte 5 uses character 1.
     */
    final String resolveAppSecret(){
        if(appId == null)
            return appId;
        // a secret that is not 30 chars long is stored encoded and XORed with the app id
        else if((appSecret != null) && (appSecret.length() != 30)){
            byte[] result = null;
            char[] app = this.appId.toCharArray();
            int length =  app.length;
            byte[] temp = FotaCodec.decode(appSecret);
            result = new byte[temp.length];

            for(int i = 0; i < temp.length; i++){
                // The cast keeps only the low 8 bits of the char-byte XOR.
                result[i] = (byte)(app[i%length] ^ temp[i]);
            }
            return new String(result);
        }else{
            return appSecret;
        }
    }

    /**
     * Sets the multipart headers, writes each entry as a part in map iteration order, and ends the
     * body with the closing boundary. The returned string holds only the URL-encoded text fields;
     * it is not written to the connection.
     */
    final String writeMultipart(HashMap<String, Object> map, URLConnection connection) throws IOException {
        StringBuffer sb = new StringBuffer();
         if(map == null || map.size() < 0)
             return "";

        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", this.charset);
        connection.setRequestProperty("Accept-Charset", this.charset);
        connection.setRequestProperty("Content-Type", multipartContentType+";charset=" + this.charset + ";boundary=" + this.boundary);

        Iterator its = map.entrySet().iterator();
         // Opening the output stream here commits the headers set above, so they must be set
         // first.
         DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
        while(its.hasNext()){
             Map.Entry<String, Object> entry = (Map.Entry)its.next();
            Object obj = entry.getValue();
            StringBuilder strBuild = new StringBuilder();
            // Both File and InputStream values become file parts whose filename is the map key.
            if((obj instanceof File) || (obj instanceof InputStream)) {
                try {
                    dos.write(strBuild.toString().getBytes(this.charset));
                    dos.flush();

                    InputStream in = null;
                    if(obj instanceof InputStream)
                        in = (InputStream)(obj);
                    else
                        in = new FileInputStream((File) obj);

                    try {
                        byte[] bufferOut = new byte[1024];
                        int bytes = 0;
                        strBuild.append(twoHyphens).append(boundary).append(lineEnd);
                        strBuild.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + entry.getKey() + "\"" + lineEnd);
                        strBuild.append("Content-Type: multipart/form-data; charset=UTF-8" + lineEnd + "Content-Transfer-Encoding: 8bit" + lineEnd + lineEnd);
                        dos.write(strBuild.toString().getBytes(this.charset));
                        dos.flush();

                        while ((bytes = in.read(bufferOut)) != -1) {
                            dos.write(bufferOut, 0, bytes);
                        }
                    } finally {
                        // The stream is closed even when the caller supplied it, so a stream
                        // passed in a form map cannot be reused afterwards.
                        in.close();
                    }

                    // The CRLF ends the file data so the next boundary line starts on its own
                    // line.
                    dos.writeBytes(lineEnd);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrown as an IOException, which aborts the request; doRequest's catch then
                    // reports it with retcode -1.
                    throw new IOException(e);
                }
            }else{
                // A null value is sent as an empty text part rather than being skipped.
                String postValue = entry.getValue()==null?"":(entry.getValue()+"");

                strBuild.append(twoHyphens).append(boundary).append(lineEnd);
                strBuild.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd);
                strBuild.append("Content-Type: text/plain; charset=UTF-8" + lineEnd + "Content-Transfer-Encoding: 8bit"+ lineEnd + lineEnd);
                strBuild.append(postValue);
                strBuild.append(lineEnd);
                try {
                    dos.write(strBuild.toString().getBytes(this.charset));
                    dos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // This encoding affects only the returned summary string; the part itself was
                    // already written with the raw value.
                    postValue = URLEncoder.encode(postValue, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb.append(entry.getKey()).append("=").append(postValue).append("&");
            }

        }

        try {
            // The closing delimiter is the boundary wrapped in double hyphens. Closing dos also
            // closes the connection's output stream, which must happen before the response is
            // read.
            dos.write((twoHyphens + boundary + twoHyphens + lineEnd).getBytes(this.charset));
            dos.flush();
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * A null callback drops the result silently. Posting rather than calling directly means
     * onResponse runs on the UI thread after work already queued there.
     */
    final void callOnMain(final ResponseCallback callback, final String result){
        if(mainHandler == null)
            mainHandler =  new Handler(Looper.getMainLooper());

        if(callback != null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {callback.onResponse(result);}});
        }
    }

    /**
     * Starts a new thread for each call and returns at once. The maps passed in get the signature
     * keys added to them, so a map reused across calls carries the previous signature until it is
     * overwritten.
     */
    public final void requestAsync(final String url, final String method, final HashMap<String, Object> params, final HashMap<String, Object> formParams, final ResponseCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                doRequest(NetUtil.this, url, method, params, formParams, callback);
            }
        }).start();
    }

    /**
     * Static, so every setting it needs, including the timeout and the credentials, is read from
     * the netUtil argument.
     */
    private static void doRequest(NetUtil netUtil, final String reqUrl, String method, HashMap<String, Object> paramMap, final HashMap<String, Object> fileMap, ResponseCallback apiCallback){
            HttpURLConnection conn = null;
            DataOutputStream dis = null;
            InputStream in = null;
            BufferedReader reader = null;
            final String paramSplit = "?";
            boolean isUpdate = false;
            String paramStr = null, text = null;
            StringBuffer sb = new StringBuffer();

            // the signature goes into the query map, or into the form map when there is none
            HashMap<String, Object> signMap = fileMap;
            if(paramMap != null)
                signMap = paramMap;
            // If both maps are null a fresh map becomes the query map, so a GET with no parameters
            // still carries appId, secret and time in its URL.
            if(signMap == null)
                signMap = paramMap = new HashMap<>();
            try {

                // The timestamp is taken per request, so the secret value differs on each call
                // even with the same credentials.
                if(netUtil.appId != null && netUtil.appSecret != null) {
                    long timestamp = System.currentTimeMillis();
                    String secret = netUtil.resolveAppSecret();
                    String keyId = String.valueOf(timestamp);
                    String secretBody = netUtil.appId +secret + keyId;
                    String secretMd5 = md5Hex(secretBody).toUpperCase();
                    signMap.put("appId", netUtil.appId);
                    signMap.put("appid", netUtil.appId);
                    signMap.put("secret", secretMd5);
                    signMap.put("time", keyId);
                }
            method = method.toLowerCase();
            if (method.equals("post") || method.equals("put"))
                isUpdate = true;

            paramStr = buildQuery(paramMap);
            // For a GET with query "userId=7&", ".../feedback" becomes ".../feedback?userId=7&". A
            // URL that already contains '?' is joined with '&' instead, and the trailing '&' from
            // buildQuery stays.
            URL url = new URL(reqUrl + (isUpdate ? "" : ((reqUrl.contains(paramSplit) ? "&" : paramSplit) + paramStr)));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(netUtil.timeout);
            conn.setConnectTimeout(netUtil.timeout);
            conn.setUseCaches(false);               //不允许使用缓存
            conn.setRequestMethod(method.toUpperCase());
            if (!isUpdate) {                        //get|delete请求方式
                conn.setDoInput(true);              //允许输入流
                conn.setDoOutput(false);            //不允许输出流
            } else {//post|put请求方式
                conn.setDoInput(true);
                conn.setDoOutput(true);            //允许输出流

                // A non-null form map always wins, so for POST and PUT the query map, including
                // any signature placed there, is not sent.
                if(fileMap != null){
                    netUtil.writeMultipart(fileMap, conn);
                }else{
                    dis = new DataOutputStream(conn.getOutputStream());
                    dis.write(paramStr.getBytes("UTF-8"));
                    dis.flush();//清空缓存
                }
            }

            int retCode = conn.getResponseCode();
            if(retCode == 200) {
                in = conn.getInputStream();
                sb.delete(0, sb.length());

                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                // readLine drops line breaks, so a multi-line body reaches the callback as one
                // joined string.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                reader.close();
                text = sb.toString();

                netUtil.callOnMain(apiCallback, text);
            }else{

                netUtil.callOnMain(apiCallback, "{\"retcodeNet\":-2,\"exp\":\"HTTP network exp code:"+retCode+"\"}");
            }
        } catch (Exception e) {
            Log.w("NetUtil", "exp:" + e.toString());
            // An exception anywhere in the request, such as a timeout or a malformed URL, reaches
            // the callback as retcode -1 with the exception text.
            netUtil.callOnMain(apiCallback,"{\"retcode\":-1,\"exp\":\""+e.toString().replace("\"", "'")+"\"}");
        } finally {
            try {
                if (dis != null)
                    dis.close();
                if (in != null)
                    in.close();
                if (reader != null)
                    reader.close();
                if (conn != null) {
                    // The input stream is fetched and closed again only when one was opened, so an
                    // error response does not trigger a second fetch.
                    if (in != null)
                        conn.getInputStream().close();
                    conn.disconnect();
                }
            } catch (IOException ex) {
                Log.w(netUtil.getClass().getSimpleName(), "exp:" + ex.toString());
                ex.printStackTrace();
            }
        }
    }
}
