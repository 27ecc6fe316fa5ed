/*
 * Queues HTTP and HTTPS requests and runs them one at a time on a cached thread pool, posting each
 * response string to a callback on the Android main thread. A singleton holds a FIFO queue and a
 * busy flag: each enqueue method adds a RequestTask and calls drainQueue, which starts the head
 * task only when none is running. Each queued task ends by running finishListener, which clears
 * busy and starts the next one. A RequestTask builds form or JSON parameters, encrypts POST bodies
 * with SessionCipher, swaps the URL's host for a resolved IP with a time limit, sends the request
 * and decrypts the reply. submitAsync skips the queue and hands a task straight to the pool.
 */
package com.alnolor.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alnolor.sdk.ZYBaseSDK;
import com.alnolor.sdk.utils.crypto.SessionCipher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestManager {
    private static final Logger log = LoggerFactory.getLogger(HttpRequestManager.class);
    /**
     * Created lazily by getInstance and shared by all callers; its sdk field is overwritten on
     * every getInstance call.
     */
    private static HttpRequestManager instance;
    public static int requestCount = 0;
    /**
     * Pending tasks in arrival order; read and changed only while holding this manager's monitor,
     * through the synchronized enqueue methods, drainQueue and finishListener.
     */
    private Queue<RequestTask> requestQueue = new LinkedList<>();
    /**
     * True while a queued task is running, so at most one queued task is in flight; tasks from
     * submitAsync never set or clear it.
     */
    private boolean busy = false;
    /**
     * Passed as onComplete to every queued task and run from that task's finally block on the pool
     * thread; it locks the manager so clearing busy and polling the next task cannot interleave
     * with an enqueue.
     */
    private Runnable finishListener = () -> {
        synchronized (HttpRequestManager.this) {
            busy = false;
            drainQueue();
        }
    };

    private ExecutorService executor;
    private ZYBaseSDK sdk;
    public static long lastRequestTime = 0;
    /**
     * Used to post results to the main looper, so callbacks never run on the pool thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpRequestManager() {
    }

    /**
     * The sdk argument replaces any earlier one on each call, so tasks that run later read tokens
     * from the SDK passed most recently; the executor is created only once.
     */
    public static synchronized HttpRequestManager getInstance(ZYBaseSDK sdk) {
        if (instance == null) {
            instance = new HttpRequestManager();
        }
        instance.sdk = sdk;
        if (instance.executor == null) {
            instance.executor = Executors.newCachedThreadPool();
        }

        return instance;
    }

    /**
     * Must run under the manager's lock; an empty queue leaves busy false, so the next enqueue
     * starts its task at once.
     */
    private synchronized void drainQueue() {
        if (busy) {
            return;
        }

        RequestTask task = requestQueue.poll();
        if (task != null) {
            busy = true;
            executor.execute(task);
        }
    }

    /**
     * A null callback drops the result; otherwise onResult runs later on the main thread, after
     * the pool thread has moved on.
     */
    private void dispatchResult(final ResponseCallback callback, final String result) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }

    /**
     * Adds an encrypted JSON POST to the queue; its timeout stays at the 5000 ms default because
     * withTimeout(0) is ignored.
     */
    public void enqueueJson(String url, JSONObject params, ResponseCallback callback) {
        enqueueJsonRequest(url, params, callback);
    }


    /**
     * 加密的表单 POST 请求入队
     *
     * @param url      url
     * @param params   params
     * @param callback callback
     */
    private synchronized void enqueueFormPost(String url, HashMap<String, String> params, ResponseCallback callback) {
        // post is true, so prepareParams encrypts the map into a single content field before
        // sending.
        requestQueue.add(new RequestTask(true, url, params, callback, finishListener));
        drainQueue();
    }

    /**
     * 不加密的表单请求入队
     *
     * @param url      url
     * @param params   params
     * @param callback callback
     */
    public synchronized void enqueueForm(String url, HashMap<String, String> params,
                            ResponseCallback callback) {
        // post is false, which only selects the plain form encoding in prepareParams; with no
        // method set, getMethod still sends the request as POST.
        requestQueue.add(new RequestTask(false, url, params, callback, finishListener));
        drainQueue();
    }


    /**
     * 加密的 JSON POST 请求入队
     *
     * @param url      url
     * @param params   params
     * @param callback callback
     */
    private synchronized void enqueueJsonPost(String url, JSONObject params, ResponseCallback callback) {
        // useHttp is forced false, so sendHttps runs; the URL must be https, because sendHttps
        // casts the opened connection to HttpsURLConnection and a failed cast is reported as
        // retcode -1.
        requestQueue.add(new RequestTask(true, url, params, callback, false, finishListener));

        drainQueue();
    }

    static final class AcceptAllHostnameVerifier implements HostnameVerifier {
        private AcceptAllHostnameVerifier() {
        }

        @Override
        public final boolean verify(String s, SSLSession sslsession) {
            return true;
        }

    }

    /**
     * Receives either the response body, decrypted when possible, or a small JSON error string
     * built by the send methods.
     */
    public interface ResponseCallback {
        void onResult(String result);
    }

    /**
     * Chosen when the reply is 200 and its content length is above 128 or unknown (zero or less);
     * the caller then owns the open stream, onResult is not called and the connection is left
     * connected.
     */
    public interface StreamResponseCallback extends ResponseCallback {
        void onStream(InputStream stream);
    }

    static final class EmptyIssuerTrustManager implements X509TrustManager {
        private EmptyIssuerTrustManager() {
        }

        @Override
        public final void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public final void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    public final class TrustAllManager implements X509TrustManager {

        @Override
        public final void checkClientTrusted(X509Certificate[] xcs, String str) {
        }

        @Override
        public final void checkServerTrusted(X509Certificate[] xcs, String str) {
        }

        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            return null;
        }

    }

    /**
     * Non-static inner class, so each task reads the manager's sdk for tokens and resolves hosts
     * through the manager's executor.
     */
    public final class RequestTask implements Runnable {
        private ResponseCallback callback;
        /**
         * A null value means POST; see getMethod.
         */
        private String method;
        private HashMap<String, String> formParams;
        private JSONObject jsonParams;
        /**
         * Selects the encrypted branch of prepareParams; it does not decide the HTTP method.
         */
        private boolean post = false;
        private boolean jsonBody = false;
        private boolean useHttp = true;

        /**
         * Holds pairs in the form k=v&, always ending with an ampersand; POST bodies drop that
         * last character.
         */
        private String encodedParams;
        private boolean bypassDns = false;
        private String url;

        private Runnable onComplete = null;
        /**
         * The session key read when the body was encrypted; the reply is decrypted with it.
         */
        private String decryptKey;
        /**
         * Applied separately to the connect timeout and the read timeout, and also bounds the DNS
         * lookup in resolveHost.
         */
        private int timeoutMs = 5000;


        public RequestTask(boolean post, String url, HashMap<String, String> params, final ResponseCallback callback, Runnable onComplete) {
            this.jsonBody = false;
            this.post = post;
            this.url = url;
            this.callback = callback;
            this.formParams = params;
            // Any occurrence of "https" in the URL, not only in the scheme, selects sendHttps.
            this.useHttp = !url.contains("https");
            this.onComplete = onComplete;

        }

        public RequestTask(boolean post, String url, JSONObject params, final ResponseCallback callback, boolean useHttp, Runnable onComplete) {
            this.post = post;
            this.url = url;
            this.callback = callback;
            this.useHttp = useHttp;
            this.jsonBody = true;
            this.jsonParams = params;
            this.onComplete = onComplete;

        }

        /**
         * Builds an encrypted JSON POST; the transport is again chosen by whether the URL contains
         * "https".
         */
        public RequestTask(String url, JSONObject params, final ResponseCallback callback, final Runnable onComplete) {
            post = true;
            this.url = url;
            this.useHttp = !url.contains("https");
            this.callback = callback;
            jsonBody = true;
            jsonParams = params;
            this.onComplete = onComplete;
        }

        @Override
        public final void run() {
            if (useHttp)
                sendHttp();
            else
                sendHttps();
        }

        private String getMethod() {
            if (method == null) method = "POST";
            return method;
        }

        private void sendHttps() {
            StringBuffer response = new StringBuffer();
            HttpsURLConnection connection = null;
            boolean streamed = false;
            String strResult = "";
            InputStream inputStream = null;
            OutputStream outputStream = null;
            boolean isPost = false;
            boolean isGet = false;

            try {
                String methodName = getMethod();

                isPost = "POST".equals(methodName);
                isGet = "GET".equals(methodName);
                if (isGet) {
                    prepareParams();
                    if (encodedParams != null) {
                        if (!url.contains("?")) {
                            url += "?";
                        }
                        url += "&" + encodedParams;
                    }
                }
                // The request goes to an IP in place of the host name, so the original host is
                // kept for certificate checks.
                String requestUrl = resolveDomainInUrl(this);
                final String requestHost = new URL(url).getHost();
                connection = (HttpsURLConnection) new URL(requestUrl).openConnection();

                connection.setReadTimeout(timeoutMs);
                connection.setConnectTimeout(timeoutMs);

                // Because the connection targets an IP, the platform's default verifier is asked
                // about the original host name, so the certificate must still match the domain.
                final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                connection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return defaultVerifier.verify(requestHost, session);
                    }
                });

                connection.setUseCaches(false);
                connection.setRequestMethod(methodName);
                if (isPost) {
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    // Also fixes decryptKey and, for login URLs, regenerates the session key, so
                    // it must run before the reply is read.
                    prepareParams();

                    // Only a string longer than one character is written; for example
                    // "content=abc&" is sent as "content=abc", and an empty string sends no body.
                    if (!TextUtils.isEmpty(encodedParams) && encodedParams.length() > 1) {
                        outputStream = connection.getOutputStream();

                        byte[] data = encodedParams.substring(0, encodedParams.length() - 1).getBytes("UTF-8");
                        outputStream.write(data);
                        outputStream.flush();
                        outputStream.close();
                    }

                }

                // Any code other than 200, including other 2xx codes, is reported as retcode -2
                // with that code.
                int respCode = connection.getResponseCode();
                if (respCode == 200) {
                    inputStream = connection.getInputStream();

                    // The early return still runs the finally block, so onComplete advances the
                    // queue while the callback may still be reading the stream.
                    if (callback != null && callback instanceof StreamResponseCallback && (connection.getContentLength() > 128 || connection.getContentLength() <= 0)) {
                        streamed = true;
                        ((StreamResponseCallback) callback).onStream(inputStream);
                        return;
                    }
                    response.delete(0, response.length());
                    // 将返回的输入流转换成字符串
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    // readLine strips line breaks, so a multi-line body is joined without
                    // separators.
                    while ((line = bufferedReader.readLine()) != null) {
                        response.append(line);
                    }
                    bufferedReader.close();
                    strResult = response.toString();
                    try {
                        // If decryption throws, strResult keeps the raw body, which is what the
                        // callback then receives.
                        strResult = SessionCipher.decryptPayload(decryptKey, response.toString().trim());

                    } catch (Exception e) {
                        log.warn(" 解密Exp={},", "" + e.toString());
                    }
                    dispatchResult(callback, strResult);
                    closeQuietly(inputStream);
                } else {
                    strResult = "{\"retcode\":-2,\"exp\":\"network exp code:" + respCode + "\"}";
                    closeQuietly(connection.getErrorStream());
                    dispatchResult(callback, strResult);
                }
            } catch (Exception webpExp) {
                Log.w(getClass().getSimpleName(), ":" + webpExp.toString());
                strResult = "{\"retcode\":-1}";
                dispatchResult(callback, strResult);
                closeQuietly(inputStream);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.flush();

                        outputStream.close();
                    } catch (IOException e) {
                        Log.w(getClass().getSimpleName(), ":" + e.toString());
                        // 请求失败
                        strResult = "{\"retcode\":-1}";
                        dispatchResult(callback, strResult);
                    }
                }
                // A streamed connection is not disconnected, so the stream handed to onStream
                // stays readable.
                if (connection != null && !streamed) {
                    connection.disconnect();
                }
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        }

        /**
         * 准备请求的参数
         */
        private void prepareParams() {
            HashMap<String, String> params;

            boolean toNewton = this.url != null && this.url.contains("newton");
            if (post) {
            	// JSON bodies start from an empty map, because the JSON object itself is
            	// serialized further down.
            	if (jsonBody || formParams == null) {
                params = new HashMap<>();
                } else {
                	params = formParams;
                }
            	try {
                	if (toNewton ){
                        if (params != null && params.containsKey("token")) {
                            params.put("token", sdk.getZotToken());
                        }
                        if (params != null && params.containsKey("refreshToken") && this.url != null && this.url.toLowerCase().contains("auto")) {
                            params.put("refreshToken", sdk.getZotRefreshToken());
                        }
                		if (jsonParams != null && jsonParams.has("token")) {
                            jsonParams.put("token", sdk.getZotToken());
                        }
                        if (jsonParams != null && jsonParams.has("refreshToken") && this.url != null && this.url.toLowerCase().contains("auto")) {
                        	jsonParams.put("refreshToken", sdk.getZotRefreshToken());
                        }
                	}
                    // 登录接口重新生成 sessionKey
                    if (this.url.toLowerCase().contains("login")) {
                        SessionCipher.refreshSessionKey();
                    }
                    decryptKey = SessionCipher.getSessionKey();
                    String content;
                    if (!jsonBody || jsonParams == null) {
                        content = new JSONObject(params).toString();
                    } else {
                        content = jsonParams.toString();
                    }

                    content = SessionCipher.encryptPayload(content);
                    // From here the form carries one entry; for example {"a":"1"} becomes
                    // content=<encrypted text>&.
                    params = new HashMap();
                    params.put("content", content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // For JSON parameters, refreshToken is only replaced when the object has no token
                // key; form values are substituted again in encodeFormParams.
                if (toNewton) {
                    try {
                    	if (formParams != null && formParams.containsKey("token")) {
                    		formParams.put("token", sdk.getZotToken());
                    	}
                    	if (jsonParams != null && jsonParams.has("token")) {
                    		jsonParams.put("token", sdk.getZotToken());
                    	}
                        else if (jsonParams != null && jsonParams.has("refreshToken") && url != null && url.toLowerCase().contains("auto")) {
                            jsonParams.put("refreshToken", sdk.getZotRefreshToken());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // JSON parameters skip encodeFormParams; values are read with optString, so nested
                // objects are sent as their JSON text, and only the values are URL-encoded, not
                // the keys.
                if (jsonBody) {
                    if (jsonParams == null) return;
                    StringBuffer data = new StringBuffer();
                    Iterator<String> keys = jsonParams.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonParams.optString(key, "");
                        try {
                            value = URLEncoder.encode(value, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        data.append(key + "=" + value + "&");
                    }
                    encodedParams = data.toString();
                    return;
                }
                params = formParams;
            }
            encodeFormParams(params);
        }

        /**
         * Builds k=v& pairs in HashMap iteration order, which is unspecified; keys are not
         * encoded. URLEncoder.encode throws NullPointerException on a null value, and that is not
         * caught here, so the send method reports retcode -1.
         */
        private void encodeFormParams(HashMap<String, String> params) {
            if (params == null || params.size() < 0) return;
            StringBuffer data = new StringBuffer();
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

            String value;
            boolean toNewton = url != null && url.contains("newton");
            while (iterator.hasNext()) {
                Map.Entry entry = iterator.next();
                value = (String) entry.getValue();
                // For an encrypted POST the map holds only content, so these substitutions affect
                // only plain form requests.
                if (toNewton && "token".equals(entry.getKey())) {
                    value = sdk.getZotToken();
                }
                if (toNewton && "refreshToken".equals(entry.getKey()) && url != null && url.toLowerCase().contains("auto")) {
                    value = sdk.getZotRefreshToken();
                }
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                data.append(entry.getKey() + "=" + value + "&");
            }
            encodedParams = data.toString();
        }

        /**
         * Follows the same steps as sendHttps over a plain connection, without host verification.
         * It differs in how failures are reported: a non-200 reply uses the retcodeNet key, and an
         * exception carries its text. It also pauses after a login.
         */
        private void sendHttp() {
            StringBuffer response = new StringBuffer();
            HttpURLConnection connection = null;
            boolean streamed = false;
            OutputStream outputStream = null;
            String strResult = "";
            InputStream inputStream = null;
            boolean isPost;
            boolean isGet;
            try {
                String methodName = getMethod();

                isPost = "POST".equals(methodName);
                isGet = "GET".equals(methodName);
                if (isGet) {
                    prepareParams();
                    if (encodedParams != null) {
                        if (!url.contains("?")) {
                            url += "?";
                        }
                        url += "&" + encodedParams;
                    }
                }
                String requestUrl = resolveDomainInUrl(this);
                connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                connection.setReadTimeout(timeoutMs);
                connection.setConnectTimeout(timeoutMs);
                connection.setUseCaches(false);

                connection.setRequestMethod(methodName);

                if (isPost) {
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    prepareParams();
                    if (!TextUtils.isEmpty(encodedParams) && encodedParams.length() > 1) {
                        outputStream = connection.getOutputStream();
                        byte[] data = encodedParams.substring(0, encodedParams.length() - 1).getBytes("UTF-8");
                        outputStream.write(data);
                        outputStream.flush();
                        outputStream.close();
                    }
                }
                int respCode = connection.getResponseCode();
                if (respCode == 200) {
                    inputStream = connection.getInputStream();
                    if (callback != null && callback instanceof StreamResponseCallback && (connection.getContentLength() > 128 || connection.getContentLength() <= 0)) {
                        streamed = true;
                        ((StreamResponseCallback) callback).onStream(inputStream);
                        return;
                    }
                    response.delete(0, response.length());
                    // 将返回的输入流转换成字符串
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        response.append(line);
                    }
                    bufferedReader.close();
                    strResult = response.toString();

                    try {
                    	 // decryptKey is set only on the encrypted POST path, so GET and plain
                    	 // form replies are delivered undecrypted.
                    	 if (decryptKey != null) {
                            strResult = SessionCipher.decryptPayload(decryptKey, response.toString().trim());
                         }
                    } catch (Exception e) {
                        e.printStackTrace();
                        log.warn(" Http 解密Exp={},", "" + e.toString());
                    }
                    dispatchResult(callback, strResult);
                    // The result has already been posted; sleeping here delays the finally block.
                    // The next queued task therefore starts at least 500 ms after a login reply
                    // that contains "200" anywhere in its text.
                    if (strResult.contains("200") && (url.toLowerCase().contains("login") || url.toLowerCase().contains("autologin") || url.toLowerCase().contains("loginauto"))) {
                        Thread.sleep(500);
                    }
                    closeQuietly(inputStream);
                } else {
                    strResult = "{\"retcodeNet\":-2,\"exp\":\"network exp code:" + respCode + "\"}";
                    closeQuietly(connection.getErrorStream());
                    dispatchResult(callback, strResult);
                }
            } catch (Exception webpE) {
                Log.w(getClass().getSimpleName(), ":" + webpE.toString());
                // Double quotes in the exception text become single quotes so they do not end the
                // exp string early.
                strResult = "{\"retcode\":-1," + "\"exp\":\"" + webpE.toString().replace("\"", "\'") + "\"}";
                dispatchResult(callback, strResult);
                closeQuietly(inputStream);
            } finally {
                if (outputStream != null) {
                    try {

                        outputStream.close();

                    } catch (IOException e) {
                        Log.w(getClass().getSimpleName(), requestQueue.size() + ":" + e.toString());
                        e.printStackTrace();
                    }
                }
                if (connection != null && !streamed) {
                    connection.disconnect();
                }
                if (onComplete != null) {
                    onComplete.run();
                }

            }
        }


        /**
         * Values of 500 ms or less are ignored; for example, 0 keeps the 5000 ms default and 3000
         * sets 3000 ms.
         */
        protected final RequestTask withTimeout(int ms) {
            if (ms > 500) this.timeoutMs = ms;
            return this;
        }

        private RequestTask withBypassDns() {
            this.bypassDns = true;
            return this;
        }

        /**
         * Only "GET" and "POST" get parameters; with any other method the request is sent with no
         * parameters.
         */
        private RequestTask withMethod(String method) {
            this.method = method;
            return this;
        }

        private static void closeQuietly(InputStream inputStream) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The limit is the task's timeout, unless that falls outside 800 to 10000 ms; then 6000 ms is
     * used, so 5000 stays 5000 and 20000 becomes 6000. A cached pool starts a new thread when none
     * is idle, so the lookup does not wait behind the task that calls it. A failure or timeout is
     * rethrown as UnknownHostException, and the send method reports it as retcode -1.
     */
    private InetAddress resolveHost(final String host, RequestTask requestTask) throws UnknownHostException {
        int dnsTimeout = requestTask.timeoutMs;
        if (dnsTimeout < 800 || dnsTimeout > 10000) {
            dnsTimeout = 6000;
        }
        try {
            FutureTask<InetAddress> futureTask = new FutureTask<>(new Callable<InetAddress>() {
                @Override
                public final InetAddress call() throws UnknownHostException {
                    return InetAddress.getByName(host);
                }
            });
            executor.execute(futureTask);
            return futureTask.get(dnsTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.error("dnsTimeout:" + dnsTimeout + "ms, hostName:" + host + ".parseDNS. exp:" + e);
            UnknownHostException unknownHostException = new UnknownHostException(host);
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }


    private synchronized void enqueueJsonRequest(String url, JSONObject params, ResponseCallback callback) {
        // withTimeout(0) keeps the 5000 ms default.
        requestQueue.add(new RequestTask(url, params, callback, finishListener).withTimeout(0));
        drainQueue();
    }

    final String resolveDomainInUrl(RequestTask task) throws UnknownHostException {
        String oldUrl = task.url;
        String[] urlStrArr = oldUrl.split(":");
        String[] urlStrArr1 = urlStrArr[1].split("/");

        int uAl = urlStrArr1.length;
        String domain = null;
        int subLen = 0;
        for (int ix = 0; ix < uAl; ix++) { // 解析url中域名
            String frg = urlStrArr1[ix];

            if (frg.contains(".")) {
                subLen = frg.replace(".", ",").split(",").length;
                if (subLen > 2) {
                    domain = frg;
                    break;
                }
            }
        }
        if (domain == null) return oldUrl;
        // 四段且不含字母时视为 IP，不再解析
        boolean isDomain = subLen < 4 || domain.matches(".*[a-zA-Z].*");
        if (isDomain) {
            InetAddress inetAddress = resolveHost(domain, task);
            if (inetAddress != null && inetAddress.getHostAddress() != null) {
                String ip = inetAddress.getHostAddress();
                // Only an address containing a dot and longer than six characters replaces the
                // host; replace swaps every occurrence of the domain text in the URL, including in
                // the path or query.
                if (ip != null && ip.contains(".") && ip.length() > 6) {
                    oldUrl = oldUrl.replace(domain, ip);
                }
            }
        }

        return oldUrl;
    }

    /**
     * Runs immediately on the pool, alongside any queued task, as an encrypted JSON POST; with a
     * null onComplete its end does not start the next queued task.
     */
    public final void submitAsync(int timeoutMs, String url, JSONObject params, ResponseCallback callback) {
        executor.execute(new RequestTask(url, params, callback, null).withTimeout(timeoutMs).withBypassDns());
    }

    private void submitJsonAsync(String url, JSONObject params, ResponseCallback callback) {
        submitAsync(0, url, params, callback);
    }


    /**
     * post is false, so the JSON values are URL-encoded into the query string; the transport
     * follows whether the URL contains "https".
     */
    public final synchronized void enqueueGet(String url, final JSONObject params, ResponseCallback cb) {
        requestQueue.add(new RequestTask(false, url, params, cb, !url.contains("https"), finishListener).withMethod("GET"));
        drainQueue();
    }
}
