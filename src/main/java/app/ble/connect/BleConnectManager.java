/*
 * Drives one Bluetooth LE connection at a time. It connects and retries, bonds through Android
 * with a PIN password, frames and encrypts outgoing PDUs, keeps the link alive with pings and a
 * session key exchange, and fans parsed device replies out to registered listeners. A connect
 * starts in connectDevice, which either bonds first, with BondReceiver reacting to system bond
 * broadcasts, or calls startConnect. Base-manager callbacks then move connectState through
 * Connecting, Connected and DeviceReady, while the ping loop and sendKey finish the session.
 * Failures and disconnects return to connectDeviceSafely through handler-delayed runnables gated
 * by needsReconnect. Device, password, waitUntil, bondStep and pairErrorCount are shared by all
 * these callbacks.
 */
package app.ble.connect;

import app.ble.util.ByteDump;
import app.ble.util.BleLog;

import ble.message.GetBinVersionRequest;
import ble.message.PingRequest;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.alnolor.sdk.ZYBaseSDK;
import com.norterix.ble.BleUtil;
import com.norterix.ble.ClsUtils;
import com.norterix.ble.ZYBleDevConnectState;
import com.norterix.ble.base.ExtendedBluetoothDevice;
import com.norterix.ble.base.PermissionUtils;
import com.norterix.ble.dao.BleConnectedStateListener;
import com.norterix.ble.dao.BlePingListener;
import com.norterix.ble.dao.ZYBleConfigWifiListener;
import com.norterix.ble.dao.ZYBleControlDevListener;
import com.norterix.ble.dao.ZYBleDevInfoListener;
import com.norterix.ble.dao.ZYBleListener;
import com.norterix.ble.dao.ZYBleMsgListener;
import com.norterix.ble.dao.ZYBleSlaveMsgListener;
import com.norterix.ble.entity.SlaveWithBle;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import crypto.PduCrypto;
import logging.BondStates;

/**
 * Serves as the base manager's data and session callback, and as the message, ping and slave
 * listener of its own BlePduParser, so parsed replies arrive in the on* handlers further down.
 */
public class BleConnectManager implements BleDataCallback, ZYBleMsgListener, BlePingListener, ZYBleSlaveMsgListener {
    private String logTag = "BleConnectUtils";
    private FirmwareUpdateManager baseBleManager;
    private ExtendedBluetoothDevice device;
    private Handler handler;
    /**
     * Changes normally go through setConnectState, which notifies listeners; setSdkConnected is
     * the one place that writes DeviceReady directly, without a notification from setConnectState.
     */
    private ZYBleDevConnectState connectState = ZYBleDevConnectState.Disconnected;
    private boolean autoConnect = false;
    /**
     * Read by setConnectState's listener filter and passed by connectDevice as the second argument
     * of startConnect; the values written in this class are 0, 8000, 6000 and 2.
     */
    private int pairDelay = 0;
    /**
     * Start time of the current retry series, zero when none is running. connectDevice uses it for
     * a 12-second window and needsReconnect gives up two minutes after it; onDeviceReady and
     * resetConnection clear it.
     */
    private long retryStartTime = 0;
    /**
     * True once connectDevice starts a bond with createBond, false again after a bonded result;
     * BondReceiver uses it to choose between its full bond-state handling and the lighter branch.
     */
    private boolean pairing;
    private static BleConnectManager instance;

    private List<BleConnectedStateListener> connectedStateListeners = new ArrayList<>();
    private boolean sdkConnected = false;
    /**
     * Set in onDeviceReady and mirrored from sdkConnected in setSdkConnected; it lets the ping
     * loop run before DeviceReady is reached and lets onBonded promote the link.
     */
    private boolean connectRequested = false;
    /**
     * In-memory map from the short keyhash5 to the full keyhash, filled by cacheKeyhashPair and
     * saveKeyhash; attribute events reach the sdk only when the current device's keyhash5 is a key
     * here.
     */
    private Map<String, String> keyhashMap = new HashMap<>();
    /**
     * Keyhash to trimmed default pairing password, mirrored in prefs by saveDefaultPassword.
     */
    private Map<String, String> defaultPasswords = new HashMap<>();
    private List<ZYBleListener> listeners = new ArrayList<>();
    /**
     * 0 when unset or after resetConnection, 1 after a successful password fetch, -1 after a
     * failed one; only -1 lets connectDevice continue without waiting for a fetch.
     */
    private int keyFetchResult;
    private int pairMode = 0;
    /**
     * -1 means errors are not being counted. Bond failures with reason 1 raise it: from 3 on,
     * pairing requests are no longer answered; at exactly 3 a six-zero PIN pairing is tried; above
     * 4 listeners hear ErrorPasswrod; at 8 the link is dropped. It returns to -1 on bond success
     * and on reset.
     */
    private AtomicInteger pairErrorCount = new AtomicInteger(-1);

    private BlePduParser bleManager;
    private BleUtil bleUtil;
    private ZYBaseSDK sdk;
    private final BondReceiver bondReceiver;

    private String password;

    // keeps passwords, keyhashes and mac addresses per device
    private SharedPreferences prefs;

    /**
     * The transport given to BlePduParser and to the ping requests; outgoing PDUs reach
     * baseBleManager.sendPdu through writeData here.
     */
    private BleTransport bleCallback = new BleTransport() {
        // Finds the largest n with 16*n not above mtu and only logs the sizes. Example: for mtu
        // 185 the loop exits at n=12 (192 > 185), the decrement gives 11, so 176 input bytes and a
        // 171-byte packet size are logged.
        private int calcPktCount(int dataLen, int mtu) {
            int n;
            for (n = 1; n * 16 <= mtu; n++) {}
            n--;
            int maxInput = n * 16;
            BleLog.warn(logTag, n + "=n, test:::calcPktCount. dataLen=" + dataLen + ",mtu=" + mtu
                    + " calcPktCount. \u6700\u5927\u8f93\u5165\u5b57\u8282\u6570(16*n)=" + maxInput
                    + " ,\u5206\u5305\u5927\u5c0f(16*n-5)=" + (maxInput - 5));
            return n;
        }

        @Override
        public byte[] encodeData(BleTransport.EncryptMode justEncryptDataOrAllPdu, byte[] pdu) {
            // Passes the PDU through untouched; a null PDU becomes a one-byte zero array, so
            // callers never receive null.
            return pdu == null ? new byte[]{(byte) 0x00} : pdu;
        }

        @Override
        public void writeData(BleTransport.EncryptMode justEncryptDataOrAllPdu, byte[] pdu) {
            // EncryptAllPdu selects the 16-byte-aligned sizing and, when a session key is valid,
            // whole-PDU encryption below; any other mode sizes frames from the raw mtu.
            boolean isEncrypt = justEncryptDataOrAllPdu == EncryptMode.EncryptAllPdu;
            String sessionKey = bleManager.getSessionKey();
            // Reflects the validity flag that onSessionKeyUpdate stores in the parser.
            boolean hadNude = bleManager.isSessionKeyValid();
            int mtu = baseBleManager.getMtuSize();
            int pduLen = pdu.length;

            // largest multiple of 16 that fits into the mtu
            int n = 1;
            while ((16 * n) <= mtu) {
                n++;
            }
            // The loop overshoots by one and the decrement steps back, so n*16 is the largest
            // multiple of 16 within mtu; an mtu below 16 leaves n at 0.
            n--;

            // Plain frames may fill the whole mtu and encrypted ones only the aligned size; each
            // packet payload leaves six bytes of the frame free. Example with mtu 185: plain 185
            // and 179, encrypted 176 and 170.
            int defaultLen = mtu;
            int pktDataLen = mtu - 5 - 1;
            if (isEncrypt) {
                defaultLen = n * 16;
                pktDataLen = (n * 16) - 5 - 1;
            }
            // needSplit compares against the whole-frame limit, while pktCount divides by the
            // smaller payload size and rounds up.
            boolean needSplit = pduLen > defaultLen;
            int m2 = pduLen % 16;
            int n2 = pduLen / 16;
            int m1 = mtu % 16;
            int n1 = mtu / 16;
            // Example: encrypted, mtu 185, a 400-byte PDU gives 400/170 = 2 with remainder 60, so
            // 3 packets of 170, 170 and 60 bytes.
            int pktCount = pduLen / pktDataLen + (pduLen % pktDataLen != 0 ? 1 : 0);
            // Byte 0 carries the caller's request id and byte 1 the command, so the PDU needs at
            // least two bytes.
            int userReqId = pdu[0] & 0xff;
            int pdCmd = pdu[1] & 0xff;
            String cmdHex = " 0x" + Integer.toHexString(pdCmd).toUpperCase();
            int defaultPdCmd = BlePduParser.CmdCode.CMD_Split_PDU_received.getCode();
            boolean pduNOTPktPdu = pdCmd != defaultPdCmd;

            // False for the four split start/end commands and the packet command, so frames that
            // already belong to a split transfer are never split again.
            boolean isNormalCmd = (pdCmd != BlePduParser.CmdCode.CMD_End_Split_PDU_resp.getCode() &&
                    pdCmd != BlePduParser.CmdCode.CMD_End_Split_PDU_reqORreceived.getCode() &&
                    pdCmd != BlePduParser.CmdCode.CMD_Start_Split_PDU_req.getCode() &&
                    pdCmd != BlePduParser.CmdCode.CMD_Start_Split_PDU_resp.getCode() &&
                    pdCmd != defaultPdCmd);

            // A packet frame is the head when bytes two and three read 0x00 0x01; the
            // short-circuit reads those bytes only for packet frames.
            boolean isPktHeadPdu = pdCmd == defaultPdCmd && pdu[2] == 0x00 && pdu[3] == 0x01;

            // Logs split control frames that need no split and the first packet of a transfer, but
            // not each later packet.
            if ((!isNormalCmd && pduNOTPktPdu && !needSplit) || isPktHeadPdu) {
                BleLog.warn(logTag + cmdHex, "\ud83e\uddd9\u200d\u53d1\u9001\uff1areqId=" + userReqId + "(:" + cmdHex
                        + ") \t mtu=" + mtu + (isNormalCmd ? " \u6b63\u5e38CMD " : " \u5206\u5305CMDing ")
                        + "\t -->sendMsgPdu.len=" + pduLen + "\uff0cpdu=" + ByteDump.toHex(pdu, true));
            }
            if (needSplit && isNormalCmd) {
                String log = userReqId + "-->:\u5f00\u59cb\u5206\u5305,count=" + pktCount + ",\u5355\u5305\u6700\u5927=" +
                        pktDataLen + ",len=" + pduLen;

                BleLog.warn(logTag + cmdHex, log);
                // One id shared by the start, packet and end frames of this transfer; it comes
                // from bleUtil.allocateReqId(100) and is kept to its low byte.
                int sessionReqId = bleUtil.allocateReqId(100) & 0xFF;
                // start frame, then the packets, then the end frame
                BlePduParser.SendBuffer sendBuffer = bleManager.createSendBuffer(
                        userReqId, pdCmd, justEncryptDataOrAllPdu, sessionReqId, pduLen, pktCount);
                // The encryption mode is handed to the send buffer, so whole-PDU encryption for
                // split transfers is decided there, not in the branch below.
                sendBuffer.sendStart();

                ByteBuffer dataflat = ByteBuffer.wrap(pdu);
                int pktDataHasUse = 0;

                for (int packetIndex = 1; packetIndex <= pktCount; packetIndex++) {
                    // The remaining byte count capped at pktDataLen, so every packet but the last
                    // is full and the last carries the remainder; packet indexes start at 1.
                    int thisPackageLen = dataflat.capacity() - pktDataHasUse;
                    if (thisPackageLen > pktDataLen) thisPackageLen = pktDataLen;
                    byte[] onePktBuffer = new byte[thisPackageLen];

                    dataflat.get(onePktBuffer, 0, onePktBuffer.length);
                    pktDataHasUse += thisPackageLen;
                    sendBuffer.sendPacket(packetIndex, thisPackageLen, onePktBuffer);
                }
                sendBuffer.sendEnd();
            } else if (hadNude && isEncrypt) {
                try {
                    byte cmd = pdu[1];
                    // Encrypts with the session key string held by the parser;
                    // onDeviceDisconnected and resetConnection set that key to null.
                    byte[] newpdu = PduCrypto.encrypt(pdu, sessionKey);
                    int newLen = newpdu.length;
                    baseBleManager.sendPdu(newpdu);
                } catch (Exception e) {
                    // the pdu is not sent when encryption fails
                    e.printStackTrace();
                    BleLog.warn(logTag, "encrypt failed, pdu not sent: len=" + pduLen + "\uff0cexp=" + e);
                }
            } else {
                baseBleManager.sendPdu(pdu);
            }
        }

        @Override
        public int getUserReqIdForResponse(byte reqIdCount, int defaultValue) {
            // Maps a reply's request-id counter back to the caller's id through bleUtil, falling
            // back to defaultValue.
            return bleUtil.takeReqResult(reqIdCount, defaultValue);
        }

        @Override
        public ExtendedBluetoothDevice getDevice() {
            return device;
        }
    };

