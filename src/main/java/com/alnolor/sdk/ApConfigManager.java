/*
 * Provisions a device through its own Wi-Fi hotspot: the phone joins the device's access point,
 * sends it the home network's SSID and password over UDP, and reports progress codes to an app
 * listener. One shared singleton holds the stage (`state`), the encoded payload, the sockets and
 * the chosen `Network`. A broadcast receiver, a `ConnectivityManager` network callback, a 2-second
 * watchdog thread, a UDP poll thread and a reader thread all read and write that shared state.
 * `startConfig` sets `started`, registers the receiver and launches the watchdog.
 * `sendWifiCredentials` builds the payload and begins joining the device hotspot. Replies `ok`, a
 * multi-line device report, or `over` advance the stage toward a success callback, while
 * `stopConfig` tears everything down, and the watchdog gives up with a timeout code after 90
 * seconds.
 */
package com.alnolor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alnolor.sdk.dao.APConfigWifiListener;
import com.alnolor.sdk.utils.ValueParser;
import com.alnolor.sdk.utils.WifiAdmin;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 设备「热点配网」管理类
 */
public final class ApConfigManager {

    // 静态变量
    private static ApConfigManager instance = null;

    // 配网结果码定义
    private final int codeDone = 1,
            codeConfiguring = 20, codeConfiguringWifi = 21, codeConnectedSent = 22,
            codeSendingWifi = 25, codeWifiSent = 26, codeDeviceConnected = 27,
            codeError = 30, codeTimeout = 40;
    /**
     * Provisioning stage. `startConfig` sets it to 1, an `ok` reply sets 2 and a device report
     * sets 4. Values at or below 0 take the branches that first check whether the phone is on the
     * user's own network. The stage picks both the payload sent to the device and the progress
     * code from `getStateCode`.
     */
    int state = 1;
    /**
     * Every listener call is posted through this handler, so callbacks run on its thread. While it
     * is null, `notifyResult` and `notifySuccess` drop their reports, but `handleReceivedMsg`
     * posts to it directly.
     */
    Handler callbackHandler;                          //回调消息给APP
    /**
     * Length-prefixed credential payload built by `sendWifiCredentials`. It is sent whenever the
     * stage is neither 2 nor 4.
     */
    String message;                                  //给设备的消息
    /**
     * When false, `sendWifiCredentials` appends a trailing `0` line to the payload, and nothing is
     * sent in stage 2.
     */
    boolean enabled = true;
    /**
     * `ssid`/`wifiPassword` are the network the device should join. `deviceSsid` and
     * `connectedSsid` name the device hotspot and are both replaced by `setDeviceCredentials`.
     */
    String ssid, wifiPassword, deviceSsid = "acme_ap", connectedSsid = "acme_ap";
    String apPassword = "";                                  //设备热点的密码
    /**
     * `lastScanTime` limits scans to one per 4 s. `lastConnectTime` marks the last join attempt,
     * and the watchdog retries once it is over 3 s old. Several handlers subtract from it to make
     * that retry come sooner: after subtracting 1000, a join stamped 2.5 s ago already counts as
     * 3.5 s old.
     */
    long lastScanTime, lastConnectTime;
    /**
     * Time of the last UDP send. `openDeviceSocket` does nothing within `timeoutMs` of it, so
     * callers reset it to 0 when they need a reopen to go through.
     */
    long lastPacketTime = 0;
    /**
     * Window in milliseconds used both to throttle `openDeviceSocket` and by the watchdog to
     * decide that the device has gone quiet.
     */
    int timeoutMs = 500;
    // Socket
    Socket tcpSocket;
    /**
     * Created lazily by the poll thread on an ephemeral port. It is shared with the reader thread
     * and closed only in `closeSockets`.
     */
    DatagramSocket udpSocket;
    SocketReaderThread readerThread;
    private UdpPollThread udpThread;
    // 当前网络
    Network currentNetwork;
    /**
     * On Android 10 and later this blocks a second join request while one is still pending. The
     * network callback clears it.
     */
    boolean connecting = false;
    // 线程、任务
    Handler workHandler;
    WifiConnectThread connectThread;
    ApConfigResultTask resultTask;
    // Wi-Fi管理、回调
    WifiAdmin wifiAdmin;
    final String logTag = getClass().getSimpleName();
    Context context;
    /**
     * Volatile because the watchdog and poll thread loop on it from their own threads.
     * `stopConfig` clears it to make both exit.
     */
    volatile boolean started = false;
    // 配网回调、网络回调、广播
    APConfigWifiListener listener;
    /**
     * Last scan entry whose SSID matched in `findWifiInScanList`, or null. `connectWifi` branches
     * on it.
     */
    private ScanResult targetScanResult;
    /**
     * Created once on the first `connectWifi` call on Android 10 and later, then reused for every
     * later registration.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Reacts to supplicant errors, connectivity changes and scan results on the registering
     * thread. It moves from the user's network to the device hotspot and opens the device socket
     * once the hotspot is joined.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {//系统广播监听-扫描wifi、wifi状态
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            logNone("BroadcastReceiver.action:" + action + ".");
            Bundle extras = paramIntent.getExtras();
            if (paramIntent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && extras != null) {
                for (Object key : extras.keySet()) { }
            }
            // On versions before M, an authentication error while the stage is 0 or below means
            // the user's Wi-Fi password was rejected, so provisioning reports error code 30 and
            // stops.
            if (action.equals("android.net.wifi.supplicant.STATE_CHANGE")) {
                //连接wifi变化，state是int类型的wifi状态码
                int state = paramIntent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123);
                if (state == WifiManager.ERROR_AUTHENTICATING) {//密码错误.
                    Log.e(logTag, "本机连接wifi时，wifi密码错误:" + paramIntent.getExtras());
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (ApConfigManager.this.state <= 0) {
                            notifyResult(codeError,
                                paramContext != null ? paramContext.getString(R.string.configwifi_ap_wifi_error) : "配置失败。用户指定的配网wifi密码是错误的，请检查");
                            stopConfig();
                            return;
                        }
                    }
                }
                "COMPLETED".equals(extras.get("newState"));
            }
            if (paramIntent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);//判断Wifi是否连接状态
                NetworkInfo nowNetwork = (NetworkInfo) extras.get("networkInfo");
                // Starts from WifiAdmin's cached SSID/BSSID. If the intent's network is fully
                // connected, these are refreshed before use.
                String mac1 = wifiAdmin.getBSSID();
                String ssid = wifiAdmin.getSSID();
                if (nowNetwork != null && NetworkInfo.DetailedState.CONNECTED == nowNetwork.getDetailedState()) {//获取已连接WIFI的信息
                    wifiAdmin.updateWifiInfo();  //更新一下当前wifi信息.
                    ssid = wifiAdmin.getSSID();
                    mac1 = wifiAdmin.getBSSID();
                }
                if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {//网络连接
                    //WIFI连接更新wifiinfo
                    wifiAdmin.updateWifiInfo();
                    // Quotes are stripped so a reported name such as `"Home"` matches the plain
                    // `Home` the user entered. A match confirms the user's network, advances to
                    // stage 1, and switches to the device hotspot.
                    if (ApConfigManager.this.state <= 0 && ssid != null && ApConfigManager.this.ssid != null && ssid.replace("\"", "").equals(ApConfigManager.this.ssid)) {
                        ApConfigManager.this.state = 1;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            notifyResult(getStateCode(false), paramContext != null ? paramContext.getString(R.string.configwifi_ap_wifi_correct_ssid) : "用户指定的配网wifi ssid正确");
                        } else {
                            notifyResult(getStateCode(false), paramContext != null ? paramContext.getString(R.string.configwifi_ap_wifi_correct_ssid_pwd) : "用户指定的配网wifi校验通过：ssid正确,wifi密码正确)");
                        }
                        connectWifi(deviceSsid, apPassword);
                        return;
                    }
                    WifiInfo wifiInfo = wifiAdmin.getWifiInfo();
                    // Only a completed association with the device hotspot opens the socket.
                    // Zeroing `lastPacketTime` first keeps the 500 ms throttle in
                    // `openDeviceSocket` from skipping the call.
                    if (ssid != null && connectedSsid != null && connectedSsid.equals(ssid) && wifiInfo != null && SupplicantState.COMPLETED.equals(wifiInfo.getSupplicantState())) {
                        ApConfigManager.this.lastPacketTime = 0;
                        openDeviceSocket();
                    } else {
                        logNone(" 连接的不是指定的WIFI，当前：" + wifiAdmin.getSSID());
                    }
                }
            }
            // Refreshes the cached scan list and starts another scan if it came back empty, so
            // `findWifiInScanList` has entries to search.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                wifiAdmin.updateScanList();
                if (wifiAdmin.getWifiList().size() == 0) wifiAdmin.startScan();
                long nowTime = System.currentTimeMillis();
                // Once the last join attempt is over 3 s old and the phone is not on the device
                // hotspot, this pushes that time back a further 2 s.
                if (nowTime - lastConnectTime > 3000 && !deviceSsid.equals(wifiAdmin.getSSID())) {
                    lastConnectTime -= 2000;
                }
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                paramIntent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            }
        }
    };

    /**
     * Private so that instances come only from `getInstance`.
     */
    private ApConfigManager() {
    }

