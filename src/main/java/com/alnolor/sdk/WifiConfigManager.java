/*
 * Runs an AP-style Wi-Fi provisioning flow on Android. A singleton registers a broadcast receiver
 * for Wi-Fi and connectivity changes, joins the user's target network to check its SSID, then
 * switches to the device's hotspot and exchanges short text messages with the device over UDP. The
 * shared `state` field steers the receiver, the watchdog thread and the UDP thread alike, and also
 * picks which message goes to the device next. A watchdog keeps re-driving connection attempts
 * until a deadline, and `stopAllThreads` tears down the receiver, threads and sockets. Listener
 * callbacks are posted to the supplied Handler, not run on the worker threads.
 */
package com.alnolor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alnolor.sdk.dao.APConfigWifiListener;
import com.alnolor.sdk.utils.WifiAdmin;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AP配网：连接设备热点，通过局域网把wifi名称和密码发送给设备
 */
public final class WifiConfigManager {

    /**
     * Set once by getInstance when the instance is first created; later calls with another context
     * keep the first one.
     */
    private Context context;
    /**
     * Created lazily by getInstance without locking.
     */
    private static WifiConfigManager instance;
    final String logTag = getClass().getSimpleName();
    WifiAdmin wifiAdmin;
    String targetSsid;
    String password;
    /**
     * Besides tracking progress, stageTwo and stageFour pick the next message sent to the device
     * (see handleMessage and UdpSendThread).
     */
    int state;//0:未处理, 1:已连上用户指定的wifi, 2:设备已回复ok, 4:收到设备返回的keyhash后,发送0

    /**
     * Built in the constructor and registered by startWifiConfig or registerWifiReceiver;
     * receiverRegistered guards both registerReceiver and unregisterReceiver so neither runs twice
     * in a row.
     */
    private BroadcastReceiver wifiStateReceiver = null;
    private boolean receiverRegistered = false;

    /**
     * Null while no watchdog is running; stopAllThreads clears it, so startWifiConfig starts a
     * fresh one after each reset.
     */
    private WifiConnectWatchdog wifiWatchdog;
    /**
     * apSsid is what startConnect joins for the hotspot, while deviceSsid is what the receiver and
     * watchdog compare the current SSID against; both start equal, and hotspot detection relies on
     * that.
     */
    String apSsid = "esp8266_ap";
    String deviceSsid = "esp8266_ap";
    String apPassword = "zy123456";
    /**
     * Built by prepareConfig as length-prefixed lines, e.g. ssid "home" and password "abc123" give
     * "4\nhome\n6\nabc123".
     */
    String payload;
    /**
     * Created by the active UdpSendThread; sendToDevice reuses it so replies leave from the same
     * local port.
     */
    DatagramSocket udpSocket;
    private UdpSendThread udpThread;
    TcpReadThread tcpReader;
    /**
     * Only closed or cleared in this class; the TCP paths act only while it is non-null and open.
     */
    Socket tcpSocket;
    // milliseconds
    long lastConnectTime = 0l;
    /**
     * These codes are also the stage argument passed to the listener; a successful run reports 1,
     * which equals stageOne.
     */
    private final int stageOne = 0x01;
    private final int stageTwo = 0x02;
    private final int stageThree = 0x03;//配置失败
    private final int stageFour = 0x04;//配置超时
    /**
     * Both set together by setCallbacks; notifyListener does nothing while either is null.
     */
    private Handler handler;
    APConfigWifiListener listener;
    /**
     * Holds the scan entry matching the last scanForSsid call, or null; startConnect branches on
     * it.
     */
    ScanResult targetScanResult;

