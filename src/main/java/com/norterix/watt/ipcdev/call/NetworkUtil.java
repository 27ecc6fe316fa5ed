/*
 * Runs each HTTP request on a new background thread and delivers either the response body or a
 * small JSON error string to a NetListener on the Android main thread. request copies the params
 * and starts the thread. runRequest encodes the params with getGetMethodParam, either into the URL
 * or into the body, reads the reply, and passes the result or the error to callBackUI. callBackUI
 * posts the listener call to a Handler on the main looper. One lazily created instance is shared
 * through getInstance.
 */
package com.norterix.watt.ipcdev.call;

import android.os.Handler;
import android.os.Looper;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NetworkUtil {
    //region 变量
    private static NetworkUtil instance;
    private final String TAG = "NetUtil";
    public interface NetListener{
        void call(String t);
    }
    /**
     * Bound to the main looper, so listener calls queued here run on the UI thread, never on the
     * request thread.
     */
    Handler mMainHandler;

    //endregion

    private NetworkUtil(){
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public static NetworkUtil getInstance(){
        // Created on first use; later calls return the same object and its handler.
        if (null == instance){
            instance = new NetworkUtil();
        }
        return instance;
    }

    /**
     *
     * @param method GET  POST DELETE PUT
     */
    public void request(final String urladdress, final String method, HashMap<String,Object> paramsMap, final NetListener listener){
        // The thread reads its own copy, so the caller may reuse or change the map at once.
        final HashMap<String,Object> params = new HashMap<String,Object>(paramsMap);

        new Thread(new Runnable() {
            @Override
            public void run() {
                runRequest(urladdress,method,params,listener);
            }
        }).start();
    }

    private void runRequest(String urladdress, String method, HashMap<String,Object>paramsMap,final NetListener listener){
        HttpURLConnection client = null;
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        OutputStream os = null;
        InputStream is = null;
        try{
            boolean toPostParams = false;
            // The verb is matched without regard to case: POST and PUT send the encoded params as
            // the body, and any other verb appends them to the URL.
            String methodLower = method.toLowerCase();
            if (methodLower.equals("post") || methodLower.equals("put")){//这两种目前用的方式是实体来传递数据
                toPostParams = true;
            }
            String getMethodParams = getGetMethodParam(!toPostParams,paramsMap);
            // For a GET with {a=1} on "h", the URL becomes "h?a=1&"; an empty map still adds the
            // "?", giving "h?".
            client = (HttpURLConnection) new URL(urladdress+ (toPostParams?"":("?"+getMethodParams))).openConnection();
            // Both the connect and read waits are capped at 15 seconds. A timeout throws, so it is
            // reported through the retcode -1 path.
            client.setReadTimeout(15000);
            client.setConnectTimeout(15000);
            client.setUseCaches(false);
            client.setRequestMethod(methodLower.toUpperCase());

            if (toPostParams){
                client.setDoInput(true);
                client.setDoOutput(true);
                os = client.getOutputStream();
                // The body is the same "key=value&" string used for query strings, written as
                // UTF-8 bytes.
                os.write(getMethodParams.getBytes("UTF-8"));
                os.flush();
            }else{
                client.setDoInput(true);
                client.setDoOutput(false);//设为false
            }

            int code = client.getResponseCode();
            // Any status other than 200, including other 2xx codes, is reported as retcodeNet -2
            // and the body is not read. The exception path uses the key retcode instead, so
            // callers must check both keys.
            if (code != 200){
                callBackUI(listener,"{\"retcodeNet\":-2,\"exp\":\"HTTP network exp code:"+code+"\"}");
            }else {
                is = client.getInputStream();
                response.delete(0,response.length());
                reader = new BufferedReader(new InputStreamReader(is));
                String readLine;
                // readLine strips line breaks, so a multi-line body is delivered as its lines
                // joined with no separator.
                while ((readLine = reader.readLine()) != null){
                    response.append(readLine);
                }
                reader.close();
                callBackUI(listener,response.toString());
            }
        }catch (Exception e){
            Log.w(TAG,"exp:"+e.toString());
            // Double quotes in the exception text become single quotes, so the text cannot close
            // the exp string early and the result stays parseable JSON.
            callBackUI(listener,"{\"retcode\":-1,\"exp\":\""+e.toString().replace("\"","\'")+"\"}");
        }finally {
            try{
                if (os != null){
                    os.close();
                }
                if (is != null){
                    is.close();
                }
                if (reader != null){
                    reader.close();
                }
                if (client!=null){
                    if (is != null){
                        client.getInputStream().close();
                    }
                    client.disconnect();
                }
            }catch(IOException e){
                Log.w(getClass().getSimpleName(),"exp:"+e.toString());
                e.printStackTrace();
            }
        }
    }

    private String getGetMethodParam(boolean getMethod, HashMap<String,Object>map){//返回不含“?”的参数串，值经过URL编码
        String result = "";
        // size() is never negative, so any non-null map is encoded; a null or empty map yields an
        // empty string.
        if (null != map && map.size() >= 0){
            StringBuffer buffer = new StringBuffer();
            Set<Map.Entry<String,Object>> set = map.entrySet();
            Iterator<Map.Entry<String,Object>> iterator = set.iterator();
            while (iterator.hasNext()){
                Map.Entry<String,Object> entry = iterator.next();
                String value = "";
                // A null value is sent as an empty value, e.g. {k=null} gives "k=&"; other values
                // go through string concatenation before URL encoding.
                if (null == entry.getValue()){
                    value = "";
                }else{
                    value = entry.getValue()+ "";
                }
                try{
                    value = URLEncoder.encode(value,"UTF-8");
                }catch (UnsupportedEncodingException e1){
                    e1.printStackTrace();
                }
                // Every pair, including the last, ends with "&". Pair order follows HashMap
                // iteration, which is not fixed.
                buffer.append(entry.getKey()+"="+value+"&");
            }
            result = buffer.toString();
        }
        return result;
    }

    private void callBackUI(final NetListener listener, final String response){
        // Rebuilds the main-looper handler if it is missing, so posting never meets a null
        // handler.
        if (null == mMainHandler){
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        // With a null listener, the response or error string is simply dropped, and nothing is
        // posted.
        if (listener != null){
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.call(response);
                }
            });
        }
    }

}