    /**
     * Builds the singleton on first use: application context, a `WifiAdmin` for the given context,
     * and a started background `HandlerThread` for `workHandler`. Later calls return the same
     * instance whatever context they pass.
     */
    public static ApConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApConfigManager();
            if (context != null) instance.context = context.getApplicationContext();
            instance.wifiAdmin = new WifiAdmin(context);
            HandlerThread workThread = new HandlerThread("handler_thread_apconfig");
            workThread.start();
            // `handleMessage` does nothing beyond the base class, so only Runnables posted to this
            // handler have an effect.
            instance.workHandler = new Handler(workThread.getLooper()) {
                public void handleMessage(Message message) {
                    super.handleMessage(message);
                    int what = message.what;
                }
            };
        }
        // A later call can still supply a context if the first call passed null.
        if (context != null && instance.context == null) instance.context = context;
        return instance;
    }

    // 调试输出，不产生日志
    private static void logNone(String msg) {
    }

    private String getDeviceSsid() {
        return deviceSsid;
    }

    /**
     * Opens or revives the link to the device. If a poll thread is alive it is woken and the
     * current payload is queued on `workHandler`; otherwise a new poll thread is started against
     * the hotspot gateway.
     */
    private void openDeviceSocket() {
        try {
            long nowTime = System.currentTimeMillis();
            // Throttle: with `timeoutMs` 500, a call 300 ms after the last send returns at once.
            if (nowTime - lastPacketTime < timeoutMs) return;
            try {
                if (tcpSocket != null && !tcpSocket.isClosed()) {
                    tcpSocket.close();
                    tcpSocket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The gateway is taken to be the phone's subnet with the last octet replaced by 1. An
            // address of 0 gives an empty string, which the next line rejects.
            String gatewayIp = intToGatewayIp(wifiAdmin.getIPAddress());
            if (gatewayIp == null || gatewayIp.trim().length() == 0 || "null".equals(gatewayIp)) return;
            // A running poll thread keeps its socket; wakeUp zeroes its send timer so the next
            // loop pass sends immediately.
            if (udpThread != null && udpThread.isAlive()) {//线程仍在运行则唤醒，不重连
                udpThread.wakeUp();
                try { workHandler.post(() -> sendPollState()); } catch (Exception e) { e.printStackTrace();}
                return;
            }
            // A finished thread object is interrupted and dropped before a replacement is built.
            try {
                if (udpThread != null) {
                    udpThread.interrupt();
                    udpThread = null;
                }
            } catch (Exception e) { e.printStackTrace();}
            udpThread = new UdpPollThread(gatewayIp);
            udpThread.start();//启动独立线程
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void doNothing() {}

    private static String intToGatewayIp(int addressInt) {
        if (addressInt == 0) return "";
        return (addressInt & 0xff) + "." + (addressInt >> 8 & 0xff) + "." + (addressInt >> 16 & 0xff) + ".1";
    }

    /**
     * Starts a provisioning run: refreshes the scan state, clears any previous run, registers the
     * receiver, sets stage 1, reports code 20, and starts the watchdog thread.
     */
    void startConfig(boolean enabled) {//开始配网
        try {
            this.enabled = enabled;
            started = true;
            lastScanTime = 0;
            StringBuffer allscanSrb = new StringBuffer();
            for (int i = 0; i < wifiAdmin.getWifiList().size(); i++) {
                String name = wifiAdmin.getWifiList().get(i).SSID;    //可以看到扫描到的wifi列表
                ScanResult scanResult = wifiAdmin.getWifiList().get(i);
                allscanSrb.append(scanResult.SSID + "=" + scanResult.BSSID);
                allscanSrb.append("\t");
            }
            // Clears `targetScanResult` and, if the device hotspot is not listed, turns Wi-Fi on
            // and may start a scan.
            findWifiInScanList(deviceSsid);//查找设备的wifi是否存在
            wifiAdmin.openWifi();
            wifiAdmin.startScan();
            //关闭已存在连接
            stopConfig();
            // Before Android 10 a WifiLock is held for the run and released in `stopConfig`.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                wifiAdmin.creatWifiLock("AcmeAPWifiConfig", 2);  //创建一个WifiLock
                wifiAdmin.acquireWifiLock();                     //锁定WifiLock
            }
            // Checked so that repeated `startConfig` calls do not register the same receiver
            // twice.
            if (!receiverRegistered) {//防止多次注册广播监听
                IntentFilter init = new IntentFilter();                 //意图过滤器过滤
                init.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//连接wifi变化
                init.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);//扫描到可用信号
                init.addAction("android.net.wifi.STATE_CHANGE");     //wifi信号状态变化
                init.addAction("android.net.wifi.WIFI_STATE_CHANGED");  //wifi开启与关闭
                init.addAction("android.net.wifi.supplicant.STATE_CHANGE");//wifi连接密码错误
                context.registerReceiver(wifiReceiver, init);
                receiverRegistered = true;
            }
            state = 1;
            wifiAdmin.updateWifiInfo();//更新下当前wifi信息.
            started = true;
            notifyResult(codeConfiguring, context != null ? context.getString(R.string.configwifi_ap_start) : "开始热点配网");
            // `stopConfig` above nulls the field, so each run normally gets a fresh watchdog
            // thread.
            if (connectThread == null) {
                connectThread = new WifiConnectThread();
                connectThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(logTag, "请输入可搜索到的有效的WIFI信息");
        }
    }

    private String getApPassword() {
        return apPassword;
    }

    /**
     * The flag is cleared before unregistering, so a second call returns early instead of
     * unregistering again.
     */
    private void unregisterWifiReceiver() {//注销广播接收器
        if (!receiverRegistered) return;        //防止重复注销
        receiverRegistered = false;
        context.unregisterReceiver(wifiReceiver);
    }

    /**
     * Resends the payload for the current stage through `sendData`, and only while a poll thread
     * exists. Stage 2 sends `1` unless disabled, stage 4 sends `0`, and any other stage sends
     * `message`.
     */
    private void sendPollState() {
        if (udpThread != null) {
            if (state == 2) {
                if (!enabled) return;
                sendData("1");
            } else if (state == 4) {
                sendData("0");
            } else {
                sendData(message);
            }
        }
    }

    private boolean isStarted() {
        return started;
    }

    private static String intToIp(int addressInt) {
        if (addressInt == 0) return "";
        return (addressInt & 0xff) + "." + (addressInt >> 8 & 0xff) + "." + (addressInt >> 16 & 0xff) + "." + (addressInt >> 24 & 0xff);
    }

    /**
     * Both must be set for progress and success reports to reach the app, because every report is
     * posted through `handler`.
     */
    void setCallbacks(APConfigWifiListener listener,//设置配网回调监听
                              Handler handler) {
        this.listener = listener;
        callbackHandler = handler;
    }

    /**
     * Classifies a device reply by its length and text. A long multi-line report records the
     * result; `over` finishes; `ok` confirms the credentials arrived. Anything else resends the
     * current stage's payload and is passed to the listener with a `receive:` prefix.
     */
    private void handleReceivedMsg(String response, int length) {
        if (response == null) return;
        logNone(" received msg=" + length + "," + response);
        // Device report: more than 30 characters containing a newline. It moves to stage 4 and
        // acknowledges with `0`. The lines are read as device name, extra code and result code, in
        // that order.
        if (length > 30 && response.contains("\n")) {
            state = 4;
            sendData("0");
            String deviceName = null, extraCode = null, resultCode = null;
            String[] split = response.split("\n");
            // With fewer than three lines all three fields stay null.
            if (split.length > 2) {
                deviceName = split[0];
                extraCode = split[1];
                resultCode = split[2];
            }
            notifyResult(codeDeviceConnected, "设备成功联网");
            resultTask = new ApConfigResultTask();
            resultTask.deviceName = deviceName;
            resultTask.resultCode = ValueParser.toInt(resultCode, 0);
            resultTask.extraCode = ValueParser.toInt(extraCode, 0);
            // The task runs after 3 s unless an `over` reply runs it sooner. Its `finished` flag
            // keeps the second run from reporting again.
            callbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() { if (resultTask != null) resultTask.run(); }
            }, 3000);
            return;
        } else if (length == 4 && response.toLowerCase().equals("over")) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (resultTask != null) {
                        resultTask.run();
                    } else {
                        notifyResult(codeDone, context != null ? context.getString(R.string.configwifi_ap_success) : "配网成功");
                        ApConfigManager.this.stopConfig();
                    }
                }
            });
            return;
        } else if (length == 2 && response.toLowerCase().equals("ok")) {
            state = 2;
            notifyResult(codeConnectedSent, context != null ? context.getString(R.string.configwifi_ap_connected_sendok) : "连接设备热点成功，并成功发送wifi信息给设备");
            notifyResult(getStateCode(true), context != null ? context.getString(R.string.configwifi_ap_connected_sendok) : "连接设备热点成功，并成功发送wifi信息给设备");
            return;
        } else {
            // Any other reply gets the current stage's payload again, so the device keeps
            // receiving it until it answers with one of the recognised replies.
            if (state == 2) {
                if (enabled) sendData("1");
            } else if (state == 4) {
                sendData("0");
            } else {
                sendData(message);
            }
        }
        notifyResult(getStateCode(true), "receive:" + response);
    }

    /**
     * Posts `onSuccess` to the listener. Before Android 10 it also rejoins the user's network with
     * the stored credentials.
     */
    private void notifySuccess(String deviceSsid, int code, int extraCode) {
        if (callbackHandler != null && listener != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() { if (listener != null) listener.onSuccess(deviceSsid, code, extraCode); }
            });
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            connectWifi(ssid, wifiPassword);
        }
    }

    private static int getThirdOctet(int addressInt) {
        String addressString = "";
        int i = 3;
        while (true) {
            int n = 1 << i * 8;
            int temp = addressInt / (n - 1);
            addressString = addressString + temp + "";
            addressInt %= n;
            if (i == 2) {
                return temp;
            }
            addressString = addressString + ".";
            i--;
        }
    }

    /**
     * An empty or null SSID is ignored, and then the AP password is left unchanged too.
     */
    void setDeviceCredentials(String deviceSsid, String deviceApPassword) {
        if (deviceSsid != null && deviceSsid.length() > 0) {
            this.deviceSsid = deviceSsid;
            connectedSsid = deviceSsid;
            apPassword = deviceApPassword;
        }
    }

    /**
     * Same conversion as `intToIp`.
     */
    private static String ipToString(int addressInt) {
        if (addressInt == 0) return "";
        return (addressInt & 0xff) + "." + (addressInt >> 8 & 0xff) + "." + (addressInt >> 16 & 0xff) + "." + (addressInt >> 24 & 0xff);
    }

    /**
     * Shared by the inline registration in `startConfig` and by the register/unregister helpers,
     * so all of them see the same registration state.
     */
    boolean receiverRegistered = false;
    private void registerWifiReceiver() {
        if (receiverRegistered) return;         //防止重复注册
        IntentFilter inR = new IntentFilter();//意图过滤器过滤
        inR.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//连接wifi变化
        inR.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);//扫描到可用信号
        inR.addAction("android.net.wifi.STATE_CHANGE");     //wifi信号状态变化
        inR.addAction("android.net.wifi.WIFI_STATE_CHANGED");  //wifi开启与关闭
        inR.addAction("android.net.wifi.supplicant.STATE_CHANGE");//wifi连接密码错误
        context.registerReceiver(wifiReceiver, inR);
        receiverRegistered = true;
    }

    /**
     * Stops the poll thread through its flag and an interrupt, then closes both sockets. Closing
     * the UDP socket makes a blocked `receive` in the poll or reader thread throw, and the
     * reader's loop condition then ends it.
     */
    final void closeSockets() {
        try {
            if (udpThread != null) {
                udpThread.running = false;
                udpThread.interrupt();
            }
            udpThread = null;
        } catch (Exception e) {}
        if (tcpSocket != null) {
            try { tcpSocket.close(); } catch (IOException e) { }
            tcpSocket = null;
        }
        if (udpSocket != null) {
            try {
                udpSocket.close();
            } catch (Exception e) { e.printStackTrace();}
            udpSocket = null;
        }
    }

    /**
     * Writes the same bytes to the TCP socket if one is open, and to the poll thread's host and
     * port over UDP. A null `data` is ignored, and send failures are only printed.
     */
    final void sendData(String data) {
        if (data == null) return;
        try {
            if (tcpSocket != null && !tcpSocket.isClosed())
                tcpSocket.getOutputStream().write(data.getBytes());
            if (udpThread != null && udpSocket != null && !udpSocket.isClosed()) {
                InetAddress host = InetAddress.getByName(udpThread.host);
                DatagramPacket sendPkg = new DatagramPacket(data.getBytes(), data.getBytes().length, host, udpThread.port);
                udpSocket.send(sendPkg);
                logNone(state + " send: ...发送:" + data);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Builds the payload as SSID byte length, SSID, password byte length and password, one per
     * line; for example, "Home" and "12345678" give "4\nHome\n8\n12345678". It then starts joining
     * the device hotspot.
     */
    protected final void sendWifiCredentials(String ssid, String password) {
        try {
            this.wifiPassword = password;
            this.ssid = ssid != null ? ssid : "";
            StringBuffer queryLenPw = new StringBuffer();
            if (ssid == null) {
                queryLenPw.append(0);
            } else {
                // Byte length, not character count, so a multi-byte SSID reports more than its
                // number of characters.
                queryLenPw.append(ssid.getBytes().length);
            }
            queryLenPw.append("\n");
            queryLenPw.append(ssid);
            queryLenPw.append("\n");
            if (password == null) {
                queryLenPw.append(0);
            } else {
                queryLenPw.append(password.getBytes().length);
            }
            queryLenPw.append("\n");
            queryLenPw.append(password == null ? "" : password);
            if (!enabled) {
                queryLenPw.append("\n");
                queryLenPw.append("0");
            }
            message = queryLenPw.toString();
            connectWifi(deviceSsid, apPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps state to a progress code. State 1 reports 21 when the check passed and 20 otherwise.
     * State 2 reports 26 or 25. State 4 reports 27. Any other state reports 20.
     */
    final int getStateCode(boolean pwTrue) {
        switch (state) {
            case 1:  return pwTrue ? codeConfiguringWifi : codeConfiguring;
            case 2:  return pwTrue ? codeWifiSent : codeSendingWifi;
            case 4:  return codeDeviceConnected;
            default: return codeConfiguring;
        }
    }

    /** 停止热点配网 */
    final void stopConfig() {
        // Flags are cleared first so the watchdog and poll loops, which test `started`, stop on
        // their next check.
        lastConnectTime = 0;
        connecting = false;
        started = false;
        // Undoes whichever Wi-Fi hold `startConfig`/`connectWifi` set up for this Android version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wifiAdmin.removeNetworkCallback(networkCallback);
        } else {
            wifiAdmin.releaseWifiLock();
        }
        currentNetwork = null;
        unregisterWifiReceiver();
        try {
            // A device report whose 3-second delay has not fired yet is delivered now, so stopping
            // does not lose a result. The task itself calls `stopConfig`; that nested call sees
            // `finished` already set and only clears the field.
            if (resultTask != null) {
                if (resultTask != null && !resultTask.finished) resultTask.run();
                resultTask = null;
            }
        } catch (Exception e) { e.printStackTrace(); }
        try {
            // Interrupting the watchdog breaks its `Thread.sleep`, and its catch block ends the
            // thread. When the watchdog itself calls `stopConfig`, it interrupts itself here.
            if (connectThread != null) connectThread.interrupt();
            connectThread = null;
        } catch (Exception e) { e.printStackTrace(); }
        try {
            if (readerThread != null) readerThread.interrupt();
            readerThread = null;
        } catch (Exception e) { e.printStackTrace();}
        closeSockets();
    }

    /**
     * The listener is checked again when the post runs, so one cleared in the meantime gets no
     * call.
     */
    final void notifyResult(int code, String msg) {
        if (callbackHandler != null && listener != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() { if (listener != null) listener.on(code, msg); }
            });
        }
    }

    /**
     * Joins the named network: the user's network while stage is 0 or below, otherwise the device
     * hotspot. On Android 10 and later, the network callback is registered first so socket setup
     * follows the join.
     */
    final void connectWifi(String ssid, String password) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (networkCallback == null) {//Android 10以上借助ConnectivityManager监听网络
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    // A newly available network drops the old sockets. Only if it is the device
                    // hotspot is it recorded and used for a new device socket.
                    public void onAvailable(Network nowNetwork) {
                        if (!started) return;
                        connecting = false;
                        logNone(Thread.currentThread() + "..... on连接wifi变化. nowNetwork=" + nowNetwork);
                        closeSockets();
                        lastPacketTime = 0;
                        if (!isOnApNetwork()) {
                            Log.w(logTag, "!find:: onWifiChange.onAvailable.no AP.now:" + wifiAdmin.getWifiInfo());
                            return;
                        }
                        Log.w(logTag, "find:: onWifiChange.onAvailable.is AP.now:" + wifiAdmin.getWifiInfo());
                        currentNetwork = nowNetwork;
                        openDeviceSocket();
                        super.onAvailable(nowNetwork);
                    }
                    public void onBlockedStatusChanged(Network nowNetwork, boolean blocked) {
                        super.onBlockedStatusChanged(nowNetwork, blocked);
                        logNone(blocked + " onBlockStatusChange:连接wifi变化=" + nowNetwork);
                    }
                    public void onCapabilitiesChanged(Network nowNetwork, NetworkCapabilities networkCapabilities) {
                        super.onCapabilitiesChanged(nowNetwork, networkCapabilities);
                        logNone(nowNetwork + ":连接wifi变化:onCapabilitiesChanged");
                    }
                    public void onLinkPropertiesChanged(Network nowNetwork, LinkProperties linkProperties) {
                        super.onLinkPropertiesChanged(nowNetwork, linkProperties);
                        logNone(nowNetwork + " 连接wifi变化:onLinkPropertiesChanged");
                    }
                    public void onLosing(Network network, int maxMsToLive) {
                        super.onLosing(network, maxMsToLive);
                        logNone(network + " 连接wifi变化:onLosing");
                    }
                    // Losing the network closes the sockets and moves the last join time 500 ms
                    // back, so the watchdog's 3 s retry comes sooner.
                    public void onLost(Network nowNetwork) {
                        if (!started) return;
                        closeSockets();
                        lastConnectTime = lastConnectTime - 500;
                        super.onLost(nowNetwork);
                        Log.w(logTag, "onLost:连接wifi变化=" + nowNetwork);
                    }
                    // Clearing `connecting` lets the next `connectWifi` issue a new join request.
                    public void onUnavailable() {
                        super.onUnavailable();
                        Log.w(logTag, "连接wifi变化:onUnavailable");
                        lastConnectTime = lastConnectTime - 500;
                        if (connecting) { connecting = false; }
                    }
                };
            }
            wifiAdmin.setNetworkCallback(networkCallback);
        }
        try {
            findWifiInScanList(ssid);
            if (targetScanResult != null) {
                // On M and later, finding the user's own SSID in range while at stage 0 or below
                // counts as verification. Stage becomes 1 and the call repeats for the device
                // hotspot.
                if (state <= 0 && ssid != null && ssid.equals(this.ssid)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        state = 1;
                        notifyResult(getStateCode(false), context != null ? context.getString(R.string.configwifi_ap_wifi_correct_ssid) : "用户指定的配网wifi ssid正确");
                        connectWifi(deviceSsid, apPassword);
                        return;
                    }
                } else if (state > 0) {
                    String currentSsid = wifiAdmin.getSSID();
                    if (currentSsid != null && connectedSsid != null && connectedSsid.equals(currentSsid)) {
                        openDeviceSocket();
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (connecting) { return; }
                        connecting = true;
                    }
                    lastConnectTime = System.currentTimeMillis();
                    wifiAdmin.connectZYNetwork(ssid, password);
                    return;
                }
            } else {//wifi 列表中找不到该wifi
                // Not in the scan list: for the device hotspot this asks the user to check that
                // the device is in AP mode.
                if (ssid != null && ssid.equals(connectedSsid)) {
                    notifyResult(getStateCode(false), context != null ? context.getString(R.string.configwifi_ap_pls_checkap) : "请确认设备是否处于AP配网状态");
                    Log.w(logTag, "请确认设备是否处于AP配网状态，无法搜索到WIFI:" + ssid + ":" + connectedSsid + ".found:false");
                    return;
                } else {
                    Log.w(logTag, "请输入可搜索到的有效的WIFI信息:" + ssid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(logTag, "请输入可搜索到的有效的WIFI信息:" + ssid);
        }
    }

    /**
     * Scans the cached list and keeps the last SSID match in `targetScanResult`. If nothing
     * matches, it turns Wi-Fi on and starts a scan at most once every 4 s. It returns false in
     * every case, so callers read `targetScanResult` instead.
     */
    final boolean findWifiInScanList(String ssidTarget) {
        targetScanResult = null;
        boolean found = false;
        for (int i = 0; i < wifiAdmin.getWifiList().size(); ++i) {
            String scanWifiName = wifiAdmin.getWifiList().get(i).SSID;
            ScanResult scanResult = wifiAdmin.getWifiList().get(i);
            if (scanWifiName != null && scanWifiName.equals(ssidTarget)) {
                targetScanResult = wifiAdmin.getWifiList().get(i);
                found = true;
            }
        }
        if (!found) {                // 未在wifi列表中找到
            wifiAdmin.openWifi();
            if (System.currentTimeMillis() - lastScanTime > 4000) {
                lastScanTime = System.currentTimeMillis();
                wifiAdmin.startScan();
            }
        }
        return false;
    }

    /**
     * True only when the supplicant is COMPLETED and the SSID equals `deviceSsid`. On M and later
     * it also picks the Network object for the hotspot and stores it in `currentNetwork` as a side
     * effect.
     */
    final boolean isOnApNetwork() {
        WifiInfo wifiInfo = wifiAdmin.getWifiInfo();
        if (wifiInfo == null || !SupplicantState.COMPLETED.equals(wifiInfo.getSupplicantState())
                || !deviceSsid.equals(wifiAdmin.getSSID() + "")) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = connectivityManager.getActiveNetwork();
            Network[] allNetworks = connectivityManager.getAllNetworks();
            int myWifiId = wifiInfo.getNetworkId();
            // With no networks listed it reports true without changing `currentNetwork`.
            if (allNetworks == null || allNetworks.length <= 0) return true;
            {//多个网络时，取networkId最大的
                int maxId = 0;
                Network nowNetwork = null;
                // Each Network's string form is parsed as an integer id and matched against the
                // Wi-Fi network id. If none match, the largest id wins; for example, networks
                // "100" and "101" with Wi-Fi id 5 pick "101".
                for (Network net : allNetworks) {
                    int netId = 0;
                    try {
                        netId = Integer.parseInt(net.toString());
                    } catch (Exception e) {}
                    logNone("check nowNetwork 0=" + netId + "/" + net + ", networkId0:" + myWifiId);
                    if (myWifiId != netId) {
                        if (netId > maxId) {
                            maxId = netId; nowNetwork = net;
                        }
                        continue;
                    }
                    if (net != null) { currentNetwork = net; nowNetwork = net; }
                    Log.w(logTag, "check nowNetwork 1=" + currentNetwork);
                    break;
                }
                if (activeNetwork == null) {
                    if (nowNetwork != null) currentNetwork = nowNetwork;
                    Log.w(logTag, "check nowNetwork 2=" + currentNetwork);
                }
                // Before Android 10, a changed network closes the existing sockets so the next
                // socket is bound to the new one.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (currentNetwork == null || !currentNetwork.equals(nowNetwork)) {
                        Log.w(logTag, "...maybe to  closeSocket.....from...nowNetwork:" + nowNetwork + " not equal nowConnectedWifiNetwork=" + currentNetwork + ", networks:" + allNetworks);
                        if (currentNetwork != null) closeSockets();
                        if (nowNetwork != null) { currentNetwork = nowNetwork; }
                    }
                }
                Log.w(logTag, "return check nowNetwork 3=" + currentNetwork);
            }
        }
        return true;
    }


    /**
     * One-shot report of a device result: success callback, code 1, then `stopConfig`. `finished`
     * is set before any of that, so the re-entry through `stopConfig` does not report twice.
     */
    final class ApConfigResultTask implements Runnable {
        private String deviceName;
        private int resultCode, extraCode;
        private boolean finished = false;
        private ApConfigResultTask() {
        }

        @Override
        public final void run() {
            if (finished) { return; }      // 防止重复回调
            logNone("Callback...APConfigResultSuccess:" + deviceName);
            finished = true;
            // Without a device name only code 1 is reported.
            if (deviceName != null) notifySuccess(deviceName, resultCode, extraCode);
            notifyResult(codeDone, context != null ? context.getString(R.string.configwifi_ap_success) : "配网成功");
            stopConfig();
        }
    }


    /**
     * Polls the device from its own thread about once per second while both `running` and
     * `started` hold. Each pass sends the stage's payload to `host`:`port`, then waits up to 10 s
     * for one reply and passes it to `handleReceivedMsg`.
     */
    final class UdpPollThread extends Thread {
        String host;
        int port = 9999;
        volatile boolean running = true;
        Network socketNetwork;
        private boolean forceSend = false;
        /**
         * Zero makes the first loop pass send immediately; `wakeUp` resets it to zero for the same
         * effect.
         */
        private long lastSendTime = 0;

        private UdpPollThread(String host) {
            this.host = host;
        }

        /**
         * Chooses the stage payload exactly as `sendPollState` does.
         */
        private void sendStateToDevice() {
            if (state == 2) {
                if (!enabled) return;
                sendData("1");
            } else if (state == 4) {
                sendData("0");
            } else {
                sendData(message);
            }
        }

        private void stopRunning() {
            running = false;
        }

        /**
         * Performs a single poll pass with the same steps as the body of `run`.
         */
        private void pollOnce() {
            try {
                InetAddress serverIp = InetAddress.getByName(host);
                InetAddress ip = InetAddress.getByName(ipToString(wifiAdmin.getIPAddress()) + "");
                InetSocketAddress loaclAddress = new InetSocketAddress(serverIp, port);
                String msg = message;
                // In stage 2 with `enabled` false the payload is empty, so nothing is sent but the
                // receive below still waits.
                if (state == 2) {
                    msg = enabled ? "1" : "";
                } else if (state == 4) {
                    msg = "0";
                }
                DatagramPacket sendPkg = new DatagramPacket(msg.getBytes(), msg.getBytes().length, serverIp, port);
                if (udpSocket == null || udpSocket.isClosed()) {
                    // Port 0 lets the system pick a free local port. The 10 s timeout makes a
                    // silent device raise an exception instead of blocking forever.
                    udpSocket = new DatagramSocket(0);
                    udpSocket.setReuseAddress(true);
                    udpSocket.setSoTimeout(10000);
                    if (currentNetwork != null) {
                        logNone("create udp socket. and nowNetwork.bindUDP=" + currentNetwork);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            socketNetwork = currentNetwork;
                            logNone("为socket指定网络：" + currentNetwork);
                            // Binding routes the socket's traffic through the hotspot network even
                            // when another network is the default route.
                            currentNetwork.bindSocket(udpSocket);
                        }
                    } else {
                        logNone("create udp socket. not nowNetwork.bindUDP=" + currentNetwork);
                    }
                    if (readerThread == null) {
                        readerThread = new SocketReaderThread();
                        readerThread.start();
                    }
                }
                if (!TextUtils.isEmpty(msg)) {
                    udpSocket.send(sendPkg);
                    logNone(currentNetwork + ".send:" + sendPkg.getSocketAddress() + ",host=" + sendPkg.getAddress() + ",data=" + msg);
                }
                // Stamping the time stops `openDeviceSocket` from restarting the link within the
                // next 500 ms.
                lastPacketTime = System.currentTimeMillis();
                // 45 bytes is the most one reply can carry; a longer datagram is cut to that size,
                // so the device report must fit.
                DatagramPacket receivePkg = new DatagramPacket(new byte[45], 45);
                if (!udpSocket.isClosed()) udpSocket.receive(receivePkg);
                String data = new String(receivePkg.getData(), 0, receivePkg.getLength(), "ASCII");
                int dataLength = data.length();
                handleReceivedMsg(data, dataLength);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(logTag, "udp socket:" + e.toString());
                // Network unreachable: it re-checks the hotspot network and reports. If the
                // socket's network is still current, the last join time is moved back so the
                // watchdog rejoins sooner; otherwise the sockets are closed so the next socket
                // binds to the new network.
                if (e.toString().contains("ENETUNREACH (Network is unreachable)")
                        || e.toString().contains("ENONET (Machine is not on the network)")) {
                    isOnApNetwork();
                    notifyResult(getStateCode(false), ("无法通信(可尝试手动连接热点)。" + e.toString()));
                    if (currentNetwork != null && currentNetwork.equals(socketNetwork)) {
                        Log.w(logTag, "same.network...nowConnectedWifiNetwork:" + currentNetwork + ",networkID:" + socketNetwork);
                        if (!connecting && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            lastConnectTime = lastConnectTime - 10000;
                        } else {
                            lastConnectTime = lastConnectTime - 1000;
                        }
                    } else {
                        Log.w(logTag, " to  closeSocket...not equal..nowConnectedWifiNetwork:" + currentNetwork + ",networkID:" + socketNetwork);
                        closeSockets();
                    }
                }
            }
        }

        public void run() {
            // Exits when `closeSockets` clears `running` or `stopConfig` clears `started`.
            while (running && started) {
                long now = System.currentTimeMillis();
                // One send per second at most. The receive below can block up to 10 s, so the real
                // interval may be longer.
                if (now - lastSendTime >= 1000) {
                    lastSendTime = now;
                    try {
                        InetAddress serverIp = InetAddress.getByName(host);
                        InetAddress ip = InetAddress.getByName(ipToString(wifiAdmin.getIPAddress()) + "");
                        InetSocketAddress loaclAddress = new InetSocketAddress(serverIp, port);
                        String msg = message;
                        if (state == 2) {
                            msg = enabled ? "1" : "";
                        } else if (state == 4) {
                            msg = "0";
                        }
                        DatagramPacket sendPkg = new DatagramPacket(msg.getBytes(), msg.getBytes().length, serverIp, port);
                        if (udpSocket == null || udpSocket.isClosed()) {
                            // Created here when the socket is missing or was closed, for example
                            // by `closeSockets` after a network change.
                            udpSocket = new DatagramSocket(0);
                            udpSocket.setReuseAddress(true);
                            udpSocket.setSoTimeout(10000);
                            if (currentNetwork != null) {
                                logNone("create udp socket. and nowNetwork.bindUDP=" + currentNetwork);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    socketNetwork = currentNetwork;
                                    logNone("为socket指定网络：" + currentNetwork);
                                    currentNetwork.bindSocket(udpSocket);
                                }
                            } else {
                                logNone("create udp socket. not nowNetwork.bindUDP=" + currentNetwork);
                            }
                            // Starts a reader only if none is recorded. The watchdog's `finally`
                            // clears the field when that thread ends.
                            if (readerThread == null) {
                                readerThread = new SocketReaderThread();
                                readerThread.start();
                            }
                        }
                        if (!TextUtils.isEmpty(msg)) {
                            udpSocket.send(sendPkg);
                            logNone(currentNetwork + ".send:" + sendPkg.getSocketAddress() + ",host=" + sendPkg.getAddress() + ",data=" + msg);
                        }
                        lastPacketTime = System.currentTimeMillis();
                        DatagramPacket receivePkg = new DatagramPacket(new byte[45], 45);
                        if (!udpSocket.isClosed()) udpSocket.receive(receivePkg);
                        String data = new String(receivePkg.getData(), 0, receivePkg.getLength(), "ASCII");
                        int dataLength = data.length();
                        handleReceivedMsg(data, dataLength);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w(logTag, "udp socket:" + e.toString());
                        if (e.toString().contains("ENETUNREACH (Network is unreachable)")
                                || e.toString().contains("ENONET (Machine is not on the network)")) {
                            isOnApNetwork();
                            notifyResult(getStateCode(false), ("无法通信(可尝试手动连接热点)。" + e.toString()));
                            // Moves the join time back 10 s on Android 10 and later when no join
                            // is pending, and 1 s otherwise. Either way the watchdog's 3 s retry
                            // condition is met at once or very soon.
                            if (currentNetwork != null && currentNetwork.equals(socketNetwork)) {
                                Log.w(logTag, "same.network...nowConnectedWifiNetwork:" + currentNetwork + ",networkID:" + socketNetwork);
                                if (!connecting && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    lastConnectTime = lastConnectTime - 10000;
                                } else {
                                    lastConnectTime = lastConnectTime - 1000;
                                }
                            } else {
                                Log.w(logTag, " to  closeSocket...not equal..nowConnectedWifiNetwork:" + currentNetwork + ",networkID:" + socketNetwork);
                                closeSockets();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Zeroing the timer makes the run loop send on its next pass instead of waiting out the
         * rest of the second.
         */
        protected final void wakeUp() {
            lastSendTime = 0;
            forceSend = true;
        }
    }


    /**
     * Watchdog: every 2 s it refreshes the hotspot network and either verifies the user's network,
     * revives a quiet device link, or rejoins the hotspot. After 90 s it stops the run with
     * timeout code 40.
     */
    final class WifiConnectThread extends Thread {
        private long startTime = 0;

        WifiConnectThread() {}
        public void run() {
            try {
                startTime = System.currentTimeMillis();
                lastConnectTime = startTime;
                while (started) {
                    long currentTime;
                    System.out.println("now ssid=" + wifiAdmin.getSSID() + ",info=" + wifiAdmin.getWifiInfo());
                    // Measured from thread start: 90000 ms ends the run whatever stage it has
                    // reached.
                    if ((currentTime = System.currentTimeMillis()) - startTime >= 90000) {
                        stopConfig();
                        notifyResult(codeTimeout, context != null ? context.getString(R.string.configwifi_ap_failure_timeout) : "配网失败，超时");
                        return;
                    }
                    isOnApNetwork();
                    String connectWifiSsid = wifiAdmin.getSSID();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (!wifiAdmin.isWifiEnabled()) notifyResult(getStateCode(false), context != null ? context.getString(R.string.configwifi_ap_pls_openwifi) : "请先打开WIFI");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Thread.sleep(2000);
                    } else {
                        Thread.sleep(2000);
                    }
                    connectWifiSsid = wifiAdmin.getSSID();
                    currentTime = System.currentTimeMillis();
                    // Stage 0 or below: once the phone is on the user's SSID (M and later),
                    // advance to stage 1 and join the hotspot; otherwise keep trying the user's
                    // network.
                    if (state <= 0) {
                        if (connectWifiSsid != null && ssid != null && ssid.equals(connectWifiSsid) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            state = 1;
                            notifyResult(getStateCode(false), context != null ? context.getString(R.string.configwifi_ap_wifi_correct_ssid) : "用户指定的配网wifi ssid正确");
                            connectWifi(deviceSsid, apPassword);
                        } else {
                            connectWifi(ssid, wifiPassword);
                        }
                    } else if (connectWifiSsid != null && connectedSsid != null && connectedSsid.equals(connectWifiSsid)) {
                        if (tcpSocket != null && !tcpSocket.isClosed()) {
                            if (currentTime - lastPacketTime > timeoutMs) {
                                notifyResult(getStateCode(true), context != null ? context.getString(R.string.configwifi_ap_connected, deviceSsid) : "已连接到指定设备热点（" + deviceSsid + "），正在配网，请稍后");
                                lastPacketTime = 0;
                                openDeviceSocket();
                            }
                        } else if (udpSocket != null && !udpSocket.isClosed()) {
                            if (currentTime - lastPacketTime > timeoutMs) {
                                notifyResult(getStateCode(true), context != null ? context.getString(R.string.configwifi_ap_connected, deviceSsid) : "已连接到指定设备热点（" + deviceSsid + "），正在配网，请稍后");
                                lastPacketTime = 0;
                                openDeviceSocket();
                            }
                        } else if (currentTime - lastPacketTime > timeoutMs) {
                            openDeviceSocket();
                            notifyResult(getStateCode(true), context != null ? context.getString(R.string.configwifi_ap_connected, deviceSsid) : "已连接到指定设备热点（" + deviceSsid + "），正在配网，请稍后");
                        }
                    } else if (currentTime - lastConnectTime > 3000) {//3秒未连接则再重连
                        connectWifi(deviceSsid, apPassword);
                        notifyResult(getStateCode(false), context != null ? context.getString(R.string.configwifi_ap_connecting, deviceSsid) : "正在尝试连接到指定设备热点（" + deviceSsid + "）");
                    }
                }
                return;
            } catch (Exception e) {
                Log.w(logTag, "connect device's wifi failure");
            } finally {
                // Clears the reader reference so the poll thread creates a new reader the next
                // time it opens a socket.
                readerThread = null;
            }
        }
    }

    /**
     * Listens for device replies on the shared UDP socket. The poll thread also calls `receive` on
     * that socket, so a given reply reaches only whichever thread gets it, and both hand it to
     * `handleReceivedMsg`.
     */
    final class SocketReaderThread extends Thread {
        private SocketReaderThread() {

        }

        /**
         * Polls the TCP stream's available count and reads at most 1024 bytes at a time as UTF-8,
         * passing the byte count as the length.
         */
        private void readTcpLoop() {
            try {
                while (tcpSocket != null && tcpSocket.isConnected() && !tcpSocket.isClosed()) {
                    InputStream ips = tcpSocket.getInputStream();
                    if (ips.available() > 0) {
                        byte[] iData = new byte[1024];
                        int n = ips.read(iData);
                        String data = new String(iData, 0, n, "utf-8");
                        handleReceivedMsg(data, n);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                readerThread = null;
            }
        }

        private void readUdpLoop() {
            while (udpSocket != null && udpSocket.isBound() && !udpSocket.isClosed()) {
                try {
                    DatagramPacket datagramPacket = new DatagramPacket(new byte[45], 45);
                    if (!udpSocket.isClosed()) udpSocket.receive(datagramPacket);
                    String data = new String(datagramPacket.getData(), 0, datagramPacket.getLength(), "ASCII");
                    int nData = data.length();
                    handleReceivedMsg(data, nData);
                } catch (Exception e) { Log.w(logTag, "socket exp:" + e.toString()); }
            }
        }

        /**
         * Loops until the UDP socket is closed or unbound. Timeouts and other receive errors are
         * logged and the loop retries.
         */
        public void run() {
            super.run();
            while (udpSocket != null && udpSocket.isBound() && !udpSocket.isClosed()) {
                try {
                    DatagramPacket datagramPacket = new DatagramPacket(new byte[45], 45);
                    if (!udpSocket.isClosed()) { udpSocket.receive(datagramPacket); }
                    String data = new String(datagramPacket.getData(), 0, datagramPacket.getLength(), "ASCII");
                    int nData = data.length();
                    handleReceivedMsg(data, nData);
                } catch (Exception e) { Log.w(logTag, "socket exp:" + e.toString()); }
            }
        }
    }
}