    /**
     * Only the receiver is built here; context and wifiAdmin are filled in by getInstance, and the
     * receiver uses wifiAdmin.
     */
    private WifiConfigManager() {
        this.wifiStateReceiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                Bundle bundle = intent.getExtras();
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && bundle != null) {
                    for (String key : bundle.keySet()) {
                    }
                }
                if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                    // A missing error extra yields the default, which differs from
                    // ERROR_AUTHENTICATING, so it counts as no error.
                    if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123) == WifiManager.ERROR_AUTHENTICATING) {
                        //密码错误,用户指定的配网wifi密码不匹配
                        Log.e(logTag, "本机连接wifi时，wifi密码错误:" + intent.getExtras());
                        //Android 6.0以下在此处判定密码错误
                        if (Build.VERSION.SDK_INT < 23 && WifiConfigManager.this.state <= 0) {
                            // Below API 23, an auth error before the target network is confirmed
                            // ends the whole flow; on newer versions it is only logged and the
                            // watchdog keeps retrying.
                            notifyListener(stageThree, "配置失败。用户指定的配网wifi密码是错误的，请检查");
                            stopAllThreads();
                            return;
                        }
                    }

                    "COMPLETED".equals(bundle.get(WifiManager.EXTRA_NEW_STATE));
                }
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    // The broadcast's own NetworkInfo decides whether SSID and BSSID are
                    // refreshed, while the system's current Wi-Fi NetworkInfo decides whether
                    // anything is acted on.
                    NetworkInfo netInfo = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);

                    String bssid = WifiConfigManager.this.wifiAdmin.getBSSID();
                    String ssid = wifiAdmin.getSSID();
                    if (NetworkInfo.DetailedState.CONNECTED == netInfo.getDetailedState()) {
                        wifiAdmin.updateWifiInfo();
                        ssid = wifiAdmin.getSSID();
                        bssid = WifiConfigManager.this.wifiAdmin.getBSSID();
                    }
                    if (networkInfo.isConnected()) {


                        wifiAdmin.updateWifiInfo();

                        //连接上了指定的wifi
                        if (state <= 0 && ssid != null && targetSsid != null && ssid.replace("\"", "").equals(targetSsid)) {
                            // The system reports the SSID in quotes, e.g. "\"home\"", which is
                            // stripped before comparing. Moving to stageOne stops this branch from
                            // firing again, and the phone then switches straight to the device
                            // hotspot.
                            WifiConfigManager.this.state = stageOne;
                            //通知开始握手配网
                            boolean isAndroidQLimit = Build.VERSION.SDK_INT >= 23;
                            // Below API 23, reaching this point means no auth error stopped the
                            // flow, so the message also confirms the password.
                            notifyListener(stageTwo, isAndroidQLimit ? "用户指定的配网wifi ssid正确" : "用户指定的配网wifi校验通过：ssid正确,wifi密码正确)");
                            startConnect(apSsid, apPassword);

                            return;
                        }
                        //判断热点是否是指定的热点:比较SSID
                        if (ssid != null && deviceSsid != null && deviceSsid.equals(ssid)) {
                            // On the device hotspot the UDP exchange starts; connectToGateway
                            // allows one attempt per 3 seconds, so repeated broadcasts do not
                            // restart it. This comparison does not strip quotes.
                            connectToGateway();

                            StringBuilder result = new StringBuilder(null + "," + ssid + " 连接的是指定的WIFI：" + apSsid);
                            if (targetScanResult != null) {
                                result.append(targetScanResult.BSSID + "," + targetScanResult.SSID);
                            }
                        } else {
                            StringBuilder result = new StringBuilder(" 连接的不是指定的WIFI，当前：" + wifiAdmin.getSSID());
                        }

                    }

                }

                //获取了扫描结果的广播消息
                if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    // An empty scan list starts another scan and ends handling of this broadcast.
                    if (wifiAdmin.getWifiList().size() == 0) {
                        wifiAdmin.startScan();
                        return;
                    }
                } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    //Wifi状态改变
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                }

            }
        };
    }

    /**
     * The first caller's context and a WifiAdmin built on it are kept for the life of the process.
     */
    private static WifiConfigManager getInstance(final Context context) {
        if (instance == null) {
            instance = new WifiConfigManager();
            instance.context = context;
            instance.wifiAdmin = new WifiAdmin(context);
        }
        return instance;
    }

    /**
     * Starts from a clean slate: stopAllThreads also unregisters the receiver, which is then
     * registered again here before state is reset and Wi-Fi is opened and scanned.
     */
    private void startWifiConfig() {
        try {
            stopAllThreads();
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                this.context.registerReceiver(wifiStateReceiver, filter);
                receiverRegistered = true;
            }

            // Reset before the watchdog starts, so it begins in the "target not yet confirmed"
            // branch.
            this.state = 0;
            wifiAdmin.openWifi();
            wifiAdmin.startScan();
            wifiAdmin.updateWifiInfo();
            notifyListener(stageTwo, "start config");
            if (null == wifiWatchdog) {
                wifiWatchdog = new WifiConnectWatchdog();
                wifiWatchdog.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(logTag, "请输入可搜索到的有效的WIFI信息");
        }
    }

    /**
     * Drops the message when handler or listener is null; listener is checked again inside the
     * Runnable because it may change before the post runs.
     */
    final void notifyListener(final int stage, final String message) {
        if (handler != null && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.on(stage, message);
                    }
                }
            });
        }

    }

    // 通过SSID密码，配置其他Wifi接入点
    final void startConnect(String SSID, String Password) {
        // Looks the SSID up in the current scan list before joining. On API 23+, if the requested
        // SSID is the target and it is visible, the target counts as confirmed without joining it,
        // and the method recurses once to join the hotspot instead.
        try {
            scanForSsid(SSID);
            if (targetScanResult != null) {
                //连接上了指定的wifi
                if (state <= 0 && SSID != null && SSID.equals(targetSsid) && Build.VERSION.SDK_INT >= 23) {
                    // Set before the recursive call so the watchdog and receiver see the target as
                    // confirmed.
                    state = stageOne;
                    //通知开始握手配网
                    notifyListener(stageTwo, "用户指定的配网wifi ssid正确");
                    startConnect(apSsid, apPassword);
                    return;
                }
                // Only starts the join; success is noticed later by the receiver or the watchdog.
                wifiAdmin.connectZYNetwork(SSID, Password);
                //等待连接成功，发送消息
            } else if (SSID != null && SSID.equals(deviceSsid)) {
                // The hotspot missing from scan results is reported to the listener as the device
                // not being in AP mode.
                notifyListener(stageTwo, "请确认设备是否处于AP配网状态");
                Log.w(logTag, "请确认设备是否处于AP配网状态，无法搜索到WIFI:" + SSID);
            } else {
                Log.w(logTag, "请输入可搜索到的有效的WIFI信息:" + SSID);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(logTag, "请输入可搜索到的有效的WIFI信息:" + SSID);
        }
    }


    /**
     * 扫描目标ssid是否存在
     */
    private boolean scanForSsid(String ssid) {


        // Reads whatever list wifiAdmin holds right now and takes the first exact SSID match.
        // targetScanResult is cleared first, so a miss leaves it null.
        wifiAdmin.openWifi();

        wifiAdmin.startScan();
        targetScanResult = null;
        for (int i = 0; i < wifiAdmin.getWifiList().size(); i++) {
            String SSID = wifiAdmin.getWifiList().get(i).SSID;
            ScanResult result = wifiAdmin.getWifiList().get(i);
            if (SSID != null && SSID.equals(ssid)) {
                targetScanResult = wifiAdmin.getWifiList().get(i);
                return true;
            }
        }
        return false;
    }


    private static String getPayload(WifiConfigManager manager) {
        return manager.payload;
    }

    private static WifiAdmin getWifiAdmin(WifiConfigManager manager) {
        return manager.wifiAdmin;
    }

    private static int getState(WifiConfigManager manager) {
        return manager.state;
    }

    private static String getTargetSsid(WifiConfigManager manager) {
        return manager.targetSsid;
    }

    private static long getLastConnectTime(WifiConfigManager manager) {
        return manager.lastConnectTime;
    }

    private static String getPassword(WifiConfigManager manager) {
        return manager.password;
    }

    /**
     * Sets state to stageOne and returns that value.
     */
    private static int setStateReady(WifiConfigManager manager) {
        int response = manager.state = manager.stageOne;
        return response;
    }

    private static TcpReadThread clearTcpReader(WifiConfigManager manager) {
        manager.tcpReader = null;
        return manager.tcpReader = null;
    }

    private static long resetConnectTime(WifiConfigManager manager) {
        manager.lastConnectTime = 0;
        return 0;
    }

    private static String getApSsid(WifiConfigManager manager) {
        return manager.apSsid;
    }

    private static APConfigWifiListener getListener(WifiConfigManager manager) {
        return manager.listener;
    }

    private static Socket getTcpSocket(WifiConfigManager manager) {
        return manager.tcpSocket;
    }

    private static ScanResult getScanResult(WifiConfigManager manager) {
        return manager.targetScanResult;
    }

    private static String getLogTag(WifiConfigManager manager) {
        return manager.logTag;
    }

    private static String getApPassword(WifiConfigManager manager) {
        return manager.apPassword;
    }

    private static DatagramSocket setUdpSocket(WifiConfigManager manager, DatagramSocket socket) {
        manager.udpSocket = socket;
        return socket;
    }

    private static String getDeviceSsid(WifiConfigManager manager) {
        return manager.deviceSsid;
    }

    private static DatagramSocket getUdpSocket(WifiConfigManager manager) {
        return manager.udpSocket;
    }

    private static void forwardStartConnect(WifiConfigManager manager, String ssid, String password) {
        manager.startConnect(ssid, password);
    }

    /**
     * Builds a gateway guess from the phone's own address: the int holds the lowest octet first,
     * and the last octet is replaced by 1. E.g. 0x6404A8C0 gives 192.168.4.1. Zero yields "" to
     * mean no address.
     */
    private static String formatIpAddress(int ip) {
        if (ip == 0) {
            return "";
        } else {
            return "" + (ip & 0xFF) + '.' + (ip >> 8 & 0xFF) + '.' + (ip >> 16 & 0xFF) + '.' + 1;
        }
    }

    /**
     * Same byte order as formatIpAddress but keeps the real fourth octet, e.g. 0x6404A8C0 gives
     * 192.168.4.100.
     */
    private static String formatIpOctets(int ip) {
        if (ip == 0) {
            return "";
        } else {
            return "" + (ip & 0xFF) + '.' + (ip >> 8 & 0xFF) + '.' + (ip >> 16 & 0xFF) + '.' + (ip >> 24 & 0xFF);
        }
    }

    private static int getThirdOctet(int ipInt) {
        int octet = 3;
        String ip = "";
        while (octet >= 0) {
            int shift = 1 << 8 * octet;
            int ret = ipInt / (shift - 1);
            ip += ret + ".";
            ipInt = ipInt % shift;
            if (octet == 2) {
                return ret;
            }
            octet--;
        }
        return 0;
    }

    /**
     * Close errors are ignored and the fields are cleared either way. Closing the UDP socket
     * before interrupting the thread makes a blocked receive end with an exception.
     */
    final void closeSockets() {
        if (tcpSocket != null) {
            try {
                tcpSocket.close();
            } catch (IOException e) {
            }
            this.tcpSocket = null;
        }

        if (udpSocket != null) {
            try {
                udpSocket.close();
            } catch (Exception e) {
            }
            this.udpSocket = null;
        }

        try {
            if (udpThread != null) {
                udpThread.interrupt();
            }
            udpThread = null;
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any earlier socket and UDP thread with one new UDP round-trip to the guessed
     * gateway.
     */
    private void connectToGateway() {
        try {
            // Throttle: at most one attempt every 3 seconds, measured from the last successful
            // start.
            if (System.currentTimeMillis() - lastConnectTime < 3000) {
                return;
            }

            try {
                if (tcpSocket != null && !tcpSocket.isClosed()) {
                    tcpSocket.close();
                    tcpSocket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (udpThread != null) {
                    udpThread.interrupt();
                    udpThread = null;
                }
                if (udpSocket != null) {
                    udpSocket.close();
                    udpSocket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The device is assumed to sit at .1 on the hotspot subnet.
            int intGateway = wifiAdmin.getIPAddress();
            String gateway = formatIpAddress(intGateway);
            // With no address nothing starts and lastConnectTime is left alone, so the next call
            // is not throttled.
            if (null == gateway || gateway.trim().length() == 0 || "null".equals(gateway)) {

            } else {
                lastConnectTime = System.currentTimeMillis();
                udpThread = new UdpSendThread(gateway);
                udpThread.start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to TCP if that socket is open, and sends a datagram to the same host and port as the
     * current UDP thread. Failures are only printed.
     */
    private void sendToDevice(String payload) {
        if (payload == null) {
            return;
        }
        try {
            if (tcpSocket != null && !tcpSocket.isClosed()) {
                byte[] buffer = payload.getBytes();
                tcpSocket.getOutputStream().write(buffer);
            }
            if (udpThread != null && udpSocket != null && !udpSocket.isClosed()) {
                InetAddress address = InetAddress.getByName(udpThread.targetIp);
                DatagramPacket packet = new DatagramPacket(payload.getBytes(),
                        payload.getBytes().length, address, udpThread.targetPort);
                udpSocket.send(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the credentials, builds the payload and starts joining the target network. A null
     * SSID or password is sent as length 0 with an empty line.
     */
    private void prepareConfig(String ssid, String password) {
        try {
            state = 0;
            this.password = password;
            this.targetSsid = ssid == null ? "" : ssid;
            StringBuffer buffer = new StringBuffer();
            if (ssid == null) {
                buffer.append(0);
            } else {
                // The prefix counts bytes, not characters, e.g. a two-character Chinese SSID
                // counts as 6 in UTF-8.
                buffer.append(ssid.getBytes().length);
            }
            buffer.append("\n").append(ssid == null ? "" : ssid).append("\n");

            if (password == null) {
                buffer.append(0);
            } else {
                buffer.append(password.getBytes().length);
            }
            buffer.append("\n").append(password == null ? "" : password);
            payload = buffer.toString();
            startConnect(ssid, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both must be set for any listener callback to run.
     */
    private void setCallbacks(APConfigWifiListener t, Handler handler) {
        this.listener = t;
        this.handler = handler;
    }

    /**
     * Handles one reply from the device. A 33-character reply with a newline is the final reply,
     * "ok" marks the handshake, and anything else is answered according to state.
     */
    private void handleMessage(String content, int len) {
        if (content == null) {
            return;
        }
        // Acknowledges with "0" and sets stageFour before parsing the lines keyhash, tenantId and
        // devTypeId.
        if (len == 33 && content.contains("\n")) {
            this.state = stageFour;
            sendToDevice("0");
            String[] result = content.split("\n");
            if (result.length > 2) {
                final String keyhash = result[0];
                final String tenantId = result[1];
                final String devTypeId = result[2];
                final JSONObject json = new JSONObject();
                try {
                    json.put("keyhash", keyhash);
                    json.put("tenantId", tenantId);
                    json.put("devTypeId", devTypeId);
                    // The two ids are parsed as decimal ints for onSuccess.
                    final int intDevType = Integer.parseInt(devTypeId);
                    final int intTenantId = Integer.parseInt(tenantId);
                    if (handler != null && listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onSuccess(keyhash, intDevType, intTenantId);
                                }
                            }
                        });
                    }
                    // Sends the phone back to the user's target network once the device has
                    // replied.
                    startConnect(targetSsid, password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // With a Handler, teardown waits 500 ms so the "0" acknowledgement and the rejoin can
            // start, and success is reported as stage 1; without one, teardown is immediate and
            // nothing is reported.
            if (this.handler == null) {
                stopAllThreads();
            } else {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopAllThreads();
                    notifyListener(1, "配网成功");
                }
            }, 500);
            }
            return;
        } else if (len == 2 && content.toLowerCase().equals("ok")) {
            // After "ok", later replies in this branch get "1" instead of the payload.
            this.state = stageTwo;
            notifyListener(stageTwo, "连接设备热点成功" + "receive:" + content);
            return;
        }
        // Example: on first contact state is stageOne, so the full credential payload is sent.
        if (state == stageTwo) {
            sendToDevice("1");
        } else if (state == stageFour) {
            sendToDevice("0");
        } else {
            sendToDevice(payload);
        }
        notifyListener(stageTwo, "receive:" + content);
    }

    /**
     * Posts onSuccess the same way handleMessage does, then rejoins the target network.
     */
    private void notifySuccess(final String keyhash, final int devTypeId, final int tenantId) {
        if (handler != null && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSuccess(keyhash, devTypeId, tenantId);
                    }
                }
            });
        }
        startConnect(targetSsid, password);
    }

    /**
     * Registers the same actions as startWifiConfig.
     */
    private void registerWifiReceiver() {
        if (receiverRegistered) {
            return;
        }
        // 初始化网络状态广播接收器
        IntentFilter filter = new IntentFilter();
        // 监听网络连接变化
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 监听wifi扫描结果
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        this.context.registerReceiver(wifiStateReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * The flag is cleared before unregistering, so a second call returns early.
     */
    private void unregisterWifiReceiver() {
        if (!receiverRegistered) {
            return;
        }
        receiverRegistered = false;
        this.context.unregisterReceiver(wifiStateReceiver);
    }

    /**
     * Does one round-trip: binds an ephemeral port, sends one message, waits up to 10 seconds for
     * one reply and passes it to handleMessage.
     */
    final class UdpSendThread extends Thread {

        String targetIp;
        int targetPort;

        private UdpSendThread(String ip) {
            this.targetIp = ip;
            // Fixed device port; sendToDevice uses the same port.
            this.targetPort = 9999;
        }

        public final void run() {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket(0);
                // Published so sendToDevice can answer from this socket.
                udpSocket = socket;
                socket.setReuseAddress(true);
                socket.setSoTimeout(10000);

                InetAddress address = InetAddress.getByName(targetIp);
                String msg = payload;
                // Same choice of message as the fallback in handleMessage, so a retried round-trip
                // resumes at the current stage.
                if (state == stageTwo) {
                    msg = "1";
                } else if (state == stageFour) {
                    msg = "0";
                }
                DatagramPacket packet = new DatagramPacket(msg.getBytes(), msg.getBytes().length, address, targetPort);
                socket.send(packet);

                // Replies longer than 60 bytes are cut off, since the rest of a datagram is
                // discarded.
                packet = new DatagramPacket(new byte[60], 60);
                socket.receive(packet);

                String recStr = new String(packet.getData(), 0, packet.getLength(), "ASCII");
                int recLen = recStr.length();
                handleMessage(recStr, recLen);
            } catch (Exception e) {
                Log.w(logTag, ":" + e.toString());
                // Only the current UDP thread closes the shared sockets; a replaced thread closes
                // just its own socket.
                if (udpThread == this) {
                    closeSockets();
                } else if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    /**
     * Polls available() in a loop while the socket is open and passes each chunk of up to 1024
     * bytes to handleMessage; finally clears tcpReader.
     */
    final class TcpReadThread extends Thread {
        private TcpReadThread() {
        }

        public final void run() {
            try {
                while (tcpSocket != null && tcpSocket.isConnected() && !tcpSocket.isClosed()) {
                    InputStream stream = tcpSocket.getInputStream();
                    if (stream.available() > 0) {
                        byte[] buffer = new byte[1024];
                        int size = stream.read(buffer);
                        String recv = new String(buffer, 0, size, "utf-8");
                        handleMessage(recv, size);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                tcpReader = null;
            }
        }
    }

    /**
     * Retries the flow on a timer until a deadline, then reports a timeout.
     */
    final class WifiConnectWatchdog extends Thread {
        private long lastStartTime = 0;


        public final void run() {

            try {
                // The deadline runs from the thread start: 30 s, or 60 s on API 29+.
                int waitTime = 30000;
                if (android.os.Build.VERSION.SDK_INT >= 29/*android.os.Build.VERSION_CODES.Q*/) {
                    waitTime = 60000;
                }
                lastStartTime = System.currentTimeMillis();

                while ((System.currentTimeMillis() - lastStartTime) < waitTime) {

                    String ssid = wifiAdmin.getSSID();
                    // Sleep per round: 6000 ms when already on the hotspot after confirmation,
                    // else 12000 (API 23+) or 10000. Below API 29, 3000 is subtracted, e.g. API 26
                    // off the hotspot sleeps 9000 ms.
                    int interval = 0;
                    if (android.os.Build.VERSION.SDK_INT >= 29/*android.os.Build.VERSION_CODES.Q*/) {
                        if (ssid != null && targetSsid != null && targetSsid.equals(ssid)) {
                        }

                        //已连上设备热点
                        if (state > 0 && ssid != null && deviceSsid != null && deviceSsid.equals(ssid)) {
                            interval = 6000;
                        } else {
                            interval = 12000;
                        }

                        if (!wifiAdmin.isWifiEnabled()) {
                            notifyListener(stageTwo, "请先打开WIFI");
                        }
                    } else {

                        if (ssid != null && targetSsid != null && targetSsid.equals(ssid)) {
                        }

                        //已连上设备热点
                        if (state > 0 && ssid != null && deviceSsid != null && deviceSsid.equals(ssid)) {
                            interval = 6000;
                        } else {
                            interval = Build.VERSION.SDK_INT >= 23 ? 12000 : 10000;
                        }
                    }

                    if (android.os.Build.VERSION.SDK_INT < 29/*android.os.Build.VERSION_CODES.Q*/) {
                        interval -= 3000;
                    }
                    // An interrupt from stopAllThreads ends the thread through the outer catch,
                    // without the timeout notice.
                    sleep(interval);

                    if (android.os.Build.VERSION.SDK_INT >= 29/*android.os.Build.VERSION_CODES.Q*/) {
                        // On API 29+ the SSID is refreshed after the sleep before it is read.
                        wifiAdmin.updateWifiInfo();
                    }

                    String currentSSID = wifiAdmin.getSSID();
                    // Before confirmation: on API 23+ being on the target confirms it and moves to
                    // the hotspot; otherwise the target is joined again.
                    if (state <= 0) {

                        if (currentSSID != null && targetSsid != null && targetSsid.equals(currentSSID)) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                state = stageOne;
                                //通知开始握手配网
                                notifyListener(stageTwo, "用户指定的配网wifi ssid正确");
                                startConnect(apSsid, apPassword);
                                continue;
                            }
                        }
                        startConnect(targetSsid, password);
                    } else {
                        //判断连接上的是设备AP:比较SSID
                        if (currentSSID != null && deviceSsid != null && deviceSsid.equals(currentSSID)) {
                        } else {
                            // Confirmed but not on the hotspot, so the hotspot is joined again and
                            // the socket checks are skipped.
                            startConnect(apSsid, apPassword);
                            continue;
                        }

                        // With no open socket, a new attempt starts once 3 s have passed. With an
                        // open socket older than 3 s, lastConnectTime is cleared so
                        // connectToGateway's throttle passes, and the exchange restarts.
                        if ((tcpSocket == null || tcpSocket.isClosed())) {
                            if ((udpSocket == null || udpSocket.isClosed())) {


                                if ((System.currentTimeMillis() - lastConnectTime) > 3000) {
                                    connectToGateway();
                                }
                            } else {

                                if ((System.currentTimeMillis() - lastConnectTime) > 3000) {
                                    lastConnectTime = 0;
                                    closeSockets();
                                    connectToGateway();
                                } else {

                                    continue;
                                }
                            }
                        } else {

                            if ((System.currentTimeMillis() - lastConnectTime) > 3000) {
                                lastConnectTime = 0;
                                closeSockets();
                                connectToGateway();
                            } else {
                                continue;

                            }
                        }
                    }
                }
                // Reached only when the deadline passes.
                stopAllThreads();
                notifyListener(stageFour, "config timeout");
            } catch (Exception e) {
                Log.w(logTag, "connect device's wifi failure");
            } finally {
                tcpReader = null;
            }
        }

    }

    /**
     * The receiver is removed first so no broadcast restarts work during teardown; then the
     * watchdog and TCP reader are interrupted and the sockets closed. When the watchdog calls this
     * on itself, the interrupt only sets its flag.
     */
    final void stopAllThreads() {
        this.unregisterWifiReceiver();
        try {
            if (wifiWatchdog != null) {
                wifiWatchdog.interrupt();
            }
            wifiWatchdog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (tcpReader != null) {
                tcpReader.interrupt();
            }
            tcpReader = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.closeSockets();
    }

}