    /**
     * 0 after connectDevice starts or resumes a connect and no bond broadcast has arrived yet, 1
     * while the system reports bonding, 2 once bonding ended as bonded or none; checkBondFailure
     * acts only on 0 and retryIfStillBonding only on 1.
     */
    private int bondStep;
    /**
     * When true, the next successful password-valid reply removes the bond and reconnects with the
     * new password; connectDevice sets it when removing a changed-password bond fails, and
     * setValidPassword sets it from outside.
     */
    private boolean validPassword;

    /**
     * A delay in milliseconds that doubles as a lock: while above zero, connectDevice only
     * schedules reconnectRunnable after that many ms and returns, and reconnectRunnable clears it
     * before retrying. The value 3333 marks a pending password fetch, which only onKeyFetched
     * clears.
     */
    long waitUntil;
    /**
     * Request id of the ping loop's own ping and version requests, so their replies can be told
     * apart from caller traffic.
     */
    private final int pingReqId = 0xDD;


    /**
     * Posted by resetConnection to run 500 ms after it has cleared the handler.
     */
    private static void disconnectHadConnectedDevs() {
        ClsUtils.getHadConnectedDevsAndDisconnect();
    }

    /**
     * Reached only through getInstance; the new object stores itself in instance at once, and the
     * parser gets this object as its message, ping and slave listener.
     */
    private BleConnectManager(Context context, ZYBaseSDK sdk) {
        instance = this;
        this.sdk = sdk;
        // Keys used here: "pk_"+keyhash5 for a password, the bare keyhash5 for the full keyhash,
        // "mac_"+keyhash5 for a mac address, and "pk_defaultblepwd_"+keyhash for a default
        // password.
        this.prefs = context.getSharedPreferences("ZYITBLESDKKP", Context.MODE_PRIVATE);
        this.bleManager = new BlePduParser(bleCallback, this, this, this);
        this.bondReceiver = new BondReceiverProxy(this);
    }

    /**
     * Creates the instance on the first call but rebinds bleUtil, handler and baseBleManager on
     * every call and registers again on the base manager, so the latest caller's collaborators are
     * the ones used. baseBleManager must be non-null, and other methods call the handler and
     * bleUtil without checks.
     */
    public static synchronized BleConnectManager getInstance(Context context, BleUtil bleUtil, Handler handler, FirmwareUpdateManager baseBleManager, ZYBaseSDK sdk) {
        if (instance == null) {
            instance = new BleConnectManager(context, sdk);
        }
        instance.bleUtil = bleUtil;
        instance.handler = handler;
        instance.baseBleManager = baseBleManager;
        instance.baseBleManager.setSessionListener(instance);
        instance.baseBleManager.setListener(instance);

        return instance;
    }


    public SharedPreferences getPrefs() {
        return this.prefs;
    }

    public boolean isSdkConnected() {
        return sdkConnected;
    }

    public ZYBleDevConnectState getConnectState() {
        return connectState;
    }

    public ExtendedBluetoothDevice getConnectedDevice() {
        return device;
    }

    /**
     * Returns null while no device is set, even if a password is stored for keyhash5.
     */
    public String getPasswordForKey(String keyhash5) {
        if (device != null && keyhash5 != null) {
            return prefs.getString("pk_" + keyhash5, null);
        }
        return null;
    }

    public void cacheKeyhashPair(String keyhash5, String fullKeyhash) {
        // Writes only when keyhash5 is shorter than the full keyhash and the mapping is new or
        // changed. For example, "ab" with "abcdef" is stored once, and a second identical call
        // writes nothing.
        if (keyhash5 != null && fullKeyhash != null && keyhash5.length() < fullKeyhash.length()
                && (!keyhashMap.containsKey(keyhash5) || !fullKeyhash.equals(keyhashMap.get(keyhash5)))) {
            prefs.edit().putString(keyhash5, fullKeyhash).apply();
            keyhashMap.put(keyhash5, fullKeyhash);
        }
        String log = "test::" + keyhashMap;
    }

    /**
     * Memory first, then prefs; a prefs hit is not copied into the map, so the attribute
     * forwarding that checks the map still ignores it.
     */
    public String getKeyhash(String keyhash5) {
        String log = "mapK5AndKeyhash=" + keyhashMap;
        String keyhash = null;
        if (keyhash5 != null) {
            if (keyhashMap.containsKey(keyhash5)) {
                keyhash = keyhashMap.get(keyhash5);
            }
            if (keyhash == null) {
                keyhash = prefs.getString(keyhash5, null);
            }
        }

        return keyhash;
    }

