/*
 * Talks to a file-storage HTTP service to list stored pictures and media and to download single
 * pictures. Every request is a blocking GET whose URL is baseUrl, a slash, the method path, the
 * version parameter and the caller's query string. runHttp hands the outcome to a
 * DownloadDataListener before it returns, while runHttpJustReturnMap packs it into a map.
 * getPicList and getMediaInfoList call runHttp and turn its JSON text into entity lists for their
 * own listeners, and downloadPicture turns the map into a key-value pair. baseUrl and version are
 * shared by every request.
 */
package com.norterix.watt.net;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileDownloadAPI {
    /**
     * Read when each request URL is built and when getPicList makes fallback picture links, so
     * setBaseUrl affects only calls that start afterwards.
     */
    private String baseUrl ="http://files.example:9080/store/";
   /**
    * Sent as the first query parameter, version, on every request.
    */
   private String version = "2.2.2";
    /**
     * Kept for callers through the getters and setters; the request methods take tenant id and
     * token as parameters instead of reading these fields.
     */
    private  String token = "";
    private int  tenantId =1;

    /**
     * 设置用户
     * @param token 用户令牌
     */
    public void setZotToken(String token){
        this.token = token;
    }
    public String getZotToken(){
        return token;
    }
    /**
     * 设置租户
     * @param id 租户id
     */
    public void setZotTenantId(int id){
        this.tenantId = id;
    }
    public int getTenantId(){
        return tenantId;
    }
    
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String url){
        this.baseUrl = url;
    }

    /**
     * 获取私有云存储的图片列表
     * @param tenantId 租户id
     */
    public void getPicList(int tenantId,final String zotoken,String keyhash,long start,long end,int limit,int skip,final GetPictureListListener l){

        // UTF-8 is a charset every Java runtime must support, so this catch is not expected to
        // run; if it did, the unencoded keyhash would be sent.
        try {
            keyhash = URLEncoder.encode(keyhash,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Tenant 1, token abc, keyhash k, start 0, end 100, limit 20 and skip 0 give
        // tenantId=1&token=abc&keyhash=k&start=0&end=100&limit=20&skip=0, and runHttp puts the
        // version parameter in front.
        String params = "tenantId=" + tenantId  + "&token=" + zotoken + "&keyhash=" + keyhash + "&start=" + start + "&end=" + end + "&limit=" + limit +  "&skip=" + skip;

        // The path has no trailing slash, so runHttp takes its text branch and calls this listener
        // before getPicList returns, passing the JSON body as bytes, the body's retcode and a null
        // reason.
        runHttp("/images",params, new DownloadDataListener() {
            @Override
            public void getData(byte[] t, int errCode, String err) {
                try {
                    if(t != null) {
                        String result = new String(t);
                        JSONObject obj = new JSONObject(result);
                        int retcode = obj.optInt("retcode");
                        // Only a body whose retcode is 200 yields a list; a null body or any other
                        // retcode reaches the call below, which reports a null list with the code
                        // and reason runHttp gave.
                        if( retcode	== 200) {//返回200的时候为有数
                            JSONArray list = null;
                            // The reply has one of two shapes: a list array whose items carry a
                            // name and Base64 image data inline, or a result array of metadata
                            // from which links are built.
                            if (obj.has("list")) {
                                list = obj.getJSONArray("list");
                            }
                            List<PictureEntity> prs = new ArrayList<PictureEntity>();
                            if (list != null) {
                                int len = list.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject p = list.getJSONObject(i);
                                    // getString throws when picName or picContent is missing,
                                    // which lands in the catch below and discards the whole
                                    // response.
                                    String name = p.getString("picName");
                                    String content = p.getString("picContent");
                                    byte[] data = new byte[0];
                                    // Base64 exists from API level 8 (FROYO); on older devices the
                                    // picture keeps an empty byte array.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                        data = Base64.decode(content, Base64.DEFAULT);
                                    }
                                    PictureEntity prif = new PictureEntity();
                                    prif.setData(data);
                                    prif.setName(name);
                                    prs.add(prif);
                                }
                            } else {
                                JSONArray result2 = obj.optJSONArray("result");
                                // With neither array present the listener gets an empty list, not
                                // null, together with the retcode.
                                if (result2 == null) {
                                    if (l != null) {
                                        l.getData(prs, errCode, err);
                                    }
                                    return;
                                }
                                int len = result2.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject p = result2.getJSONObject(i);
                                    PictureEntity prif = new PictureEntity();
                                    // Falls back to the name field when id is absent; the other
                                    // optString and optLong calls give an empty string or 0 for
                                    // missing fields.
                                    prif.setName(p.optString("id", p.optString("name")));
                                    prif.writeTime = p.optLong("writetime");
                                    prif.expireTime = p.optLong("expiretime");
                                    prif.ower = p.optString("owner");
                                    prif.thumbnaiUrl = p.optString("thumbnail_url");
                                    // For name a.jpg and owner o 1 the fallback link is baseUrl
                                    // plus /images/a.jpg?keyhash=o+1&token= and the caller's
                                    // token; an encoding exception goes to the outer catch.
                                    if (TextUtils.isEmpty(prif.thumbnaiUrl)) {
                                        prif.thumbnaiUrl = baseUrl + "/images/" + prif.getName() + "?keyhash=" + URLEncoder.encode(prif.ower, "UTF-8") + "&token=" + zotoken;
                                    }
                                    if (TextUtils.isEmpty(prif.url)) {
                                        prif.url = baseUrl + "/images/" + prif.getName() + "?keyhash=" + URLEncoder.encode(prif.ower, "UTF-8") + "&token=" + zotoken;
                                    }
                                    prs.add(prif);
                                }
                            }
                            // errCode here is the 200 retcode runHttp passed, and err is null
                            // because the text branch gives no reason.
                            if(l != null){
                                l.getData(prs, errCode, err);
                            }
                            return;
                        }
                    }
                    if(l != null){
                        l.getData(null, errCode, err);
                    }
                } catch (Exception e) {
                    // Any JSON or field error reports a null list with the code runHttp passed and
                    // the exception message after exp:.
                    e.printStackTrace();
                    if (l != null) {
                        l.getData(null, errCode, "exp:" + e.getMessage());
                    }
                }
            }
        });
    }


    /**
     * 获取多媒体信息的列表
     * @param tenantId 租户id
     */
    public void getMediaInfoList(int tenantId,final String zotoken,String keyhash,long start,long end,int limit,int skip,final GetMediaInfoListListener l){

        try {
            keyhash = URLEncoder.encode(keyhash,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = "tenantId=" + tenantId  + "&token=" + zotoken + "&keyhash=" + keyhash + "&start=" + start + "&end=" + end + "&limit=" + limit +  "&skip=" + skip;

        // Like /images, this path takes runHttp's text branch, so the listener gets the JSON body
        // and its retcode.
        runHttp("/medias",params, new DownloadDataListener() {
            @Override
            public void getData(byte[] t, int errCode, String err) {
                try {
                    if(t != null) {
                        String result = new String(t);
                        JSONObject obj = new JSONObject(result);
                        int retcode = obj.optInt("retcode");
                        if( retcode	== 200) {//返回200的时候为有数
                            JSONArray list = null;
                            // list items carry display fields directly, while result items carry
                            // numeric metadata; optInt and optString give 0 and an empty string
                            // for missing fields, so only a non-object item throws.
                            if(obj.has("list")) {
                                list	= obj.getJSONArray("list");
                            }
                            List<MediaInfoEntity> prs = new ArrayList<MediaInfoEntity>();
                            if (list != null) {
                                int len = list.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject p = list.getJSONObject(i);
                                    String name = p.optString("mediaName");
                                    String type = p.optString("mediaType");
                                    int duration = p.optInt("duration",0);
                                    String date = p.optString("date");
                                    int size = p.optInt("size",0);
                                    MediaInfoEntity prif = new MediaInfoEntity(name,duration,type,date,size);
                                    prs.add(prif);
                                }
                            }  else {
                                JSONArray result2 = obj.optJSONArray("result");
                                // A reply with neither array reports an empty list.
                                if(result2 != null){
                                    int len = result2.length();
                                    for (int i = 0; i < len; i++) {
                                        JSONObject p = result2.getJSONObject(i);
                                        MediaInfoEntity prif = new MediaInfoEntity(p.optString("id"), p.optInt("playtime"), p.optInt("type"),
                                                p.optInt("size"), p.optInt("frames"), p.optInt("format"));
                                        prif.writeTime = p.optLong("writetime");
                                        prif.expireTime = p.optLong("expiretime");
                                        prif.thumbnaiUrl = p.optString("thumbnail_url");
                                        prif.ower = p.optString("owner");
                                        // Derives the display text from writetime, which may be in
                                        // seconds or milliseconds.
                                        prif.date = getFormatTimeFromPatternByTimestamp(prif.writeTime,"yyyy年MM月dd日 HH:mm");
                                        prs.add(prif);
                                    }
                                }
                            }

                            if(l != null){
                                l.getData(prs, errCode, err);
                            }
                            return;
                        }
                    }
                    if(l != null){
                        l.getData(null, errCode, err);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(l != null){
                        l.getData(null,errCode,"exp:"+e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Values below 10,000,000,000 are taken as seconds and scaled to milliseconds, so
     * 1,000,000,000 becomes 1,000,000,000,000 while 1,000,000,000,000 is used as is; formatting
     * uses the device's default locale and time zone.
     */
    public static  String getFormatTimeFromPatternByTimestamp(long date,String pattern){
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        if( date < 10000000000l){
            date *= 1000l;
        }
        return dateFormat.format(new Date(date));
    }

    /**
     * Blocks while the /images/ path for picName is fetched through runHttpJustReturnMap's binary
     * branch. The key is the net status, ok after an HTTP 200 or an error text otherwise; the
     * value holds image bytes only for replies of 200 bytes or more, and is null for short JSON
     * replies, errors and exceptions.
     */
    public  Map.Entry<String,byte[]> downloadPicture(int tenantId,final String zotoken,String keyhash,final String picName){
        try {
            keyhash = URLEncoder.encode(keyhash,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String params = "tenantId="+tenantId+"&token="+zotoken+"&keyhash="+keyhash;

        HashMap<String,Object> hm = runHttpJustReturnMap("/images/"+picName,params);
        Object o = hm.get("result");
        final String net = (String) hm.get("net");
        byte[] oo = null;
        // A short JSON reply also puts a byte array under result but leaves bytes false, so this
        // check keeps such replies out of the value.
        if (o instanceof byte[] && Boolean.TRUE.equals(hm.get("bytes"))) {
            oo = (byte[]) o;
        }

        final  byte[] buf = oo;

        return new Map.Entry<String, byte[]>() {
            @Override
            public String getKey() {
                return net;
            }

            @Override
            public byte[] getValue() {
                return buf;
            }

            // Returns its argument without storing it; getValue keeps giving the bytes captured
            // above.
            @Override
            public byte[] setValue(byte[] object) {
                return object;
            }
        };
    }

    /**
     * Reports through l on the calling thread: long binary bodies as raw bytes with code 200,
     * short binary bodies and text bodies with the retcode from their JSON, non-200 responses with
     * the HTTP code, and exceptions with 404.
     */
    public void runHttp(String method,String params,DownloadDataListener l){
        URL url;
        StringBuffer sb = new StringBuffer();
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            // For method /medias and params p the URL is baseUrl, a slash, /medias, ?version=, the
            // version, & and p; nothing is encoded here.
            url = new URL(baseUrl+"/"+method+"?version="+version+"&"+params);
            // Prints only the base and method, so the query string with the token is not printed.
            System.out.println("url="+baseUrl+"/"+method);

            //打开连接
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");


            // Reading the code sends the request; any code but 200, for example 500, reports null
            // data, 500 and the reason net exp.code=500.
            int code = urlConnection.getResponseCode();
            if(code == 200 ){
                inputStream = urlConnection.getInputStream();
                // Paths containing /images/, such as /images/a.jpg, or exactly getMedia or
                // downloadDevPic are read as binary; /images alone is not.
                if(method.contains("/images/") || "getMedia".equals(method) || "downloadDevPic".equals(method)){   //返回的是 二进制数据
                    byte[] buf = new byte[1024];
                    int len;
                    ByteArrayOutputStream	bos = new ByteArrayOutputStream();
                    while((len = (inputStream.read(buf))) != -1){
                        bos.write(buf, 0, len);
                    }
                    byte[]	data = bos.toByteArray();
                    // A binary reply under 200 bytes is taken as a JSON error: its retcode and
                    // JSON text are reported with null data, and a short body that is not JSON
                    // throws into the 404 path below.
                    if(data.length < 200 ){
                        JSONObject obj = new JSONObject(new String(data));
                        int retcode = obj.optInt("retcode");
                        l.getData(null,retcode,obj.toString());
                        return;
                    }
                    l.getData(data,200,"download ok");
                    return;
                }
                //get the response
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
                String line = null;
                while ((line = reader.readLine()) != null){
                    sb.append(line);
                }

                // Parsed only to read retcode; a body that is not JSON throws and is reported as
                // 404, otherwise the listener gets the joined text as bytes in the default charset
                // and a null reason.
                JSONObject result = new JSONObject(sb.toString());
                int retcode = result.optInt("retcode");
                byte[] ret = sb.toString().getBytes();
                l.getData(ret,retcode,null);
            }else{
                //先固定一种错误码
                l.getData(null, code, "net exp.code=" + code);
            }


        } catch (Exception e) {
            // Bad URLs, I/O errors and JSON errors all report null data, 404 and the exception
            // message.
            e.printStackTrace();
            l.getData(null, 404, "net.exp:" + e.getMessage());
        } finally {
            // Runs on every path, including the early returns in the binary branch.
            closeQuietly(inputStream, urlConnection);
        }
    }


    /**
     * Same request and branch rules as runHttp, but the outcome goes into a map: net is ok after
     * an HTTP 200 and an error text otherwise, result holds a byte array, a String or null, bytes
     * is true only for binary replies of 200 bytes or more, and retcode appears only for short
     * binary replies.
     */
    public HashMap<String,Object> runHttpJustReturnMap(String method,String params){
        URL url;
        StringBuffer sb = new StringBuffer();
        HashMap<String,Object> hmRet = new HashMap<String,Object>();
        // The exception path relies on these defaults for bytes staying false.
        hmRet.put("bytes",false);
        hmRet.put("result",null);
        hmRet.put("net","");
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            url = new URL(baseUrl+"/"+method+"?version="+version+"&"+params);
            System.out.println("url="+baseUrl+"/"+method);

            //打开连接
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");


            int code = urlConnection.getResponseCode();
            if(code == 200 ){
                inputStream = urlConnection.getInputStream();
                if(method.contains("/images/") || "getMedia".equals(method) || "downloadDevPic".equals(method)){   //返回的是 二进制数据
                    byte[] buf = new byte[1024];
                    int len;
                    ByteArrayOutputStream	bos = new ByteArrayOutputStream();
                    while((len = (inputStream.read(buf))) != -1){
                        bos.write(buf, 0, len);
                    }
                    byte[]	data = bos.toByteArray();
                    // A short body keeps its raw bytes and the parsed retcode but leaves bytes
                    // false; a short body that is not JSON throws into the catch, leaving result
                    // null.
                    if(data.length < 200 ){  //不可能是视频
                        JSONObject obj = new JSONObject(new String(data));
                        int retcode = obj.optInt("retcode");
                        hmRet.put("result",data);
                        hmRet.put("net","ok");
                        hmRet.put("retcode",retcode);
                        return hmRet;
                    }
                    hmRet.put("result",data);
                    hmRet.put("net","ok");
                    hmRet.put("bytes",true);
                    return hmRet;
                }
                //get the response
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
                String line = null;
                while ((line = reader.readLine()) != null){
                    sb.append(line);
                }
                // Text replies are stored as a String with no retcode parsed and bytes still
                // false.
                hmRet.put("result",sb.toString());
                hmRet.put("net","ok");
            }else{
                //先固定一种错误码
                hmRet.put("result",null);
                // A code such as 404 gives net.exp.responCode=404.
                hmRet.put("net","net.exp.responCode="+code);
                hmRet.put("bytes",false);
            }


        } catch (Exception e) {
            e.printStackTrace();
            // net carries the exception message after net.exp.exp=.
            hmRet.put("result",null);
            hmRet.put("net","net.exp.exp="+e.getMessage());
        } finally {
            closeQuietly(inputStream, urlConnection);
        }
        return hmRet;
    }

    



    /**
     * Either argument may be null, as when the URL fails to build; a close error is printed and
     * ignored, and disconnect still runs.
     */
    private static void closeQuietly(InputStream in, HttpURLConnection conn) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
    }

    public interface DownloadDataListener{
        /**
         * t is null whenever no body is passed on; retcode may be an HTTP status, a retcode from
         * the JSON body, 200 for binary data or 404 after an exception.
         */
        void getData(byte[] t, int retcode, String reason);
    }

    /**
     * t is null when the request or parsing fails and may be empty when the reply has no entries.
     */
    public interface GetPictureListListener {
        void getData(List<PictureEntity> t, int retcode, String reason);
    }

    public interface GetMediaInfoListListener{
        void getData(List<MediaInfoEntity> t, int retcode, String reason);
    }

    public interface GetMediaNameListListener{
        void getData(List<String> s,int retcode,String reason);
    }


}
