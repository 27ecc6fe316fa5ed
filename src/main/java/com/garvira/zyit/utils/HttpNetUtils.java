/*
 * Sends HTTP requests on a new background thread and hands the response body, or a small JSON
 * error string, to a NetListener callback. request starts a Thread that calls the private run
 * method. run builds a URL-encoded parameter string with getGetMethodParam. For a POST it writes
 * that string as the body; for any other method it appends it to the URL. It then reads the
 * response and passes it to the listener, so the callback runs on the worker thread, not the
 * caller's. getInstance hands out one shared instance.
 */
package com.garvira.zyit.utils;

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

public class HttpNetUtils {

    private String TAG = this.getClass().getSimpleName();
    /**
     * When false, run returns before any network work and the listener is never called.
     */
    private boolean flag = true;

    private static HttpNetUtils instance;

    private HttpNetUtils() {
    }

    /**
     * The instance is created lazily on the first call and reused afterwards.
     */
    public static HttpNetUtils getInstance() {
        if (instance == null) {
            instance = new HttpNetUtils();
        }
        return instance;
    }

    /**
     * Returns at once because the work runs on a new thread. A null listener is allowed; the
     * result is then only logged.
     */
    public void request(final String url, final String method, final HashMap<String, Object> param, final NetListener httpNetListener) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpNetUtils.this.run(url, method, param, httpNetListener);
            }

        }).start();
    }

    private void run(String url, String method,
                     HashMap<String, Object> param, NetListener httpNetListener) {

        if (!flag) {
            return;
        }
        HttpURLConnection conn = null;
        OutputStream output = null;
        InputStream in = null;
        BufferedReader br = null;

        StringBuffer sb = new StringBuffer();
        // Set just before the success callback, so an exception thrown by the listener itself is
        // only logged and is not reported again as an error.
        boolean delivered = false;
        try {
            // A null method throws here and is reported through the catch block as retcode -1.
            boolean isPost = method.toLowerCase().equals("post");
            String getParam = getGetMethodParam(param);

            // For a GET with param {a=1}, "?a=1&" is appended to url.
            URL urlObject = new URL(url + (isPost ? "" : ("?" + getParam)));

            conn = (HttpURLConnection) urlObject.openConnection();

            // 15000 ms each for connecting and for reading.
            conn.setReadTimeout(1000 * 15);
            conn.setConnectTimeout(1000 * 15);
            conn.setUseCaches(false); // 获取数据，不使用缓存

            conn.setRequestMethod(method.toUpperCase());

            if (isPost) {
                conn.setDoInput(true);
                conn.setDoOutput(true);

                output = conn.getOutputStream();

                output.write(getParam.getBytes("UTF-8"));
                output.flush();
            } else {
                conn.setDoInput(true);
                conn.setDoOutput(false);
            }

            // Sends the request and blocks until the status line arrives.
            int responseCode = conn.getResponseCode();

            Log.d(TAG, method + "::" + url + " ..http 结果code=" + responseCode
                    + ",param=" + getParam + "......" + param);
            // Any status other than exactly 200, including 201 or 204, is reported as retcodeNet
            // -2. The finally block still closes the streams.
            if (responseCode != 200) {
                if (httpNetListener != null) {
                    httpNetListener.call("{\"retcodeNet\":-2,\"exp\":\"network exp code:" + responseCode
                            + "\"}");
                }
                return;
            }

            in = conn.getInputStream();
            String line;
            sb.delete(0, sb.length());

            // Lines are joined with no separators, so a body of "a\nb" reaches the listener as
            // "ab".
            br = new BufferedReader(new InputStreamReader(in));

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();


            String ret_http = sb.toString();

            Log.d(TAG, method + " http 结果是result="
                    + ret_http + ",len="
                    + ret_http.length() + ",param=" + param);

            if (httpNetListener != null) {
                delivered = true;
                httpNetListener.call(ret_http);
            }

        } catch (Exception e) {
            Log.w(TAG, "exp:" + e.toString());
            if (httpNetListener != null && !delivered) {
                String msg = e.toString();
                // Double quotes in the message would end the JSON string value early, so they
                // become single quotes.
                msg = msg.replace("\"", "\'");
                httpNetListener.call("{\"retcode\":-1,\"exp\":\"" + msg + "\"}");
            }
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (in != null) {
                    in.close();
                }
                if (br != null) {
                    br.close();
                }
                if (conn != null) {
                    if (in != null) {
                        conn.getInputStream().close();
                    }
                    conn.disconnect();
                }
            } catch (IOException e) {
                Log.w(this.getClass().getSimpleName(),
                        "exp:" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Each value is turned into a string with + "", so null becomes "null", and is then
     * URL-encoded; keys are not encoded. Every pair ends with "&" and pairs follow HashMap
     * iteration order, e.g. {q="x y"} gives "q=x+y&".
     */
    private String getGetMethodParam(HashMap<String, Object> map) {
        String result = "";
        if (map == null || map.size() < 0) {
            return result;
        }
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String value = entry.getValue() + "";
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sb.append(entry.getKey() + "=" + value + "&");
        }
        return sb.toString();
    }

    /**
     * Receives either the raw response body or a JSON error string carrying retcodeNet -2 or
     * retcode -1 together with an exp message.
     */
    public interface NetListener {
        void call(String result);
    }
}