    /**
     * Needs a current device; passing a null password removes the prefs entry, which connectDevice
     * uses to forget a changed password.
     */
    public void savePassword(String keyhash5, String password) {
        if (device != null && keyhash5 != null)
            prefs.edit().putString("pk_" + keyhash5, password).apply();
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Memory only, and only when the keyhash is longer than the device's keyhash5.
     */
    public void saveKeyhash(String keyhash) {
        if (device != null && device.getKeyhash5() != null && keyhash != null) {
            if (keyhash.length() > device.getKeyhash5().length())
                keyhashMap.put(device.getKeyhash5(), keyhash);
        }
    }

    public void setValidPassword(boolean validPassword) {
        this.validPassword = validPassword;
    }

    public void setDevice(ExtendedBluetoothDevice tempDevice) {
        this.device = tempDevice;
    }

    public void setAutoReConnect(boolean autoReConnect) {
        this.autoConnect = autoReConnect;
    }

    /**
     * Ignores null and duplicates; setConnectState and setSdkConnected notify these listeners in
     * insertion order.
     */
    public void addConnectedStateListener(BleConnectedStateListener listener) {
        if (listener != null && !connectedStateListeners.contains(listener)) {
            connectedStateListeners.add(listener);
        }
    }

    public void removeConnectedStateListener(BleConnectedStateListener listener) {
        if (listener != null && connectedStateListeners.contains(listener)) {
            connectedStateListeners.remove(listener);
        }
    }


    /**
     * Ignores null and duplicates; the reply handlers pick a listener's interface with instanceof
     * before calling it.
     */
    public void addListener(ZYBleListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ZYBleListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Entry point for every retry path; it is synchronized, and exceptions from connectDevice are
     * printed and swallowed, so a retry runnable does not throw on the handler thread.
     */
    public synchronized void connectDeviceSafely(ExtendedBluetoothDevice tempDeivce, boolean autoReConnect, String connectPassword) {
        try {
            connectDevice(tempDeivce, autoReConnect, connectPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides for the given device whether to wait, scan, bond or connect. A set waitUntil lock or
     * a pending key fetch returns early after scheduling a retry. Otherwise the device is
     * connected directly when it needs no pairing or is already bonded, or a bond is started with
     * the password. Timers and broadcasts re-enter it many times during one attempt.
     */
    public void connectDevice(final ExtendedBluetoothDevice tempDevice, boolean autoReConnect, String connectPassword) {
        if (tempDevice == null || tempDevice.getDevice() == null) {
            BleLog.warn(logTag, "\u8bbe\u5907\u4e3a\u7a7a\uff0c\u4e0d\u8fde\u63a5");
            return;
        }

        // A connect request supersedes the pending scan timeout that would report OnNONDevice.
        removeScanTimeout();
        // When switching devices, an in-progress bond on the old one is cancelled, the lock is
        // cleared so the new device proceeds at once, and the old link is dropped.
        if (this.device != null && !tempDevice.equals(this.device)) {
            if (this.device.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
                cancelBond(this.device.getDevice(), true);
            }
            waitUntil = 0;
            baseBleManager.disconnect();
        }
        this.autoConnect = autoReConnect;
        device = tempDevice;
        // For devices that may pair on API 21 or later, a system connection the base manager does
        // not own (the system query returns 1) is dropped first, unless the state is already
        // onBonded or Connecting; errors are only printed.
        if (tempDevice.maybeNeedPair() && Build.VERSION.SDK_INT >= 21) {
            try {
                int sysConntectState = ClsUtils.getInternalConnectionState(device.getAddress());
                BleLog.warn(logTag, "sysConnected=" + sysConntectState + ",sdkConnected=" + baseBleManager.isConnected());
                if (sysConntectState == 1 && !baseBleManager.isConnected()) {
                    if (connectState != ZYBleDevConnectState.onBonded && connectState != ZYBleDevConnectState.Connecting) {
                        System.out.println("BleConnect::\u8bbe\u5907\u5df2\u88ab\u624b\u673a\u8fde\u63a5\uff0c\u7cfb\u7edf\u67e5\u8be2\u8fde\u63a5\u72b6\u6001=" + sysConntectState + ",sdkConnected=" + connectState + " ,isConnected=" + baseBleManager.isConnected());
                        try {
                            ClsUtils.disconnectedHadConnectedDev(device.getAddress());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.password = connectPassword;
        // Deferred call: a retry is scheduled after waitUntil ms and pairMode becomes 2.
        if (waitUntil > 0) {
            BleLog.warn(logTag, "wait-=----" + waitUntil);
            startConnectTimeout(waitUntil);
            pairMode = 2;
            return;
        }
        bleUtil.stopScanBleDevice();


        // Password lookup runs only when the device has no bond and no usable password came in,
        // meaning null, shorter than six characters, or a device that reports no pair password.
        if (!ClsUtils.checkDevHadBond(tempDevice.getAddress()) && (connectPassword == null || connectPassword.length() < 6 || !tempDevice.hadBlePairPassword())) {
            String keyhash = getKeyhash(tempDevice.getKeyhash5());
            if (keyhash == null)
                keyhash = tempDevice.getKeyhash();
            String pwd = getPasswordOrDefault(keyhash);
            tempDevice.hadKeyhash();
            // A stored default password wins when the device has no pair password of its own.
            if (pwd != null && !tempDevice.hadBlePairPassword()) {
                connectPassword = pwd;
            } else if (tempDevice.maybeNeedPair()) {
                this.password = getPasswordForKey(tempDevice.getKeyhash5());
                tempDevice.hadKeyhash();
                if (keyhash != null && tempDevice.hadKeyhash()) {
                    final String nKeyhash = keyhash;
                    final String mac = tempDevice.getAddress();
                    // ask the API for the pairing password
                    bleUtil.getDevBlePairPwdFromAPI(tempDevice.hadBlePairPassword(), keyhash, (info, retcode, desc) -> {
                        onKeyFetched(nKeyhash, mac, info, retcode, desc);
                    });
                    // Unless the previous fetch failed (-1), the call waits under the 3333 marker;
                    // onKeyFetched saves the result and calls connectDeviceSafely again.
                    if (this.keyFetchResult != -1) {
                        waitUntil = 3333;
                        return;
                    }
                }
            }
            // From here on this.password holds the caller's password or the default one picked
            // above.
            this.password = connectPassword;
        }
        BleLog.warn(logTag, tempDevice.getRssi() + "=rssi " + tempDevice.hadBlePairPassword() + "=hadPwd \u8fde\u63a5\u8bbe\u5907=" + tempDevice + ",mac=" + tempDevice.getDevice().getAddress() + ",bondState=" + tempDevice.getDevice().getBondState() +
                " needPair=" + tempDevice.maybeNeedPair());
        baseBleManager.setServiceUuid(tempDevice.getServiceUuid());

        // With Bluetooth off, the call retries after 3 seconds through the lock.
        if (!PermissionUtils.isBleEnabled()) {
            BleLog.error(logTag, "\u8bf7\u5148\u6253\u5f00\u84dd\u7259");
            waitUntil = 3000;
            startConnectTimeout(3000);
            return;
        }

        final BluetoothDevice bluetoothDevice = tempDevice.getDevice();
        // Connects only inside the retry window: the first attempt, within 12 s of it, after 3 or
        // more scans, or within 30 s of the scan start. Otherwise it rescans and retries after 1
        // s.
        if (bluetoothDevice != null && (retryStartTime == 0 || System.currentTimeMillis() - retryStartTime <= 12000 || bleUtil.getScanCount() >= 3 || System.currentTimeMillis() - bleUtil.getScanStartTime() <= 30000)) {
            boolean hadBonded = ClsUtils.checkDevHadBond(tempDevice.getAddress());
            // Once pairMode is 2 it stays 2 until resetConnection sets it to 1.
            if (pairMode != 2)
                pairMode = tempDevice.hadBlePairPassword() ? 2 : 1;

            if (retryStartTime == 0) {
                retryStartTime = System.currentTimeMillis();
            }

            String log = hadBonded + "=hadBonded \u8bbe\u5907\u914d\u5bf9state=" + tempDevice.getDevice()
                    .getBondState();
            BleLog.warn(logTag, log);
            // Direct connect path for devices that need no pairing or already have a bond.
            if (!tempDevice.maybeNeedPair() || hadBonded) {
                registerBondReceiver();
                String lastPassword;
                // A bonded device whose stored password (longer than one character) differs from
                // the new one is treated as a password change.
                if (tempDevice.maybeNeedPair() && hadBonded && connectPassword != null && (lastPassword = getPasswordForKey(tempDevice.getKeyhash5())) != null && lastPassword.length() > 1 && !lastPassword.equals(connectPassword)) {
                    // password changed: forget the stored one and remove the bond
                    savePassword(tempDevice.getKeyhash5(), null);

                    boolean ok = ClsUtils.removeBond(tempDevice.getDevice().getClass(),
                            tempDevice.getDevice());
                    BleLog.warn(logTag, "test::\u5bc6\u7801\u6539\u53d8\u79fb\u9664\u914d\u5bf9");
                    waitUntil = 1000;
                    startConnectTimeout(1000);
                    // If the bond was removed, the pending start is cancelled and the link
                    // dropped, so the 1 s timeout reconnects and bonds again with the new
                    // password. If removal failed, validPassword defers it to the next successful
                    // password-valid reply.
                    if (ok) {
                        handler.removeCallbacksAndMessages("start_connect");
                        baseBleManager.disconnect();
                        return;
                    } else {
                        validPassword = true;
                        bondStep = 0;
                    }
                }
                bondStep = 0;

                // 8000 lies outside the [1000, 2000) range in which setConnectState hides states
                // other than Connected.
                pairDelay = 8000;


                startConnect(bluetoothDevice, pairDelay);
            } else {
                // With no password at all, the six-zero PIN is used for bonding.
                if (password == null) {
                    password = "000000";
                }
                // A new bond starts only when none is in progress; an ongoing one keeps waiting,
                // with a 2 s retry if the previous attempt already ended (bondStep 2).
                if (tempDevice.getDevice()
                        .getBondState() != BluetoothDevice.BOND_BONDING) {
                    BleLog.warn(logTag, "\u8bbe\u5907\u672a\u914d\u5bf9");
                    // Devices with their own pair password count pairing errors from 0 instead of
                    // -1.
                    if (tempDevice.hadBlePairPassword()) {
                        pairErrorCount.set(0);
                    }

                    pairing = true;
                    registerBondReceiver();
                    bondStep = 0;
                    try {
                        boolean okCreateBond = ClsUtils.createBond(bluetoothDevice.getClass(),
                                bluetoothDevice);
                        // The PIN is set right after createBond succeeds; the PAIRING_REQUEST
                        // broadcast handled in BondReceiver sets it again.
                        if (okCreateBond) {
                            ClsUtils.setPin(
                                    bluetoothDevice.getClass(), bluetoothDevice, password);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (bondStep == 2)
                        startConnectTimeout(2000);
                }
                // If no bond broadcast arrives within 2 s, checkBondFailure reports onBondFailure
                // and retries.
                handler.postDelayed(() -> checkBondFailure(tempDevice), 2000);
            }

        } else {
            waitUntil = 1000;
            bleUtil.startScanBleDevice();
            startConnectTimeout(1000);
        }
    }

    private void ignoreEvent() {
    }

    /**
     * requestMtu receives pairDelay from connectDevice and is passed unchanged to
     * baseBleManager.connect.
     */
    private void startConnect(final BluetoothDevice device, final int requestMtu) {
        if (device == null)
            return;
        String address = device.getAddress();
        String sdkAddress = baseBleManager.getDeviceAddress();

        // For the device the base manager already tracks, it reconnects after 800 ms under the
        // "start_connect" token, which connectDevice can cancel, and only if needsReconnect still
        // agrees when the runnable runs.
        if (address != null && address.equals(sdkAddress)) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (needsReconnect()) {
                        baseBleManager.connect(device, requestMtu);
                    }
                }
            }, "start_connect", SystemClock.uptimeMillis() + 800);
        } else {
            // Another link is up or connecting, so it is dropped first; with autoConnect on
            // nothing is scheduled here, and the 800 ms retry in onDeviceDisconnected takes over.
            if (baseBleManager.isConnected() || connectState == ZYBleDevConnectState.Connecting) {
                BleLog.warn(logTag, "\u5148\u65ad\u5f00\u524d\u4e00\u4e2a\u8bbe\u5907");
                baseBleManager.disconnect();
                if (!autoConnect) {
                    handler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            if (needsReconnect()) {
                                baseBleManager.connect(device, requestMtu);
                            }
                        }
                    }, "start_connect", SystemClock.uptimeMillis() + 800);
                }
            } else {
                baseBleManager.connect(device, requestMtu);
            }
        }
    }

    /**
     * Tells a pending retry whether to act, with side effects. After two minutes of retries it
     * disconnects and reports OnRetryTimeout. If the base manager still holds a different device,
     * it drops that link and returns true. Otherwise it returns true unless a live link is
     * Connected or DeviceReady, or a connect is in progress. Example: Disconnected with
     * autoConnect on gives true; Connecting gives false.
     */
    private boolean needsReconnect() {
        if (device == null || !autoConnect)
            return false;

        String sdkAddress = device.getAddress();
        String baseAddress = baseBleManager.getDeviceAddress();
        if (retryStartTime > 0 && System.currentTimeMillis() - retryStartTime > 2 * 60 * 1000) {
            // give up after retrying for two minutes
            bleUtil.disconnectBleConnect();
            setConnectState(ZYBleDevConnectState.OnRetryTimeout);
            BleLog.warn("ConnectTimeout", "\u91cd\u8bd5\u8fde\u63a5\u8d85\u65f62\u5206\u949f");
            return false;
        }
        // connected to another device: drop that link
        if (sdkAddress != null && !sdkAddress.equals(baseAddress) && baseBleManager.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
            baseBleManager.disconnect();
            return true;
        }

        if (baseBleManager.isConnected() && (connectState == ZYBleDevConnectState.Connected || connectState == ZYBleDevConnectState.DeviceReady)) {
            return false;
        }
        if (connectState != ZYBleDevConnectState.Connecting) {
            return true;
        }
        return false;
    }

    /**
     * receiverRegistered keeps registrations from stacking; priority 1000 is the top of the range
     * apps may request for these two broadcasts.
     */
    public void registerBondReceiver() {
        if (!receiverRegistered) {
            IntentFilter intent = new IntentFilter();
            intent.setPriority(1000);
            intent.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            intent.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            receiverRegistered = true;
            bleUtil.getAppContext().registerReceiver(bondReceiver, intent);
        }
    }

    private boolean receiverRegistered = false;

    /**
     * Paired with registerBondReceiver through the same flag, so repeated calls do nothing.
     */
    public void unregisterBondReceiver() {
        if (receiverRegistered && bondReceiver != null) {
            bleUtil.getAppContext().unregisterReceiver(bondReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Notifies only on a real change. Listeners run inline on the main thread, otherwise through
     * the handler, and posted runnables read connectState when they run, so they may report a
     * later state.
     */
    private void setConnectState(ZYBleDevConnectState state) {
        if (state != connectState) {
            connectState = state;

            // while pairDelay is in [1000, 2000) only Connected is reported
            if (state == ZYBleDevConnectState.Connected || pairDelay < 1000 || pairDelay >= 2000) {
                if (connectedStateListeners.size() > 0) {
                    if (bleUtil.isMainThread()) {
                        for (BleConnectedStateListener listener : connectedStateListeners) {
                            listener.bleConnectedStateChange(baseBleManager.isConnected(), connectState.getState(), connectState.getDesc());
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (BleConnectedStateListener listener : connectedStateListeners) {
                                    listener.bleConnectedStateChange(baseBleManager.isConnected(), connectState.getState(), connectState.getDesc());
                                }
                            }
                        });
                    }
                }
                // When the SDK side is already connected, Connected is promoted to DeviceReady by
                // a recursive call, so listeners see Connected and then DeviceReady, and the ping
                // loop restarts.
                if (state == ZYBleDevConnectState.Connected && sdkConnected) {
                    setConnectState(ZYBleDevConnectState.DeviceReady);
                    restartPing();
                }
            }
        }
    }

    /**
     * Acts only on change, and connectRequested follows the flag. Turning true on a live link
     * writes DeviceReady directly and restarts the ping loop; listeners receive DeviceReady or
     * DeviceReadyNone together with the new flag.
     */
    public void setSdkConnected(final boolean connected) {
        if (this.sdkConnected != connected) {
            this.sdkConnected = connected;
            connectRequested = sdkConnected;
            if (connected && baseBleManager.isConnected()) {
                connectState = ZYBleDevConnectState.DeviceReady;
            }
            if (connected) {
                restartPing();
            }
            final ZYBleDevConnectState state = (this.sdkConnected ? ZYBleDevConnectState.DeviceReady : ZYBleDevConnectState.DeviceReadyNone);
            if (connectedStateListeners.size() > 0) {
                if (bleUtil.isMainThread()) {
                    for (BleConnectedStateListener listener : connectedStateListeners) {
                        listener.bleConnectedStateChange(connected, state.getState(), state.getDesc());
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (BleConnectedStateListener listener : connectedStateListeners) {
                                listener.bleConnectedStateChange(connected, state.getState(), state.getDesc());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Reports Connecting, which needsReconnect uses to keep retries from starting a second
     * connect.
     */
    @Override
    public void onDeviceConnecting(final BluetoothDevice device) {
        ignoreEvent();
        setConnectState(ZYBleDevConnectState.Connecting);
    }

    /**
     * Cancels the pending connect timeout so no retry fires on a live link.
     */
    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
        setConnectState(ZYBleDevConnectState.Connected);
        cancelConnectTimeout();
    }


    /**
     * Runs 200 ms after startScanTimeout and reports OnNONDevice only if no connect has moved the
     * state beyond the idle ones.
     */
    private Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (connectState == ZYBleDevConnectState.Disconnected || connectState == ZYBleDevConnectState.Disconnecting || connectState == ZYBleDevConnectState.DeviceReadyNone) {
                setConnectState(ZYBleDevConnectState.OnNONDevice);
            }
        }
    };

    /**
     * Removes any earlier timer first, so at most one is pending.
     */
    public void startScanTimeout() {
        removeScanTimeout();
        handler.postAtTime(scanTimeoutRunnable, "scan_connect_timeout", SystemClock.uptimeMillis() + 200);
    }

    private void removeScanTimeout() {
        handler.removeCallbacksAndMessages("scan_connect_timeout");
    }

    /**
     * Null data is dropped; other data goes to sendPdu, which queues it for parsing.
     */
    @Override
    public void onDataReceived(final BluetoothDevice device, final int requestMtu, final byte[] data) {
        if (data == null)
            return;
        int byteLength = data.length;
        Arrays.toString(data);
        sendPdu(requestMtu, data);
    }

    @Override
    public void onDataSent(final BluetoothDevice device, final int mtu, final byte[] pdu) {
        sendRawData(mtu, pdu);
    }

    /**
     * Hands a complete received PDU to the parser on the handler thread.
     */
    public final void sendPdu(final int requestMtu, final byte[] data) {
        // Parsing is queued on the handler thread, so the reply handlers below run there; the
        // runnable keeps the same array reference, so the caller must not reuse the buffer.
        handler.post(new Runnable() {
            @Override
            public void run() {
                bleManager.parsePdu(data);
            }
        });

        int byteLength = data.length;
        ByteDump.toHex(data, true);
    }

    public final void sendRawData(final int requestMtu, final byte[] data) {
        ByteDump.toHex(data, true);
    }

    /**
     * Runs 2 s after a bond was started. A bondStep still at 0 means no bond broadcast came; if a
     * retry is still wanted and the device is unbonded, it reports onBondFailure and starts over
     * with the current device and password.
     */
    private void checkBondFailure(final ExtendedBluetoothDevice device) {
        if (bondStep == 0) {
            if (needsReconnect()) {
                if (!ClsUtils.checkDevHadBond(device.getAddress())) {
                    setConnectState(ZYBleDevConnectState.onBondFailure);
                    connectDeviceSafely(this.device, autoConnect, password);
                }
            }
        }
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
        return false;
    }

    @Override
    public void onError(final BluetoothDevice device, final String message, final int errorCode) {
        BleLog.error(logTag, "Error: " + message + " Error Code: " + errorCode + " Device: " + device.getAddress());
    }

    @Override
    public void onDeviceReset(final BluetoothDevice device) {
    }

    @Override
    public void onLinkLoss(final BluetoothDevice device) {
        device.getBondState();
    }

    public BleTransport getBleCallback() {
        return bleCallback;
    }


    /**
     * Handles system bond-state and pairing-request broadcasts for the current device. Pairing
     * requests are answered with the password, and bond-state changes drive retries, error
     * counting and the pairing timeout. It is registered by registerBondReceiver and removed after
     * a bonded result or a reset.
     */
    public class BondReceiver extends BroadcastReceiver {
        /**
         * pairStartTime is set when bonding begins; pairEndTime is zeroed then and set again on
         * each pairing request; pinOk holds the last setPin result.
         */
        private long pairStartTime;
        private long pairEndTime;
        private boolean pinOk;
        /**
         * Token of the pairing-timeout runnable, removed when bonding ends as bonded or none.
         */
        private final String pairTimeoutToken;

        public BondReceiver() {
            pairTimeoutToken = "PairTimeoutToken";
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            List<String> keys = new ArrayList<>();
            keys.addAll(bundle.keySet());
            for (String s : keys) {
                String log = s + "=" + bundle.get(s);
            }
            BluetoothDevice newDevice = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            System.err.println("maybeNeedPair=" + (device != null && device.maybeNeedPair()) + ",connectPassword=" + (password == null ? null : "***") + " \u6536\u5230ble pair\u5e7f\u64ad:" + intent.getAction() + "\uff0c" + newDevice);
            // Everything in this block concerns devices that may need pairing and ends in a
            // return; a pairing request for a device that needs none falls through to the six-zero
            // PIN at the end.
            if (device != null && device.maybeNeedPair()) {
                // Pairing requests are answered only when a password is known and only for the
                // current device.
                if (password != null && intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                    if (device == null || !device.getAddress().equals(newDevice.getAddress())) {
                        BleLog.warn(logTag, "\u6b63\u5728\u914d\u5bf9\u5176\u4ed6\u8bbe\u5907\uff1a" + newDevice);
                        return;
                    }
                    pairEndTime = System.currentTimeMillis();
                    // A request for a device that is already bonded is cancelled, and the connect
                    // restarts instead of answering it.
                    if (newDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        if (device != null) {
                            cancelBond(device.getDevice(), true);
                        }
                        BleLog.error(logTag, "\u5df2\u914d\u5bf9\u5219\u53d6\u6d88");
                        connectDeviceSafely(device, autoConnect, password);
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= 19) {
                        intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", Integer.MIN_VALUE);
                    }
                    // From three password errors on, requests are no longer answered here.
                    if (pairErrorCount.get() >= 3) {
                        return;
                    }
                    String info = "PAIRING_REQUEST:" + newDevice + "," + password;
                    try {
                        // Updating pinOk and pairEndTime here stops the pending pairing timeout
                        // from firing and sets the retry delay used if it does.
                        boolean okSetPin = pinOk = ClsUtils.setPin(newDevice.getClass(), newDevice, password);
                        pairEndTime = System.currentTimeMillis();
                        setConnectState(ZYBleDevConnectState.OnBondingPair);
                        String result = "okSetPin=" + okSetPin
                                + ",okCreateBond=false,okCancelInput=false->\u914d\u5bf9\u5f00\u59cb\u6210\u529f\uff0cpwd="
                                + password + ",mac=" + newDevice.getAddress() + "." + device;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!pairing) {
                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        final BluetoothDevice bondDevice = intent
                                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null && device.getAddress().equals(bondDevice.getAddress())) {
                            int currentState = intent.getIntExtra(
                                    BluetoothDevice.EXTRA_BOND_STATE, -1);
                            int preState = intent.getIntExtra(
                                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                            int reason = intent.getIntExtra(
                                    "android.bluetooth.device.extra.REASON", -1);
                            // Reason 1 counts as a pairing error here as well.
                            if (reason == 1) {
                                pairErrorCount.incrementAndGet();
                            }
                            System.out.println(preState + ".[Broadcast] Action received: "
                                    + "android.bluetooth.device.action.BOND_STATE_CHANGED" + ", bond state changed to: " + BondStates.describe(currentState)
                                    + " (" + currentState + ")"
                                    + "\uff0creason=" + reason + ",errCount=" + pairErrorCount.get()
                            );
                            // A bond still in progress after 6 s is handled by
                            // retryIfStillBonding.
                            if (currentState == BluetoothDevice.BOND_BONDING) {
                                bondStep = 1;
                                handler.postDelayed(() -> retryIfStillBonding(bondDevice), 6000);
                            } else if (currentState == BluetoothDevice.BOND_NONE) {
                                // A dropped bond sets an 800 ms lock and, after 800 ms,
                                // disconnects and reconnects unless the session is already
                                // DeviceReady.
                                bondStep = 2;
                                waitUntil = 800;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (needsReconnect() && connectState != ZYBleDevConnectState.DeviceReady) {
                                            baseBleManager.disconnect();
                                            if (needsReconnect()) {
                                                connectDeviceSafely(device, autoConnect, password);
                                            }
                                        }
                                    }
                                }, 800);
                            } else {
                                bondStep = 2;
                            }
                        }
                    }
                    return;
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    final BluetoothDevice bondDevice = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && device.getAddress().equals(bondDevice.getAddress())) {
                        int currentState = intent.getIntExtra(
                                BluetoothDevice.EXTRA_BOND_STATE, -1);
                        int preState = intent.getIntExtra(
                                BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                        System.out.println(".[Broadcast] Action received: "
                                + "android.bluetooth.device.action.BOND_STATE_CHANGED" + ", bond state changed to: "
                                + BondStates.describe(currentState) + " (" + currentState + ")");
                        // Full handling for bonds started by connectDevice.
                        switch (currentState) {
                            case BluetoothDevice.BOND_NONE: {
                                bondStep = 2;
                                // Devices without their own pair password start counting errors
                                // here, from 0.
                                if (!device.hadBlePairPassword() && pairErrorCount.get() == -1) {
                                    pairErrorCount.set(0);
                                }
                                cancelBond(bondDevice, true);
                                handler.removeCallbacksAndMessages(pairTimeoutToken);
                                int unbindReason = intent.getIntExtra("android.bluetooth.device.extra.REASON", -1);

                                System.err.println("\u914d\u5bf9\u5931\u8d25\u539f\u56e0\uff1a" + unbindReason + (unbindReason == 9 ? " UNBOND_REASON_REMOVED" : (unbindReason == 1 ? " \u5bc6\u7801\u9519\u8bef" : " ")));
                                // Counting from 0: the third reason-1 failure brings the count to
                                // 3 and retries pairing with the six-zero PIN; the fifth calls
                                // listeners inline with ErrorPasswrod, without changing
                                // connectState; the eighth drops the link through bleUtil and
                                // stops.
                                if (unbindReason == 1) {
                                    int pairCount = pairErrorCount.incrementAndGet();
                                    if (pairCount == 3) {
                                        ClsUtils.pair(device.getAddress(), "000000");
                                    }
                                    if (pairCount > 4) {
                                        for (BleConnectedStateListener listener : connectedStateListeners) {
                                            ZYBleDevConnectState state = ZYBleDevConnectState.ErrorPasswrod;
                                            listener.bleConnectedStateChange(false, state.getState(), state.getDesc());
                                        }
                                        if (pairCount >= 8) {
                                            bleUtil.disconnectBleConnect();
                                            return;
                                        }
                                    }
                                }
                                int wait;
                                // A bond that existed before retries after 2 s and a failed
                                // attempt after 3 s; only the 3 s case sets the lock, and only
                                // when none is set, so connectDevice calls in between just
                                // reschedule.
                                if (preState == BluetoothDevice.BOND_BONDED) {
                                    wait = 2000;
                                } else {
                                    wait = 3000;
                                }

                                if (wait > 2000 && waitUntil == 0) {
                                    waitUntil = wait;
                                    cancelBond(device.getDevice(), true);
                                }

                                // After the wait, nothing happens if the system is bonding again;
                                // otherwise a reconnect runs another 500 ms later, with
                                // needsReconnect checked again.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (device == null) {
                                            return;
                                        }
                                        device.getDevice().getBondState();
                                        if (needsReconnect()) {
                                            if (device.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
                                                return;
                                            }
                                            handler.postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (needsReconnect()) {
                                                                connectDeviceSafely(device, autoConnect, password);
                                                            }
                                                        }
                                                    }, 500);
                                        }
                                    }
                                }, wait);

                                // 6000 keeps pairDelay outside the range in which setConnectState
                                // hides states.
                                pairDelay = 6000;
                                String log = password + "=pwd\uff0cdev=" + bondDevice + " " + (preState == BluetoothDevice.BOND_BONDED ? "\u5df2\u89e3\u9664\u914d\u5bf9" : "\u914d\u5bf9\u5931\u8d25") + " delay="
                                        + wait + " lockT=" + waitUntil;
                                break;
                            }
                            case BluetoothDevice.BOND_BONDING: {
                                bondStep = 1;
                                String bondinfo = "\u6b63\u5728\u914d\u5bf9..." + bondDevice;
                                setConnectState(ZYBleDevConnectState.OnBonding);

                                // A bonding event right after a bond existed is treated as a
                                // repeat request: reconnect after 1.5 s and set no pairing
                                // timeout.
                                if (preState == BluetoothDevice.BOND_BONDED) {
                                    BleLog.warn(logTag, "bonding,\u5df2\u914d\u5bf9\uff0c\u53c8\u6536\u5230\u914d\u5bf9\u8bf7\u6c42\u2026\u2026");
                                    if (device != null) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (needsReconnect()) {
                                                    connectDeviceSafely(device, autoConnect, password);
                                                }
                                            }
                                        }, 1500);
                                    }
                                    break;
                                }
                                long wait;
                                // The timeout is 4 s, or 12 s after three or more password errors.
                                if (pairErrorCount.get() >= 3) {
                                    wait = 12000;
                                } else {
                                    wait = 4000;
                                }
                                final long waiting = wait;
                                pairStartTime = System.currentTimeMillis();
                                pairEndTime = 0;
                                // cancel the pairing if no pairing request came in time
                                handler.postAtTime(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Fires only when no pairing request arrived since bonding
                                        // began. pairEndTime is then 0, so the difference equals
                                        // pairStartTime; a request sets pairEndTime later than
                                        // pairStartTime, which makes the difference negative.
                                        boolean bondTimeout = needsReconnect() && pairStartTime - pairEndTime > 3000;
                                        if (bondTimeout) {
                                            BleLog.warn(logTag, "\u914d\u5bf9\u8d85\u65f6" + waiting / 1000 + "\u79d2\u4e86\uff0c\u53d6\u6d88\u914d\u5bf9");
                                            cancelBond(device.getDevice(), false);
                                            // A PIN that setPin accepted retries sooner (2 s) than
                                            // one it did not (6 s).
                                            int delay = pinOk ? 2000 : 6000;
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (needsReconnect()) {
                                                        connectDeviceSafely(device, autoConnect, password);
                                                    }
                                                }
                                            }, delay);
                                        }
                                    }
                                }, pairTimeoutToken, SystemClock.uptimeMillis() + wait);
                                break;
                            }
                            case BluetoothDevice.BOND_BONDED: {
                                // Success: the timeout is cancelled, errors are reset, and the
                                // password is saved under keyhash5 so later connects find it.
                                bondStep = 2;
                                pairing = false;
                                handler.removeCallbacksAndMessages(pairTimeoutToken);

                                String info = password + " \u5df2\u914d\u5bf9:" + bondDevice + ",auto=" + autoConnect + ",state=" + connectState + "::" + baseBleManager.getConnectionState() + ",nowDev=" + device;
                                BleLog.warn(logTag, " \u5df2\u914d\u5bf9:" + device.getKeyhash5());
                                pairErrorCount.set(-1);
                                savePassword(device.getKeyhash5(), password);
                                String pwd = keyhashMap.get(device.getKeyhash5());
                                // If a retry is still wanted, it reports onBonded, fixes pairMode
                                // at 2 and connects the same device again.
                                if (needsReconnect()) {
                                    setConnectState(ZYBleDevConnectState.onBonded);
                                    pairMode = 2;
                                    if (device != null && device.getAddress().equals(bondDevice.getAddress())) {
                                        connectDeviceSafely(device, autoConnect, password);
                                    }
                                }
                                // The receiver is removed after success; connectDevice registers
                                // it again when needed.
                                unregisterBondReceiver();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                return;
            }
            // Devices that need no pairing get the six-zero PIN for their pairing request.
            if (device != null && device.getAddress().equals(newDevice.getAddress())
                    && intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                try {
                    boolean okSetPin = ClsUtils.setPin(newDevice.getClass(), newDevice,
                            "000000");
                    BleLog.warn(logTag, "20211223 add newBleDev(needPair=false)setPin.boo=" + okSetPin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs 6 s after a bonding broadcast in the lighter branch. bondStep 1 means still
         * bonding, so the bond is cancelled; 1 s later, and another 500 ms after that, a reconnect
         * is tried unless the system is bonding again.
         */
        private void retryIfStillBonding(final BluetoothDevice bluetoothDevice) {
            if (bondStep != 2 && bondStep != 0) {
                cancelBond(bluetoothDevice, true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (device == null) {
                            return;
                        }
                        device.getDevice().getBondState();
                        if (needsReconnect()) {
                            if (device.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
                                return;
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (needsReconnect()) {
                                        connectDeviceSafely(device, autoConnect, password);
                                    }
                                }
                            }, 500);
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Removes the single reconnect timer posted by startConnectTimeout.
     */
    private void cancelConnectTimeout() {
        handler.removeCallbacksAndMessages("connect_timeout");
    }

    /**
     * At most one reconnect timer exists: starting one replaces the pending one.
     */
    private void startConnectTimeout(long delay) {
        cancelConnectTimeout();
        handler.postAtTime(reconnectRunnable, "connect_timeout", SystemClock.uptimeMillis() + delay);
    }

    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            String info = "\u9700\u91cd\u8fdestate:" + connectState + ",auto=" + autoConnect + " bleState=" + baseBleManager.getConnectionState();
            // The lock is cleared first so the connectDevice call made here does not just
            // reschedule itself.
            waitUntil = 0;
            if (needsReconnect()) {
                try {
                    connectDeviceSafely(device, autoConnect, password);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };


    /**
     * A full reset, which also turns auto-reconnect off.
     */
    public void userDisconnect() {
        BleLog.warn(logTag, "user disconnect");
        resetConnection();
    }

    /**
     * Stops the pending connect retry and marks the SDK side down, which also clears
     * connectRequested.
     */
    @Override
    public void onDeviceDisconnecting(final BluetoothDevice device) {
        cancelConnectTimeout();
        setConnectState(ZYBleDevConnectState.Disconnecting);
        setSdkConnected(false);
    }

    /**
     * Session id and key are cleared, so a new link must ping and exchange a key again.
     */
    @Override
    public void onDeviceDisconnected(final BluetoothDevice bluetoothDevice) {
        bleManager.setRandomId(0);
        bleManager.setSessionKey(null);
        setConnectState(ZYBleDevConnectState.Disconnected);
        setSdkConnected(false);
        cancelConnectTimeout();
        String connect = "ConnectState";
        String text = "Disconnected ,autoConnect=" + autoConnect;
        BleLog.warn(connect, text);
        // With autoConnect on, a retry runs after 800 ms; otherwise the bond receiver is removed.
        if (autoConnect) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (needsReconnect()) {
                        connectDeviceSafely(device, autoConnect, password);
                    }
                }
            }, 800);
        } else {
            unregisterBondReceiver();
        }
    }

    /**
     * Cancels an in-progress bond process for the given device; failures are only logged.
     */
    private void cancelBond(BluetoothDevice device, boolean shouldRemoveBond) {
        if (device != null) {
            try {
                boolean ok = ClsUtils.cancelBondProcess(device.getClass(), device);
                BleLog.warn(logTag, "cancel pair(bond)=" + ok);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the device address under "mac_"+k5; null device or key is ignored.
     */
    public void saveMac(String k5, BluetoothDevice device) {
        if (device != null && k5 != null) {
            prefs.edit().putString("mac_" + k5, device.getAddress()).apply();
        }
    }

    public String getMacForKey(String k5) {
        if (k5 != null) {
            return prefs.getString("mac_" + k5, null);
        }
        return null;
    }


    /**
     * Null keys and blank passwords are ignored; the password is trimmed before it is stored in
     * memory and prefs.
     */
    public void saveDefaultPassword(String keyhash, String password) {
        if (keyhash == null || password == null || password.trim().length() <= 0)
            return;

        defaultPasswords.put(keyhash, password.trim());
        prefs.edit().putString("pk_defaultblepwd_" + keyhash, password.trim()).apply();
    }

    /**
     * Memory first, then prefs; null when keyhash is null or nothing is stored.
     */
    public String getPasswordOrDefault(String keyhash) {
        String password = null;
        if (keyhash != null) {
            if (defaultPasswords.containsKey(keyhash)) {
                password = defaultPasswords.get(keyhash);
            }
            if (password == null) {
                password = prefs.getString("pk_defaultblepwd_" + keyhash, null);
            }
        }

        return password;
    }

    private void internalDisconnect() {
        BleLog.warn(logTag, "internal disconnect");
        resetConnection();
    }

    /**
     * Order matters. The session is cleared and Disconnecting reported first. autoConnect is
     * cleared before baseBleManager.disconnect, so the resulting onDeviceDisconnected schedules no
     * reconnect, and device is nulled so every later needsReconnect returns false.
     */
    private void resetConnection() {
        bleManager.setRandomId(0);
        bleManager.setSessionKey(null);

        setConnectState(ZYBleDevConnectState.Disconnecting);
        unregisterBondReceiver();
        keyFetchResult = 0;
        retryStartTime = 0;
        // An in-progress bond is cancelled so the system stops pairing with the old device.
        if (device != null && device.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
            try {
                boolean ok = ClsUtils.cancelBondProcess(device.getDevice().getClass(), device.getDevice());
                BleLog.warn(logTag, "\u53d6\u6d88\u914d\u5bf9:" + ok);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (device != null) {
            String bondState = device.getDevice().getBondState() + "";
        }
        baseBleManager.getConnectionState();
        autoConnect = false;
        baseBleManager.disconnect();
        device = null;
        pairDelay = 2;
        pairMode = 1;


        waitUntil = 0;
        pairErrorCount.set(-1);
        // A null token removes every pending callback and message on the handler, including ping,
        // pairing and connect timers; the cleanup posted next is kept because it is posted
        // afterwards.
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnectHadConnectedDevs();

            }
        }, 500);

    }

    /**
     * Acts only for the current device. Devices without pairing start the ping loop, and bonded
     * pairing devices are marked SDK-connected at once; either way the retry window closes and
     * connectRequested is set.
     */
    @Override
    public void onDeviceReady(final BluetoothDevice device, boolean isCanWrite) {
        BleLog.warn(logTag, "device ready can write");
        if (device != null && this.device != null && this.device.getAddress().equals(device.getAddress())) {
            if (!this.device.maybeNeedPair()) {
                restartPing();
            } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                setSdkConnected(true);
            }
            retryStartTime = 0;
            connectRequested = true;
        }
    }

    @Override
    public void onDeviceNotSupported(final BluetoothDevice device) {
        BleLog.warn(logTag, "onDeviceNotSupported");
    }

    /**
     * Reports onBondFailure; BondReceiver handles retrying and error counting.
     */
    @Override
    public void onBondingFailed(final BluetoothDevice device) {
        BleLog.error(logTag, "onBondingFailure..." + device);

        setConnectState(ZYBleDevConnectState.onBondFailure);
    }

    /**
     * Reports onBonded and clears pairing state. If the link was already ready, an SDK side that
     * is connected moves to Connected, and on to DeviceReady in setConnectState; otherwise
     * setSdkConnected(true) reports DeviceReady.
     */
    @Override
    public void onBonded(final BluetoothDevice device) {
        setConnectState(ZYBleDevConnectState.onBonded);
        pairing = false;
        pairErrorCount.set(-1);
        if (device.getBondState() == BluetoothDevice.BOND_BONDED && connectRequested) {
            if (sdkConnected) {
                setConnectState(ZYBleDevConnectState.Connected);
            } else {
                setSdkConnected(true);
            }
        }
    }

    /**
     * Reports OnBonding only for the current device while it has no system bond.
     */
    @Override
    public void onBondingRequired(final BluetoothDevice device) {
        if (this.device != null && device != null && !ClsUtils.checkDevHadBond(device.getAddress())) {
            setConnectState(ZYBleDevConnectState.OnBonding);
            this.device.hadBlePairPassword();
        }
    }

    /**
     * retcode 200 with non-null info counts as success: the password becomes the keyhash's
     * default, and it is used now if the device is still current and has no pair password of its
     * own. Only the 3333 marker is cleared, so locks set elsewhere stay, and then the current
     * device reconnects if needed.
     */
    private void onKeyFetched(final String nKeyhash, final String mac, String info, int retcode, String desc) {
        if (retcode == 200 && info != null) {
            saveDefaultPassword(nKeyhash, info);
            if (this.device != null && mac.equals(this.device.getAddress())) {
                if (!this.device.hadBlePairPassword()) {
                    password = info;
                }
            }
            keyFetchResult = 1;
        } else {
            keyFetchResult = -1;
        }

        if (waitUntil == 3333)
            waitUntil = 0;

        if (this.device != null && mac.equals(this.device.getAddress())) {
            if (needsReconnect())
                this.connectDeviceSafely(this.device, autoConnect, password);
        }

    }

    @Override
    public void onBatteryValueReceived(final BluetoothDevice device, final int value) {
    }

    /**
     * Routes the pairing result to onBonded or onBondingFailed.
     */
    @Override
    public void onPairingResult(final BluetoothDevice device, boolean pairingSuccess) {
        if (pairingSuccess) onBonded(device);
        else onBondingFailed(device);
    }

    @Override
    public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
    }

    /**
     * A successful ping stores the random id; a nonzero id starts the key exchange.
     * sessionKeyState 1 pauses the ping loop while bleUtil fetches key material for the full
     * keyhash and then calls sendKey.
     */
    @Override
    public void onPingWithRandomId(int userReqId, boolean success, int randomID) {
        BleLog.warn(logTag, "::onPing2.result=" + success);
        Integer.toHexString(randomID);
        if (success) {
            bleManager.setRandomId(randomID);
            if (randomID != 0) {
                ExtendedBluetoothDevice sdkDevice = bleUtil.getCurrentConnectedDevice();
                if (sdkDevice != null) {
                    sessionKeyState = 1;
                    bleUtil.getEncryptSessionKey(getKeyhash(sdkDevice.getKeyhash5()), this::sendKey);
                }
            }
        }
    }

    /**
     * Two paths. A password longer than six characters with enPwd uses the parsed enPwd bytes,
     * with that password as the session key (flag false). Otherwise a random key is encrypted
     * locally with the password (flag true). With a null password nothing is sent.
     */
    private void sendKey(String password, String enPwd, int userReqId, String err) {
        // State 2 lets the ping loop count pings again. The modulo yields 0 to 8999999999999, so
        // the key falls between 1000000000000 and 9999999999999 and always has 13 digits; a
        // remainder of 42 gives 1000000000042.
        sessionKeyState = 2;
        // In the local path the 13 ASCII digits fill the start of this 32-byte buffer and the rest
        // stays zero.
        byte[] encyrptKey = new byte[32];
        int who = 0;
        // random 13-digit key in the same format as a millisecond timestamp
        String sessionKey = String.valueOf(1000000000000L + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 9000000000000L);
        if (password != null) {
            int userReqId2 = bleManager.getRandomId();
            if (password.length() > 6 && enPwd != null) {
                // session key already encrypted by the API
                try {
                    encyrptKey = PduCrypto.parseKey(enPwd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The parser's session key is set before the send call in both paths.
                bleManager.setSessionKey(password);
                bleUtil.sendBleToSendSessionKey(userReqId2, encyrptKey, false, null, sessionKey);
            } else {
                bleManager.setSessionKey(sessionKey);
                byte[] data = sessionKey.getBytes();
                int len = data.length;
                for (int i = 0; i < 32; i++) {
                    if (i < len) {
                        encyrptKey[i] = data[i];
                    } else break;
                }
                ByteDump.toHex(encyrptKey, true);
                // The whole zero-padded 32-byte buffer is encrypted with the password.
                encyrptKey = PduCrypto.encrypt(encyrptKey, password);
                bleUtil.sendBleToSendSessionKey(userReqId2, encyrptKey, true, password, sessionKey);
                who = 1;
            }
        }
        if (who != 0) {
            String info = password + "\u52a0\u5bc6" + sessionKey;
        }
        int dataLen = encyrptKey.length;
        ByteDump.toHex(encyrptKey, true);
    }

    /**
     * A ping answer stops the loop and marks the SDK side connected.
     */
    @Override
    public void onPing(int userReqId, boolean success) {
        BleLog.warn(logTag, "::onPing.result=" + success);
        if (success) {
            resetPingState(true);
        }
    }

    /**
     * Success marks the SDK side connected and stops pinging; the state becomes 3 either way, and
     * the validity flag enables whole-PDU encryption in writeData.
     */
    @Override
    public void onSessionKeyUpdate(boolean success) {
        if (success) {
            setSdkConnected(true);
            resetPingState(true);
        }
        sessionKeyState = 3;
        bleManager.setSessionKeyValid(success);
        BleLog.warn(logTag, "onSessionKeyUpdate:" + success);
    }

    /**
     * sessionKeyState: 0 idle, 1 waiting for key material (the ping loop pauses), 2 key sent, 3
     * key update answered.
     */
    private int sessionKeyState;
    /**
     * pingCount: -1 stops the loop; 1 to 3 count ticks without an answer.
     */
    private int pingCount;
    /**
     * Trace for a device without pairing: restartPing sets the count to 1, and the first tick
     * after 200 ms raises it to 2, pings and waits 5 s. The next tick raises it to 3 and pings.
     * The one after that, about 10.2 s from the start, finds 3 and gives up. For pairing devices
     * every tick is 200 ms apart.
     */
    private Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            if (pingCount < 0) {
                resetPingState(false);
                return;
            }
            String info = "sessionKeyingState=" + sessionKeyState + ", count=" + pingCount + " ::ping state:" + connectState + ",auto=" + autoConnect + " bleState=" + baseBleManager.getConnectionState() + "\uff0cmOnDeviceReady=" + connectRequested;
            BleLog.warn(logTag, info);
            // Runs only for ready or requested sessions; otherwise the loop ends without posting
            // again.
            if (connectState == ZYBleDevConnectState.DeviceReady || connectRequested) {
                if (device != null) {
                    device.maybeNeedPair();
                }
                // third ping without answer: drop the link and reconnect
                if (pingCount == 3 && device != null) {
                    BleLog.warn(logTag, "ping failure......maybeNeedPair=" + (device != null && device.maybeNeedPair()));
                    resetPingState(false);
                    waitUntil = 1000;
                    if (device.maybeNeedPair()) {
                        ClsUtils.removeBond(device.getDevice().getClass(), device.getDevice());
                    }
                    baseBleManager.disconnect();
                    if (needsReconnect()) {
                        connectDeviceSafely(device, autoConnect, password);
                    }
                } else if (pingCount < 3) {
                    // While key material is being fetched, the tick is posted again without
                    // counting.
                    if (sessionKeyState == 1) {
                        postPingTimeout();
                        return;
                    }
                    pingCount++;
                    if (device != null) {
                        PingRequest pingRequest = new PingRequest(pingReqId, 0, bleCallback);
                        pingRequest.send();
                        if (device.maybeNeedPair()) {
                            GetBinVersionRequest getBinVersionRequest = new GetBinVersionRequest(pingReqId, bleCallback);
                            getBinVersionRequest.send();
                        }
                        postPingTimeout();
                    }
                }
            }
        }
    };

    /**
     * 200 ms for devices that may pair or while the count is 1, 5 s otherwise.
     */
    private void postPingTimeout() {
        handler.postAtTime(pingRunnable, "ping_timeout", SystemClock.uptimeMillis() +
                ((device != null && device.maybeNeedPair()) || pingCount == 1 ? 200 : 5000));
    }

    /**
     * Clears any pending tick, then starts counting at 1 with the first tick 200 ms away.
     */
    private void restartPing() {
        resetPingState(false);
        pingCount = 1;
        postPingTimeout();
    }

    /**
     * Every reply handler below calls this with true, so any traffic from the device counts as a
     * ping answer.
     */
    private void resetPingState(boolean isSuccess) {
        pingCount = -1;
        sessionKeyState = 0;
        handler.removeCallbacksAndMessages("ping_timeout");
        if (isSuccess)
            setSdkConnected(true);
    }

    /**
     * Requires a current device; posted 300 ms after a successful password validation.
     */
    private void removeBondAndDisconnect() {
        boolean removeBond = ClsUtils.removeBond(device.getDevice().getClass(), device.getDevice());
        BleLog.warn(logTag, "update pwd.removeBond=" + removeBond);
        baseBleManager.disconnect();
    }

    /**
     * Forwards to listeners that implement the slave interface; the others are skipped.
     */
    @Override
    public void onAddSlave(int i, boolean b) {
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleSlaveMsgListener) {
                ((ZYBleSlaveMsgListener) listener).onAddSlave(i, b);
            }
        }
    }

    @Override
    public void onDeleteSlave(int i, boolean b) {
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleSlaveMsgListener) {
                ((ZYBleSlaveMsgListener) listener).onDeleteSlave(i, b);
            }
        }
    }

    @Override
    public void onDeleteAllSlave(int i, boolean b) {
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleSlaveMsgListener) {
                ((ZYBleSlaveMsgListener) listener).onDeleteAllSlave(i, b);
            }
        }
    }

    @Override
    public void onGetAllSlave(int i, boolean b, int i1, List<SlaveWithBle> list) {
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleSlaveMsgListener) {
                ((ZYBleSlaveMsgListener) listener).onGetAllSlave(i, b, i1, list);
            }
        }
    }

    /**
     * Routing for internal ids: the reply goes only to the first InternalMsgListener, and the loop
     * then stops. Other ids skip internal listeners and go to message or device-info listeners.
     * The ping-loop reset at the top runs even for the ping's own request.
     */
    @Override
    public void onBleGetDeviceBinVersionResp(int userId, String s, int i) {
        resetPingState(true);
        // internal requests go only to the internal listener
        boolean handle = userId == 62964;
        // the ping's own request (id 221) is not forwarded
        if (userId == pingReqId) return;
        for (ZYBleListener listener : listeners) {
            if (listener instanceof InternalMsgListener) {
                if (!handle) continue;
                try {
                    ((ZYBleMsgListener) listener).onBleGetDeviceBinVersionResp(userId, s, i);
                } catch (Exception e) {e.printStackTrace();}
                break;
            }
            if (handle) continue;
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onBleGetDeviceBinVersionResp(userId, s, i);
            }else if (listener instanceof ZYBleDevInfoListener){
                ((ZYBleDevInfoListener) listener).onBleGetDeviceBinVersionResp(userId, s, i);
            }
        }
    }


    /**
     * Derives keyhash5 from the reported keyhash and caches the pair before forwarding; the
     * literal 221 equals pingReqId, so the ping loop's replies are only logged.
     */
    @Override
    public void onBleGetDeviceBaseInfoResp(int userId, String s, int i, int i1) {
        resetPingState(true);
        String keyhash5 = bleUtil.getKeyhash5FromKeyhash(s);
        cacheKeyhashPair(keyhash5, s);

        if (userId == 221) {
            BleLog.warn(logTag, userId + "=keyhash=" + s);
        } else {
            for (ZYBleListener listener : listeners) {
                if (listener instanceof ZYBleMsgListener) {
                    ((ZYBleMsgListener) listener).onBleGetDeviceBaseInfoResp(userId, s, i, i1);
                }else if (listener instanceof ZYBleDevInfoListener){
                    ((ZYBleDevInfoListener) listener).onBleGetDeviceBaseInfoResp(userId, s, i, i1);
                }
            }
        }
    }

    /**
     * Same internal routing as the version reply, with 62967 as the internal id.
     */
    @Override
    public void onBleSetProfileResp(int userId, boolean success) {
        resetPingState(true);
        boolean handle = userId == 62967;
        for (ZYBleListener listener : listeners) {
            if (listener instanceof InternalMsgListener) {
                if (!handle) continue;
                try {
                    ((ZYBleMsgListener) listener).onBleSetProfileResp(userId, success);
                } catch (Exception e) {e.printStackTrace();}
                break;
            }
            if (handle) continue;
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onBleSetProfileResp(userId, success);
            }else if (listener instanceof ZYBleDevInfoListener){
                ((ZYBleDevInfoListener) listener).onBleSetProfileResp(userId, success);
            }
        }
    }

    /**
     * Caches the keyhash pair like the base-info reply; 62966 is the internal id, and the internal
     * call here has no try/catch, so its exceptions reach the caller.
     */
    @Override
    public void onBleGetDeviceProfileInfoResp(int userId, String s, int i, int i1, int i2, String s1, String s2, String s3, String s4) {
        resetPingState(true);
        String keyhash5 = bleUtil.getKeyhash5FromKeyhash(s);
        cacheKeyhashPair(keyhash5, s);
        boolean handle = userId == 62966;
        for (ZYBleListener listener : listeners) {
            if (listener instanceof InternalMsgListener) {
                if (!handle) continue;
                ((ZYBleMsgListener) listener).onBleGetDeviceProfileInfoResp(userId, s, i, i1, i2, s1, s2, s3, s4);
                break;
            }
            if (handle) continue;
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onBleGetDeviceProfileInfoResp(userId, s, i, i1, i2, s1, s2, s3, s4);
            }else if (listener instanceof ZYBleDevInfoListener){
                ((ZYBleDevInfoListener) listener).onBleGetDeviceProfileInfoResp(userId, s, i, i1, i2, s1, s2, s3, s4);
            }
        }
    }

    @Override
    public void onBleSendTransmitDataResp(int userId, boolean success) {
        resetPingState(true);
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onBleSendTransmitDataResp(userId, success);
            }else if (listener instanceof ZYBleControlDevListener){
                ((ZYBleControlDevListener) listener).onBleSendTransmitDataResp(userId, success);
            }
        }
    }

    /**
     * When validPassword is set and the reply succeeds, the old bond is removed after 300 ms, the
     * device is rescanned, marked as having a pair password, locked for 2 s, and the password is
     * stored and pushed to bleUtil.
     */
    @Override
    public void onBleNotifyPasswordValidResp(int userId, boolean success) {
        resetPingState(true);
        if (validPassword && success) {
            validPassword = false;
            if (device != null) {
                bondStep = 0;
                handler.postDelayed(() -> removeBondAndDisconnect(), 300);
                bleUtil.findScanDevice(device.getAddress(), true);
                device.setHadBlePairPassword(true);
                waitUntil = 2000;
                bleUtil.setConnectPassword(password);
                savePassword(device.getKeyhash5(), password);
            }
        }
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onBleNotifyPasswordValidResp(userId, success);
            }else if (listener instanceof ZYBleDevInfoListener){
                ((ZYBleDevInfoListener) listener).onBleNotifyPasswordValidResp(userId, success);
            }
        }
    }

    @Override
    public void onBleSendStringAttrResp(int userId, boolean success) {
        resetPingState(true);
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onBleSendStringAttrResp(userId, success);
            }else if (listener instanceof ZYBleControlDevListener){
                ((ZYBleControlDevListener) listener).onBleSendStringAttrResp(userId, success);
            }
        }
    }

    @Override
    public void onBleSendIntAttrResp(int userId, boolean success) {
        resetPingState(true);
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onBleSendIntAttrResp(userId, success);
            }else if (listener instanceof ZYBleControlDevListener){
                ((ZYBleControlDevListener) listener).onBleSendIntAttrResp(userId, success);
            }
        }
    }

    /**
     * Message listeners always get the raw reply; Wi-Fi listeners get onBleConfigWifiSuccess for a
     * successful reply with userId 255 and the plain reply otherwise.
     */
    @Override
    public void onBleConfigWifiResp(int userId, boolean success) {
        resetPingState(true);
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onBleConfigWifiResp(userId, success);
            }else if (listener instanceof ZYBleConfigWifiListener){
                if (userId==255&&success){
                    ((ZYBleConfigWifiListener) listener).onBleConfigWifiSuccess(userId);
                }else {
                    ((ZYBleConfigWifiListener) listener).onBleConfigWifiResp(userId, success);
                }
            }
        }
    }

    @Override
    public void onBleReceivedTransmitData(int userId, byte[] data) {
        resetPingState(true);
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onBleReceivedTransmitData(userId, data);
            }else if (listener instanceof ZYBleControlDevListener){
                ((ZYBleControlDevListener) listener).onBleReceivedTransmitData(userId, data);
            }
        }
    }


    @Override
    public void onBleReceivedZYStringAttr(int userId, String key, String value, long assetId) {
        resetPingState(true);
        if (key != null && key.contains("@zot")) {
            if (device!=null && device.getKeyhash5()!=null && keyhashMap.containsKey(device.getKeyhash5())) {
                sdk.sendEventStrByBleDev(userId, key, value, getKeyhash(device.getKeyhash5()));
                BleLog.warn(logTag, "attr change:" + key);
            }
        }
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onBleReceivedZYStringAttr(userId, key, value, assetId);
            }else if (listener instanceof ZYBleControlDevListener){
                ((ZYBleControlDevListener) listener).onBleReceivedZYStringAttr(userId, key, value, assetId);
            }
        }
    }

    /**
     * Like the string attribute, except that "pair@zot" is not sent to the sdk.
     */
    @Override
    public void onBleReceivedZYIntAttr(int userId, String key, int value, long assetId) {
        resetPingState(true);
        if (key != null && key.contains("@zot") && !"pair@zot".equals(key)) {
            if (device!=null && device.getKeyhash5()!=null && keyhashMap.containsKey(device.getKeyhash5())) {
                sdk.sendEventIntByBleDev(userId, key, value, getKeyhash(device.getKeyhash5()));
                BleLog.warn(logTag, "attr change:" + key);
            }
        }
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onBleReceivedZYIntAttr(userId, key, value, assetId);
            }else if (listener instanceof ZYBleControlDevListener){
                ((ZYBleControlDevListener) listener).onBleReceivedZYIntAttr(userId, key, value, assetId);
            }
        }
    }

    /**
     * The new password replaces this.password only when the sdk, a device and an in-memory keyhash
     * for it are present.
     */
    @Override
    public void onBleRefreshPasswordResp(int userId, String pwd) {
        resetPingState(true);
        if (sdk != null && device != null && keyhashMap.containsKey(device.getKeyhash5())) {
            String oldPwd = keyhashMap.get(device.getKeyhash5());
            this.password = pwd;
        }
        for (ZYBleListener listener : listeners) {
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onBleRefreshPasswordResp(userId, pwd);
            }else if (listener instanceof ZYBleDevInfoListener){
                ((ZYBleDevInfoListener) listener).onBleRefreshPasswordResp(userId, pwd);
            }
        }
    }

    /**
     * 62964, 62966 and 62967 count as internal ids here and go only to the first
     * InternalMsgListener.
     */
    @Override
    public void onNeedSetBlePassword(int userId, boolean search) {
        resetPingState(true);
        boolean handle = userId == 62964 || userId == 62966 || userId == 62967;

        for (ZYBleListener listener : listeners) {
            if (listener instanceof InternalMsgListener) {
                if (!handle) continue;
                try {
                    ((ZYBleMsgListener) listener).onNeedSetBlePassword(userId, search);
                } catch (Exception e) {e.printStackTrace();}
                break;
            }
            if (handle) continue;
            if (listener instanceof ZYBleMsgListener) {
                ((ZYBleMsgListener) listener).onNeedSetBlePassword(userId, search);
            }else if (listener instanceof ZYBleDevInfoListener){
                ((ZYBleDevInfoListener) listener).onNeedSetBlePassword(userId, search);
            }
        }
    }

    /**
     * Uses the same internal ids but does not reset the ping loop, calls every listener through
     * the base interface, and has no try/catch.
     */
    @Override
    public void onErrorBleMsg(int userId, String err) {
        boolean handle = userId == 62964 ||userId == 62966 || userId == 62967;
        for (ZYBleListener listener : listeners) {
            if (listener instanceof InternalMsgListener) {
                if (!handle) continue;
                listener.onErrorBleMsg(userId, err);
                break;
            }
            if (handle) continue;
            listener.onErrorBleMsg(userId, err);
        }
    }
}
